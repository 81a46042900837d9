/*
 * Sends health alerts as Thrift event batches through EnhancedDataSender. On start, a one-shot
 * EventReporter on a single-thread pool sends an agent-start event carrying the agent's start
 * time. Meanwhile ReporterJob runs every 5 seconds after a 5-second delay, draining alerts stored
 * in the HealthCheckManager singleton into one batch. The volatile enable flag, read from
 * profiler.AIAlert.enable at construction and updated by a config listener, gates only
 * ReporterJob. Each event's msg is the JSON of a Msg whose dims carry the server ip.
 */
package com.navercorp.pinpoint.profiler.monitor.health;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;
import com.google.inject.Provider;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.common.arms.constants.HealthCheckType;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.Assert;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.thrift.dto.TEvent;
import com.navercorp.pinpoint.thrift.dto.TEventBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DefaultHealthCheck implements HealthCheck {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * 5,000 ms, used both as the initial delay and as the period of ReporterJob.
     */
    private final long collectionIntervalMs = 1000 * 5L;
    private final ScheduledExecutorService executor;
    private final ReporterJob reporterJob;
    private final Provider<AgentInformation> agentInformationProvider;
    /**
     * Runs the single EventReporter that start submits.
     */
    private ExecutorService executorService = Executors.newFixedThreadPool(1,new PinpointThreadFactory("Pinpoint-eventBatch", true));
    /**
     * Volatile because the config listener may write it on a thread other than the scheduler
     * thread that reads it.
     */
    private volatile  boolean enable=true;

    private EnhancedDataSender dataSender;

    @Inject
    public DefaultHealthCheck(ProfilerConfig profilerConfig, EnhancedDataSender enhancedDataSender, Provider<AgentInformation> agentInformationProvider) {
        this.executor = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("Pinpoint-health-check", true));
        this.reporterJob = new ReporterJob();
        this.dataSender = enhancedDataSender;
        this.agentInformationProvider = Assert.requireNonNull(agentInformationProvider, "agentInformationProvider must not be null");
        // Initial value: "true" in any letter case enables, any other value disables, and an
        // absent property means enabled.
        this.enable = profilerConfig.getProperties().getProperty("profiler.AIAlert.enable", "true").toUpperCase().equals("TRUE");
        profilerConfig.addListener(new DiamondChangeListener() {
            @Override
            public void action(Properties properties, Map<String, Object> set) {
                String aiAlertEnable = properties.getProperty("profiler.AIAlert.enable", "true");
                if (!StringUtils.isEmpty(aiAlertEnable)) {
                    // Boolean.valueOf is also case-insensitive, so updates follow the same rule;
                    // an empty value keeps the current setting, while a removed key falls back to
                    // "true" and re-enables.
                    enable = Boolean.valueOf(aiAlertEnable);
                }
            }
        });

    }

    @Override
    public void start() {
        // The first alert check runs one interval after start.
        executor.scheduleAtFixedRate(reporterJob, collectionIntervalMs, collectionIntervalMs, TimeUnit.MILLISECONDS);
        // Resolved at start rather than in the constructor; a null result is only logged as a
        // warning by EventReporter, it does not fail start.
        AgentInformation agentInformation = this.agentInformationProvider.get();
        executorService.submit(new EventReporter(agentInformation));
        logger.warn("Health Checker started.");
    }

    @Override
    public void stop() {
        // Each pool gets up to 3 seconds to finish its current work before stop moves on.
        executor.shutdown();
        try {
            executor.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt status for the caller and continues, so the second pool is
            // still shut down.
            Thread.currentThread().interrupt();
        }
        executorService.shutdown();
        try {
            executorService.awaitTermination(3000, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        logger.info("Health Checker stopped.");
    }

    /**
     * Sends one agent-start event; start submits it once.
     */
    class EventReporter implements Runnable {
        AgentInformation information = null;

        EventReporter(AgentInformation information) {
            this.information = information;
        }


        @Override
        public void run() {
            if (information != null) {
                long startTime = information.getStartTime();
                TEventBatch tEventBatch = new TEventBatch();
                tEventBatch.setLicenseKey(ArmsApmConstants.licenseKey);
                tEventBatch.setAppId(ArmsApmConstants.appId);
                tEventBatch.setTimestamp(System.currentTimeMillis());
                // Type is the ACTIVE_TRACE_ prefix plus AGENT_START's string form, the same prefix
                // ReporterJob puts before each alert key.
                String eventType = "ACTIVE_TRACE_" + HealthCheckType.AGENT_START;
                Msg msg = new Msg();
                Map<String,String> dims=new HashMap<String,String>();
                dims.put("ip",ArmsApmConstants.serverIp);
                msg.setDims(dims);
                Map<String,String> infoMap=new HashMap<>();
                // info carries the agent's start time as a string, while the batch timestamp holds
                // the send time.
                infoMap.put("timestamp",String.valueOf(startTime));
                // info is itself a JSON string, so the final msg JSON holds it as an escaped
                // string rather than a nested object.
                msg.setInfo(JSON.toJSONString(infoMap));
                String data = JSON.toJSONString(msg);

                TEvent tEvent = new TEvent();
                tEvent.setType(eventType);
                tEvent.setMsg(data);
                tEventBatch.addToEvents(tEvent);
                if (logger.isInfoEnabled()) {
                    logger.info("agent start time:{}", tEventBatch);
                }
                // The request result is not checked here.
                dataSender.request(tEventBatch);


            } else {
                if (logger.isWarnEnabled()) {
                    logger.warn("agent information is null");
                }
            }
        }
    }


    /**
     * Drains all pending alerts into one batch per run and sends it, unless alerts are disabled.
     */
    public class ReporterJob implements Runnable {

        @Override
        public void run() {
            // Alerts keep piling up while disabled and are sent after alerts are enabled again.
            if(!enable){
                return;
            }
            try {
                // getResult returns the manager's live ConcurrentHashMap, not a copy, so removals
                // below delete alerts from the shared store.
                Map<String, Msg> result = HealthCheckManager.getInstance().getResult();
                if (result != null && result.size() > 0) {
                    TEventBatch tEventBatch = new TEventBatch();
                    tEventBatch.setLicenseKey(ArmsApmConstants.licenseKey);
                    tEventBatch.setAppId(ArmsApmConstants.appId);
                    tEventBatch.setTimestamp(System.currentTimeMillis());
                    // Removing entries while iterating a ConcurrentHashMap is allowed; its
                    // iterator is weakly consistent and throws no ConcurrentModificationException.
                    for (Map.Entry<String, Msg> entry : result.entrySet()) {
                        String eventType = "ACTIVE_TRACE_" + entry.getKey();
                        // The two-argument remove deletes the entry only while the key still maps
                        // to this exact Msg, so a same-type alert that replaced it stays for the
                        // next run.
                        Msg msg = entry.getValue();
                        // Taken off the live map as it goes into the batch, so each alert is
                        // reported once and one added meanwhile waits for the next interval.
                        result.remove(entry.getKey(), msg);
                        // Writes the ip into the alert's own dims map, so each Msg stored through
                        // addAlert needs a non-null dims map.
                        msg.getDims().put("ip", ArmsApmConstants.serverIp);
                        String data = JSON.toJSONString(msg);
                        TEvent tEvent = new TEvent();
                        tEvent.setType(eventType);
                        tEvent.setMsg(data);
                        tEventBatch.addToEvents(tEvent);
                    }
                    // Skips sending an empty batch when the map was emptied, for example by clear,
                    // between the size check and the loop.
                    if (tEventBatch != null && tEventBatch.getEventsSize() > 0) {
                        if (logger.isInfoEnabled()) {
                            logger.info("health check is not ok. {}", tEventBatch);
                        }
                        dataSender.request(tEventBatch);
                    }
                } else {
                    // With nothing pending, this line is logged every 5 seconds at info level.
                    if (logger.isInfoEnabled()) {
                        logger.info("health check is ok.");
                    }
                }
            } catch (Exception e) {
                // Catching here keeps the schedule alive: an exception escaping a fixed-rate task
                // cancels all its later runs.
                logger.error("Health Check catch exception. ", e);
            }

        }
    }
}
