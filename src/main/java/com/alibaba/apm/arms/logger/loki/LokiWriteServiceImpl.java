/*
 * Buffers log lines from any thread and ships them to Loki in batches. reportLog and
 * reportLogCustomData append under the object lock. Once more than 500 items are waiting, or more
 * than 20 seconds have passed since the last flush, the buffer is swapped for a fresh list and the
 * old one goes to a thread pool. There the items become a protobuf batch that is sent unless the
 * rate limiter has no permit free. init must run before the first flush so that the Loki client
 * exists.
 */
package com.alibaba.apm.arms.logger.loki;

import com.google.common.util.concurrent.RateLimiter;
import com.google.protobuf.Timestamp;
import com.grafana.loki.entry.Entry;
import com.grafana.loki.logproto.Logproto;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.util.ExecutorFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;

public class LokiWriteServiceImpl {

    private ExecutorService logFlushExecutor;
    private List<LogItem> logBuffer;
    private LokiClient lokiClient;
    private Long lastTime = 0l;

    private ProfilerConfig config;
    private volatile RateLimiter flushLimiter;

    /**
     * Refers to the most recently constructed instance.
     */
    private static LokiWriteServiceImpl instance;

    public static LokiWriteServiceImpl getInstance() {
        return instance;
    }

    public LokiWriteServiceImpl(ProfilerConfig config) {
        this.config = config;
        logFlushExecutor = ExecutorFactory.newFixedThreadPool(2, 10, "Agent-log-flush-thread", true);
        this.logBuffer = new ArrayList<LogItem>(550);
        // Three flush permits per second until updateConfig replaces the limiter.
        flushLimiter = RateLimiter.create(3);
        instance = this;
    }


    public void init(){
        // The region picks the Loki endpoint, unless profiler.log.report.loki.endpoint names one. A missing
        // region yields names built from "null".
        String region = this.config.getProperties().getProperty("profiler.acm.region.id");
        String endpoint = this.config.getProperties().getProperty("profiler.log.report.loki.endpoint");
        this.lokiClient = new LokiClient("<LOKI_USER_ID>", region, endpoint);
        lokiClient.start();
        // lastTime is 0 until this line, so a log reported before init triggers a flush at once.
        lastTime = System.currentTimeMillis();

    }

    public void updateConfig(Properties properties){
        flushLimiter = RateLimiter.create(Integer.valueOf(properties.getProperty("profiler.log.report.flushLimit", "3")));

    }

    public synchronized void reportLog(String log){
        if(null == log){
            return;
        }

        logBuffer.add(new LogItem(log, "plog"));

        doReport();

    }
    public synchronized void reportLogCustomData(String data, String logType){
        if(null == data){
            return;
        }

        logBuffer.add(new LogItem(data, logType));
        doReport();

    }

    private void doReport(){
        boolean needSync = false;
        // The size check runs after the add, so the 501st buffered item triggers the flush.
        if(logBuffer.size() > 500){
            needSync = true;
        }

        // Time is checked only when a new item arrives, so during a quiet period older items keep
        // waiting.
        if(System.currentTimeMillis() - lastTime > 20000l){
            needSync = true;
        }
        if(needSync){
            try {
                final List<LogItem> toBeFlush = logBuffer;
                // Swapping lists under the lock lets writers continue at once while the pool task
                // owns the old list alone.
                logBuffer = new ArrayList<LogItem>(550);

                logFlushExecutor.submit(new Runnable() {
                    @Override
                    public void run() {
                        flushLog(toBeFlush);
                    }
                });

                lastTime = System.currentTimeMillis();

            }catch (Throwable t){

            }

        }
    }

    private void flushLog(List<LogItem> logBuffer) {
        try {

            Batch batch = new Batch();

            long timestamp = System.currentTimeMillis() ;

            Entry e;
            for (LogItem log : logBuffer) {
                Logproto.Entry.Builder logprotoEntryBuilder = Logproto.Entry.newBuilder();
                // Every entry gets the flush time in whole seconds, not the time the line was
                // logged.
                logprotoEntryBuilder.setTimestamp(Timestamp.newBuilder().setSeconds(timestamp / 1000));
                logprotoEntryBuilder.setLine(log.getLog()) ;
                if ("plog".equalsIgnoreCase(log.getLogType()))
                    e = new Entry(Constants.getOrInitLabels(), logprotoEntryBuilder.build());
                else
                    e = new Entry(Constants.getOrInitLabels(log.getLogType()), logprotoEntryBuilder.build());

                batch.add(e);
            }
            sendProtobuf(batch);
        } catch (Throwable e) {

        }finally {
            // The list is cleared even when building or sending failed; such failures are
            // swallowed and the items are not retried.
            logBuffer.clear();
        }
    }


    void sendProtobuf(final Batch batch ) {
        // tryAcquire does not wait, so without a free permit the whole batch is dropped rather
        // than delayed.
        boolean success = flushLimiter.tryAcquire();
        if(!success) {
            return;
        }

        lokiClient.sendLokiQuietly(batch);
    }

    public synchronized void close() {
        if(this.logFlushExecutor != null) {
            // what is still buffered is handed to the pool before it stops taking work
            if (!logBuffer.isEmpty()) {
                // Zeroing lastTime forces the time condition in doReport, so the non-empty buffer
                // is submitted; shutdown still lets tasks already submitted run.
                lastTime = 0l;
                doReport();
            }
            this.logFlushExecutor.shutdown();
        }
    }
}
