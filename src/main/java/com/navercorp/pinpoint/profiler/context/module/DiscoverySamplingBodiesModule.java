/*
 * Creates the sampler and the metadata holder at configure time and binds them as instances. The
 * two discovery senders are built lazily by providers that share that same holder. It also
 * registers one ThreadLocalBinder for each named per-thread value the HTTP body code uses. Each
 * interface key is linked to its concrete singleton, so both keys return one object.
 */
package com.navercorp.pinpoint.profiler.context.module;

import com.google.inject.AbstractModule;
import com.google.inject.Provider;
import com.google.inject.Scopes;
import com.google.inject.TypeLiteral;
import com.google.inject.multibindings.Multibinder;
import com.google.inject.name.Names;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySender;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyContext;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyDataHolder;
import com.navercorp.pinpoint.bootstrap.sampler.Sampler;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.Binder;
import com.navercorp.pinpoint.profiler.context.DefaultDigiwinHttpBodyContext;
import com.navercorp.pinpoint.profiler.context.DefaultDigiwinHttpBodyDataHolder;
import com.navercorp.pinpoint.profiler.context.DefaultServerMetaDataHolder;
import com.navercorp.pinpoint.profiler.context.ThreadLocalBinder;
import com.navercorp.pinpoint.profiler.discovery.DiscoverySender;
import com.navercorp.pinpoint.profiler.discovery.DiscoverySenderLastMile;
import com.navercorp.pinpoint.profiler.sampler.TxTypeSamplingRateSampler;
import com.navercorp.pinpoint.profiler.sender.DataSender;

import java.lang.management.ManagementFactory;

/**
 * The sampler, the server metadata holder with the discovery senders it publishes to, and the HTTP body
 * recording with its per-thread values. The discovery senders join the set of DataSenders the context stops.
 */
public class DiscoverySamplingBodiesModule extends AbstractModule {

    private final ProfilerConfig profilerConfig;
    private final AgentInformation agentInformation;

    public DiscoverySamplingBodiesModule(ProfilerConfig profilerConfig, AgentInformation agentInformation) {
        this.profilerConfig = profilerConfig;
        this.agentInformation = agentInformation;
    }

    @Override
    protected void configure() {
        // Built from the config passed to the constructor, when the module is configured rather
        // than through injection.
        bind(Sampler.class).toInstance(new TxTypeSamplingRateSampler(profilerConfig));

        // Created once with the JVM's startup arguments from the runtime MXBean. The final local
        // lets the anonymous DiscoverySender provider capture this same object.
        final ServerMetaDataHolder serverMetaDataHolder = new DefaultServerMetaDataHolder(
                ManagementFactory.getRuntimeMXBean().getInputArguments());
        bind(ServerMetaDataHolder.class).toInstance(serverMetaDataHolder);
        // Singleton scope on a provider binding means its get runs once per injector, so there is
        // a single DiscoverySender.
        bind(DiscoverySender.class).toProvider(new Provider<DiscoverySender>() {
            @Override
            public DiscoverySender get() {
                return new DiscoverySender(profilerConfig, agentInformation, serverMetaDataHolder, "profiler.discovery.");
            }
        }).in(Scopes.SINGLETON);
        // Linked binding: IDiscoverySender resolves through the DiscoverySender key and shares
        // that singleton instead of making a second sender.
        bind(IDiscoverySender.class).to(DiscoverySender.class);
        bind(DiscoverySenderLastMile.class).toProvider(new Provider<DiscoverySenderLastMile>() {
            @Override
            public DiscoverySenderLastMile get() {
                return new DiscoverySenderLastMile(profilerConfig, agentInformation, "profiler.lastmile.");
            }
        }).in(Scopes.SINGLETON);
        bind(IDiscoverySenderLastMile.class).to(DiscoverySenderLastMile.class);
        // Both senders join the DataSender multibinder, so DefaultApplicationContext stops them
        // with the rest of the set. The entries target the singleton keys, so the set holds the
        // same objects.
        Multibinder<DataSender> senders = Multibinder.newSetBinder(binder(), DataSender.class);
        senders.addBinding().to(DiscoverySender.class);
        senders.addBinding().to(DiscoverySenderLastMile.class);

        // The Trace binder has no name and is injected by type alone; each binder below must be
        // asked for by its exact @Named string.
        bind(new TypeLiteral<Binder<Trace>>() { }).toInstance(new ThreadLocalBinder<Trace>());
        bindThreadBinder(new TypeLiteral<Binder<String>>() { }, "digiwinRequestPathThreadBinder");
        bindThreadBinder(new TypeLiteral<Binder<Integer>>() { }, "diwinRequestTypeThreadBinder");
        bindThreadBinder(new TypeLiteral<Binder<Long>>() { }, "diwinRequestBodySizeThreadBinder");
        bindThreadBinder(new TypeLiteral<Binder<Boolean>>() { }, "digiwinEaiExceptionThreadBinder");
        bindThreadBinder(new TypeLiteral<Binder<byte[]>>() { }, "diwinResponseBodyValueThreadBinder");
        bind(DigiwinHttpBodyDataHolder.class).to(DefaultDigiwinHttpBodyDataHolder.class).in(Scopes.SINGLETON);
        bind(DigiwinHttpBodyContext.class).to(DefaultDigiwinHttpBodyContext.class).in(Scopes.SINGLETON);
    }

    private <T> void bindThreadBinder(TypeLiteral<Binder<T>> type, String name) {
        // Each call makes a fresh ThreadLocalBinder, so every name keeps its own per-thread slot
        // even if two names share a value type.
        bind(type).annotatedWith(Names.named(name)).toInstance(new ThreadLocalBinder<T>());
    }
}
