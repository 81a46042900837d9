package com.navercorp.pinpoint.profiler.context.recorder;

/**
 * Ids of a recorded exception: its type, its stack trace and its message.
 */
public class RecordResult {

    private String excepType;
    private String excepInfo;
    private String excepMsg;

    public void setExcepType(String excepType) {
        this.excepType = excepType;
    }

    public void setExcepInfo(String excepInfo) {
        this.excepInfo = excepInfo;
    }

    public void setExcepMsg(String excepMsg) {
        this.excepMsg = excepMsg;
    }
}
