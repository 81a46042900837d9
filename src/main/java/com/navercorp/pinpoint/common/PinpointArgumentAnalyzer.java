package com.navercorp.pinpoint.common;

import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Where the agent writes its output (pipes and files of the senders).
 */
public final class PinpointArgumentAnalyzer {

    public static final String OUTPUT_PATH_KEY = "profiler.output.path";

    private static volatile Path outputPath;

    private PinpointArgumentAnalyzer() {
    }

    /**
     * Set from the settings (profiler.output.path) when the agent's context is built; null restores the default.
     */
    public static void setOutputPath(Path path) {
        outputPath = path;
    }

    /**
     * The set output path, else the "output" folder of the agent directory.
     */
    public static Path getOutputPath() {
        Path path = outputPath;
        return path != null ? path : Paths.get(ArmsApmConstants.agentDir, "output");
    }
}
