/*
 * Keeps a single report object and lets an inner builder gather profiling entries, then pass them
 * to a subclass hook that attaches them to that report. The inner build writes into the shared
 * report and returns the outer builder. The outer build hands back the same instance it was
 * constructed with.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.huawei.apm.thrift.TProfilingInfo;
import com.navercorp.pinpoint.discovery.IDiscoveryReportBuilder;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractDiscoveryReportBuilder<T> implements IDiscoveryReportBuilder<T> {
    private T report;

    public AbstractDiscoveryReportBuilder(T report) {
        this.report = report;
    }

    @Override
    public final T build() {
        return report;
    }

    public abstract class ProfilingInfoBuilder implements IDiscoveryReportBuilder.IProfilingInfoBuilder<T> {
        private List<TProfilingInfo> profilingInfo = new ArrayList<TProfilingInfo>();

        @Override
        public final AbstractDiscoveryReportBuilder<T>.ProfilingInfoBuilder add(String pointcut, int status, int requests, long elapsedMs, String exclusion) {
            // The arguments go in TProfilingInfo's constructor order, which differs from this
            // method's, so status moves after elapsedMs.
            profilingInfo.add(new TProfilingInfo(pointcut, requests, elapsedMs, status, exclusion));
            return this;
        }

        /**
         * Attaches the collected profiling info to the report and returns the enclosing report builder.
         */
        public final IDiscoveryReportBuilder<T> build() {
            setProfilingInfo(report, profilingInfo);
            return AbstractDiscoveryReportBuilder.this;
        }

        protected abstract void setProfilingInfo(T report, List<TProfilingInfo> profilingInfo);
    }
}
