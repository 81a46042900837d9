/*
 * Holds the data of one span event, with no checks and no copies: the parent span, service type,
 * destination, exception, Thrift annotations, timing, five untyped extra slots and three lists of
 * FastCompass counters. Every accessor reads or writes a field directly. The only logic is the
 * setMseCompass overload, which wraps a single compass in a list.
 */
package com.navercorp.pinpoint.profiler.context;

import com.alibaba.metrics.FastCompass;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;
import com.navercorp.pinpoint.thrift.dto.TExceptionInfo;

import java.util.Collections;
import java.util.List;

/**
 * A call made inside a span (to a database, another service, ...), and the compasses that count it.
 */
public class SpanEvent {

    /**
     * Link back to the owning span; the caller sets it and nothing here derives it.
     */
    private Span parentSpan;
    private short serviceType;
    private String endPoint;
    private String destinationId;
    /**
     * Null until setExceptionInfo is called, so readers of the event must allow for null.
     */
    private TExceptionInfo exceptionInfo;
    /**
     * Stored and returned as the same list object, so a change made through getAnnotations shows
     * up in this event.
     */
    private List<TAnnotation> annotations;
    private long startTime;
    private long afterTime;
    /**
     * The five extra slots are untyped, so their meaning comes from whoever fills them and readers
     * must cast.
     */
    private Object additional1;
    private Object additional2;
    private Object additional3;
    private Object additional4;
    private Object additional5;
    /**
     * Each compass list is null until it is set, and none of the three is built from another.
     */
    private List<FastCompass> compass;
    private List<FastCompass> mseCompass;
    private List<FastCompass> scenarioCompass;

    public Span getParentSpan() {
        return parentSpan;
    }

    public void setParentSpan(Span parentSpan) {
        this.parentSpan = parentSpan;
    }

    public short getServiceType() {
        return serviceType;
    }

    public void setServiceType(short serviceType) {
        this.serviceType = serviceType;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public String getDestinationId() {
        return destinationId;
    }

    public void setDestinationId(String destinationId) {
        this.destinationId = destinationId;
    }

    public TExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(TExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public List<TAnnotation> getAnnotations() {
        return annotations;
    }

    public void setAnnotations(List<TAnnotation> annotations) {
        this.annotations = annotations;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getAfterTime() {
        return afterTime;
    }

    public Object getAdditional1() {
        return additional1;
    }

    public void setAdditional1(Object additional1) {
        this.additional1 = additional1;
    }

    public Object getAdditional2() {
        return additional2;
    }

    public void setAdditional2(Object additional2) {
        this.additional2 = additional2;
    }

    public Object getAdditional3() {
        return additional3;
    }

    public void setAdditional3(Object additional3) {
        this.additional3 = additional3;
    }

    public Object getAdditional4() {
        return additional4;
    }

    public void setAdditional4(Object additional4) {
        this.additional4 = additional4;
    }

    public Object getAdditional5() {
        return additional5;
    }

    public void setAdditional5(Object additional5) {
        this.additional5 = additional5;
    }

    public List<FastCompass> getCompass() {
        return compass;
    }

    public void setCompass(List<FastCompass> compass) {
        this.compass = compass;
    }

    public List<FastCompass> getMseCompass() {
        return mseCompass;
    }

    public void setMseCompass(List<FastCompass> mseCompass) {
        this.mseCompass = mseCompass;
    }

    public List<FastCompass> getScenarioCompass() {
        return scenarioCompass;
    }

    public void setScenarioCompass(List<FastCompass> scenarioCompass) {
        this.scenarioCompass = scenarioCompass;
    }

    /**
     * Replaces any earlier mseCompass list with a one-element list from Collections.singletonList.
     * That list is immutable, so adding to what getMseCompass then returns throws
     * UnsupportedOperationException. A null argument gives a list holding one null, not a null
     * list.
     */
    public void setMseCompass(FastCompass mseCompass) {
        this.mseCompass = Collections.singletonList(mseCompass);
    }
}
