/*
 * Drains microservice events queued by MicroServiceEventUploadUtil on a single daemon thread every
 * five seconds. Each event is wrapped in its own TEventBatch, stamped with ids from
 * ArmsApmConstants, and sent through EnhancedDataSender.request. Outside EDAS mode each batch also
 * goes through MsePopDataSender. start() schedules the draining job and stop() shuts the executor
 * down.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.alibaba.fastjson.JSON;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceEventUploadUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.profiler.sender.MsePopDataSender;
import com.navercorp.pinpoint.thrift.dto.TEvent;
import com.navercorp.pinpoint.thrift.dto.TEventBatch;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class MicroServiceEventReporter implements MicroServiceReporter {

    private final PLogger logger = PLoggerFactory.getLogger(this.getClass());
    /**
     * Used as the initial delay, the delay between runs, and the stop timeout.
     */
    private final long collectionIntervalMs = 5000L;

    /**
     * Created with the instance; after stop() shuts it down, calling start() again fails because a
     * shut-down executor rejects new tasks.
     */
    private final ScheduledExecutorService executor  = new ScheduledThreadPoolExecutor(1, new PinpointThreadFactory("MicroService-Event-Reporter", true));

    private final ReporterJob reporterJob = new ReporterJob();

    private EnhancedDataSender dataSender;
    private MsePopDataSender msePopDataSender;

    @Inject
    public MicroServiceEventReporter(EnhancedDataSender enhancedDataSender, MsePopDataSender msePopDataSender) {
        this.dataSender = enhancedDataSender;
        this.msePopDataSender = msePopDataSender;
    }
    @Override
    public void start() {
        executor.scheduleWithFixedDelay(reporterJob, collectionIntervalMs, collectionIntervalMs, TimeUnit.MILLISECONDS);
        logger.warn("Micro Service Event Report started.");
    }

    @Override
    public void stop() {
        executor.shutdown();
        try {
            // Waits up to five seconds for a running drain to finish, but does not force it to
            // stop.
            executor.awaitTermination(collectionIntervalMs, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so that callers can still see the interruption.
            Thread.currentThread().interrupt();
        }
        logger.info("Health Checker stopped.");
    }

    public class ReporterJob implements Runnable {

        @Override
        public void run() {
            try {
                BlockingQueue<MicroServiceEventUploadUtil.MicroServiceEvent> blockingQueue = MicroServiceEventUploadUtil.getEventQueue();
                MicroServiceEventUploadUtil.MicroServiceEvent microServiceEvent;
                // poll() does not block, so a run sends every queued event, including events added
                // while it runs, and ends when the queue is empty.
                while ((microServiceEvent = blockingQueue.poll()) != null) {
                    //send rpc request as TEventBatch
                    TEventBatch tEventBatch = new TEventBatch();
                    tEventBatch.setLicenseKey(ArmsApmConstants.licenseKey);
                    tEventBatch.setAppId(ArmsApmConstants.appId);
                    tEventBatch.setMscLicenseKey(ArmsApmConstants.mscLicenseKey);
                    tEventBatch.setMscAppId(ArmsApmConstants.mscAppId);
                    // The timestamp is the time of sending, not the time the event was queued.
                    tEventBatch.setTimestamp(System.currentTimeMillis());

                    String eventType = microServiceEvent.getType();
                    // The whole event object is serialized as the message, and its type is also
                    // copied into the TEvent type field.
                    String data = JSON.toJSONString(microServiceEvent);
                    TEvent tEvent = new TEvent();
                    tEvent.setType(eventType);
                    tEvent.setMsg(data);
                    tEventBatch.addToEvents(tEvent);

                    logger.debug("begin to send TEventBatch, {}", tEventBatch.toString());
                    dataSender.request(tEventBatch, 0);
                    if (!ArmsApmConstants.mode.equals("EDAS")) {
                        msePopDataSender.send(tEventBatch);
                    }
                }
            } catch (Exception e) {
                logger.error("Micro Service Event Report catch exception. ",e);
            }
        }
    }
}
