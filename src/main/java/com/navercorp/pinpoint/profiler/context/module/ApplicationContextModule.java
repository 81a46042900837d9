/*
 * Guice module for the whole agent. It binds the startup option, its ProfilerConfig and
 * AgentInformation as instances, plus three annotated Strings for agent id, license key and server
 * IP. It then binds each service group to its implementation, mostly as singletons, and installs
 * TransportModule and DiscoverySamplingBodiesModule. The groups match the ones
 * DefaultApplicationContext fetches and starts; the module itself starts nothing.
 */
package com.navercorp.pinpoint.profiler.context.module;

import com.alibaba.apm.arms.logger.DefaultLoggerObserver;
import com.alibaba.apm.arms.logger.LoggerObserverLifecycle;
import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.apm.common.k8s.K8SMetadata;
import com.google.inject.AbstractModule;
import com.google.inject.Scopes;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.metadata.MetadataHandler;
import com.navercorp.pinpoint.bootstrap.microservice.registry.RegistryFactory;
import com.navercorp.pinpoint.bootstrap.microservice.xds.XdsService;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.arms.config.ConfigListener;
import com.navercorp.pinpoint.profiler.arms.config.DiamondListener;
import com.navercorp.pinpoint.profiler.arms.ArmsMetricsFactory;
import com.navercorp.pinpoint.profiler.arms.ArmsMetricsFactoryProvider;
import com.navercorp.pinpoint.profiler.context.AlibabaCloudHostMetadata;
import com.navercorp.pinpoint.profiler.context.K8SPodMetadata;
import com.navercorp.pinpoint.profiler.arms.config.MicroServiceAcmConfigListener;
import com.navercorp.pinpoint.profiler.arms.config.MicroServiceConfigListener;
import com.navercorp.pinpoint.profiler.arms.rasp.DefaultRaspMonitor;
import com.navercorp.pinpoint.profiler.arms.rasp.RaspMonitor;
import com.navercorp.pinpoint.profiler.arms.scenario.DefaultScenarioMonitor;
import com.navercorp.pinpoint.profiler.arms.scenario.ScenarioMonitor;
import com.navercorp.pinpoint.profiler.arms.tprof.DefaultTprofMonitor;
import com.navercorp.pinpoint.profiler.arms.tprof.TprofMonitor;
import com.navercorp.pinpoint.profiler.microservice.MetadataReportHandler;
import com.navercorp.pinpoint.profiler.microservice.MetadataReportLifecycle;
import com.navercorp.pinpoint.profiler.microservice.MicroServiceEventReporter;
import com.navercorp.pinpoint.profiler.microservice.MicroServiceProfileLifecycle;
import com.navercorp.pinpoint.profiler.microservice.MicroServiceReporter;
import com.navercorp.pinpoint.profiler.microservice.RegistryFactoryImpl;
import com.navercorp.pinpoint.profiler.microservice.XdsRestClientServiceImpl;
import com.navercorp.pinpoint.profiler.microservice.XdsRestServiceLifecycle;
import com.navercorp.pinpoint.profiler.microservice.XdsServiceLifecycle;
import com.navercorp.pinpoint.profiler.monitor.AgentInfoReporter;
import com.navercorp.pinpoint.profiler.monitor.AgentMetricsSender;
import com.navercorp.pinpoint.profiler.monitor.DefaultAgentInfoReporter;
import com.navercorp.pinpoint.profiler.monitor.DefaultAgentMetricsSender;
import com.navercorp.pinpoint.profiler.monitor.health.DefaultHealthCheck;
import com.navercorp.pinpoint.profiler.monitor.health.HealthCheck;
import com.navercorp.pinpoint.profiler.monitor.microservices.health.DefaultMicroservicesHealthCheck;
import com.navercorp.pinpoint.profiler.monitor.microservices.health.MicroservicesHealthCheck;
import com.navercorp.pinpoint.profiler.sender.MsePopDataSender;

/**
 * Binds the agent's settings, identity and services.
 */
public class ApplicationContextModule extends AbstractModule {

    /**
     * Both fields are set once by the constructor and read in configure. agentOption also supplies
     * the ProfilerConfig handed to the two installed modules.
     */
    private final AgentOption agentOption;
    private final AgentInformation agentInformation;

    public ApplicationContextModule(AgentOption agentOption, AgentInformation agentInformation) {
        this.agentOption = agentOption;
        this.agentInformation = agentInformation;
    }

    @Override
    protected void configure() {
        // Instance bindings give these exact objects to every injection point, so all services
        // share one config and one AgentInformation.
        bind(AgentOption.class).toInstance(agentOption);
        bind(ProfilerConfig.class).toInstance(agentOption.getProfilerConfig());
        bind(AgentInformation.class).toInstance(agentInformation);
        // These three String bindings differ only by annotation, so a String injected without one
        // of them matches none. Each value is read once here, when the module is configured.
        bind(String.class).annotatedWith(AgentId.class).toInstance(agentInformation.getAgentId());
        bind(String.class).annotatedWith(LicenseKey.class).toInstance(ArmsApmConstants.licenseKey);
        bind(String.class).annotatedWith(ServerIp.class).toInstance(ArmsApmConstants.serverIp);

        // Singleton scope means the instance DefaultApplicationContext starts and stops is the
        // same one other services receive.
        bind(MicroservicesHealthCheck.class).to(DefaultMicroservicesHealthCheck.class).in(Scopes.SINGLETON);
        // The helpers only group bindings, and Guice resolves them all when the injector is
        // created, so their call order does not change the result. The same key bound in two
        // helpers would make injector creation fail.
        bindTransport();
        bindMetricsHeartbeatHealth();
        bindDiscoverySamplingBodies();
        bindRemoteSettings();
        bindMicroserviceRules();
        bindMicroserviceRegistry();
        bindLogUpload();
        bindProfilingData();
    }

    private void bindTransport() {
        // TransportModule gets the ProfilerConfig by constructor, because modules are built before
        // any injector exists.
        install(new TransportModule(agentOption.getProfilerConfig()));
    }

    private void bindMetricsHeartbeatHealth() {
        bind(AgentInfoReporter.class).to(DefaultAgentInfoReporter.class).in(Scopes.SINGLETON);
        bind(HealthCheck.class).to(DefaultHealthCheck.class).in(Scopes.SINGLETON);
        // The factory comes from ArmsMetricsFactoryProvider; with singleton scope that provider is
        // asked once per injector.
        bind(ArmsMetricsFactory.class).toProvider(ArmsMetricsFactoryProvider.class).in(Scopes.SINGLETON);
        // Untargeted binding: Guice builds MsePopDataSender through its own injectable constructor
        // and shares one instance.
        bind(MsePopDataSender.class).in(Scopes.SINGLETON);
        // in a pod, HOSTNAME is the pod's name
        bind(K8SMetadata.class).toInstance(new K8SPodMetadata(agentInformation.getPodId(), System.getenv("HOSTNAME"), ArmsApmConstants.serverIp));
        // unknown here: the metrics sender asks the cloud's metadata server
        bind(HostMetadata.class).toInstance(new AlibabaCloudHostMetadata());
        bind(AgentMetricsSender.class).to(DefaultAgentMetricsSender.class).in(Scopes.SINGLETON);
    }

    private void bindDiscoverySamplingBodies() {
        install(new DiscoverySamplingBodiesModule(agentOption.getProfilerConfig(), agentInformation));
    }

    private void bindRemoteSettings() {
        // DiamondListener is a singleton and ConfigListener is linked to it. Any class injected
        // with ConfigListener therefore gets the same object DefaultApplicationContext hands the
        // injector and sender to.
        bind(DiamondListener.class).in(Scopes.SINGLETON);
        bind(ConfigListener.class).to(DiamondListener.class);
    }

    private void bindMicroserviceRules() {
        bind(MicroServiceAcmConfigListener.class).to(MicroServiceConfigListener.class).in(Scopes.SINGLETON);
    }

    private void bindMicroserviceRegistry() {
        bind(RegistryFactory.class).to(RegistryFactoryImpl.class).in(Scopes.SINGLETON);
        bind(XdsService.class).to(XdsRestClientServiceImpl.class).in(Scopes.SINGLETON);
        bind(XdsServiceLifecycle.class).to(XdsRestServiceLifecycle.class).in(Scopes.SINGLETON);
        bind(MetadataHandler.class).to(MetadataReportHandler.class).in(Scopes.SINGLETON);
        bind(MicroServiceProfileLifecycle.class).to(MetadataReportLifecycle.class).in(Scopes.SINGLETON);
        bind(MicroServiceReporter.class).to(MicroServiceEventReporter.class).in(Scopes.SINGLETON);
    }

    private void bindLogUpload() {
        bind(LoggerObserverLifecycle.class).to(DefaultLoggerObserver.class).in(Scopes.SINGLETON);
    }

    private void bindProfilingData() {
        // Singleton monitors, so the instances DefaultApplicationContext starts and stops are the
        // ones any other class receives.
        bind(TprofMonitor.class).to(DefaultTprofMonitor.class).in(Scopes.SINGLETON);
        bind(RaspMonitor.class).to(DefaultRaspMonitor.class).in(Scopes.SINGLETON);
        bind(ScenarioMonitor.class).to(DefaultScenarioMonitor.class).in(Scopes.SINGLETON);
    }
}
