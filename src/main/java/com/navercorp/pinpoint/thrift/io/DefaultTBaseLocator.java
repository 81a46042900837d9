/*
 * Maps Thrift DTO classes to short type codes and back, so the header serializer can write a code
 * ahead of each body and the deserializer can build an empty DTO of the right class before filling
 * it. The static block fills two maps through add when the class loads: one from code to factory,
 * and one from the class of a sample instance to code. The write side uses typeOf and the read
 * side uses create. Both throw TProtocolException for anything that is not registered.
 */
package com.navercorp.pinpoint.thrift.io;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.huawei.apm.thrift.TInventoryInfo;
import com.huawei.apm.thrift.TKpiMessage;
import com.huawei.apm.thrift.TMetric;
import com.huawei.apm.thrift.TSQLKPIMessage;
import com.huawei.apm.thrift.TSQLMeta;
import com.navercorp.pinpoint.thrift.dto.PTSpanStatBatch;
import com.navercorp.pinpoint.thrift.dto.TDigiwinHttpBody;
import com.navercorp.pinpoint.thrift.dto.TEventBatch;
import com.navercorp.pinpoint.thrift.dto.TProfData;
import com.navercorp.pinpoint.thrift.dto.TRaspData;
import com.navercorp.pinpoint.thrift.dto.TMicroServiceMetaData;
import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.dto.TSpanStatBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.thrift.TBase;
import org.apache.thrift.protocol.TProtocolException;

/**
 * The DTO type codes of the header: every DTO sent in binary or to the collector needs one line below, in its
 * section and code range. A code, once given, must not change (readers decode by it).
 */
public final class DefaultTBaseLocator {

    /**
     * Maps each code to its factory. create calls the factory on every lookup, so each read gets a
     * fresh instance. A second add with the same code replaces the earlier factory.
     */
    private static final Map<Short, Callable<TBase<?, ?>>> FACTORIES = new HashMap<Short, Callable<TBase<?, ?>>>();
    /**
     * Maps the exact runtime class to its code, filled from one instance built per add. typeOf
     * looks up getClass(), so a subclass of a registered DTO has no code of its own.
     */
    private static final Map<Class<?>, Short> TYPES = new HashMap<Class<?>, Short>();

    static {
        // transport (codes 1-99)
        add(1, TResult::new);
        add(2, TKpiMessage::new);
        add(3, TSQLKPIMessage::new);
        add(4, TSQLMeta::new);
        add(5, TMetric::new);

        // metrics, heartbeat, health events (codes 100-199)
        add(100, TEventBatch::new);
        add(101, TSpanStatBatch::new);

        // discovery, sampling, http bodies (codes 200-299)
        add(200, TDiscoveryInfo::new);
        add(201, TInventoryInfo::new);
        add(202, TDigiwinHttpBody::new);

        // registry, mesh, metadata, events (codes 500-599)
        add(500, TMicroServiceMetaData::new);

        // profiling data (codes 700-799)
        add(700, TProfData::new);
        add(701, TRaspData::new);
        add(702, PTSpanStatBatch::new);

    }

    private DefaultTBaseLocator() {
    }

    private static void add(int type, Callable<TBase<?, ?>> factory) {
        // Narrows the code to a short. Every code added here, 1 to 702, fits, and this value is
        // what the serializer writes as two big-endian header bytes.
        Short code = (short) type;
        FACTORIES.put(code, factory);
        try {
            // Builds a throwaway instance only to learn its class. If a factory fails here, the
            // IllegalStateException escapes the static block, the class fails to initialize, and
            // no code can be looked up at all.
            TYPES.put(factory.call().getClass(), code);
        } catch (Exception e) {
            throw new IllegalStateException("cannot create DTO of type code " + type, e);
        }
    }

    public static short typeOf(TBase<?, ?> base) throws TProtocolException {
        // A null DTO is treated like an unregistered one, so both end in the exception below.
        Short type = base == null ? null : TYPES.get(base.getClass());
        if (type == null) {
            throw new TProtocolException("no type code for " + (base == null ? null : base.getClass().getName()));
        }
        return type;
    }

    public static TBase<?, ?> create(short type) throws TProtocolException {
        Callable<TBase<?, ?>> factory = FACTORIES.get(type);
        if (factory == null) {
            throw new TProtocolException("unknown type code " + type);
        }
        try {
            return factory.call();
        } catch (Exception e) {
            // The factory's exception survives only as text in the message.
            throw new TProtocolException("cannot create DTO of type code " + type + ": " + e);
        }
    }
}
