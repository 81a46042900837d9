/*
 * Serializes Thrift beans with the simple JSON protocol into text bytes. A single bean becomes one
 * JSON object, and a list becomes one JSON array, sent as a single record.
 */
package com.navercorp.pinpoint.profiler.sender;

import java.util.ArrayList;
import java.util.List;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;
import org.apache.thrift.TSerializer;
import org.apache.thrift.protocol.TSimpleJSONProtocol;

public class JSONSerialization implements ISerializationStrategy<TBase<?, ?>> {

    private final TSerializer serializer;

    public JSONSerialization() {
        try {
            serializer = new TSerializer(new TSimpleJSONProtocol.Factory());
        } catch (TException e) {
            // TSerializer's constructor declares TException, so it is rethrown unchecked here.
            throw ExceptionUtils.toRuntimeException(e);
        }
    }

    @Override
    public final List<byte[]> serialize(TBase<?, ?> dto) throws Throwable {
        List<byte[]> data = new ArrayList<>();
        // getBytes uses the platform default charset.
        data.add(serializer.toString(dto).getBytes());
        return data;
    }

    @Override
    public List<byte[]> serializeList(List<TBase<?, ?>> tBases) throws Throwable {
        List<byte[]> data = new ArrayList<>();
        // Unlike the binary form, the whole list becomes one byte array. For example, two beans
        // give "[a,b]", and an empty list gives "[]" rather than an empty result.
        StringBuilder sb = new StringBuilder("[");
        for (int index = 0; index < tBases.size(); index++) {
            if (index == 0) {
                sb.append(serializer.toString(tBases.get(index)));
            } else {
                sb.append(",").append(serializer.toString(tBases.get(index)));
            }
        }
        sb.append("]");
        data.add(sb.toString().getBytes());
        return data;
    }

    @Override
    public String name() {
        return ThriftSerializationType.JSON.name();
    }
}
