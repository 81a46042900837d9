package com.alibaba.middleware.common.context;

/**
 * Stand-in for the tracing client's user-data keys: the scenario keys it reserves. The scenario
 * engine that fills them is not part of the agent, so none is reserved here.
 */
public final class UserDataKeys {

    public static final String[] SCENARIO_KS = new String[0];

    private UserDataKeys() {
    }
}
