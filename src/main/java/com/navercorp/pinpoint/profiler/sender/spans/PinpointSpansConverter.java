/*
 * Deprecated span serializer that wraps another serialization strategy. It passes serialize calls
 * to that strategy unchanged, only prefixes the strategy's name, and ignores any trace context it
 * is given.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.profiler.sender.ISerializationStrategy;

import java.util.Collection;
import java.util.List;

@Deprecated
public class PinpointSpansConverter implements ISpanSerializer {

    public static final String PINPOINT_STANDARD = "PINPOINT";

    private final ISerializationStrategy<Object> serializationDelegate;

    public PinpointSpansConverter(ISerializationStrategy<Object> serializationStrategy) {
        this.serializationDelegate = serializationStrategy;
    }

    @Override
    public final String name() {
        // For example, a delegate named "thrift" gives "PINPOINT_thrift".
        return PINPOINT_STANDARD + "_" + serializationDelegate.name();
    }

    @Override
    public final List<byte[]> serialize(Object dto) throws Throwable {
        return serializationDelegate.serialize(dto);
    }

    @Override
    public List<byte[]> serializeList(List<Object> objects) throws Throwable {
        return serializationDelegate.serializeList(objects);
    }

    @Override
    public final void setTraceContext(TraceContext traceContext) {
        // no-op
    }

    @Override
    public final Object[] toArray(Collection<Object> messagesList) {
        // Uses the collection's own toArray, so the elements come out in the collection's
        // iteration order and are not converted.
        return messagesList.toArray();
    }
}
