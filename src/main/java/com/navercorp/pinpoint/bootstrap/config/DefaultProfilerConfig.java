/*
 * Holds the agent settings in one Properties object and reads typed values from it. readString
 * returns the raw text, while the int, long and boolean reads trim it and fall back to the default
 * when it is missing or blank. The int and long reads also fall back when it cannot be parsed.
 * load reads the file and lets system properties override it. getProperties returns the live
 * object, so a subclass that changes it through getProperties affects every later read. Listeners
 * are only stored here, for a subclass to call.
 */
package com.navercorp.pinpoint.bootstrap.config;

import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class DefaultProfilerConfig implements ProfilerConfig {

    private final Properties properties;

    /**
     * Protected so a subclass can call the listeners; the copy-on-write list lets listeners be
     * added while they are being iterated.
     */
    protected final List<DiamondChangeListener> listeners = new CopyOnWriteArrayList<DiamondChangeListener>();

    public DefaultProfilerConfig(Properties properties) {
        // Failing here keeps every read from meeting a null object later.
        if (properties == null) {
            throw new NullPointerException("properties must not be null");
        }
        this.properties = properties;
    }

    /**
     * Loads the settings file; a system property of the same name, or named profiler.* or pinpoint.*, overrides a setting.
     */
    public static ProfilerConfig load(String configFilePath) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(configFilePath);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        // -Dprofiler.appId=x replaces the file's value, a profiler.* or pinpoint.* property absent
        // from the file is added, and any other system property wins only for a key the file
        // already has.
        for (String name : System.getProperties().stringPropertyNames()) {
            if (properties.containsKey(name) || name.startsWith("profiler.") || name.startsWith("pinpoint.")) {
                properties.setProperty(name, System.getProperty(name));
            }
        }
        return new DefaultProfilerConfig(properties);
    }

    @Override
    public Properties getProperties() {
        return properties;
    }

    @Override
    public String readString(String propertyName, String defaultValue) {
        // No trimming here: the default is used only when the key is absent, so a blank value
        // comes back as it stands.
        return properties.getProperty(propertyName, defaultValue);
    }

    @Override
    public int readInt(String propertyName, int defaultValue) {
        String value = readTrimmed(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            // Traced: " 42 " gives 42, while "4x" or a value past the int range, such as
            // 99999999999, throws and gives the default.
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public long readLong(String propertyName, long defaultValue) {
        String value = readTrimmed(propertyName);
        if (value == null) {
            return defaultValue;
        }
        try {
            return Long.parseLong(value);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    @Override
    public boolean readBoolean(String propertyName, boolean defaultValue) {
        String value = readTrimmed(propertyName);
        // Only "true" in any case gives true; a present value such as "yes" gives false, not the
        // default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    /**
     * The setting without surrounding blanks; null when it is missing or blank.
     */
    private String readTrimmed(String propertyName) {
        String value = properties.getProperty(propertyName);
        // A value that is only spaces is treated like a missing one.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        return value.trim();
    }

    @Override
    public void addListener(DiamondChangeListener listener) {
        listeners.add(listener);
    }

    /**
     * Frames of the outermost throwable that the exception recorder puts into the exception's type.
     */
    public static volatile int stackTraceNum = 1;

    /**
     * Whether the metric stats carry the pod and cloud host tags.
     */
    @Override
    public boolean isCustomTagEnable() {
        // Read on every call, so a later change to the properties takes effect without restarting.
        return readBoolean("profiler.custom.tag.enable", false);
    }

    /**
     * Host (and port) of the cloud's instance metadata server.
     */
    @Override
    public String getAlibabaCloudMetaServerAddress() {
        return readString("profiler.alibaba.cloud.meta.server.address", "100.100.100.200");
    }

    @Override
    public boolean isRaspEnable() {
        return readBoolean("profiler.rasp.enable", false);
    }

    /**
     * Starts empty; getGrayConfigOpt hands out the map itself, so callers change it in place.
     */
    private final Map<String, String> grayConfigOpt = new ConcurrentHashMap<String, String>();

    @Override
    public Map<String, String> getGrayConfigOpt() {
        return grayConfigOpt;
    }
}
