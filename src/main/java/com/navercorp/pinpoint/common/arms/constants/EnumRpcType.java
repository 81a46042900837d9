/*
 * Maps three scheduled-job kinds to the fixed int codes 30, 31 and 32, read through getCode.
 */
package com.navercorp.pinpoint.common.arms.constants;

/**
 * Rpc types of scheduled-job entries.
 */
public enum EnumRpcType {
    SCHEDULERX(30),
    XXLJOB(31),
    SPRING_SCHEDULED(32);

    private final int code;

    EnumRpcType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
