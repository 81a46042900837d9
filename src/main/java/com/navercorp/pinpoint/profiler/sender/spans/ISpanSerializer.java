/*
 * Deprecated serialization contract for span objects that adds a trace-context setter and turns
 * queued messages into an array.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.profiler.sender.ISerializationStrategy;

import java.util.Collection;

@Deprecated
public interface ISpanSerializer extends ISerializationStrategy<Object> {
    void setTraceContext(TraceContext traceContext);

    Object[] toArray(Collection<Object> messages);
}
