/*
 * Rate limiter whose permits per second come from profiler.thresholds.limit; tryAcquire does not
 * block, and each config change replaces the limiter.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.google.common.util.concurrent.RateLimiter;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.common.util.StringUtils;

import java.util.Map;
import java.util.Properties;

/**
 * 用于处理limit变化
 */
public class RateLimiterAdapter implements DiamondChangeListener {
    /**
     * Volatile so the limiter swapped in by action is visible to threads calling tryAcquire.
     */
    private volatile RateLimiter delegate;

    public RateLimiterAdapter(int limit) {
        this.delegate = RateLimiter.create(limit);
    }

    public boolean tryAcquire() {
        return delegate.tryAcquire();
    }

    @Override
    public void action(Properties properties, Map<String, Object> context) {
        String limitStr = properties.getProperty("profiler.thresholds.limit");
        // An absent or empty property keeps the current limit; a non-numeric one throws
        // NumberFormatException and also keeps it.
        if (StringUtils.isEmpty(limitStr)) {
            return;
        }
        delegate = RateLimiter.create(Integer.valueOf(limitStr));
    }
}
