/*
 * Covers how pushed settings are merged into the profiler config and how listeners react. The
 * first test checks that a refresh changes the local Properties in place and notifies three kinds
 * of listener in a fixed order. The second drives ExceptionStackLengthListener through a series of
 * values and watches the static stackTraceNum it sets. Notifications are collected as strings in
 * told, so one assertion can check both their content and their order.
 */
package com.navercorp.pinpoint.bootstrap.config;

import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.bootstrap.config.listener.ExceptionStackLengthListener;
import com.navercorp.pinpoint.bootstrap.config.listener.RemoteOnlyConfig;
import org.junit.After;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeSet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

public class DiamondProfilerConfigTest {

    private final List<String> told = new ArrayList<String>();

    @After
    public void resetStackTraceNum() {
        // stackTraceNum is static, so the value the second test leaves behind must be reset for
        // other tests.
        DefaultProfilerConfig.stackTraceNum = 1;
    }

    @Test
    public void refreshPutsPushedSettingsOverTheLocalOnesAndTellsEveryKindOfListener() {
        Properties local = new Properties();
        local.setProperty("local.only", "1");
        local.setProperty("profiler.scenario.ruleConfig", "old rules");
        DiamondProfilerConfig config = new DiamondProfilerConfig(local);
        config.addListener(new Recorder("all"));
        config.addListener(new RemoteOnlyRecorder());
        IConfigChangeListener changeListener = new IConfigChangeListener() {
            @Override
            public void onConfigChange(IConfig changed) {
                told.add("changed:" + changed.readString("pushed", null));
            }
        };
        ProfilerConfig.CHANGES_HADNLER.register4Change(changeListener);

        Map<String, String> pushed = new HashMap<String, String>();
        pushed.put("pushed", "2");
        // A null value removes the key: afterwards ruleConfig reads as null rather than as "old
        // rules".
        pushed.put("profiler.scenario.ruleConfig", null);
        Properties result = config.refreshDynamicConfig(pushed);

        assertSame(local, result);
        assertEquals("2", config.readString("pushed", null));
        assertNull(config.readString("profiler.scenario.ruleConfig", null));
        // The plain listener sees every key after the merge, with the removed one gone. The
        // RemoteOnlyConfig listener sees only the pushed key. The change listener comes last and
        // already reads the new value 2.
        assertEquals("[all:[local.only, pushed], remote:[pushed], changed:2]", told.toString());
    }

    @Test
    public void aSettingListenerAppliesOnlyChangedUsableValues() {
        ExceptionStackLengthListener listener = new ExceptionStackLengthListener();
        Map<String, Object> context = Collections.emptyMap();

        listener.action(settings("3"), context);
        assertEquals(3, DefaultProfilerConfig.stackTraceNum);

        DefaultProfilerConfig.stackTraceNum = 7;
        // The listener compares against the value it last applied (3), not against stackTraceNum,
        // so this repeat is ignored and 7 stays. An empty value and a missing key are ignored as
        // well.
        listener.action(settings("3"), context);
        listener.action(settings(""), context);
        listener.action(new Properties(), context);
        assertEquals(7, DefaultProfilerConfig.stackTraceNum);

        // A value that is not a number is ignored, while the next new, valid value 5 is applied.
        listener.action(settings("many"), context);
        assertEquals(7, DefaultProfilerConfig.stackTraceNum);
        listener.action(settings("5"), context);
        assertEquals(5, DefaultProfilerConfig.stackTraceNum);
    }

    private static Properties settings(String stackTrace) {
        Properties properties = new Properties();
        properties.setProperty("profiler.exception.stacktrace", stackTrace);
        return properties;
    }

    private class Recorder implements DiamondChangeListener {
        private final String name;

        Recorder(String name) {
            this.name = name;
        }

        @Override
        public void action(Properties properties, Map<String, Object> context) {
            // The TreeSet sorts the keys, so the recorded string does not depend on the hash order
            // of Properties.
            told.add(name + ":" + new TreeSet<String>(properties.stringPropertyNames()));
        }
    }

    private class RemoteOnlyRecorder extends Recorder implements RemoteOnlyConfig {
        RemoteOnlyRecorder() {
            super("remote");
        }
    }
}
