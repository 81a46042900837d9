/*
 * Creates FIFO special files by running the external mkfifo command and waiting for it to exit.
 * createPath makes exactly the given path. createFilePath instead makes a uniquely named pipe
 * under a directory, retrying with fresh random names. Both return the path on success and null on
 * any failure, and mkfifo's own output goes to the JVM's stdout and stderr through inheritIO.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

public class NamedPipeCreator {
    private final static PLogger logger = PLoggerFactory.getLogger(NamedPipeCreator.class);
    private static final int maxTimes = 10;

    /**
     * Synchronized on the class, so concurrent static calls run mkfifo one at a time, with no
     * retry.
     */
    public synchronized static Path createPath(Path outputPath) {
        try {
            String []command = {"mkfifo", outputPath.toString()};
            Process process = new ProcessBuilder(command).inheritIO().start();
            // A non-zero exit of mkfifo (e.g. the file exists) means no pipe was created.
            return process.waitFor() == 0 ? outputPath : null;
        } catch (Exception e) {
            logger.error("failed to create pipe {}", outputPath);
            return null;
        }
    }

    /**
     * 向传入的路径创建fifo文件
     *
     * @param filePath 路径
     * @param fileNamePrefix 文件名前缀
     *
     * @return null表示创建文件失败
     */
    public Path createFilePath(String filePath, String fileNamePrefix) {
        // The post-increment test allows exactly maxTimes attempts (times 0 through 9), each with
        // a new random name.
        int times = 0;
        while(times++ < maxTimes) {
            Path path = createFile(filePath, fileNamePrefix);
            if(path != null) {
                logger.warn("created pipe file {}", path.toString());
                return path;
            }
        }

        logger.error("create named pipe {} in {} failed after tried {} times", fileNamePrefix, filePath, maxTimes);
        return null;
    }

    private Path createFile(String filePath, String fileNamePrefix) {
        // The UUID is appended directly to the prefix, so "span" yields names like "span" followed
        // by 36 UUID characters.
        String fileName = fileNamePrefix + UUID.randomUUID();

        try {
            File outputFile = new File(Paths.get(filePath, fileName).toString());
            // Missing parent directories are created first so mkfifo does not fail on a
            // nonexistent directory.
            outputFile.getParentFile().mkdirs();
            String []command = {"mkfifo", outputFile.toPath().toString()};
            Process process = new ProcessBuilder(command).inheritIO().start();
            // A non-zero exit of mkfifo means no pipe was created; null makes createFilePath retry.
            return process.waitFor() == 0 ? outputFile.toPath() : null;
        } catch (Exception ex) {
            logger.error("create named pipe {} in {} failed because of {}", fileNamePrefix, filePath, ex);
            return null;
        }
    }

}
