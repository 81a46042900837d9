/*
 * Aggregates timed values (count, total, min, max) for one named service and hands out a snapshot
 * per reporting period. It double-buffers two ServiceCollector instances: writers call addValue on
 * the IN_SERVICE current collector, while resetAndGetValue swaps in the READY spare, stops the old
 * one, waits until no add is still inside it, builds an immutable MetricStatValue0, then resets it
 * and keeps it as the next spare. The lock guards only the swap; writers use atomics, volatile
 * state and the before/after marks, never the lock.
 */
package com.navercorp.pinpoint.profiler.monitor.metric.metric;

import com.navercorp.pinpoint.common.stat.ServiceType;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.util.jdk.LongAdder;
import com.navercorp.pinpoint.thrift.dto.TMetricStatArray;
import com.navercorp.pinpoint.thrift.dto.TMetricTimerStat;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MetricTimerStatCollector implements MetricStatCollector {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Minimum milliseconds between swaps; the check is <=, so with a swap at 5000 a call at 6000
     * is refused and one at 6001 is accepted.
     */
    private final static long MIN_REST_INTERVAL = 1000;

    /**
     * Number of busy-spin passes in waitFinish before it starts sleeping 1 ms per pass.
     */
    private final int waitMarkTimes = 5;

    private final Lock lock = new ReentrantLock();

    /**
     * Starts at construction time, so a swap in the first second after construction is refused
     * too.
     */
    private long lastRestTime = System.currentTimeMillis();

    /**
     * The spare READY collector; it is null between a swap and release, which makes overlapping
     * resetAndGetValue calls get null from reset.
     */
    private volatile ServiceCollector previaServiceCollector;

    /**
     * Volatile so writers see a swap at once and stop adding to the retired collector.
     */
    private volatile ServiceCollector currentServiceCollector;

    private String serviceName;
    private String[] tags;
    private ServiceType serviceType;

    public MetricTimerStatCollector(String serviceName) {
        this.serviceName = serviceName;
        previaServiceCollector = new ServiceCollector();

        currentServiceCollector = new ServiceCollector();
        currentServiceCollector.setState(State.IN_SERVICE);
    }


    /**
     * A failed add means the collector read here was stopped by a swap; the second call re-reads
     * the volatile field and normally lands on the new collector, and a second failure drops the
     * value with only a debug log.
     */
    public void addValue(long value) {
        boolean success = currentServiceCollector.add(value);
        if (!success) {
            success = currentServiceCollector.add(value);
        }

        if (!success && logger.isDebugEnabled()) {
            logger.debug("add value to metric timer fail : {}", value);
        }
    }

    @Override
    public void setTags(String[] tags) {
        this.tags = tags;
    }

    public void setServiceType(ServiceType serviceType) {
        this.serviceType = serviceType;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    @Override
    public MetricStatValue resetAndGetValue() {
        // An empty period skips the swap entirely, so idle periods yield null and do not advance
        // lastRestTime.
        if (currentServiceCollector.getCount() == 0) {
            return null;
        }
        ServiceCollector reset = reset();
        // A refused swap (no ready spare, or too soon) returns null while the values stay in the
        // current collector for a later call.
        if (reset == null) {
            return null;
        }
        waitFinish(reset);
        MetricStatValue0 result = buildApiMetricValue(reset);
        // If writers are still inside add, resetting this collector could overlap their updates,
        // so it is dropped and a fresh collector becomes the spare; the snapshot may then lack
        // those in-flight values.
        if (isFinish(reset)) {
            release(reset);
        } else {
            logger.warn("the MetricTimerStatCollector.ServiceCollector is not finish, new other one for release");
            release(new ServiceCollector());
        }
        return result;
    }

    /**
     * The first waitMarkTimes passes spin. After that, each pass sleeps 1 ms, and at the 1000th
     * pass or on an interrupt it gives up. The wait is therefore bounded near one second.
     */
    private void waitFinish(ServiceCollector reset) {
        int waitCount = 0;
        while (!isFinish(reset)) {
            if (waitCount >= waitMarkTimes) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    logger.warn("thread sleep fail: {}", e.getMessage());
                    // The interrupt is kept for the caller and the wait given up.
                    Thread.currentThread().interrupt();
                    return;
                }
                if (waitCount % 1000 == 0) {
                    logger.warn("wait mark too many times : {}", waitCount);
                    return;
                }
            }
            waitCount++;
        }
    }

    /**
     * Each add bumps beforeMark on entry and afterMark in its finally block, so equal marks mean
     * no add is between the two.
     */
    private boolean isFinish(ServiceCollector collector) {
        return collector.getBeforMark() == collector.getAfterMark();
    }

    private MetricStatValue0 buildApiMetricValue(ServiceCollector reset) {
        long totalValue = reset.getTotalValue();
        long maxValue = reset.getMaxValue();
        long minValue = reset.getMinValue();
        long count = reset.getCount();
        return new MetricStatValue0(serviceType, tags, totalValue, maxValue, minValue, count);
    }

    /**
     * Clears the counters and sets READY, which is what reset requires of the spare before the
     * next swap.
     */
    private void release(ServiceCollector collector) {
        collector.reset();
        previaServiceCollector = collector;
    }

    public String getServiceName() {
        return serviceName;
    }

    public String getMetricName() {
        return serviceName;
    }

    /**
     * Adds 1 per event, so for counted events total equals count and min and max are 1.
     */
    public void increment() {
        addValue(1);
    }

    /**
     * The first state check avoids taking the lock when there is no spare; the re-check under the
     * lock is needed because another thread may have taken the spare meanwhile. The new collector
     * is set IN_SERVICE before it is published, and the old one is set STOP after, so writers
     * still holding the old reference fail and retry on the new one.
     */
    private ServiceCollector reset() {
        // 必须是ready 状态
        if (previaServiceCollector != null && previaServiceCollector.getState().isReady()) {
            // 获取锁

            this.lock.lock();
            try {
                // 检查状态
                if (previaServiceCollector == null || !previaServiceCollector.getState().isReady()) {
                    logger.warn("the previaServiceCollector is not ready :{}", previaServiceCollector == null ? null : previaServiceCollector.getState());
                    return null;
                }


                // 要控制rest间隔
                long now = System.currentTimeMillis();
                if (now - lastRestTime <= MIN_REST_INTERVAL) {
                    logger.warn("metric timer reset interval{} is less than {}", (now - lastRestTime), MIN_REST_INTERVAL);
                    return null;
                }

                ServiceCollector newValue = previaServiceCollector;
                newValue.setState(State.IN_SERVICE);
                ServiceCollector oldServiceCollector = currentServiceCollector;

                currentServiceCollector = newValue;
                previaServiceCollector = null;

                oldServiceCollector.setState(State.STOP);
                lastRestTime = now;
                return oldServiceCollector;

            } finally {
                // 释放锁
                this.lock.unlock();
            }
        }
        logger.warn("the previaServiceCollector is not ready :{}", previaServiceCollector == null ? null : previaServiceCollector.getState());
        return null;
    }


    @Override
    public String toString() {
        return "MetricTimerStatCollector{" +
                "currentServiceCollector=" + currentServiceCollector +
                ", serviceName='" + serviceName + '\'' +
                '}';
    }


    /**
     * Holds one period's aggregates plus the state and the two marks that let the resetter see
     * adds still in progress.
     */
    private static class ServiceCollector {
        private volatile State state = State.READY;

        private final AtomicInteger beforeMark = new AtomicInteger(0);
        private final AtomicInteger afterMark = new AtomicInteger(0);

        private final LongAdder totalValue = new LongAdder();
        private final LongAdder count = new LongAdder();

        private final AtomicLong maxValue = new AtomicLong(0);
        private final AtomicLong minValue = new AtomicLong(Long.MAX_VALUE);

        public void setState(State state) {
            this.state = state;
        }

        public int getBeforMark() {
            return beforeMark.get();
        }

        public int getAfterMark() {
            return afterMark.get();
        }


        public State getState() {
            return state;
        }


        /**
         * beforeMark is raised before the second state check, so a swap that sets STOP after the
         * first check is either caught by that check or leaves the marks unequal for waitFinish to
         * wait on.
         */
        boolean add(long value) {
            if (!state.inService()) {
                return false;
            } else {
                beforeMark.incrementAndGet();
                try {
                    if (!state.inService()) {
                        return false;
                    } else {
                        count.increment();
                        totalValue.add(value);
                        boolean success = setMaxValue(value);
                        // setMaxValue returns false only when another thread changed the max
                        // between its read and its CAS; looping re-reads and retries until the
                        // stored max is at least this value.
                        while (!success) {
                            success = setMaxValue(value);
                        }
                        success = setMinValue(value);
                        while (!success) {
                            success = setMinValue(value);
                        }

                        return true;
                    }
                } finally {
                    afterMark.incrementAndGet();
                }
            }
        }

        /**
         * With max 5, value 7 CASes 5 to 7, while value 3 returns true without writing.
         */
        private boolean setMaxValue(long value) {
            long currentMaxValue = maxValue.get();
            if (currentMaxValue < value) {
                return maxValue.compareAndSet(currentMaxValue, value);
            } else {
                return true;
            }
        }

        private boolean setMinValue(long value) {
            long currentMinValue = minValue.get();
            if (currentMinValue > value) {
                return minValue.compareAndSet(currentMinValue, value);
            } else {
                return true;
            }
        }


        public long getTotalValue() {
            return totalValue.longValue();
        }

        public long getMaxValue() {
            return maxValue.longValue();
        }


        public long getCount() {
            return count.longValue();
        }

        public long getMinValue() {
            return minValue.longValue();
        }

        /**
         * Max restarts at 0 and min at Long.MAX_VALUE, so the first add always replaces min, and
         * max only rises above 0.
         */
        public void reset() {
            beforeMark.set(0);
            afterMark.set(0);

            totalValue.reset();
            count.reset();

            maxValue.set(0);
            minValue.set(Long.MAX_VALUE);
            this.state = State.READY;
        }


        @Override
        public String toString() {
            return "MetricStatCollector{" +
                    "totalValue=" + totalValue +
                    ", count=" + count +
                    ", maxValue=" + maxValue +
                    ", minValue=" + minValue +
                    '}';
        }
    }

    /**
     * READY marks the spare, IN_SERVICE the collector accepting adds, and STOP the retired one
     * awaiting its snapshot.
     */
    private enum State {
        READY, IN_SERVICE, STOP;

        boolean isReady() {
            return this == READY;
        }

        boolean inService() {
            return this == IN_SERVICE;
        }

        boolean isStop() {
            return this == STOP;
        }
    }


    /**
     * An immutable snapshot of one period; as a non-static inner class, the getMetricName call in
     * saveData resolves to the outer collector's serviceName.
     */
    private class MetricStatValue0 implements MetricTimerStatValue {
        private final ServiceType serviceType;
        private final String[] tags;


        private final long totalResponseTime;
        private final long maxResponseTime;
        private final long minResponseTime;

        private final long count;


        public MetricStatValue0(ServiceType serviceType, String[] tags, long totalResponseTime, long maxResponseTime, long minResponseTime, long count) {
            this.serviceType = serviceType;
            this.tags = tags;
            this.totalResponseTime = totalResponseTime;
            this.maxResponseTime = maxResponseTime;
            this.minResponseTime = minResponseTime;
            this.count = count;
        }

        @Override
        public long getMinTime() {
            return minResponseTime;
        }

        @Override
        public long getMaxTime() {
            return maxResponseTime;
        }

        @Override
        public long getTotalTime() {
            return totalResponseTime;
        }

        @Override
        public void saveData(TMetricStatArray tMetricStatArray) {
            TMetricTimerStat tMetricTimerStat = new TMetricTimerStat();
            tMetricTimerStat.setServiceType(getType().getTypeCode());
            tMetricTimerStat.setCount(getCount());
            tMetricTimerStat.setMax(getMaxTime());
            tMetricTimerStat.setMin(getMinTime());
            tMetricTimerStat.setTotal(getTotalTime());
            tMetricTimerStat.setName(getMetricName());

            // A null tag array is skipped, as are null or empty tags inside it.
            if(tags != null) {
                for (String tag : tags) {
                    if (!StringUtils.isEmpty(tag)) {
                        tMetricTimerStat.addToTags(tag);
                    }
                }
            }

            tMetricStatArray.addToMetricTimerStats(tMetricTimerStat);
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
        public String toString() {
            final StringBuilder sb = new StringBuilder("MetricStatValue0{");
            sb.append("totalResponseTime=").append(totalResponseTime);
            sb.append(", maxResponseTime=").append(maxResponseTime);
            sb.append(", minResponseTime=").append(minResponseTime);
            sb.append(", count=").append(count);
            sb.append('}');
            return sb.toString();
        }
    }


}
