/*
 * Registry of named metric collectors that hands out one shared collector per name, metric type,
 * service type and tag set. Callers get a collector from getOrCreateCollector and record into it.
 * The reporter then calls serviceValues, which resets every collector and returns the non-null
 * snapshots keyed the same way. Creation is capped at maxMetricCount entries, and lookups past the
 * cap return the shared unsupported collector, which records nothing.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.common.stat.MetricType;
import com.navercorp.pinpoint.common.stat.ServiceType;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMetricStatStat implements MetricStat {

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Upper bound on distinct keys. With a cap of 2, a third distinct key gets the unsupported
     * collector, which is not stored.
     */
    private final int maxMetricCount;
    /**
     * A lock-free get serves the common hit, and creation is serialized on this map's own monitor.
     */
    private final ConcurrentHashMap<String, MetricStatCollector> serviceCollectors;

    public DefaultMetricStatStat(int maxMetricCount) {
        this.maxMetricCount = maxMetricCount;
        this.serviceCollectors = new ConcurrentHashMap<String, MetricStatCollector>();
    }

    @Override
    public MetricStatCollector getOrCreateCollector(String name, String[] tags, MetricType metricType, ServiceType serviceType) {
        final String key = getKey(name, metricType, serviceType, tags);

        MetricStatCollector apiCollector = serviceCollectors.get(key);
        if (apiCollector != null) {
            return apiCollector;
        }

        // Rechecks under the lock so two threads racing on a new key end up sharing one collector.
        synchronized (serviceCollectors) {
            apiCollector = serviceCollectors.get(key);
            if (apiCollector != null) {
                return apiCollector;
            }

            // This check runs only for keys not yet present, so existing collectors keep working
            // once the cap is reached.
            if (serviceCollectors.size() >= maxMetricCount) {
                logger.warn("there are so many service api than {}", maxMetricCount);
                return MetricStatCollector.UNSUPPORTED_METRIC_STAT_COLLECTOR;
            }

            switch (metricType) {
                case Timer:
                    apiCollector = new MetricTimerStatCollector(name);
                    break;
                case Counter:
                    apiCollector = new MetricCounterStatCollector(name);
                    break;
                // Metric types other than Timer and Counter store the unsupported collector under
                // the key, so later lookups for that key return it without logging again.
                default:
                    logger.warn("no found the metric type {}", metricType.name());
                    apiCollector = MetricStatCollector.UNSUPPORTED_METRIC_STAT_COLLECTOR;
            }

            // Tags are stored on the collector so its snapshots can write them out, and the key
            // also includes them so differently tagged metrics stay separate.
            apiCollector.setTags(tags);
            serviceCollectors.put(key, apiCollector);

            return apiCollector;
        }
    }

    /**
     * The key is name##typeCode##serviceCode, then ##tag for each tag, e.g. tags {"a","b"} append
     * ##a##b.
     */
    public String getKey(String name, MetricType metricType, ServiceType serviceType, String[] tags) {
        // Null tags and an empty array give the same key. A null element in the array is appended
        // as the text "null".
        if (tags == null) {
            return name + "##" + metricType.getCode() + "##" + serviceType.getTypeCode();
        } else {
            final StringBuilder stringBuilder = new StringBuilder(name);
            stringBuilder.append("##").append(metricType.getCode()).append("##").append(serviceType.getTypeCode());
            for (String tag : tags) {
                stringBuilder.append("##").append(tag);
            }
            return stringBuilder.toString();
        }
    }

    @Override
    public Map<String, MetricStatValue> serviceValues() {
        final Map<String, MetricStatValue> resetServiceValue = new HashMap<String, MetricStatValue>();

        // Each collector's count is reset as it is read here, so two calls in a row return
        // disjoint data. The unsupported collector yields a non-null zero-count value and is
        // therefore included.
        for (Map.Entry<String, MetricStatCollector> metricCollector : serviceCollectors.entrySet()) {
            MetricStatValue metricStatValue = metricCollector.getValue().resetAndGetValue();
            if (metricStatValue != null) {
                resetServiceValue.put(metricCollector.getKey(), metricStatValue);
            }
        }

        return resetServiceValue;
    }

    @Override
    public String toString() {
        return "DefaultMetricStatStat{" +
                "maxMetricCount=" + maxMetricCount +
                ", serviceCollectors=" + serviceCollectors +
                '}';
    }
}
