/*
 * Stores microservice metadata records in a static concurrent map and reports each one as filtered
 * JSON inside a TMicroServiceMetaData. handle() stores or merges an incoming record and sends it
 * at once. start() schedules a resend of every stored record, and online() does the same resend
 * synchronously. stop() sends a "shutdown" record built from the agent info. The map and executor
 * are static, so every instance shares the same stored records.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.google.inject.Provider;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceCommonUtil;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataHandler;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MicroServiceMetaData;
import com.navercorp.pinpoint.bootstrap.microservice.shutdown.ShutDownContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.profiler.context.module.MicroserviceDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.MsePopDataSender;
import com.navercorp.pinpoint.profiler.util.AgentInfoFactory;
import com.navercorp.pinpoint.thrift.dto.TAgentInfo;
import com.navercorp.pinpoint.thrift.dto.TMicroServiceMetaData;

import java.lang.reflect.Array;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.apache.thrift.TBase;

public class MetadataReportHandler implements MetadataHandler
{
    private static PLogger logger = PLoggerFactory.getLogger(MetadataReportHandler.class);

    private DataSender dataSender;
    private MsePopDataSender msePopDataSender;

    private Provider<AgentInfoFactory> agentInfoFactoryProvider;
    private ProfilerConfig profilerConfig;

    /**
     * Created only in the static block when metadata reporting is enabled and otherwise left null,
     * which is why startAsyncReport checks for null.
     */
    private static ScheduledExecutorService SCHEDULED_EXECUTOR_SERVICE = null;
    /**
     * Holds one record per MetadataIdentity; a later record for the same key replaces the earlier
     * one, and the map is read by the scheduler thread while handle() writes to it.
     */
    private static Map<MetadataIdentity, MicroServiceMetaData> MICRO_SERVICE_METADATA_MAP = new ConcurrentHashMap<MetadataIdentity, MicroServiceMetaData>();

    static {
        // Evaluated once at class load, so enabling reporting later never creates the executor.
        if (MicroServiceConfig.isMetadataReportEnable()) {
            SCHEDULED_EXECUTOR_SERVICE = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("Metadata-Reporter-Scheduler", true));
        }
    }

    /**
     * Returning false drops a property from the JSON, so null values, empty arrays, empty Strings,
     * empty Lists and empty Maps are omitted from the reported value.
     */
    private static PropertyFilter filter = new PropertyFilter()
    {
        public boolean apply(Object object, String name, Object value)
        {
            if (value == null)
            {
                return false;
            }
            // Array.getLength also handles primitive arrays, which cannot be cast to Object[].
            if (value.getClass().isArray())
            {
                if (Array.getLength(value) == 0)
                {
                    return false;
                }
            }
            if (value instanceof String)
            {
                String str = (String)value;
                if (str.isEmpty())
                {
                    return false;
                }
            }
            if (value instanceof List)
            {
                List list = (List)value;
                if (list.size() == 0)
                {
                    return false;
                }
            }
            if (value instanceof Map)
            {
                Map map = (Map)value;
                if (map.size() == 0)
                {
                    return false;
                }
            }
            return true;
        }
    };

    @Inject
    public MetadataReportHandler(@MicroserviceDataSender DataSender dataSender, MsePopDataSender msePopDataSender,
                                 Provider<AgentInfoFactory> agentInfoFactoryProvider, ProfilerConfig profilerConfig)
    {
        this.dataSender = dataSender;
        this.msePopDataSender = msePopDataSender;
        this.agentInfoFactoryProvider = agentInfoFactoryProvider;
        this.profilerConfig = profilerConfig;
    }

    @Override
    public String getName()
    {
        return "report";
    }

    @Override
    public void handle(MicroServiceMetaData microServiceMetaData)
    {
        // The degrade check comes before the enable check, so a degraded service stores nothing,
        // and those records are missing from later periodic resends.
        if (DegradeCenter.degradeServiceQuery()) {
            return;
        }
        // metadata report is disabled
        if (!MicroServiceConfig.isMetadataReportEnable())
        {
            return;
        }
        storeAndSendMetadataInfo(microServiceMetaData);
    }

    @Override
    public void start() {
        if (!MicroServiceConfig.isMetadataReportEnable()) {
            return;
        }
        startAsyncReport();
    }

    /**
     * Builds the message and sends it through exactly one sender; the JSON is returned so that
     * callers can log its length.
     */
    private String sendMetadata(MicroServiceMetaData microServiceMetaData) {
        TMicroServiceMetaData tMicroServiceMetaData = new TMicroServiceMetaData();
        tMicroServiceMetaData.setType(microServiceMetaData.getServiceType());
        String jsonStr = JSON.toJSONString(microServiceMetaData, filter);
        tMicroServiceMetaData.setValue(jsonStr);
        tMicroServiceMetaData.setLicenseKey(MicroServiceCommonUtil.getTenantId());
        tMicroServiceMetaData.setAppId(MicroServiceCommonUtil.getAppId());
        // The MSE sender is chosen only outside EDAS mode with a non-empty profiler.mse.region
        // property; for example, EDAS mode with a region set still goes to dataSender.
        if (!ArmsApmConstants.mode.equals("EDAS") && profilerConfig.getProperties() != null && !StringUtils.isEmpty(profilerConfig.getProperties().getProperty("profiler.mse.region", ""))) {
            msePopDataSender.send(tMicroServiceMetaData);
        } else {
            dataSender.send(tMicroServiceMetaData);
        }
        return jsonStr;
    }

    /**
     * Unlike sendMetadata, this always sends to dataSender and additionally to the MSE sender
     * outside EDAS mode, and it ignores the metadata-report enable flag.
     */
    public void stop() {
        if (DegradeCenter.degradeServiceQuery()) {
            return;
        }
        TMicroServiceMetaData tMicroServiceMetaData = new TMicroServiceMetaData();
        tMicroServiceMetaData.setType("shutdown");

        AgentInfoFactory agentInfoFactory = agentInfoFactoryProvider.get();
        TAgentInfo agentInfo = agentInfoFactory.createAgentInfo();

        tMicroServiceMetaData.setValue(JSON.toJSONString(agentInfo));
        tMicroServiceMetaData.setLicenseKey(MicroServiceCommonUtil.getTenantId());
        tMicroServiceMetaData.setAppId(MicroServiceCommonUtil.getAppId());
        dataSender.send(tMicroServiceMetaData);

        if (!ArmsApmConstants.mode.equals("EDAS")) {
            msePopDataSender.send(tMicroServiceMetaData);
        }

        logger.warn("report shutdown event success.");
    }

    /**
     * Resends every stored record on the caller's thread.
     */
    public void online() {
        syncReport();
    }

    /**
     * Synchronized so that concurrent handle() calls cannot interleave the get, merge and put
     * steps for one key. Because the check is ">", with a maximum of 100 a map holding 100 entries
     * still accepts one more, reaching 101. Once the size is over the limit, updates to keys that
     * already exist are rejected too.
     */
    private synchronized void storeAndSendMetadataInfo(MicroServiceMetaData microServiceMetaData) {
        if (MICRO_SERVICE_METADATA_MAP.size() > MicroServiceConfig.getMetadataListMaxSize()) {
            logger.warn("MICRO_SERVICE_METADATA_MAP size beyond {}, reject to store microServiceMetaData", MicroServiceConfig.getMetadataListMaxSize());
            return;
        }

        // A full dubbo record inherits stored parameters it lacks, such as a remote.project.name
        // learned from an earlier dubboSimplified record.
        if ("dubbo".equals(microServiceMetaData.getServiceType())) {
            MetadataIdentity metadataIdentity = new MetadataIdentity();
            metadataIdentity.setServiceType("dubbo");
            // A missing parameter becomes "", so records lacking a version or group share a key; a
            // non-String value would throw ClassCastException here.
            metadataIdentity.setSide(getOrDefault((String)microServiceMetaData.getParameters().get("side"), ""));
            metadataIdentity.setServiceName(getOrDefault((String)microServiceMetaData.getParameters().get("interface"), ""));
            metadataIdentity.setVersion(getOrDefault((String)microServiceMetaData.getParameters().get("version"), ""));
            metadataIdentity.setGroup(getOrDefault((String)microServiceMetaData.getParameters().get("group"), ""));

            MicroServiceMetaData oldMetadata = MICRO_SERVICE_METADATA_MAP.get(metadataIdentity);
            if (oldMetadata != null) {
                // Stored keys missing from the new data are added to it; for a key present in both,
                // the new value wins.
                for (Map.Entry<String, Object> parameter : oldMetadata.getParameters().entrySet()) {
                    microServiceMetaData.getParameters().putIfAbsent(parameter.getKey(), parameter.getValue());
                }
            }
            MICRO_SERVICE_METADATA_MAP.put(metadataIdentity, microServiceMetaData);
        } else if ("springCloud".equals(microServiceMetaData.getServiceType())) {
            MetadataIdentity metadataIdentity = new MetadataIdentity();
            metadataIdentity.setServiceType("springCloud");
            metadataIdentity.setSide(getOrDefault((String)microServiceMetaData.getParameters().get("side"), ""));
            metadataIdentity.setServiceName(getOrDefault((String)microServiceMetaData.getParameters().get("serviceName"), ""));
            metadataIdentity.setVersion("");
            metadataIdentity.setGroup("");

            MICRO_SERVICE_METADATA_MAP.put(metadataIdentity, microServiceMetaData);
        } else if ("dubboSimplified".equals(microServiceMetaData.getServiceType())) {
            MetadataIdentity metadataIdentity = new MetadataIdentity();
            metadataIdentity.setServiceType("dubbo");
            metadataIdentity.setSide(getOrDefault((String)microServiceMetaData.getParameters().get("side"), ""));
            metadataIdentity.setServiceName(getOrDefault((String)microServiceMetaData.getParameters().get("interface"), ""));
            metadataIdentity.setVersion(getOrDefault((String)microServiceMetaData.getParameters().get("version"), ""));
            metadataIdentity.setGroup(getOrDefault((String)microServiceMetaData.getParameters().get("group"), ""));

            MicroServiceMetaData oldMetadata = MICRO_SERVICE_METADATA_MAP.get(metadataIdentity);
            // The first record for a key is stored and sent as is.
            if (oldMetadata == null) {
                MICRO_SERVICE_METADATA_MAP.put(metadataIdentity, microServiceMetaData);
                return;
            }

            String remoteProjectName = (String)microServiceMetaData.getParameters().get("remote.project.name");
            // After the first record, a simplified record only matters if it carries a new
            // remote.project.name; otherwise nothing is stored or sent.
            if (remoteProjectName == null || remoteProjectName.length() == 0) {
                return;
            }
            String oldRemoteProjectName = (String)oldMetadata.getParameters().get("remote.project.name");
            if (remoteProjectName.equals(oldRemoteProjectName)) {
                return;
            }
            oldMetadata.getParameters().put("remote.project.name", remoteProjectName);
            // The stored record, possibly a full dubbo record, is updated in place and sent
            // instead of the simplified one.
            microServiceMetaData = oldMetadata;
        }

        // Records of any other service type are not stored, so they are sent once and never
        // resent.
        String jsonStr = sendMetadata(microServiceMetaData);
        logger.warn("report metadata size: {}", jsonStr.length());
    }

    String getOrDefault(String result, String defaultValue) {
        return result != null ? result : defaultValue;
    }

    /**
     * With no executor, reporting is disabled and nothing is scheduled.
     */
    private void startAsyncReport() {
        if (null == SCHEDULED_EXECUTOR_SERVICE) {
            return;
        }
        SCHEDULED_EXECUTOR_SERVICE.scheduleWithFixedDelay(new Runnable() {
            public void run() {
                // The degrade and shutdown checks run on each tick, so reporting resumes on its
                // own once they clear.
                if (DegradeCenter.degradeServiceQuery()) {
                    return;
                }

                logger.warn("[schedule task] report metadata info start");
                if (ShutDownContext.isShutDown()) {
                    logger.warn("[schedule task] ignore report metadata info, due to service already offline.");
                    return;
                }

                // One failing send ends this run's loop for the remaining records. Catching the
                // exception also keeps the task alive, because scheduleWithFixedDelay stops
                // repeating a task that throws.
                try {
                    for (MicroServiceMetaData microServiceMetaData : MICRO_SERVICE_METADATA_MAP.values()) {
                        sendMetadata(microServiceMetaData);
                    }
                } catch (Exception e) {
                    logger.error("[schedule task] report metadata info failed", e);
                }

                logger.warn("[schedule task] report metadata info success, service set size: {}", MICRO_SERVICE_METADATA_MAP.size());
            }
        }, new Random().nextInt(31) + 1, 30L, TimeUnit.MINUTES);
    }

    /**
     * Shares the loop and error handling of the scheduled task, but it has no degrade or shutdown
     * checks.
     */
    private void syncReport() {
        try {
            for (MicroServiceMetaData microServiceMetaData : MICRO_SERVICE_METADATA_MAP.values()) {
                sendMetadata(microServiceMetaData);
            }
        } catch (Exception e) {
            logger.error("[metadata] report metadata info failed", e);
        }

        logger.warn("[metadata] report metadata info success, service set size: {}", MICRO_SERVICE_METADATA_MAP.size());
    }
}
