/*
 * Writes framed records into a named pipe created through FifoCreator. createOutput tries up to
 * five times to create the pipe, opens it read-write, and writes the begin tag directly to the
 * file. It then returns a buffered stream over the same file descriptor.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.util.FifoCreator;
import com.navercorp.pinpoint.profiler.util.NamedPipeCreator;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Path;

public class NamePipeStrategy extends TransmissionStrategy {

    public static final String FILE_TYPE = "PipeFile.";

    private static final int maxTimes = 5;

    private static final byte[] BEGIN_TAG = new byte[]{0, 0, 0, 48};

    public NamePipeStrategy(ProfilerConfig profilerConfig, AgentInformation agentInformation,
                            String senderPropsPrefix) {
        super(profilerConfig, agentInformation, senderPropsPrefix);
    }

    @Override
    protected BufferedOutputStream createOutput() {

        FifoCreator creator = new FifoCreator(new NamedPipeCreator(), profilerConfig, senderPropsPrefix);
        int times = 0;
        // times++ < maxTimes gives exactly five attempts; a null path counts as an attempt without
        // logging.
        while (times++ < maxTimes) {
            try {
                Path filePath = creator.createNamedPipe();
                if (filePath != null) {
                    RandomAccessFile randomAccessFile = new RandomAccessFile(filePath.toString(), "rw");
                    BufferedOutputStream bufferedOutputStream =
                            new BufferedOutputStream(new FileOutputStream((randomAccessFile.getFD())));
                    // Written unbuffered through RandomAccessFile before any record, so the tag
                    // comes first in the pipe, ahead of anything held in the returned stream's
                    // buffer.
                    randomAccessFile.write(BEGIN_TAG);
                    return bufferedOutputStream;
                }
            } catch (Exception ex) {
                logger.error("failed to create named pipe because of {} for {}", ex, msgType);
            }
        }
        // Every attempt failed; with a null output each send logs an error and returns 0.
        return null;
    }
}
