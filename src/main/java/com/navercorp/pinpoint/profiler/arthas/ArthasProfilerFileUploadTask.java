/*
 * Runs once per upload order. It checks that the profiler's result file exists, builds the object
 * storage URL from the order and ArmsApmConstants.ossEndpoint, and streams the file there with an
 * HTTP PUT. Failures are logged and not thrown, so the thread that runs the task carries on.
 */
package com.navercorp.pinpoint.profiler.arthas;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Uploads the profiler's result file of an order to the object storage of the order's region
 * (profiler.oss.endpoint when set) under the order's path, with the order's security token.
 */
public class ArthasProfilerFileUploadTask implements Runnable {

    private static final PLogger logger = PLoggerFactory.getLogger(ArthasProfilerFileUploadTask.class);

    private final ArthasProfilerConfigItem item;
    private final EnhancedDataSender enhancedDataSender;

    public ArthasProfilerFileUploadTask(ArthasProfilerConfigItem item, EnhancedDataSender enhancedDataSender) {
        this.item = item;
        this.enhancedDataSender = enhancedDataSender;
    }

    @Override
    public void run() {
        File file = new File(item.getProfilerFileName());
        // A missing path or a directory ends the task with a log line and no request.
        if (!file.isFile()) {
            logger.warn("[arthas] profiler file {} not found, nothing uploaded", file);
            return;
        }
        // A region id "r1" gives oss-r1.aliyuncs.com; a non-empty ossEndpoint replaces that host
        // as a whole.
        String endpoint = ArmsApmConstants.ossEndpoint.isEmpty() ? "oss-" + item.getRegionId() + ".aliyuncs.com" : ArmsApmConstants.ossEndpoint;
        String url = "http://" + endpoint + "/" + item.getOssPath() + "/" + file.getName();
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod("PUT");
            connection.setDoOutput(true);
            connection.setConnectTimeout(3000);
            connection.setReadTimeout(30000);
            connection.setRequestProperty("x-oss-security-token", item.getToken());
            // The body is written in full before getResponseCode, which waits for the answer; the
            // connect timeout is 3 s and the read timeout 30 s.
            OutputStream out = connection.getOutputStream();
            try {
                Files.copy(file.toPath(), out);
            } finally {
                out.close();
            }
            // Logged for any status code, 2xx or not; the task makes no retry whatever the code.
            logger.warn("[arthas] uploaded profiler file {} to {}: HTTP {}", file, url, connection.getResponseCode());
            connection.disconnect();
        } catch (Exception e) {
            // URL and IO errors, including timeouts, land here and are only logged.
            logger.warn("[arthas] upload of profiler file " + file + " to " + url + " failed", e);
        }
    }
}
