/*
 * Serialization choices; a configured string must match a constant name exactly for valueOf.
 */
package com.navercorp.pinpoint.profiler.sender;

public enum ThriftSerializationType {

    JSON("JSON"),

    BINARY("BINARY");

    private final String type;

    ThriftSerializationType(String type) {
        this.type = type;
    }
}
