package com.navercorp.pinpoint.discovery;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Adds its part to each discovery report before it is sent.
 */
public interface IDiscoveryReportProvider {

    Registry REGISTRY = new Registry();

    <T> IDiscoveryReportBuilder<T> onBeforeSend(IDiscoveryReportBuilder<T> reportBuilder);

    /**
     * Hands each report to every registered provider in turn.
     */
    final class Registry implements IDiscoveryReportProvider {

        private final List<IDiscoveryReportProvider> providers = new CopyOnWriteArrayList<IDiscoveryReportProvider>();

        public void register(IDiscoveryReportProvider provider) {
            providers.add(provider);
        }

        @Override
        public <T> IDiscoveryReportBuilder<T> onBeforeSend(IDiscoveryReportBuilder<T> reportBuilder) {
            IDiscoveryReportBuilder<T> builder = reportBuilder;
            for (IDiscoveryReportProvider provider : providers) {
                builder = provider.onBeforeSend(builder);
            }
            return builder;
        }
    }
}
