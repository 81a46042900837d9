/*
 * Announces this agent to a collector through discovery reports built from agentInfo. Listener
 * callbacks fill agentInfo with techs, ports, a generated resource id and server metadata, then
 * scheduleDiscovery builds a TDiscoveryInfo. It schedules a fixed-rate task that runs the report
 * through the registered providers and offers it to the sink: first after discoveryDelay seconds,
 * then every resendPeriod seconds. Each scheduling cancels the previous task, so only the newest
 * periodic send stays live. sendNow sends one report straight away through sendPacket and then
 * reschedules.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TDiscoveryInfo;
import com.navercorp.pinpoint.bootstrap.OutgoingIpUtil;
import com.navercorp.pinpoint.bootstrap.config.IConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySender;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaData;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.discovery.IDiscoveryReportBuilder;
import com.navercorp.pinpoint.discovery.IDiscoveryReportProvider;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.ResourceIdCreator;
import com.navercorp.pinpoint.profiler.ResourceIdCreatorFactory;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

public class DiscoverySender extends ApmDataSender<TBase> implements ServerMetaDataHolder.ServerMetaDataListener, IDiscoverySender {

    private PLogger logger = PLoggerFactory.getLogger(DiscoverySender.class);

    /**
     * A single thread runs every scheduled discovery send.
     */
    ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(new PinpointThreadFactory("discovery-schedule-sender", true));

    /**
     * Handle to the current periodic task, or null when none is scheduled. It is read and written
     * only inside the synchronized scheduling methods.
     */
    private ScheduledFuture discoveryFuture;

    /**
     * Seconds before the first send after each scheduling, read from the key "<prefix>delay",
     * default 60.
     */
    int discoveryDelay = 0;
    /**
     * Seconds between resends, default 300. A value of zero or less makes scheduleAtFixedRate
     * throw IllegalArgumentException.
     */
    private int resendPeriod = 0;

    /**
     * When true, both scheduling and sendNow return early while agentInfo has no resource id.
     */
    private boolean dropUntilResourceIdSet;

    public DiscoverySender(ProfilerConfig profilerConfig, AgentInformation agentInfo, ServerMetaDataHolder serverMetadataHolder, String propsPrefix) {
        super(profilerConfig, agentInfo, propsPrefix);

        this.discoveryDelay = profilerConfig.readInt(this.propsPrefix + "delay", 60);
        this.resendPeriod = profilerConfig.readInt(this.propsPrefix + "period", 300);
        this.dropUntilResourceIdSet = profilerConfig.readBoolean(this.propsPrefix + "dropUntilResourceIdSet", false);

        logger.warn("discovery buffer set to {} secs", discoveryDelay);
        // Registers for server metadata events, so publishServerMetaData can store them in
        // agentInfo.
        serverMetadataHolder.addListener(this);
        if (enabled()) {
            logger.warn("discovery feature is enabled");
        } else {
            logger.warn("discovery feature was disabled!");
        }
    }

    @Override
    public final void publishAdditionalMetadata(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        logger.warn("received additional metadata: tierName: {}, techs:{}, identifyingPort:{}", agentInfo.getTier(), techs, identifyingPort);
        // A port of zero or less makes this call do nothing: no techs, ports or resource id are
        // stored.
        if (identifyingPort > 0) {
            setAgentInfoTechs(techs);
            setAgentInfoPorts(identifyingPort, ports);
            // Runs after techs and ports are set, so the generator receives agentInfo with them
            // already stored.
            setAgentInfoResourceId();

            // Unlike the standalone variant, metadata is stored even when sending is disabled or
            // agentInfo is not yet initialized. Only the scheduling waits.
            if (enabled() && agentInfo.isInitialized()) {
                logger.info("scheduling discovery report");
                scheduleDiscovery();
            } else {
                logger.info("NOT sending discovery report. discovery disabled or still waiting for other initialization parameters prior to sending discovery");
            }
        }
    }

    @Override
    public final void publishAdditionalMetadata4Standalone(Set<String> techs, int identifyingPort, Set<Integer> ports) {
        logger.warn("received additional metadata for Standalone: tierName: {}, techs:{}, identifyingPort:{}", agentInfo.getTier(), techs, identifyingPort);

        // This variant skips the port check and the isInitialized check. Here enabled() gates both
        // storing the metadata and scheduling.
        if (enabled()) {
            setAgentInfoTechs(techs);
            setAgentInfoPorts(identifyingPort, ports);
            setAgentInfoResourceId();

            logger.info("scheduling discovery report for not web server");
            scheduleDiscovery();
        } else {
            logger.info("NOT sending discovery report. discovery disabled or still waiting for other initialization parameters prior to sending discovery");
        }
    }

    private void setAgentInfoTechs(Set<String> techs) {
        agentInfo.setTechs(techs);
    }
    
    private synchronized void scheduleDiscovery() {

        // The check comes before clearScheduledDiscovery, so a dropped call leaves any already
        // running periodic task in place.
        if (dropUntilResourceIdSet && null == agentInfo.getResourceId()) {
            logger.warn("Dropping discovery message because resource id is not set");
            return;
        }

        // Cancels the previous task with interruption, so a send in progress may be interrupted.
        clearScheduledDiscovery();
        final long updated = System.currentTimeMillis();
        // The report and its updated timestamp are taken once, at scheduling time. Every periodic
        // run reuses this builder, so later agentInfo changes appear only after a reschedule.
        final IDiscoveryReportBuilder<? extends TBase> builder = new TDiscoveryInfoBuilder(toTDiscoveryInfo(updated));
        this.discoveryFuture = executor.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the periodic task alive, because a
                // ScheduledExecutorService stops all later runs once a run throws.
                try {
                    final TBase discoveryInfo = assemble(builder);
                    logger.warn("sending discovery: {}", discoveryInfo);
                    DiscoverySender.this.getSink().offer(discoveryInfo);
                } catch (final Throwable t) {
                    logger.error("failed to send discovery", t);
                }

            }
        }, discoveryDelay, resendPeriod, TimeUnit.SECONDS);

    }
    
    /**
     * The provider registry gets the builder before each send and may add content, such as
     * profiling info, before build returns the report.
     */
    private final <T> T assemble(IDiscoveryReportBuilder<T> reportBuilder) {
        return IDiscoveryReportProvider.REGISTRY.onBeforeSend(reportBuilder).build();
    }

    private synchronized void clearScheduledDiscovery() {
        // Only a live task is cancelled, but the handle is cleared in every case.
        if (discoveryFuture != null && !discoveryFuture.isCancelled() && !discoveryFuture.isDone()) {
            discoveryFuture.cancel(true);
            logger.info("canceling previous task");

        }
        discoveryFuture = null;
    }

    /**
     * a one off send.
     */
    public void sendNow() {

        if (dropUntilResourceIdSet && null == agentInfo.getResourceId()) {
            logger.warn("Dropping discovery message because resource id is not set");
            return;
        }

        final long updated = System.currentTimeMillis();
        // This one-off report goes out as built, without passing through the provider registry the
        // way the periodic sends do.
        final TBase discoveryInfo = toTDiscoveryInfo(updated);
        logger.warn("sending discovery now: {}", discoveryInfo);

        sendPacket(discoveryInfo);

        //reschedule
        scheduleDiscovery();
    }

    private void setAgentInfoResourceId() {
        // A new factory and creator are made on each call, and the resulting id replaces any
        // earlier one in agentInfo.
        ResourceIdCreatorFactory resourceIdCreatorFactory = new ResourceIdCreatorFactory();
        ResourceIdCreator resIdCreator = resourceIdCreatorFactory.generateResourceIdCreator();
        String resourceId = resIdCreator.generateId(profilerConfig, agentInfo);

        logger.warn("generated collector/resource id: {}", resourceId);

        agentInfo.setResourceId(resourceId);

    }

    private void setAgentInfoPorts(int identifyingPort, Set<Integer> ports) {
        agentInfo.setIdentifyingPort(identifyingPort);
        agentInfo.addPorts(ports);
    }

    @Override
    public final void publishServerMetaData(ServerMetaData serverMetaData) {
        // Events whose server info is null or empty are ignored and leave the stored metadata
        // unchanged.
        if (!(serverMetaData.getServerInfo() == null || serverMetaData.getServerInfo().isEmpty())) {
            logger.info("received a servermetadata publish event");
            agentInfo.setServerMetadata(serverMetaData);
        }
    }

    private final TDiscoveryInfo toTDiscoveryInfo(long updated) {
        TDiscoveryInfo discoveryInfo = new TDiscoveryInfo();
        discoveryInfo.setUpdated(updated);
        discoveryInfo.setCreated(agentInfo.getStartTime());
        discoveryInfo.setIp(agentInfo.getHostIp());
        discoveryInfo.setHostname(agentInfo.getMachineName());
        // The resource id is sent both as agentId and, further down, as collectorId.
        discoveryInfo.setAgentId(agentInfo.getResourceId());
        discoveryInfo.setAppId(agentInfo.getAppId());
        discoveryInfo.setAppName(agentInfo.getApplicationName());
        discoveryInfo.setClusterKey(agentInfo.getClusterKey());
        discoveryInfo.setInstanceName(agentInfo.getInstanceName());
        discoveryInfo.setContainerId(agentInfo.getContainerId());
        discoveryInfo.setPid(agentInfo.getPid());
        discoveryInfo.setDisplayName(agentInfo.getDisplayName());
        discoveryInfo.setProps(agentInfo.getProps());
        discoveryInfo.setServiceType(agentInfo.getServiceType());
        discoveryInfo.setNamespaceName(agentInfo.getNamespace());
        discoveryInfo.setTier(agentInfo.getTierWithIdentifyingPort());
        discoveryInfo.setProjectId(agentInfo.getProjectId());
        discoveryInfo.setCollectorId(agentInfo.getResourceId());
        discoveryInfo.setPodId(agentInfo.getPodId());
        discoveryInfo.setPorts(agentInfo.getPorts());

        // The list always holds one address: the outgoing IP, or the host IP when getIPAddress
        // returns null.
        List<String> ips = new ArrayList(1);
        String ip = OutgoingIpUtil.getIPAddress();
        ips.add(ip == null ? agentInfo.getHostIp() : ip);
        discoveryInfo.setIps(ips);

        // Each of the five feature flags defaults to true.
        Boolean zipkinStatus = profilerConfig.readBoolean("profiler.spans.zipkin.enabled", true);
        Boolean spanStatus = profilerConfig.readBoolean("profiler.spans.enabled", true);
        Boolean kpiStatus = profilerConfig.readBoolean("profiler.rpckpis.enabled", true);
        Boolean sqlKpiStatus = profilerConfig.readBoolean("profiler.sqlkpis.enabled", true);
        Boolean sqlinfoStatus = profilerConfig.readBoolean("profiler.sqlmeta.enabled", true);
        // config.status is "true" if any one flag is enabled. For example, disabling spans alone
        // still gives "true", and only all five false gives "false".
        Boolean configStatus = (zipkinStatus || spanStatus || kpiStatus || sqlKpiStatus || sqlinfoStatus);
        // Written into the props map held by the report, after the other fields are copied.
        discoveryInfo.getProps().put("config.status", configStatus.toString());

        return discoveryInfo;
    }
    
    @Override
    public final void onConfigChange(IConfig config) {
        super.onConfigChange(config);
        // After the superclass applies the new config, an enabled sender rebuilds the report and
        // restarts its delay. Unlike publishAdditionalMetadata, it does not check whether
        // agentInfo is initialized.
        if(enabled()) {
            scheduleDiscovery();
        }
    }

}
