package com.navercorp.pinpoint.bootstrap.config;

/**
 * Whether a call reads or writes; its name is the compass category that counts such calls.
 */
public enum CallType {
    R,
    W
}
