package com.navercorp.pinpoint.profiler.monitor.health;

import java.util.HashMap;
import java.util.Map;

/**
 * Body of a health event, sent as JSON: dimensions (the reporter adds "ip") and an info text.
 */
public class Msg {

    private Map<String, String> dims = new HashMap<String, String>();

    private String info;

    public Map<String, String> getDims() {
        return dims;
    }

    public void setDims(Map<String, String> dims) {
        this.dims = dims;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }
}
