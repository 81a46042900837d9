package com.navercorp.pinpoint.bootstrap.plugin.micro.service;

import java.util.concurrent.atomic.AtomicReference;

public class MicroServiceUtil {

    /**
     * The class loader that loaded the agent, set by the start.
     */
    public static final AtomicReference<Object> pingpointClassLoader = new AtomicReference<Object>();
}
