package com.alibaba.middleware.tracing.config.bean;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the tracing client's gray switches of the custom tracing points (outside code no
 * registry serves): tracing point to its switch.
 */
public class GrayConfigOpt {

    private final Map<String, String> container = new HashMap<String, String>();

    public Map<String, String> getContainer() {
        return container;
    }
}
