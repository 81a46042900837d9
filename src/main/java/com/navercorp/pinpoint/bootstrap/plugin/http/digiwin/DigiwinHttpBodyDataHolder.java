package com.navercorp.pinpoint.bootstrap.plugin.http.digiwin;

/**
 * Keeps what is recorded about the current request's bodies and sends it when the request ends.
 */
public interface DigiwinHttpBodyDataHolder {

    boolean logResponseSize(long size);

    void logRequestType(Integer type);

    void logRequestBodySize(Long requestBodySize);

    void logResponseValue(byte[] b, int off, int len);

    void close(int statusCode);

    void setFiled(String filedName, Object value);

    <T> T getFiled(String filedName, Class<T> type);
}
