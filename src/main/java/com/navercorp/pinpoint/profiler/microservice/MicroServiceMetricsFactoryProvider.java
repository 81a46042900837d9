/*
 * Guice provider that returns a new DefaultMicroServiceMetricsFactory on every get() call, so
 * whether instances are shared depends on the binding's scope.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.google.inject.Inject;
import com.google.inject.Provider;

public class MicroServiceMetricsFactoryProvider implements Provider<MicroServiceMetricsFactory> {

    @Inject
    public MicroServiceMetricsFactoryProvider()
    {
    }

    @Override
    public MicroServiceMetricsFactory get() {
        return new DefaultMicroServiceMetricsFactory();
    }
}
