package com.navercorp.pinpoint.bootstrap.plugin.http.digiwin;

/**
 * What the HTTP server instrumentation records about each request's and response's body.
 */
public interface DigiwinHttpBodyContext {

    void logRequestType(Integer type);

    void logRequestBodySize(Long requestBodySize);

    void logResponseBodySize(long size);

    void logResponseValue(byte[] b, int off, int len);

    /**
     * Ends the request: sends its records and clears what was recorded on this thread.
     */
    void close(int statusCode);

    void setFiled(String filedName, Object value);

    <T> T getFiled(String filedName, Class<T> type);
}
