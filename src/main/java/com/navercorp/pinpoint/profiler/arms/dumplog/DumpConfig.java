package com.navercorp.pinpoint.profiler.arms.dumplog;

/**
 * A debug-dump order pushed by the config server: whether it is on, the host it is for, the dump's
 * id and the key handed to the dump program.
 */
public class DumpConfig {

    private boolean enable;
    private String ip;
    private String dumpId;
    private String key;

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getDumpId() {
        return dumpId;
    }

    public void setDumpId(String dumpId) {
        this.dumpId = dumpId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
