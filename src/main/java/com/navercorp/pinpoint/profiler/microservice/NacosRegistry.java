/*
 * Registers this application as an instance in a Nacos naming service and passes Nacos membership
 * changes on to Pinpoint registry listeners. doRegister and doUnregister both build the instance
 * from the host IP, the web server port and canary environment metadata. They use the application
 * name from ArmsApmConstants and the fixed group "DEFAULT_GROUP". doSubscribe keeps one
 * EventListener per service name in a concurrent map, so the same object can be handed to
 * unsubscribe later. Each listener turns a NamingEvent's instances into Endpoint objects and gives
 * the whole list to its NotifyListener.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.nacos.api.exception.NacosException;
import com.alibaba.nacos.api.naming.listener.Event;
import com.alibaba.nacos.api.naming.listener.EventListener;
import com.alibaba.nacos.api.naming.listener.NamingEvent;
import com.alibaba.nacos.api.naming.pojo.Instance;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryUtil;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvInfo;
import com.navercorp.pinpoint.bootstrap.microservice.canary.EnvUtils;
import com.navercorp.pinpoint.bootstrap.microservice.registry.NotifyListener;
import com.navercorp.pinpoint.bootstrap.microservice.registry.Registry;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class NacosRegistry implements Registry {
    private final PLogger LOGGER = PLoggerFactory.getLogger(this.getClass());

    private final NacosNamingServiceWrapper namingService;
    /**
     * Guards doRegister so that one registry object registers at most once. Nothing resets it, so
     * a doUnregister followed by doRegister does not register again.
     */
    private final AtomicBoolean inited = new AtomicBoolean(false);

    public NacosRegistry(NacosNamingServiceWrapper namingService) {
        this.namingService = namingService;
    }

    /**
     * Holds the exact listener object passed to Nacos subscribe. Unsubscribe needs that same
     * object, so it is kept here rather than rebuilt.
     */
    private ConcurrentHashMap<String/* serviceName */, EventListener> serviceName2EventListenerMap = new ConcurrentHashMap<>();

    @Override
    public boolean isAvailable() {
        // Available only while the naming service reports exactly "UP". Any other status,
        // including null, gives false.
        return "UP".equals(namingService.getServerStatus());
    }

    @Override
    public void doRegister() {
        // compareAndSet lets only the first caller register. The flag stays set even when
        // registration throws, so a failed registration is not tried again.
        if (inited.compareAndSet(false, true)) {
            try {
                String serviceName = ArmsApmConstants.mscAppName;
                Instance instance = createInstance();
                String group = "DEFAULT_GROUP";

                LOGGER.warn("NacosRegistry doRegister serviceName " + serviceName + " group " + group);
                namingService.registerInstance(serviceName, group, instance);
            } catch (Throwable cause) {
                // Every Throwable, Errors included, is logged by message only and not rethrown.
                LOGGER.warn("NacosRegistry doRegister error " + cause.getMessage());
            }
        }
    }

    @Override
    public void doUnregister() {
        try {
            String serviceName = ArmsApmConstants.mscAppName;
            // The instance is rebuilt rather than stored. Deregistration therefore matches what
            // was registered only while the host IP, port and metadata still resolve to the same
            // values.
            Instance instance = createInstance();
            String group = "DEFAULT_GROUP";

            namingService.deregisterInstance(serviceName, group, instance);
        } catch (Throwable cause) {
            LOGGER.warn("NacosRegistry doUnregister error " + cause.getMessage());
        }
    }

    @Override
    public void doSubscribe(String serviceName, NotifyListener listener) {
        // putIfAbsent returns null only to the caller that inserted, so subscribe is called once
        // per service name even under concurrent calls; a failed subscribe drops the entry, so a
        // later call tries again. The new listener object is built even when it is discarded.
        EventListener eventListener = serviceName2EventListenerMap.putIfAbsent(serviceName, new RegistryChildListenerImpl(listener));
        if (eventListener == null) {
            eventListener = serviceName2EventListenerMap.get(serviceName);

            try {
                namingService.subscribe(serviceName, "DEFAULT_GROUP", eventListener);
            } catch (NacosException e) {
                // The two-argument remove deletes the entry only if it still maps to this
                // listener. An entry put by another thread in the meantime is left alone.
                serviceName2EventListenerMap.remove(serviceName, eventListener);
                LOGGER.error("NacosRegistry doSubscribe enhance error: " + e.getErrMsg());
            }
        }
    }

    @Override
    public void doUnsubscribe(String serviceName, NotifyListener listener) {
        // The listener argument is not used; the stored listener is looked up by service name. A
        // name that was never subscribed does nothing.
        EventListener eventListener = serviceName2EventListenerMap.remove(serviceName);
        if (eventListener != null) {
            try {
                namingService.unsubscribe(serviceName, "DEFAULT_GROUP", eventListener);
            } catch (NacosException e) {
                LOGGER.error("NacosRegistry doSubscribe enhance error: " + e.getErrMsg());
            }
        }
    }

    /**
     * Builds the instance used for both register and deregister: host IP and web server port, plus
     * metadata holding the parsed canary environment list as JSON and the application id.
     */
    private Instance createInstance() {
        String ip = NetworkUtils.getHostIp();
        int port = MicroServiceCommonUtil.getWebServerPort();

        Instance instance = new Instance();
        instance.setIp(ip);
        instance.setPort(port);

        Map<String, String> meta = new HashMap<>(2);
        List<EnvInfo> envs = EnvUtils.parseEnv(CanaryConstants.DYNAMIC_ROUTER_ENVS);
        for (EnvInfo envInfo : envs) {
            // Strips double quotes from each tag before serialization. For example, a tag read as
            // "\"blue\"" is stored as blue inside the JSON.
            envInfo.setTag(envInfo.getTag().replace("\"", ""));
        }
        // instance2Endpoint looks for this key and copies the app id and tag only when an
        // instance's metadata contains it.
        meta.put("__micro.service.env__", CanaryUtil.toJSONString(envs));
        meta.put("__micro.service.app.id__", MicroServiceCommonUtil.getAppId());
        instance.setMetadata(meta);

        return instance;
    }

    /**
     * Adapts Nacos events to one NotifyListener; doSubscribe creates one of these per service
     * name.
     */
    private class RegistryChildListenerImpl implements EventListener {
        private final NotifyListener listener;

        public RegistryChildListenerImpl(NotifyListener listener) {
            this.listener = listener;
        }

        @Override
        public void onEvent(Event event) {
            // Events other than NamingEvent are ignored. For a NamingEvent, the listener receives
            // every instance the event carries, converted in the same order.
            if (event instanceof NamingEvent) {
                NamingEvent e = (NamingEvent) event;
                List<Instance> instances = e.getInstances();
                List<Endpoint> instanceList = new ArrayList<>(instances.size());
                for (Instance instance : instances) {
                    instanceList.add(instance2Endpoint(instance));
                }
                listener.notify(instanceList);
            }
        }

        private Endpoint instance2Endpoint(Instance instance) {
            Endpoint endpoint = new Endpoint();

            endpoint.setHost(instance.getIp());
            endpoint.setPort(instance.getPort());
            String originServiceName = instance.getServiceName();
            // Keeps only the text after the last '@', so "DEFAULT_GROUP@@orders" becomes "orders".
            // A name with no '@' is kept whole, because lastIndexOf returns -1 and substring then
            // starts at 0.
            endpoint.setServiceName(originServiceName.substring(originServiceName.lastIndexOf("@") + 1));

            Map<String, String> meta = instance.getMetadata();
            // The app id is copied only when the env key is present. An instance registered
            // without this metadata gets neither a tag nor an app id.
            if (meta != null && meta.containsKey("__micro.service.env__")) {
                endpoint.setAppId(meta.get("__micro.service.app.id__"));
                endpoint.setTag(meta.get("__micro.service.env__"));
            }

            LOGGER.warn("nacos notify endpoint "+endpoint);

            return endpoint;
        }
    }
}
