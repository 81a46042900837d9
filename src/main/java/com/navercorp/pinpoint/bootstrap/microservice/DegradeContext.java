/*
 * A plain holder of three flags, all false until set; its fields are not volatile. DegradeCenter
 * reads the context it holds again at each invoke, so a flag changed after setDegradeContext shows
 * at the next invoke.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

/**
 * Which agent features the config server asks to switch off.
 */
public class DegradeContext {

    private boolean timeout;
    private boolean serviceQuery;
    private boolean metricsReport;

    public boolean isTimeout() {
        return timeout;
    }

    public void setTimeout(boolean timeout) {
        this.timeout = timeout;
    }

    public boolean isServiceQuery() {
        return serviceQuery;
    }

    public void setServiceQuery(boolean serviceQuery) {
        this.serviceQuery = serviceQuery;
    }

    public boolean isMetricsReport() {
        return metricsReport;
    }

    public void setMetricsReport(boolean metricsReport) {
        this.metricsReport = metricsReport;
    }
}
