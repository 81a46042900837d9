/*
 * Collector contract for one metric: a MetricStatContext that can also be drained with
 * resetAndGetValue. UNSUPPORTED_METRIC_STAT_COLLECTOR is the shared no-op that
 * DefaultMetricStatStat returns past its cap or for unknown metric types.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.bootstrap.context.metric.MetricStatContext;
import com.navercorp.pinpoint.common.stat.ServiceType;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

public interface MetricStatCollector extends MetricStatContext {

    MetricStatCollector UNSUPPORTED_METRIC_STAT_COLLECTOR = new MetricStatCollector() {

        // One shared value with count 0 and type DUBBO whose saveData writes nothing. Returning it
        // rather than null keeps it in serviceValues, and DefaultMetricStatCollector then drops it
        // by its zero count.
        MetricStatValue metricStatValue = new MetricStatValue() {
            @Override
            public long getCount() {
                return 0;
            }

            @Override
            public ServiceType getType() {
                return ServiceType.DUBBO;
            }

            @Override
            public void saveData(TMetricStatArray tMetricStatArrays) {
            }
        };

        @Override
        public MetricStatValue resetAndGetValue() {
            return metricStatValue;
        }

        public String getMetricName() {
            return "Unsupported metric stat";
        }

        // Recording methods here do nothing, so calls made through this collector are discarded.
        public void increment() {
        }

        public void addValue(long value) {

        }

        @Override
        public void setTags(String[] tags) {

        }

        public void setServiceType(ServiceType serviceType) {

        }

        public ServiceType getServiceType() {
            return ServiceType.DUBBO;
        }

        @Override
        public String toString() {
            return "Unsupported MetricStatCollector";
        }

    };

    MetricStatValue resetAndGetValue();
}
