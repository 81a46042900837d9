/*
 * Enumerates message kinds with numeric codes 1 to 6 and display names that match the constant
 * names.
 */
package com.navercorp.pinpoint.profiler.util;

/**
 * 消息类型定义
 */
public enum MessageTypes {
    DISCOVERY(1, "DISCOVERY"),
    RPCKIPI(2, "RPCKIPI"),
    ZIPKIN(3, "ZIPKIN"),
    SPAN(4, "SPAN"),
    MEMORY_WARNING(5, "MEMORY_WARNING"),
    INVENTORY(6, "INVENTORY");

    private final int msgType;
    private final String name;

    private MessageTypes(int type, String name) {
        msgType = type;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Maps a code back to its constant and returns null for any value outside 1 to 6.
     */
    public static MessageTypes findByValue(int value) {
        switch (value) {
            case 1:
                return DISCOVERY;
            case 2:
                return RPCKIPI;
            case 3:
                return ZIPKIN;
            case 4:
                return SPAN;
            case 5:
                return MEMORY_WARNING;
            case 6:
                return INVENTORY;
            default:
                return null;
        }
    }
}
