package com.navercorp.pinpoint.profiler.arms.dumplog;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;

/**
 * Runs a debug-dump order: the dump program started by the dump package's DumpTask, once per dump id.
 */
public class DumpTask implements Runnable {

    private final ProfilerConfig profilerConfig;
    private final DumpConfig dumpConfig;

    public DumpTask(ProfilerConfig profilerConfig, DumpConfig dumpConfig) {
        this.profilerConfig = profilerConfig;
        this.dumpConfig = dumpConfig;
    }

    @Override
    public void run() {
        com.navercorp.pinpoint.profiler.dump.DumpTask.startObserver(dumpConfig.getDumpId(), dumpConfig.getKey());
    }
}
