/*
 * Response-side record that adds the HTTP status code, the execution time in milliseconds and an
 * optional error application code. The holder creates it in close, and toThrift sets the three
 * extra fields on the base thrift record by chaining setters.
 */
package com.navercorp.pinpoint.profiler.context;

import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.thrift.dto.TDigiwinHttpBody;

public class DigiwinResponseHttpBody extends DigiwinHttpBody {
    private int statusCode;
    private long execTime;
    /**
     * Null unless close extracted an error code from a non-200, non-404 JSON body; it has no
     * setter, and toString leaves it out.
     */
    private String errorApp;


    public DigiwinResponseHttpBody(TraceId traceId, long spanId, long bodysize, String applicationName, String requestPath, int statusCode, long execTime, String errorApp) {
        super(traceId, spanId, bodysize, applicationName, requestPath);
        this.statusCode = statusCode;
        this.execTime = execTime;
        this.errorApp = errorApp;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public long getExecTime() {
        return execTime;
    }

    public void setExecTime(long execTime) {
        this.execTime = execTime;
    }

    public String getErrorApp() {
        return errorApp;
    }


    @Override
    public String toString() {
        return "DigiwinResponseHttpBody{" +
                "statusCode=" + statusCode +
                ", execTime=" + execTime +
                "} " + super.toString();
    }

    @Override
    public TDigiwinHttpBody toThrift() {
        // errorApp may be null and is passed to the thrift setter as is.
        return super.toThrift().setStatusCode(statusCode).setExecTime(execTime).setErrorApp(errorApp);
    }
}
