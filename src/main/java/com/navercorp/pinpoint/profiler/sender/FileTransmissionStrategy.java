/*
 * Writes framed records into files named with a timestamp and rolls over to a new file once about
 * 10 MiB have been written. createOutput builds the directory and file name from configuration.
 * send counts every byte written, including headers and length prefixes, and calls switchOutput
 * when the limit is reached.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class FileTransmissionStrategy extends TransmissionStrategy {

    private static final String FILE_PREFIX_KEY = "prefix";

    private static final int MAX_LENGTH_10M = 10 * 1024 * 1024;

    /**
     * Bytes written to the current file; it restarts at 0 after each rollover.
     */
    private int length = 0;

    public FileTransmissionStrategy(ProfilerConfig profilerConfig, AgentInformation agentInformation,
                                    String senderPropsPrefix) throws Throwable {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }

    @Override
    protected final BufferedOutputStream createOutput() {

        try {
            Path filepath = PinpointArgumentAnalyzer.getOutputPath();
            String subPath = profilerConfig.readString(this.senderPropsPrefix + "path", "ats");
            // The directory is the agent output path plus "<prefix>path" (default "ats"), created
            // if missing. The file name is "<prefix>prefix" (default the sender prefix) followed
            // by System.currentTimeMillis(). On failure this returns null, so sends write nothing.
            Path dir = Files.createDirectories(Paths.get(filepath.toString(), subPath));

            String prefix = profilerConfig.readString(this.senderPropsPrefix + FILE_PREFIX_KEY, this.senderPropsPrefix);
            return new BufferedOutputStream(new FileOutputStream(Paths.get(
                    dir.toString(), prefix + System.currentTimeMillis()
            ).toString()));
        } catch (Exception ex) {
            logger.error("failed to create file for {}", this.senderPropsPrefix);
            return null;
        }
    }

    @Override
    public int send(byte[] dtoBytes, long timestamp) throws IOException {

        int sent = super.send(dtoBytes, timestamp);
        this.length += sent;

        // Once 10485760 or more bytes are written, the file is closed and a new one opened. If
        // that new file can't be created, later sends return 0 and no further rollover happens.
        if (this.length >= MAX_LENGTH_10M) {
            switchOutput();
            this.length = 0;
        }
        return sent;
    }
}
