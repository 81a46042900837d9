/*
 * Forwards each logging call for the current HTTP exchange to an injected
 * DigiwinHttpBodyDataHolder, which keeps the per-thread path, request type, sizes and captured
 * response bytes. Only close adds logic of its own: it catches any Throwable from the holder and
 * logs it, so a reporting failure does not reach the instrumented request. init does nothing.
 */
package com.navercorp.pinpoint.profiler.context;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyContext;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyDataHolder;

public class DefaultDigiwinHttpBodyContext implements DigiwinHttpBodyContext {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    DigiwinHttpBodyDataHolder digiwinHttpBodyDataHolder;

    @Inject
    public DefaultDigiwinHttpBodyContext(DigiwinHttpBodyDataHolder digiwinHttpBodyDataHolder) {
        this.digiwinHttpBodyDataHolder = digiwinHttpBodyDataHolder;
    }

    public DigiwinHttpBodyDataHolder getDigiwinHttpBodyDataHolder() {
        return digiwinHttpBodyDataHolder;
    }

    public void init() {

    }

    public void logRequestType(Integer type) {
        digiwinHttpBodyDataHolder.logRequestType(type);
    }


    public void logRequestBodySize(Long requestBodySize) {
        digiwinHttpBodyDataHolder.logRequestBodySize(requestBodySize);
    }

    /**
     * Delegates to logResponseSize, which adds size to the thread's running total rather than
     * replacing it.
     */
    public void logResponseBodySize(long size) {
        digiwinHttpBodyDataHolder.logResponseSize(size);
    }

    public void close(int statusCode) {
        try {
            digiwinHttpBodyDataHolder.close(statusCode);
        } catch (Throwable e) {
            logger.error("DefaultDigiwinHttpBodyContext  close error", e);
        }
    }

    /**
     * Only names registered in the holder's binderMap take effect; an unknown name is ignored, and
     * getFiled returns null for it.
     */
    public void setFiled(String filedName, Object value) {
        digiwinHttpBodyDataHolder.setFiled(filedName, value);
    }

    public <T> T getFiled(String filedName, Class<T> type) {
        return digiwinHttpBodyDataHolder.getFiled(filedName, type);
    }


    /**
     * The holder copies at an offset equal to the running total from logResponseBodySize, so for
     * each chunk this must be called before that chunk's size is added.
     */
    public void logResponseValue(byte[] b, int off, int len) {
        digiwinHttpBodyDataHolder.logResponseValue(b, off, len);
    }
}
