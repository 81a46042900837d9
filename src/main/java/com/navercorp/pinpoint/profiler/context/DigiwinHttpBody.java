/*
 * Mutable record of one HTTP exchange holding trace id, span id, body size, application name and
 * request path. toThrift turns it into a TDigiwinHttpBody using the trace's transaction id, and
 * the request and response subclasses override toThrift to add their own fields to the object this
 * base version builds.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.thrift.dto.TDigiwinHttpBody;

public class DigiwinHttpBody {


    /**
     * Only its transaction id reaches the thrift record; the span id is kept in its own field,
     * which the holder fills from traceId.getSpanId().
     */
    private TraceId traceId;
    private long spanId;
    /**
     * The holder passes either the request body size or the accumulated response size here.
     */
    private long bodysize;
    //     统计的应用名称
    private String applicationName;
    private String requestPath;


    public DigiwinHttpBody(TraceId traceId, long spanId, long bodysize, String applicationName, String requestPath) {
        this.traceId = traceId;
        this.spanId = spanId;
        this.bodysize = bodysize;
        this.applicationName = applicationName;
        this.requestPath = requestPath;
    }

    public TraceId getTraceId() {
        return traceId;
    }

    public void setTraceId(TraceId traceId) {
        this.traceId = traceId;
    }

    public long getSpanId() {
        return spanId;
    }

    public void setSpanId(long spanId) {
        this.spanId = spanId;
    }

    public long getBodysize() {
        return bodysize;
    }

    public void setBodysize(long bodysize) {
        this.bodysize = bodysize;
    }

    public String getApplicationName() {
        return applicationName;
    }

    public void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public String getRequestPath() {
        return requestPath;
    }

    public void setRequestPath(String requestPath) {
        this.requestPath = requestPath;
    }

    @Override
    public String toString() {
        return "DigiwinHttpBody{" +
                "traceId=" + traceId +
                ", spanId=" + spanId +
                ", bodysize=" + bodysize +
                ", applicationName='" + applicationName + '\'' +
                ", requestPath='" + requestPath + '\'' +
                '}';
    }

    /**
     * The record as the senders write it.
     */
    public TDigiwinHttpBody toThrift() {
        // traceId must be non-null, since its transaction id is read here; the thrift object
        // reflects field values at the time of the call.
        return new TDigiwinHttpBody(traceId.getTransactionId(), spanId, bodysize, applicationName, requestPath);
    }
}
