package com.alibaba.middleware.tracing.config;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.middleware.tracing.config.bean.GrayConfigOpt;

import java.util.Map;

/**
 * Stand-in for the tracing client's processor of the pv-config (outside code no registry serves). It
 * reads the gray switches from a JSON object, tracing point to switch; an empty config gives none.
 */
public class DefaultPvConfigProcess {

    private static final DefaultPvConfigProcess INSTANCE = new DefaultPvConfigProcess();

    public static DefaultPvConfigProcess getDefaultPvConfigProcess() {
        return INSTANCE;
    }

    public GrayConfigOpt getGrayConfigOpt(String config) {
        GrayConfigOpt grayConfigOpt = new GrayConfigOpt();
        if (config == null || config.trim().isEmpty()) {
            return grayConfigOpt;
        }
        JSONObject object = JSON.parseObject(config);
        for (Map.Entry<String, Object> entry : object.entrySet()) {
            if (entry.getValue() != null) {
                grayConfigOpt.getContainer().put(entry.getKey(), entry.getValue().toString());
            }
        }
        return grayConfigOpt;
    }
}
