package com.navercorp.pinpoint.bootstrap.config.listener;

/**
 * Marks a settings listener that is told only the settings the config server pushed, not the whole
 * agent settings.
 */
public interface RemoteOnlyConfig {
}
