package com.navercorp.pinpoint.common.trace;

/**
 * Keys of the values a span carries; the name also names a metric category or tag.
 */
public enum AnnotationKey {
    SQL_ID(20, "SQL-ID"),
    HTTP_STATUS_CODE_200(46, "http.status.code.200"),
    HTTP_STATUS_CODE_2XX(47, "http.status.code.2xx"),
    HTTP_STATUS_CODE_3XX(48, "http.status.code.3xx"),
    HTTP_STATUS_CODE_4XX(49, "http.status.code.4xx"),
    HTTP_STATUS_CODE_5XX(50, "http.status.code.5xx"),
    ALIWARE_MQ_CONSUMER_DELAY(60, "mq.consumer.delay"),
    SCENARIO_K(70, "scenario"),
    MSE_METRICS_K(71, "mse.metrics");

    private final int code;
    private final String name;

    AnnotationKey(int code, String name) {
        this.code = code;
        this.name = name;
    }

    public int getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
