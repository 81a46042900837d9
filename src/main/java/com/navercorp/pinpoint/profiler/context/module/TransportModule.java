/*
 * Wires the agent's outgoing senders into Guice. configure sets the output path on
 * PinpointArgumentAnalyzer, binds the collector sender and lists every sender in one DataSender
 * set. The @Provides methods build the remaining senders, each with its own fixed settings prefix.
 * Every binding is a singleton, so a sender injected into a component is the same instance the set
 * holds.
 */
package com.navercorp.pinpoint.profiler.context.module;

import com.google.inject.AbstractModule;
import com.google.inject.Key;
import com.google.inject.Provides;
import com.google.inject.Scopes;
import com.google.inject.Singleton;
import com.google.inject.multibindings.Multibinder;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.AgentStatDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.profiler.sender.QueuedDataSender;
import com.navercorp.pinpoint.profiler.sender.RpcKpisDataSender;
import com.navercorp.pinpoint.profiler.sender.SqlKpisDataSender;
import com.navercorp.pinpoint.profiler.sender.SqlMetaSender;
import com.navercorp.pinpoint.profiler.sender.TcpDataSender;

import java.nio.file.Paths;

/**
 * The senders, each reading its settings under its prefix, and the collector sender. Every sender is also in the
 * set of DataSenders, which the context stops at the end.
 */
public class TransportModule extends AbstractModule {

    /**
     * Used only in configure, to read the output path. The provider methods take their
     * ProfilerConfig from the injector.
     */
    private final ProfilerConfig profilerConfig;

    public TransportModule(ProfilerConfig profilerConfig) {
        this.profilerConfig = profilerConfig;
    }

    @Override
    protected void configure() {
        // Reads with an empty default and trims, so a missing, empty or blank setting all reach
        // setOutputPath as null. For example, " /tmp/out " becomes the path /tmp/out.
        String outputPath = profilerConfig.readString(PinpointArgumentAnalyzer.OUTPUT_PATH_KEY, "").trim();
        PinpointArgumentAnalyzer.setOutputPath(outputPath.isEmpty() ? null : Paths.get(outputPath));

        // One TcpDataSender per injector. Anything injected as EnhancedDataSender and the set
        // entry below share this instance.
        bind(EnhancedDataSender.class).to(TcpDataSender.class).in(Scopes.SINGLETON);

        // Builds one injectable Set<DataSender>. Each addBinding points at an existing key, so the
        // set holds the same singletons that are injected elsewhere, not new copies.
        Multibinder<DataSender> senders = Multibinder.newSetBinder(binder(), DataSender.class);
        senders.addBinding().to(EnhancedDataSender.class);
        // Annotated keys resolve to the annotated @Provides methods below. This is how several
        // QueuedDataSender instances with different prefixes can all be bound as DataSender
        // without clashing.
        senders.addBinding().to(Key.get(DataSender.class, SpanDataSender.class));
        senders.addBinding().to(Key.get(DataSender.class, RaspDataSender.class));
        senders.addBinding().to(Key.get(DataSender.class, MicroserviceDataSender.class));
        senders.addBinding().to(Key.get(DataSender.class, DigiwinHttpBodyDataSender.class));
        senders.addBinding().to(RpcKpisDataSender.class);
        senders.addBinding().to(SqlKpisDataSender.class);
        senders.addBinding().to(SqlMetaSender.class);
        senders.addBinding().to(AgentStatDataSender.class);
    }

    @Provides @Singleton @SpanDataSender
    DataSender spanDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new QueuedDataSender(config, agentInformation, "profiler.spans.");
    }

    @Provides @Singleton @RaspDataSender
    DataSender raspDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new QueuedDataSender(config, agentInformation, "profiler.rasp.");
    }

    @Provides @Singleton @MicroserviceDataSender
    DataSender microserviceDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new QueuedDataSender(config, agentInformation, "profiler.microservice.");
    }

    @Provides @Singleton @DigiwinHttpBodyDataSender
    DataSender digiwinHttpBodyDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new QueuedDataSender(config, agentInformation, "profiler.digiwin.httpbody.");
    }

    /**
     * These typed senders are bound by class, so the plain-class set entries in configure resolve
     * here. Each one is a singleton with its own prefix.
     */
    @Provides @Singleton
    RpcKpisDataSender rpcKpisDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new RpcKpisDataSender(config, agentInformation, "profiler.rpckpis.");
    }

    @Provides @Singleton
    SqlKpisDataSender sqlKpisDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new SqlKpisDataSender(config, agentInformation, "profiler.sqlkpis.");
    }

    @Provides @Singleton
    SqlMetaSender sqlMetaSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new SqlMetaSender(config, agentInformation, "profiler.sqlmeta.");
    }

    @Provides @Singleton
    AgentStatDataSender agentStatDataSender(ProfilerConfig config, AgentInformation agentInformation) {
        return new AgentStatDataSender(config, agentInformation, "profiler.stat.");
    }
}
