package com.navercorp.pinpoint.bootstrap.config;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps the config-change listeners; whoever changes the settings calls notifyChange with the changed settings.
 */
public class ConfigChangesHandler {

    private final List<IConfigChangeListener> listeners = new CopyOnWriteArrayList<IConfigChangeListener>();

    public void register4Change(IConfigChangeListener listener) {
        listeners.add(listener);
    }

    public void notifyChange(IConfig config) {
        for (IConfigChangeListener listener : listeners) {
            listener.onConfigChange(config);
        }
    }
}
