/*
 * Guice provider for the metrics factory: each get() call builds a new DefaultArmsMetricsFactory
 * from the injected profiler config.
 */
package com.navercorp.pinpoint.profiler.arms;

import com.google.inject.Inject;
import com.google.inject.Provider;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.context.SpanFactory;

public class ArmsMetricsFactoryProvider implements Provider<ArmsMetricsFactory> {

    private final SpanFactory spanFactory;
    private final ProfilerConfig profilerConfig;

    @Inject
    public ArmsMetricsFactoryProvider(SpanFactory spanFactory, ProfilerConfig profilerConfig) {
        // Only spanFactory is rejected when null; a null profilerConfig is accepted and handed to
        // every factory that get() creates.
        if (spanFactory == null) {
            throw new NullPointerException("spanFactory must not be null");
        }
        this.spanFactory = spanFactory;
        this.profilerConfig = profilerConfig;
    }

    @Override
    public ArmsMetricsFactory get() {
        // A new instance per call; nothing here caches or reuses it.
        return new DefaultArmsMetricsFactory(profilerConfig);
    }

}
