/*
 * Counts events for one named metric in an AtomicLong that many threads can bump at once. Each
 * resetAndGetValue atomically takes the running total and zeroes it, then wraps the total with the
 * current service type and tags in a snapshot. The snapshot's saveData appends one
 * TMetricCounterStat to a thrift array using the collector's name. setServiceType should be called
 * before snapshots are saved, because saveData reads the type code from the stored service type.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.common.stat.ServiceType;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.thrift.dto.TMetricCounterStat;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;

import java.util.concurrent.atomic.AtomicLong;

public class MetricCounterStatCollector implements MetricStatCollector {

    private String serviceName;
    private String[] tags;
    private ServiceType serviceType;
    /**
     * Accumulates from increment and addValue until the next reset.
     */
    private AtomicLong counter;

    public MetricCounterStatCollector(String serviceName) {
        this.serviceName = serviceName;
        this.counter = new AtomicLong();
    }

    @Override
    public MetricStatValue resetAndGetValue() {
        // getAndSet swaps in 0 atomically, so an increment that lands during the reset counts
        // toward the next period. For example, two increments and addValue(5) give a snapshot of
        // 7, and the next call returns null.
        long count = counter.getAndSet(0);
        // A zero or negative total yields no snapshot, and the counter is still reset to 0, so a
        // negative total is dropped.
        if (count <= 0) {
            return null;
        }
        return new MetricStatValue0(serviceType, tags, count);
    }

    public String getMetricName() {
        return serviceName;
    }

    public void increment() {
        counter.incrementAndGet();
    }

    /**
     * Negative values are accepted and lower the total.
     */
    public void addValue(long value){
        counter.addAndGet(value);
    }

    @Override
    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType(){
        return serviceType;
    }

    @Override
    public String toString() {
        return "MetricCounterStatCollector{" +
                "serviceName='" + serviceName + '\'' +
                ", serviceType=" + serviceType +
                ", counter=" + counter +
                '}';
    }

    /**
     * saver wrapper
     */
    private class MetricStatValue0 implements MetricStatValue {
        private final ServiceType serviceType;
        private final String[] tags;
        private final long count;

        /**
         * Captures serviceType and the tags reference as they were at reset time. The name is read
         * from the enclosing collector when data is saved.
         */
        public MetricStatValue0(ServiceType serviceType, String[] tags, long count) {
            this.serviceType = serviceType;
            this.tags = tags;
            this.count = count;
        }

        @Override
        public long getCount() {
            return count;
        }

        @Override
        public ServiceType getType() {
            return serviceType;
        }

        @Override
        public void saveData(TMetricStatArray tMetricStatArray) {
            final TMetricCounterStat tMetricCounterStat = new TMetricCounterStat();
            tMetricCounterStat.setServiceType(getType().getTypeCode());
            tMetricCounterStat.setCount(getCount());
            tMetricCounterStat.setName(getMetricName());
            // Null or empty tags, as StringUtils.isEmpty reports them, are left out of the thrift
            // record, so the tag list it sends can be shorter than the array.
            if (tags != null) {
                for (String tag : tags) {
                    if (!StringUtils.isEmpty(tag)) {
                        tMetricCounterStat.addToTags(tag);
                    }
                }
            }
            tMetricStatArray.addToMetricCounterStats(tMetricCounterStat);
        }

        @Override
        public String toString() {
            return "MetricStatValue0{" +
                    "serviceType=" + serviceType +
                    ", count=" + count +
                    '}';
        }
    }
}
