/*
 * Binary serializer for Thrift beans that produces one byte array per bean through a header-adding
 * serializer. Each array then becomes its own length-prefixed record in the transmission
 * strategies.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;

public class BinarySerialization implements ISerializationStrategy<TBase<?, ?>> {

    private HeaderTBaseSerializer delegate = HeaderTBaseSerializerFactory.DEFAULT_FACTORY.createSerializer();

    /**
     * Synchronized because every call shares the single delegate serializer instance.
     */
    @Override
    public final synchronized List<byte[]> serialize(TBase<?, ?> dto) throws Throwable {
        List<byte[]> data = new ArrayList<>();
        data.add(SerializationUtils.serialize(dto, this.delegate, null));
        return data;
    }

    @Override
    public List<byte[]> serializeList(List<TBase<?, ?>> tBases) throws Throwable {
        List<byte[]> data = new ArrayList<>();
        for (TBase tbase : tBases) {
            data.addAll(serialize(tbase));
        }
        return data;
    }

    @Override
    public String name() {
        return ThriftSerializationType.BINARY.name();
    }
}
