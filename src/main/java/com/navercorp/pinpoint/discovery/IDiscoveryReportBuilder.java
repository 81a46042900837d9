package com.navercorp.pinpoint.discovery;

/**
 * Builds a discovery report; providers add their profiling info to it before it is sent.
 */
public interface IDiscoveryReportBuilder<T> {

    T build();

    IProfilingInfoBuilder<T> profilingInfo();

    interface IProfilingInfoBuilder<T> {

        IProfilingInfoBuilder<T> add(String pointcut, int status, int requests, long elapsedMs, String exclusion);

        /**
         * Attaches the added profiling info to the report.
         */
        IDiscoveryReportBuilder<T> build();
    }
}
