/*
 * Periodically pushes the cached API, string and SQL metadata through an EnhancedDataSender in
 * batches. start schedules the inner SynJob on a one-thread executor. Each run reads the three
 * metadata services' caches in turn and sends their entries in batches of at most 20, pausing
 * between full batches. AgentInfoSender decides how often a run sends: while it reports no
 * success, every run syncs, and after success only one run in thirteen does. stop shuts the
 * executor down, so start must come first and cannot be called again after stop.
 */
package com.navercorp.pinpoint.profiler;

import com.google.inject.Inject;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.profiler.context.module.AgentId;
import com.navercorp.pinpoint.profiler.context.module.LicenseKey;
import com.navercorp.pinpoint.profiler.metadata.ApiMetaDataService;
import com.navercorp.pinpoint.profiler.metadata.ApiResult;
import com.navercorp.pinpoint.profiler.metadata.Result;
import com.navercorp.pinpoint.profiler.metadata.SqlMetaDataService;
import com.navercorp.pinpoint.profiler.metadata.StringMetaDataService;
import com.navercorp.pinpoint.profiler.monitor.MetaDataSynSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.thrift.dto.TApiMetaData;
import com.navercorp.pinpoint.thrift.dto.TApiMetaDataBatch;
import com.navercorp.pinpoint.thrift.dto.TSqlMetaData;
import com.navercorp.pinpoint.thrift.dto.TSqlMetaDataBatch;
import com.navercorp.pinpoint.thrift.dto.TStringMetaData;
import com.navercorp.pinpoint.thrift.dto.TStringMetaDataBatch;

import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultMetaDataSynSender implements MetaDataSynSender {
    
    /**
     * 300 * 1000 ms = 300000 ms, the five-minute period between SynJob runs; it seeds
     * collectionIntervalMs.
     */
    private static final long                DEFAULT_AGENT_INFO_REFRESH_INTERVAL_MS_5M = 300 * 1000L;

    /**
     * 2 * 60 * 1000 ms = 120000 ms, so the first run waits two minutes after start; it seeds
     * collectionInitialDelay.
     */
    private static final long                DEFAULT_AGENT_INFO_REFRESH_DELAY          = 2 * 60 * 1000L;

    private final PLogger                    logger                                    = PLoggerFactory.getLogger(getClass());

    private final ApiMetaDataService         apiMetaDataService;

    private final StringMetaDataService      stringMetaDataService;

    private final SqlMetaDataService         sqlMetaDataService;

    private final String                     agentId;

    private final String                     licenseKey;
    
    private final AgentInfoSender            agentInfoSender;

    /**
     * One worker thread, so scheduled runs of SynJob never overlap each other, and the batch
     * objects and count are touched by one thread at a time.
     */
    private final ScheduledExecutorService   executor                                  = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("arms-metadata-syn",
                                                                                                                                                                true));

    /**
     * Created once in the constructor and scheduled by start. It holds the data sender, while the
     * metadata services and license key are read from this outer instance.
     */
    private final SynJob                     synJob;

    /**
     * Both timing fields are read only by start, so a change takes effect only if made before
     * scheduling.
     */
    private long                             collectionIntervalMs                      = DEFAULT_AGENT_INFO_REFRESH_INTERVAL_MS_5M;

    private long                             collectionInitialDelay                    = DEFAULT_AGENT_INFO_REFRESH_DELAY;

    /**
     * Guice injects through this private constructor. Every argument is checked for null up front,
     * so a missing binding fails when the object is built, not inside a background run where the
     * catch blocks would only log it. The data sender is not kept here; it is handed to the new
     * SynJob.
     */
    @Inject
    private DefaultMetaDataSynSender(EnhancedDataSender dataSender, ApiMetaDataService apiMetaDataService,
                                     StringMetaDataService stringMetaDataService, SqlMetaDataService sqlMetaDataService,
                                     @LicenseKey String licenseKey, @AgentId String agentId, AgentInfoSender agentInfoSender) {
        
        if (dataSender == null) {
            throw new NullPointerException("dataSender must not be null");
        }
        if (apiMetaDataService == null) {
            throw new NullPointerException("apiMetaDataService must not be null");
        }
        if (stringMetaDataService == null) {
            throw new NullPointerException("stringMetaDataService must not be null");
        }
        if (sqlMetaDataService == null) {
            throw new NullPointerException("sqlMetaDataService must not be null");
        }
        if (agentId == null) {
            throw new NullPointerException("agentId must not be null");
        }
        if (licenseKey == null) {
            throw new NullPointerException("licenseKey must not be null");
        }
        if (agentInfoSender == null) {
            throw new NullPointerException("agentInfoSender must not be null");
        }
        this.apiMetaDataService = apiMetaDataService;
        this.stringMetaDataService = stringMetaDataService;
        this.sqlMetaDataService = sqlMetaDataService;
        this.agentId = agentId;
        this.licenseKey = licenseKey;
        this.agentInfoSender = agentInfoSender;
        this.synJob = new SynJob(dataSender);
    }
    
    @Override
    public void start() {
        // Example: if started at time 0, runs begin at 120000 ms, then 420000, 720000 and so on.
        // At a fixed rate, a run longer than the period delays the next one rather than
        // overlapping it. Calling start twice schedules the job twice, and calling it after stop
        // is rejected by the shut-down executor.
        this.executor.scheduleAtFixedRate(synJob, collectionInitialDelay, collectionIntervalMs, TimeUnit.MILLISECONDS);
        logger.warn("DefaultMetaDataSynSender started");
    }

    @Override
    public void stop() {
        // shutdown accepts no new runs and, under the executor's default policy, cancels the
        // periodic SynJob; a run already in progress is not interrupted.
        this.executor.shutdown();

        try {
            // Waits at most 3000 ms and ignores the boolean result. A longer run, such as one
            // pausing 100 ms between many batches, keeps going after stop returns.
            this.executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so the caller still sees the interruption.
            Thread.currentThread().interrupt();
        }

        logger.warn("DefaultMetaDataSynSender stopped");
    }

    /**
     * The periodic task. As an inner class it reads the outer services, license key and
     * agentInfoSender. run decides whether this tick syncs, then calls the three sync methods in a
     * fixed order.
     */
    public class SynJob implements Runnable {

        private EnhancedDataSender dataSender;

        /**
         * Counts skipped runs while agent info reports success. Starting at 12 makes the first
         * such run sync at once. Only run reads or writes it, always on the single executor
         * thread.
         */
        private volatile int       count = 12;

        public SynJob(EnhancedDataSender dataSender) {
            if (dataSender == null) {
                throw new NullPointerException("dataSender must not be null");
            }
            this.dataSender = dataSender;
        }

        /**
         * Sends every entry of the API cache, each with its id, text, line and type; a null or
         * empty cache sends nothing. Example with 45 entries: full batches go out when n reaches
         * 20 and 40, each followed by a 100 ms pause, and the 5 left are sent after the loop,
         * logged with n equal to that size. Any exception, including an interrupted sleep, ends
         * this pass with an error log; the string and SQL passes still run, and later runs send
         * the whole cache again.
         */
        private void synApiMetaData() {
            try {
                Map<?, ApiResult> apiMetaCache = apiMetaDataService.getApiCache();

                if (apiMetaCache != null && apiMetaCache.size() > 0) {
                    final int total = apiMetaCache.size();
                    int n = 0;

                    TApiMetaDataBatch tApiMetaDataBatch = new TApiMetaDataBatch();
                    tApiMetaDataBatch.setLicenseKey(licenseKey);
                    tApiMetaDataBatch.setAgentId(ArmsApmConstants.appId);

                    for (Map.Entry<?, ApiResult> entry : apiMetaCache.entrySet()) {
                        n++;
                        ApiResult result = entry.getValue();
                        TApiMetaData apiMetadata = new TApiMetaData();
                        apiMetadata.setLicenseKey(licenseKey);
                        apiMetadata.setAgentId(ArmsApmConstants.appId);
                        apiMetadata.setApiId(result.getId());
                        apiMetadata.setApiInfo(result.getApiInfo());
                        apiMetadata.setLine(result.getLine());
                        apiMetadata.setType(result.getType());
                        tApiMetaDataBatch.addToApiMetaDataBatch(apiMetadata);

                        // When the batch reaches 20 it is sent, then cleared whether or not the
                        // request succeeded, so no batch grows past 20. clear() also drops
                        // licenseKey and agentId, so both are set again after it.
                        if (tApiMetaDataBatch.getApiMetaDataBatchSize() == 20) {
                            // A deep copy is sent, so clearing and refilling the batch below
                            // cannot change the request object held by the sender. A failed
                            // request is only logged, and its entries are not retried in this run.
                            if (dataSender.request(tApiMetaDataBatch.deepCopy())) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("synApiMetaData, pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = " + total);
                                }
                            } else {
                                logger.error("synApiMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = " + total);
                            }
                            tApiMetaDataBatch.clear();
                            tApiMetaDataBatch.setLicenseKey(licenseKey);
                            tApiMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                            // Pauses 100 ms after each full batch to space out requests; 100
                            // entries give five sends and five pauses.
                            Thread.sleep(100);
                        }
                    }
                    // Entries left after the last full batch, total modulo 20. When total is 40
                    // this is 0, and nothing more is sent.
                    int size = tApiMetaDataBatch.getApiMetaDataBatchSize();
                    if (size > 0) {
                        if (dataSender.request(tApiMetaDataBatch.deepCopy())) {
                            if (logger.isInfoEnabled()) {
                                logger.info("synApiMetaData, pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                            }

                            tApiMetaDataBatch.clear();
                            tApiMetaDataBatch.setLicenseKey(licenseKey);
                            tApiMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                        } else {
                            logger.error("synApiMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("synApiMetaData catch exception. ", e);
            }
        }

        /**
         * Same batching as the API pass, for the string cache: each map key is the string text and
         * its Result supplies the id. The cache is cast unchecked, so a key that is not a String
         * raises ClassCastException, which the catch turns into an error log that ends this pass.
         */
        private void synStringMetaData() {
            try {
                Map<?, Result> strMetaCache = (Map<?, Result>) stringMetaDataService.getCache();
                if (strMetaCache != null && strMetaCache.size() > 0) {

                    final int total = strMetaCache.size();
                    int n = 0;

                    TStringMetaDataBatch tStringMetaDataBatch = new TStringMetaDataBatch();
                    tStringMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                    tStringMetaDataBatch.setLicenseKey(licenseKey);

                    for (Map.Entry<?, Result> entry : strMetaCache.entrySet()) {
                        n++;
                        Result result = entry.getValue();
                        TStringMetaData strMetadata = new TStringMetaData();
                        strMetadata.setLicenseKey(licenseKey);
                        strMetadata.setAgentId(ArmsApmConstants.appId);
                        strMetadata.setStringId(result.getId());
                        strMetadata.setStringValue((String) entry.getKey());
                        tStringMetaDataBatch.addToStrMetaDataBatch(strMetadata);
                        // Same 20-entry limit and clear-then-reset sequence as the API batches.
                        if (tStringMetaDataBatch.getStrMetaDataBatchSize() == 20) {
                            if (dataSender.request(tStringMetaDataBatch.deepCopy())) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("synStringMetaData, pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = "
                                               + total);
                                }
                            } else {
                                logger.error("synStringMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = "
                                             + total);
                            }
                            tStringMetaDataBatch.clear();
                            tStringMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                            tStringMetaDataBatch.setLicenseKey(licenseKey);
                            Thread.sleep(100);
                        }
                    }
                    // Remainder of the string cache after the full batches, total modulo 20.
                    int size = tStringMetaDataBatch.getStrMetaDataBatchSize();
                    if (size > 0) {
                        if (dataSender.request(tStringMetaDataBatch.deepCopy())) {
                            if (logger.isInfoEnabled()) {
                                logger.info("synStringMetaData, pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                            }

                            tStringMetaDataBatch.clear();
                            tStringMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                            tStringMetaDataBatch.setLicenseKey(licenseKey);
                        } else {
                            logger.error("synStringMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("synStringMetaData catch exception. ", e);
            }
        }

        /**
         * Same batching again for the SQL cache: the key is taken as the SQL text and the Result
         * id as its SQL id.
         */
        private void synSqlMetaData() {
            try {
                Map<?, Result> sqlMetaCache = (Map<?, Result>) sqlMetaDataService.getCache();
                if (sqlMetaCache != null && sqlMetaCache.size() > 0) {

                    final int total = sqlMetaCache.size();
                    int n = 0;

                    TSqlMetaDataBatch tSqlMetaDataBatch = new TSqlMetaDataBatch();
                    tSqlMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                    tSqlMetaDataBatch.setLicenseKey(licenseKey);

                    for (Map.Entry<?, Result> entry : sqlMetaCache.entrySet()) {
                        n++;
                        Result result = entry.getValue();
                        TSqlMetaData sqlMetaData = new TSqlMetaData();
                        sqlMetaData.setLicenseKey(licenseKey);
                        sqlMetaData.setAgentId(ArmsApmConstants.appId);
                        sqlMetaData.setSqlId(result.getId());
                        sqlMetaData.setSql((String) entry.getKey());
                        tSqlMetaDataBatch.addToSqlMetaDataBatch(sqlMetaData);
                        
                        // Same 20-entry limit, send, reset and pause as the other two passes.
                        if (tSqlMetaDataBatch.getSqlMetaDataBatchSize() == 20) {
                            if (dataSender.request(tSqlMetaDataBatch.deepCopy())) {
                                if (logger.isInfoEnabled()) {
                                    logger.info("synSqlMetaData, pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = " + total);
                                }
                            } else {
                                logger.error("synSqlMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + n + ", total = " + total);
                            }
                            tSqlMetaDataBatch.clear();
                            tSqlMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                            tSqlMetaDataBatch.setLicenseKey(licenseKey);
                            Thread.sleep(100);
                        }
                    }
                    int size = tSqlMetaDataBatch.getSqlMetaDataBatchSize();
                    if (size > 0) {
                        if (dataSender.request(tSqlMetaDataBatch.deepCopy())) {
                            if (logger.isInfoEnabled()) {
                                logger.info("synSqlMetaData, pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                            }
                            tSqlMetaDataBatch.clear();
                            tSqlMetaDataBatch.setAgentId(ArmsApmConstants.appId);
                            tSqlMetaDataBatch.setLicenseKey(licenseKey);
                        } else {
                            logger.error("synSqlMetaData failed. pid=" + ArmsApmConstants.appId + ",n = " + size + ", total = " + total);
                        }
                    }
                }
            } catch (Exception e) {
                logger.error("synSqlMetaData catch exception. ", e);
            }
        }

        /**
         * Example while agentInfoSender reports success: count 12 syncs and resets to 0. The next
         * twelve runs log a skip while count rises from 0 through 11 to 12, and the thirteenth run
         * syncs again. At the five-minute period, that is one sync every 65 minutes. While there
         * is no success, every run syncs and count stays unchanged. The catch keeps an unexpected
         * exception from cancelling the fixed-rate schedule, which stops a periodic task once it
         * throws.
         */
        @Override
        public void run() {
            try {
                if(agentInfoSender.isSuccessful()) {
                    if(count == 12) {
                        synApiMetaData();
                        synStringMetaData();
                        synSqlMetaData();
                        count = 0;
                    } else {
                        logger.warn("skip syn metadata this time. count = " + count);
                        count ++;
                    }
                } else {
                    // All three passes run in the same order as above. Each catches its own
                    // exceptions, so a failure in one does not skip the others.
                    synApiMetaData();
                    synStringMetaData();
                    synSqlMetaData();
                }
            } catch (Exception e) {
                logger.error("SynJob catch exception.", e);
            }
        }
    }

}
