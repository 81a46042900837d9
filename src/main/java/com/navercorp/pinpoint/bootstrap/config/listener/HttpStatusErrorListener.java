package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the HTTP status codes counted as errors; the agent reads them from its settings.
 */
public class HttpStatusErrorListener extends SettingChangeListener {

    public HttpStatusErrorListener() {
        super("profiler.http.status.error");
    }
}
