/*
 * Holder of a command name and its request parameters, both fixed at construction.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import java.util.Collections;
import java.util.Map;

/**
 * A command of the microservice http server with its request parameters.
 */
public class CommandContext {

    private final String commandName;
    private final Map<String, Object> parameters;

    public CommandContext(String commandName) {
        // Without parameters, the map is the shared empty map, which throws on put.
        this(commandName, Collections.<String, Object>emptyMap());
    }

    /**
     * The given map is stored as is, not copied, so later changes by the caller show through
     * getParameters.
     */
    public CommandContext(String commandName, Map<String, Object> parameters) {
        this.commandName = commandName;
        this.parameters = parameters;
    }

    public String getCommandName() {
        return commandName;
    }

    public Map<String, Object> getParameters() {
        return parameters;
    }
}
