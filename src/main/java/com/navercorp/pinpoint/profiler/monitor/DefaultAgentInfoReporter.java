/*
 * Periodically POSTs the process id plus fixed version and commit strings, as a URL-encoded form,
 * to an endpoint taken from configuration. The constructor reads the URL and builds a one-thread
 * scheduler, the job and a default HTTP client. start schedules AgentInfoJob every 60 seconds
 * after a 60-second initial delay, and stop shuts the scheduler down. Fixed-rate runs never
 * overlap, so the failure counter is only touched by one run at a time.
 */
package com.navercorp.pinpoint.profiler.monitor;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.Consts;
import org.apache.http.NameValuePair;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;

public class DefaultAgentInfoReporter implements AgentInfoReporter {
    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());

    private final ScheduledExecutorService executor;
    private AgentInfoJob agentInfoJob;

    /**
     * 60,000 ms, used both as the initial delay and as the period between reports.
     */
    private final long collectionIntervalMs = 1000 * 60L;

    private final CloseableHttpClient client;

    /**
     * Consecutive send failures: reset to 0 on each success and used to cap how many warnings are
     * logged.
     */
    private int count = 0;

    private final String REQUEST_URL;

    @Inject
    public DefaultAgentInfoReporter(ProfilerConfig profilerConfig) {
        // Falls back to a loopback URL when the property is absent.
        this.REQUEST_URL = profilerConfig.readString("profiler.agentinfo.report.url", "http://127.0.0.1:11234/agent");
        this.executor = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("Pinpoint-info-reporter", true));
        this.agentInfoJob = new AgentInfoJob();
        this.client = HttpClients.createDefault();

    }

    @Override
    public void start() {
        final ScheduledExecutorService executor = this.executor;
        final AgentInfoJob reporterJob = this.agentInfoJob;
        long collectionIntervalMs = this.collectionIntervalMs;
        // The first report goes out one full interval after start, not immediately.
        executor.scheduleAtFixedRate(reporterJob, collectionIntervalMs, collectionIntervalMs, TimeUnit.MILLISECONDS);
        logger.info("[ArmsPad] AgentInfo reporter started!");

    }

    @Override
    public void stop() {
        // A report already running finishes, but no further runs are scheduled.
        this.executor.shutdown();
    }

    /**
     * Builds and sends one report per run, reusing the pid computed once at construction.
     */
    class AgentInfoJob implements Runnable {

        private final String pid;

        public AgentInfoJob() {
            RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
            String name = runtime.getName();
            // Runtime names commonly look like pid@host, so the part before '@' is taken; with no
            // '@', split returns the whole name.
            this.pid = name.split("@")[0];
        }

        @Override
        public void run() {
            HttpPost post = new HttpPost(REQUEST_URL);
            // Each request is bounded to 2 seconds to connect and 2 seconds of socket inactivity,
            // so an unreachable endpoint cannot hold the scheduler thread indefinitely.
            RequestConfig requestConfig = RequestConfig.custom().setSocketTimeout(2000)
                    .setConnectTimeout(2000).build();//设置请求和传输超时时间
            post.setConfig(requestConfig);

            List<NameValuePair> params = new ArrayList<NameValuePair>();

            // Version and commit are constant strings here, not read from the build.
            params.add(new BasicNameValuePair("version", "2.7.1.3-mse-beta"));
            params.add(new BasicNameValuePair("commit", "55d119b"));
            params.add(new BasicNameValuePair("pid", pid));
            UrlEncodedFormEntity entity = new UrlEncodedFormEntity(params, Consts.UTF_8);

            post.setEntity(entity);
            try {
                // The response is closed without reading its status, so any HTTP answer, including
                // an error status, counts as success and resets the count.
                client.execute(post).close();
                count = 0;
            } catch (IOException e) {
                // warn only for the first failures in a row
                if (count++ < 10) {
                    // count++ compares before incrementing: failures 1 to 10 see 0 to 9 and warn,
                    // the 11th and later stay silent until a success resets count.
                    logger.warn("[ArmsPad] fail to sync agent info");
                }
            }
        }
    }
}
