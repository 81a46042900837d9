/*
 * Process-wide singleton that relays tprof events and config changes to library singletons.
 * notifyBefore and notifyAfter forward the SpanContext to the ArmsTraceObserver receive and send
 * hooks. action hands new properties to ArmsConfigServer. It keeps no state of its own, so every
 * caller shares one instance.
 */
package com.navercorp.pinpoint.profiler.arms.tprof;

import com.alibaba.apm.common.config.ArmsConfigServer;
import com.alibaba.apm.common.model.SpanContext;
import com.alibaba.apm.common.trace.ArmsTraceObserver;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

import java.util.Map;
import java.util.Properties;

/**
 * tprof管理类: 事件通知
 *
 */
public class TraceNotifyFactory implements TprofListener, DiamondChangeListener {

    /**
     * Created eagerly at class load, and getInstance always returns this one instance.
     */
    private static final TraceNotifyFactory SINGLETON = new TraceNotifyFactory();

    private static final PLogger logger = PLoggerFactory.getLogger(TraceNotifyFactory.class.getName());

    /**
     * 单例工厂方法
     */
    public static TraceNotifyFactory getInstance() {
        return SINGLETON;
    }

    @Override
    public void notifyBefore(SpanContext spanContext) {
        // After Server Recv: 数据收集
        ArmsTraceObserver.getInstance().afterServerRecv(spanContext);
    }

    @Override
    public void notifyAfter(SpanContext spanContext) {
        // Server Send After: 数据收集
        ArmsTraceObserver.getInstance().afterServerSend(spanContext);
    }

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        // Only the properties are used; the context map is ignored and the second argument is
        // always false.
        ArmsConfigServer.getInstance().processConfig(properties, false);
    }

}
