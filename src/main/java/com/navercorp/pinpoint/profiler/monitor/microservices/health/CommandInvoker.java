package com.navercorp.pinpoint.profiler.monitor.microservices.health;

/**
 * the command invoker interface
 */
public interface CommandInvoker {

    /**
     *  the command invoke method
     *
     * @param commandContext Command context,Which records the current command, status parameters
     */
    String invoke(CommandContext commandContext);

    /**
     * get the invoker name
     */
    String getName();

    /**
     * skip show response or not
     */
    boolean skipShowRes();
}
