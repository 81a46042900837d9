/*
 * Before and after callbacks that take a SpanContext; TraceNotifyFactory implements them.
 */
package com.navercorp.pinpoint.profiler.arms.tprof;

import com.alibaba.apm.common.model.SpanContext;

public interface TprofListener {

    public void notifyBefore(SpanContext spanContext);

    public void notifyAfter(SpanContext spanContext);
}
