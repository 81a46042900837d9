package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Follows the switch of Spring URL convergence; one instance for the agent, which reads the switch
 * from its settings.
 */
public class SpringUrlConvergeListener extends SettingChangeListener {

    private static final SpringUrlConvergeListener SINGLETON = new SpringUrlConvergeListener();

    private SpringUrlConvergeListener() {
        super("profiler.spring.url.converge.enable");
    }

    public static SpringUrlConvergeListener getSingleton() {
        return SINGLETON;
    }
}
