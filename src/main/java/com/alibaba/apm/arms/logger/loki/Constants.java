/*
 * Supplies the Loki stream labels and the timestamp format used when log batches are sent. The
 * labels identify the user, application, server, agent version and log type. Protobuf entries get
 * them as a map, and JSON streams get them as a string wrapped in braces. For the default plog
 * type both forms are built once and cached, and a lock guards their first construction. Any other
 * log type gets freshly built labels on every call.
 */
package com.alibaba.apm.arms.logger.loki;

import com.google.common.collect.Maps;
import com.navercorp.pinpoint.bootstrap.PinpointBootStrap;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.TimeZone;

public class Constants {

    public static final String URL = "http://localhost:3100/loki/api/v1/push";
    public static final int MAXRETRIES = 10;
    public static final int BATCHSIZEBYTES = 102400;
    public static final long BATCHWAITSECONDS = 1;
    public static final long MINDELAYSECONDS = 1;
    /**
     * Five minutes expressed in seconds, that is 300.
     */
    public static final long MAXDELAYSECONDS = 5 * 60;

    private static volatile Map<String, String> protoLabels;

    private static String jsonLabels;

    /**
     * One formatter per thread, since SimpleDateFormat keeps mutable state and is not safe to
     * share; it prints UTC instants with milliseconds and a literal Z.
     */
    private static ThreadLocal<SimpleDateFormat> formatter = new ThreadLocal<SimpleDateFormat>() {
        @Override
        protected SimpleDateFormat initialValue() {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            return format;
        }
    };


    public static SimpleDateFormat getFormatter() {
        return formatter.get();
    }


    public static Map<String, String> getOrInitLabels() {
        // Fast path without locking once the volatile field has been published; the lock is taken
        // only while it is still null.
        if (protoLabels != null) {
            return protoLabels;
        }

        synchronized (Constants.class) {

            if (protoLabels == null) {
                // filled before it is published, so no reader sees it part-filled
                Map<String, String> protoLabels = Maps.newHashMap();
                protoLabels.put("userId", Util.quote(PinpointBootStrap.getUserId(ArmsApmConstants.licenseKey)));
                protoLabels.put("appId", Util.quote(ArmsApmConstants.appId));
                protoLabels.put("serverIp", Util.quote(ArmsApmConstants.serverIp));
                protoLabels.put("majorVersion", Util.quote("2.7.1.3-mse-beta"));
                protoLabels.put("minorVersion", Util.quote("2.7.1.3-mse-beta_55d119b"));
                protoLabels.put("logType", Util.quote("plog"));
                Constants.protoLabels = protoLabels;
            }
        }

        return protoLabels;
    }
    /**
     * Builds a new map on every call, with logType quoted like the other values; nothing is
     * cached, so each non-plog entry pays for this.
     */
    public static Map<String, String> getOrInitLabels(String logType) {

            Map<String, String> protoLabels = Maps.newHashMap();
            protoLabels.put("userId", Util.quote(PinpointBootStrap.getUserId(ArmsApmConstants.licenseKey)));
            protoLabels.put("appId", Util.quote(ArmsApmConstants.appId));
            protoLabels.put("serverIp", Util.quote(ArmsApmConstants.serverIp));
            protoLabels.put("majorVersion", Util.quote("2.7.1.3-mse-beta"));
            protoLabels.put("minorVersion", Util.quote("2.7.1.3-mse-beta_55d119b"));
            protoLabels.put("logType", Util.quote(logType));

        return protoLabels;
    }

    public static String getOrInitJsonLabels() {
        if (jsonLabels != null) {
            return jsonLabels;
        }

        synchronized (Constants.class) {


            // Checked again under the lock so that concurrent first callers build the string only
            // once.
            if (jsonLabels == null) {
                // Produces Loki's selector syntax: key=value pairs separated by commas inside
                // braces, with each value passed through Util.quote.
                jsonLabels = String.format("{userId=%s, appId=%s, serverIp=%s, majorVersion=%s, minorVersion=%s, logType=%s}", Util.quote(PinpointBootStrap.getUserId(ArmsApmConstants.licenseKey)), Util.quote(ArmsApmConstants.appId),Util.quote(ArmsApmConstants.serverIp), Util.quote("2.7.1.3-mse-beta"),Util.quote("2.7.1.3-mse-beta_55d119b"),Util.quote("plog"));
            }
        }

        return jsonLabels;
    }
    /**
     * Here logType is inserted as given. The JSON sender passes it straight from the original
     * label map.
     */
    public static  String getOrInitJsonLabels(String logType) {

        return String.format("{userId=%s, appId=%s, serverIp=%s, majorVersion=%s, minorVersion=%s, logType=%s}", Util.quote(PinpointBootStrap.getUserId(ArmsApmConstants.licenseKey)), Util.quote(ArmsApmConstants.appId),Util.quote(ArmsApmConstants.serverIp), Util.quote("2.7.1.3-mse-beta"),Util.quote("2.7.1.3-mse-beta_55d119b"),logType);
    }
}
