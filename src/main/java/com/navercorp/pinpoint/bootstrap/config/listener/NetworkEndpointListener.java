package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switch of the network endpoint records; the agent reads it from its settings.
 */
public class NetworkEndpointListener extends SettingChangeListener {

    public NetworkEndpointListener() {
        super("profiler.network.endpoint.enable");
    }
}
