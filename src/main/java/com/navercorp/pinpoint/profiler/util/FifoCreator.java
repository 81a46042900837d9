/*
 * Works out where a named pipe should live and has a NamedPipeCreator make it there. The base
 * directory comes from the agent's output path. The subdirectory and file-name prefix are read
 * from ProfilerConfig under keys built from propsPrefix.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Creat fifo.
 *
 */
public class FifoCreator {

    public static final String PIPE_FILE_LOCATION = Paths.get("apm", "pipes", "pinpoint").toString();
    public static final String FILE_PATH_KEY = "path";
    public static final String FILE_PREFIX_KEY = "propsPrefix";
    /**
     * Holds the settings read under propsPrefix + "path" and propsPrefix + "propsPrefix".
     */
    private final ProfilerConfig profilerConfig;
    private NamedPipeCreator pipeCreator;
    private String propsPrefix;

    public FifoCreator(NamedPipeCreator pipeCreator, ProfilerConfig profilerConfig, String propsPrefix) {
        this.pipeCreator = pipeCreator;
        this.profilerConfig = profilerConfig;
        this.propsPrefix = propsPrefix;
    }

    /**
     * @return null if fifo file create failed.
     */
    public Path createNamedPipe() {
        // The pipe path is the output path joined with the configured subdirectory. With no
        // setting it defaults to "ats", giving output/ats.
        Path dataOutputPath = PinpointArgumentAnalyzer.getOutputPath();
        String subPath = profilerConfig.readString(propsPrefix + FILE_PATH_KEY, "ats");
        Path outputPath = Paths.get(dataOutputPath.toString(), subPath);
        // The file-name prefix falls back to propsPrefix itself when no setting is present.
        String fileNamePrefix = profilerConfig.readString(propsPrefix + FILE_PREFIX_KEY, propsPrefix);
        return pipeCreator.createFilePath(outputPath.toString(), fileNamePrefix);
    }
}
