/*
 * Microservice switches of two kinds: volatile fields that other code sets, and getters that read
 * a system property or environment variable through MicroServiceCommonUtil.getSystemParameter on
 * every call, with a default. Since they read on each call, a changed system property shows at the
 * next read. Boolean.parseBoolean takes only "true", in any case, so "1" or "yes" counts as false.
 */
package com.navercorp.pinpoint.bootstrap.microservice;

import java.util.ArrayList;
import java.util.List;

/**
 * Microservice switches of the agent, set from system parameters and pushed rules.
 */
public class MicroServiceConfig {

    public static final String MICRO_SERVICE_QOS_COMMAND_HEALTH = "health";

    private static volatile boolean openHttpServerEnable = false;

    public static boolean isOpenHttpServerEnable() {
        return openHttpServerEnable;
    }

    public static void setIsOpenHttpServerEnable(boolean enable) {
        openHttpServerEnable = enable;
    }

    public static int getOpenHttpServerPort() {
        // Default 54199; a value that is no number throws NumberFormatException at every call.
        return Integer.parseInt(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.open.http.server.port", "54199"));
    }

    /**
     * Milliseconds after which a port file that was not renewed counts as left by a dead process.
     */
    public static long getPortFileRenewalTime() {
        // Default 30000 ms, that is 30 seconds.
        return Long.parseLong(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.port.file.renewal.time", "30000"));
    }

    /**
     * Starts as an empty list, not null; the setter stores the caller's list as given, so later
     * changes the caller makes to it show here.
     */
    private static volatile List<String> swimmingTagList = new ArrayList<String>();
    private static volatile boolean mseTagTraceEnable = false;
    private static volatile boolean mseDubboTraceEnable = false;

    public static boolean isCanaryEnable() {
        // Default true; "TRUE" enables, "1" disables.
        return Boolean.parseBoolean(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.canary.enable", "true"));
    }

    /**
     * Whether the pod annotations file is watched for a change of this instance's tag.
     */
    public static boolean isTagFileListenerEnable() {
        return Boolean.parseBoolean(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.tag.file.listener.enable", "true"));
    }

    public static List<String> getSwimmingTagList() {
        return swimmingTagList;
    }

    public static void setSwimmingTagList(List<String> tagList) {
        swimmingTagList = tagList;
    }

    public static boolean isMseTagTraceEnable() {
        return mseTagTraceEnable;
    }

    public static void setMseTagTraceEnable(boolean enable) {
        mseTagTraceEnable = enable;
    }

    public static void setMseDubboTraceEnbale(boolean enable) {
        mseDubboTraceEnable = enable;
    }

    public static boolean isEnvoyXdsEnable() {
        return Boolean.parseBoolean(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.envoy.xds.enable", "false"));
    }

    /**
     * host:port of the mesh pilot; empty for the default.
     */
    public static String getEnvoyXdsServer() {
        return MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.envoy.xds.server", "");
    }

    public static boolean isMetadataReportEnable() {
        return Boolean.parseBoolean(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.metadata.report.enable", "true"));
    }

    public static int getMetadataListMaxSize() {
        // Default 100; like the other number getters, a value that is no number throws
        // NumberFormatException.
        return Integer.parseInt(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.metadata.list.max.size", "100"));
    }

    public static int getMseMetricsBatchMaxSize() {
        // Default 1000.
        return Integer.parseInt(MicroServiceCommonUtil.getSystemParameter("profiler.micro.service.mse.metrics.batch.max.size", "1000"));
    }
}
