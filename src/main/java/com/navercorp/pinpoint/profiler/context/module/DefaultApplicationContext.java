/*
 * Builds a production-stage Guice injector from ApplicationContextModule and pulls each long-lived
 * service out of it in the constructor. Production stage makes Guice create singletons when the
 * injector is built, so a failing service breaks the constructor before start is reached. start
 * brings the groups up in a fixed order and ends by marking the startup context ready. close stops
 * the profiling monitors first, then the other groups, then each DataSender in the injected set,
 * and the microservices health check last.
 */
package com.navercorp.pinpoint.profiler.context.module;

import com.alibaba.apm.arms.logger.LoggerObserverLifecycle;
import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.Stage;
import com.google.inject.TypeLiteral;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.microservice.online.StartupContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.arms.config.ConfigListener;
import com.navercorp.pinpoint.profiler.arms.config.DiamondListener;
import com.navercorp.pinpoint.profiler.arms.config.MicroServiceAcmConfigListener;
import com.navercorp.pinpoint.profiler.arms.rasp.RaspMonitor;
import com.navercorp.pinpoint.profiler.arms.scenario.ScenarioMonitor;
import com.navercorp.pinpoint.profiler.arms.tprof.TprofMonitor;
import com.navercorp.pinpoint.profiler.microservice.MicroServiceProfileLifecycle;
import com.navercorp.pinpoint.profiler.microservice.MicroServiceReporter;
import com.navercorp.pinpoint.profiler.microservice.XdsServiceLifecycle;
import com.navercorp.pinpoint.profiler.monitor.AgentInfoReporter;
import com.navercorp.pinpoint.profiler.monitor.AgentMetricsSender;
import com.navercorp.pinpoint.profiler.monitor.health.HealthCheck;
import com.navercorp.pinpoint.profiler.monitor.microservices.health.MicroservicesHealthCheck;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;

import java.util.Collections;
import java.util.Set;

/**
 * Builds the injector from the module, starts each service and stops them in reverse order.
 */
public class DefaultApplicationContext {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final Injector injector;

    private final MicroservicesHealthCheck microservicesHealthCheck;
    /**
     * The multibound set from DiscoverySamplingBodiesModule; only close uses it, stopping each
     * member.
     */
    private final Set<DataSender> dataSenders;

    // metrics, heartbeat, health events
    private final AgentInfoReporter agentInfoReporter;
    private final HealthCheck healthCheck;
    private final AgentMetricsSender agentMetricsSender;

    // discovery, sampling, http bodies
    private final ServerMetaDataHolder serverMetaDataHolder;

    // remote settings and orders
    private final ConfigListener configListener;

    // microservice rules
    private final MicroServiceAcmConfigListener microServiceAcmConfigListener;

    // registry, mesh, metadata, events
    private final XdsServiceLifecycle xdsServiceLifecycle;
    private final MicroServiceProfileLifecycle metadataReportLifecycle;
    private final MicroServiceReporter microServiceEventReporter;

    // log upload
    private final LoggerObserverLifecycle loggerObserverLifecycle;

    // profiling data
    private final TprofMonitor tprofMonitor;
    private final RaspMonitor raspMonitor;
    private final ScenarioMonitor scenarioMonitor;


    /**
     * Fetching every service up front makes a missing or failing binding show up here, before
     * start runs.
     */
    public DefaultApplicationContext(AgentOption agentOption, AgentInformation agentInformation) {
        this.injector = Guice.createInjector(Stage.PRODUCTION, new ApplicationContextModule(agentOption, agentInformation));
        this.microservicesHealthCheck = injector.getInstance(MicroservicesHealthCheck.class);
        // The anonymous TypeLiteral keeps the generic type Set<DataSender>, which a plain Class
        // key cannot express, so Guice finds the Multibinder set.
        this.dataSenders = injector.getInstance(Key.get(new TypeLiteral<Set<DataSender>>() { }));

        // metrics, heartbeat, health events
        this.agentInfoReporter = injector.getInstance(AgentInfoReporter.class);
        this.healthCheck = injector.getInstance(HealthCheck.class);
        this.agentMetricsSender = injector.getInstance(AgentMetricsSender.class);

        // discovery, sampling, http bodies
        this.serverMetaDataHolder = injector.getInstance(ServerMetaDataHolder.class);

        // remote settings and orders
        DiamondListener diamondListener = injector.getInstance(DiamondListener.class);
        // The injector and sender reach the listener through setters after it is built, and both
        // are in place before start calls configListener.start.
        diamondListener.setInjector(injector);
        diamondListener.setEnhancedDataSender(injector.getInstance(EnhancedDataSender.class));
        // Kept under its ConfigListener type, the interface start and close call it through.
        this.configListener = diamondListener;

        // microservice rules
        this.microServiceAcmConfigListener = injector.getInstance(MicroServiceAcmConfigListener.class);

        // registry, mesh, metadata, events
        this.xdsServiceLifecycle = injector.getInstance(XdsServiceLifecycle.class);
        this.metadataReportLifecycle = injector.getInstance(MicroServiceProfileLifecycle.class);
        this.microServiceEventReporter = injector.getInstance(MicroServiceReporter.class);

        // log upload
        this.loggerObserverLifecycle = injector.getInstance(LoggerObserverLifecycle.class);

        // profiling data
        this.tprofMonitor = injector.getInstance(TprofMonitor.class);
        this.raspMonitor = injector.getInstance(RaspMonitor.class);
        this.scenarioMonitor = injector.getInstance(ScenarioMonitor.class);
    }

    public Injector getInjector() {
        return injector;
    }

    public void start() {
        // log upload first: the lines logged from here on are uploaded, not those logged while the injector was built
        loggerObserverLifecycle.start();

        // metrics, heartbeat, health events
        agentInfoReporter.start();
        healthCheck.start();
        agentMetricsSender.start();

        // discovery, sampling, http bodies
        logger.info("publishing the server metadata of this program");
        // Joins the java.vm.name and java.version system properties with a slash. A missing
        // property shows up as the text null, because string concatenation prints null.
        serverMetaDataHolder.setServerName(System.getProperty("java.vm.name") + "/" + System.getProperty("java.version"));
        // Listeners are notified only after setServerName, so the name is already in the holder
        // when they read it.
        serverMetaDataHolder.notifyListeners();
        // Published with no extra entries: two empty sets and a zero.
        serverMetaDataHolder.publishAdditionalMetadata4Standalone(Collections.<String>emptySet(), 0, Collections.<Integer>emptySet());

        // remote settings and orders
        configListener.start();

        // microservice rules
        microServiceAcmConfigListener.start();
        // after the rules, so that a pushed lossless rule can switch the endpoint on
        logger.info("starting microservices health check");
        microservicesHealthCheck.start();

        // registry, mesh, metadata, events
        xdsServiceLifecycle.start();
        metadataReportLifecycle.start();
        microServiceEventReporter.start();

        // profiling data
        logger.info("starting profiling data monitors");
        tprofMonitor.start();
        raspMonitor.start();
        scenarioMonitor.start();

        // Readiness is set only after every start call returns. An exception in any of them leaves
        // it unset and skips the services after it.
        StartupContext.setReadiness(true);
    }

    public void close() {
        // Nothing here catches, so a stop that throws skips every stop after it.
        logger.info("stopping agent services");
        // profiling data
        scenarioMonitor.stop();
        raspMonitor.stop();
        tprofMonitor.stop();

        // log upload
        loggerObserverLifecycle.stop();

        // registry, mesh, metadata, events
        microServiceEventReporter.stop();
        metadataReportLifecycle.stop();
        xdsServiceLifecycle.stop();

        // microservice rules
        microServiceAcmConfigListener.stop();

        // remote settings and orders
        configListener.stop();

        // metrics, heartbeat, health events
        agentMetricsSender.stop();
        healthCheck.stop();
        agentInfoReporter.stop();

        // Each DataSender in the multibound set is stopped, in the set's binding order.
        for (DataSender dataSender : dataSenders) {
            dataSender.stop();
        }

        microservicesHealthCheck.stop();
    }
}
