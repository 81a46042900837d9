/*
 * Collects per-request HTTP figures for the current thread and, on close, sends one request record
 * and one response record through the injected DataSender. Path, request type, request body size,
 * an exception flag and a response byte buffer live in thread-bound Binders, while the running
 * response size lives in a plain ThreadLocal. Callers record path, type and sizes during the
 * exchange and pass response chunks to logResponseValue. They then call close with the status
 * code, which reads the current Trace, tries to parse the captured body as JSON for an error
 * application code, sends both records and clears the per-thread state.
 */
package com.navercorp.pinpoint.profiler.context;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyDataHolder;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.context.digiwin.dto.DigiwinBusinessExceptionDto;
import com.navercorp.pinpoint.profiler.context.module.DigiwinHttpBodyDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Named;

public class DefaultDigiwinHttpBodyDataHolder implements DigiwinHttpBodyDataHolder {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private DataSender digiwinHttpBodyDataSender;
    private Binder<String> digiwinRequestPathThreadBinder;

    /**
     * Running response size for this thread; it is also the write offset into the capture buffer
     * and is removed in clearRequestValues.
     */
    ThreadLocal<Long> digiwinResponseBodySizeThradLocal = new ThreadLocal<Long>();

    private final ProfilerConfig profilerConfig;
    Binder<Trace> traceBinder;
    private final String applicationName;
    private Binder<Integer> diwinRequestTypeThreadBinder;
    private Binder<Long> diwinRequestBodySizeThreadBinder;
    private final Binder<Boolean> digiwinEaiExceptionThreadBinder;
    private final Map<String, Binder> binderMap = new HashMap<>();
    private final Binder<byte[]> bodyValueBinder;
    /**
     * Capacity of the capture buffer in bytes, read from
     * digiwin.profiler.error.response.max.length with a default of 5 * 1024 = 5120.
     */
    private final int MAX_LEGTH;
    private final Gson GSON = new Gson();

    @Inject
    public DefaultDigiwinHttpBodyDataHolder(
            @DigiwinHttpBodyDataSender DataSender digiwinHttpBodyDataSender,
            @Named("digiwinRequestPathThreadBinder") Binder<String> digiwinRequestPathThreadBinder,
            Binder<Trace> traceBinder,
            ProfilerConfig profilerConfig,
            @Named("diwinRequestTypeThreadBinder") Binder<Integer> diwinRequestTypeThreadBinder,
            @Named("diwinRequestBodySizeThreadBinder") Binder<Long> diwinRequestBodySizeThreadBinder,
            @Named("digiwinEaiExceptionThreadBinder") Binder<Boolean> digiwinEaiExceptionThreadBinder,
            @Named("diwinResponseBodyValueThreadBinder") Binder<byte[]> bodyValueBinder
    ) {
        this.digiwinHttpBodyDataSender = digiwinHttpBodyDataSender;
        this.digiwinRequestPathThreadBinder = digiwinRequestPathThreadBinder;
        this.diwinRequestTypeThreadBinder = diwinRequestTypeThreadBinder;
        this.diwinRequestBodySizeThreadBinder = diwinRequestBodySizeThreadBinder;
        this.traceBinder = traceBinder;
        this.profilerConfig = profilerConfig;
        this.digiwinEaiExceptionThreadBinder = digiwinEaiExceptionThreadBinder;
        this.applicationName = profilerConfig.readString("pinpoint.applicationName", "unknown_applicationName");
        this.bodyValueBinder = bodyValueBinder;

        this.MAX_LEGTH = profilerConfig.readInt("digiwin.profiler.error.response.max.length", 5 * 1024);

        // The response-size ThreadLocal is not in this map, so it cannot be reached through
        // setFiled or getFiled.
        binderMap.put("digiwinRequestPathThreadBinder", digiwinRequestPathThreadBinder);
        binderMap.put("diwinRequestTypeThreadBinder", diwinRequestTypeThreadBinder);
        binderMap.put("diwinRequestBodySizeThreadBinder", diwinRequestBodySizeThreadBinder);
        binderMap.put("digiwinEaiExceptionThreadBinder", digiwinEaiExceptionThreadBinder);
        binderMap.put("diwinResponseBodyValueThreadBinder", bodyValueBinder);

    }


    public void logRequestPath(String path) {
        Reference<String> pathReference = this.digiwinRequestPathThreadBinder.get();
        pathReference.set(path);
    }


    public boolean logDigiwinHttpRequestBody(TraceId traceId, String applicationName) {
        // A null or empty path is sent as an empty string.
        String binderPath = this.digiwinRequestPathThreadBinder.get().get();
        String realPath = StringUtils.isEmpty(binderPath) ? "" : binderPath;
        DigiwinHttpBody digiwinHttpRequestBody = new DigiwinRequestHttpBody(
                traceId,
                traceId.getSpanId(),
                this.diwinRequestBodySizeThreadBinder.get().get(),
                applicationName,
                realPath,
                DigiwinRequestHttpBody.RequestTypEnum.valueToEnum(diwinRequestTypeThreadBinder.get().get())
        );
        return this.digiwinHttpBodyDataSender.send(digiwinHttpRequestBody.toThrift());
    }

    /**
     * Sends a base record with only the given size and path, with no status code, time or error
     * code.
     */
    public boolean logDigiwinHttpResponseBody(TraceId traceId, long bodySize, String applicationName) {
        String binderPath = this.digiwinRequestPathThreadBinder.get().get();
        String realPath = StringUtils.isEmpty(binderPath) ? "" : binderPath;
        DigiwinHttpBody digiwinHttpResponseBody = new DigiwinHttpBody(traceId, traceId.getSpanId(), bodySize, applicationName, realPath);
        return this.digiwinHttpBodyDataSender.send(digiwinHttpResponseBody.toThrift());
    }


    @Override
    public boolean logResponseSize(long size) {
        // Accumulates across chunks: sizes 100 then 50 leave 150.
        Long oldSize = digiwinResponseBodySizeThradLocal.get();
        if (null == oldSize) {
            oldSize = 0L + size;
        } else {
            oldSize = oldSize + size;
        }
        digiwinResponseBodySizeThradLocal.set(oldSize);
        return true;
    }


    @Override
    public void logRequestType(Integer type) {
        this.diwinRequestTypeThreadBinder.get().set(type);
    }


    @Override
    public void logRequestBodySize(Long requestBodySize) {
        this.diwinRequestBodySizeThreadBinder.get().set(requestBodySize);
    }

    @Override
    public void logResponseValue(byte[] b, int off, int len) {
        byte[] bytes = bodyValueBinder.get().get();
        if (bytes == null) {
            // The buffer is allocated once per thread at MAX_LEGTH bytes; clearRequestValues does
            // not clear bodyValueBinder, so the same buffer stays bound and is reused by later
            // requests on the thread.
            bytes = new byte[MAX_LEGTH];
            bodyValueBinder.get().set(bytes);
        }
        Long currentSize = digiwinResponseBodySizeThradLocal.get();
        if (currentSize == null) {
            currentSize = 0L;
            digiwinResponseBodySizeThradLocal.set(currentSize);
        }
        // only copy while the chunk still fits into the capture buffer
        if (currentSize < MAX_LEGTH && (currentSize + len) <= MAX_LEGTH) {
            // toIntExact cannot fail here because currentSize is below MAX_LEGTH.
            System.arraycopy(b, off, bytes, Math.toIntExact(currentSize), len);
        }
    }

    @Override
    public void close(int statusCode) {
        String binderPath = this.digiwinRequestPathThreadBinder.get().get();
        String realPath = StringUtils.isEmpty(binderPath) ? "" : binderPath;
        Long bodySize = digiwinResponseBodySizeThradLocal.get();
        Trace trace = traceBinder.get().get();
        // Without a trace nothing is sent, but the per-thread values are still cleared.
        if (null == trace) {
            clearRequestValues();
            return;
        }

        byte[] bytes = bodyValueBinder.get().get();
        String errApp = null;
        if (bytes != null) {
            try {
                // Decodes bodySize bytes with the platform default charset; a null bodySize or one
                // larger than the buffer throws here and is caught below, leaving errApp null.
                String body = new String(bytes, 0, Math.toIntExact(bodySize));
                DigiwinBusinessExceptionDto digiwinBusinessExceptionDto = GSON.fromJson(body, DigiwinBusinessExceptionDto.class);
                // The error code is taken only for statuses other than 200 and 404 and a DTO that
                // reports itself valid; a body Gson maps to null throws and is caught.
                if (statusCode != 200 && statusCode != 404 && digiwinBusinessExceptionDto.valid()) {
                    errApp = digiwinBusinessExceptionDto.extractErrorAppCode();
                }
            } catch (Throwable e) {
                logger.error("exact  body error code  exception:", e);
            }
        }

        TraceId traceId = trace.getTraceId();
        // The request record is sent first and its send result is ignored; an exception from it
        // skips the response record and the clearing below.
        logDigiwinHttpRequestBody(traceId, applicationName);
        DigiwinResponseHttpBody digiwinHttpResponseBody = new DigiwinResponseHttpBody(traceId, traceId.getSpanId(),
                null == bodySize ? 0L : bodySize,
                applicationName, realPath, statusCode, (System.currentTimeMillis() - trace.getStartTime()),
                errApp);


        this.digiwinHttpBodyDataSender

                .send(digiwinHttpResponseBody.toThrift());

        clearRequestValues();
    }

    //清理ThreadLocal 保证线程池复用
    private void clearRequestValues() {
        // Called on every path of close that finishes normally, so a pooled thread does not carry
        // one request's values into the next.
        digiwinResponseBodySizeThradLocal.remove();
        digiwinRequestPathThreadBinder.get().clear();
        digiwinEaiExceptionThreadBinder.get().clear();
        diwinRequestTypeThreadBinder.get().clear();
        diwinRequestBodySizeThreadBinder.get().clear();
    }

    @Override
    public void setFiled(String filedName, Object value) {
        Binder binder = binderMap.get(filedName);
        if (null != binder) {
            binder.get().set(value);
        }
    }

    @Override
    public <T> T getFiled(String filedName, Class<T> type) {
        Binder binder = binderMap.get(filedName);
        if (null != binder) {
            // The cast is unchecked and type is not used, so a mismatch surfaces as a
            // ClassCastException where the caller assigns the result.
            return (T) binder.get().get();
        }
        return null;
    }
}
