/*
 * Snapshots one SpanEvent for the TracingSpanEventContext interface. It pairs the event's own
 * endpoint, destination, exception, timing and SQL id with a TracingSpanContextBean built from the
 * event's parent span. The plain constructor copies values raw. The convergence constructors build
 * the parent context with both convergence flags on and can replace the destination id with its
 * converged form. Nothing is recomputed later: the getters return the values captured at
 * construction.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

import com.alibaba.middleware.common.context.TracingSpanContext;
import com.alibaba.middleware.common.context.TracingSpanEventContext;
import com.navercorp.pinpoint.common.arms.util.ConvergenceV4;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanEvent;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;

import java.util.List;

public class TracingSpanEventContextBean implements TracingSpanEventContext {
    /**
     * A new context is built from the parent span for every event, so each event of a span holds
     * its own parent snapshot.
     */
    private TracingSpanContext tracingSpanContext;
    private String endPoint;
    private String destinationId;
    private boolean exception;
    private String excepType;
    private String excepInfo;
    private long startTime;
    private long afterTime;
    private String sqlId;

    @Override
    public TracingSpanContext getParentTracingSpanContext() {
        return tracingSpanContext;
    }

    @Override
    public String getEndPoint() {
        return endPoint;
    }

    @Override
    public String getDestinationId() {
        return destinationId;
    }

    @Override
    public boolean isException() {
        return exception;
    }

    @Override
    public String getExcepType() {
        return excepType;
    }

    @Override
    public String getExcepInfo() {
        return excepInfo;
    }

    @Override
    public long getStartTime() {
        return startTime;
    }

    @Override
    public long getAfterTime() {
        return afterTime;
    }

    public String getSQLId() {
        return sqlId;
    }

    public TracingSpanEventContextBean(SpanEvent spanEvent) {
        Span span = spanEvent.getParentSpan();

        this.tracingSpanContext = new TracingSpanContextBean(span);

        this.endPoint = spanEvent.getEndPoint();
        this.destinationId = spanEvent.getDestinationId();

        // Here an exception means only that exception info is present, unlike the parent span,
        // which goes by its error code.
        this.exception = spanEvent.getExceptionInfo() != null;
        if (exception) {
            this.excepType = spanEvent.getExceptionInfo().getStringValue();
            this.excepInfo = spanEvent.getExceptionInfo().getStringValue1();
        }

        this.startTime = spanEvent.getStartTime();
        this.afterTime = spanEvent.getAfterTime();
        // Empty string when the event has no SQL_ID annotation.
        this.sqlId = getSQLId(spanEvent.getAnnotations());
    }

    public TracingSpanEventContextBean(SpanEvent spanEvent, ConvergenceV4 convergenceV4, boolean destinationIdEnable) {
        Span span = spanEvent.getParentSpan();

        // The parent rpc and parent RPC name are always converged here; destinationIdEnable
        // affects only this event's destination id.
        this.tracingSpanContext = new TracingSpanContextBean(span, convergenceV4, true, true);

        this.endPoint = spanEvent.getEndPoint();
        this.destinationId = spanEvent.getDestinationId();

        this.exception = spanEvent.getExceptionInfo() != null;
        if (exception) {
            this.excepType = spanEvent.getExceptionInfo().getStringValue();
            this.excepInfo = spanEvent.getExceptionInfo().getStringValue1();
        }

        this.startTime = spanEvent.getStartTime();
        this.afterTime = spanEvent.getAfterTime();
        this.sqlId = getSQLId(spanEvent.getAnnotations());

        if (destinationIdEnable) {
            // Overwrites the raw destination id assigned above; with the flag off, the raw value
            // stays.
            this.destinationId = convergenceV4.convergence(spanEvent.getDestinationId());
        }
    }

    /**
     * Defaults to converging the destination id as well.
     */
    public TracingSpanEventContextBean(SpanEvent spanEvent, ConvergenceV4 convergenceV4) {
        this(spanEvent, convergenceV4, true);
    }

    /**
     * Scans every annotation and keeps the value of the last one whose key equals the SQL_ID code.
     * For example, two SQL_ID annotations yield the second one's value.
     */
    private String getSQLId(List<TAnnotation> tAnnotationList) {
        String sqlId = "";
        if (tAnnotationList != null && tAnnotationList.size() > 0) {
            for (TAnnotation anno : tAnnotationList) {
                if (anno.getKey() == AnnotationKey.SQL_ID.getCode()) {
                    sqlId = anno.getValue().getStringStringStringValue().getStringValue();
                }
            }
        }

        // sqlId is typed String, so String.valueOf(Object) is chosen: a non-null value comes back
        // unchanged and a null becomes the text "null".
        return String.valueOf(sqlId);
    }
}
