package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the agent whitelist; the agent reads it from its settings.
 */
public class AgentWhitelistListener extends SettingChangeListener {

    public AgentWhitelistListener() {
        super("profiler.agent.whitelist");
    }
}
