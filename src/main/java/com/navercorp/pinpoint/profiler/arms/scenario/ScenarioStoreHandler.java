/*
 * Collects scenario stat lines into per-timestamp batches and sends them to the collector. store
 * parses each line into a PTSpanStatInfo and appends it to the list kept for its timestamp. emit
 * turns every non-empty list into a PTSpanStatBatch, issues one request per batch and clears the
 * map. Emit runs every five seconds on a scheduled thread, and also inline from store once one
 * timestamp reaches 100 entries; both paths hold the same lock.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

import com.alibaba.middleware.common.thread.NamedThreadFactory;
import com.alibaba.middleware.tracing.store.AbstractStoreHander;
import com.google.common.collect.Lists;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.AgentMonitor;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.profiler.util.senario.ScenerioUtils;
import com.navercorp.pinpoint.profiler.util.senario.StatUtils;
import com.navercorp.pinpoint.rpc.Future;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.dto.PTSpanStatBatch;
import com.navercorp.pinpoint.thrift.dto.PTSpanStatInfo;
import com.navercorp.pinpoint.thrift.dto.TMetric;
import com.navercorp.pinpoint.thrift.dto.TMetricValue;
import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.dto.TScenerioTagInfo;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.util.SerializationUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.thrift.TBase;

/**
 * 业务监控数据上报
 *
 */
public class ScenarioStoreHandler extends AbstractStoreHander {
	
	/**
	 * Size of one timestamp's list that triggers an immediate emit; the check is >=, so it fires
	 * on the 100th entry.
	 */
	private static final int BATCH_SINGLE_NUM = 100;
	private static final long DEFAULT_HEARTBEAT_INTERVAL_S = 5L;
	/**
	 * The first heartbeat fires 5 s after construction, then at a fixed rate of every 5 s, so a
	 * partly filled batch waits up to about one interval.
	 */
	private static final long DEFAULT_HEARTBEAT_DELAY_S = 5L;
	private final PLogger logger = PLoggerFactory.getLogger(ScenarioStoreHandler.class);
	/**
	 * Single thread, so heartbeat emits never overlap one another; no method of this class shuts
	 * it down.
	 */
	private final ScheduledExecutorService executor = new ScheduledThreadPoolExecutor(1, new NamedThreadFactory("default_scenario_store"));
	private final ScenarioMetricsSenderListener scenarioMetricsSenderListener = new ScenarioMetricsSenderListener();
	private final HeartBeat heartBeat = new HeartBeat();

	private EnhancedDataSender dataSender;
	/**
	 * Guards containers across store and emit; Java monitors are reentrant, so emit called from
	 * store inside the lock does not deadlock.
	 */
	private final Object lock = new Object();
	private String serverIp;
	private String licenseKey;
	private String agentId;
    /**
     * Maps timestamp to the entries collected for it since the last emit; store and emit touch it
     * only under lock.
     */
    private Map<Long, List<PTSpanStatInfo>> containers = new ConcurrentHashMap<>();


	public ScenarioStoreHandler(EnhancedDataSender dataSender, String serverIp, String licenseKey, String agentId) {
		super();
		setName("default_scenario_store");
		this.dataSender = dataSender;
		this.serverIp = serverIp;
		this.licenseKey = licenseKey;
		this.agentId = agentId;
		executor.scheduleAtFixedRate(heartBeat, DEFAULT_HEARTBEAT_DELAY_S, DEFAULT_HEARTBEAT_INTERVAL_S, TimeUnit.SECONDS);
	}
	
	class HeartBeat implements Runnable {
	    public void run() {
	    	if (logger.isInfoEnabled()) {
				logger.info("heart beat message,emit data!");
			}
			emit();
	    }
	}
	
	@Override
	public void store(String entryLog) {
        if (entryLog == null || entryLog.isEmpty()) {
            return;
        }

        PTSpanStatInfo ptSpanStatInfo = createPTSpanStatInfo(entryLog);
        // Lines that fail to parse come back null and are dropped silently.
        if (ptSpanStatInfo == null) {
            return;
        }

        // Under the emit lock, so concurrent stores and an emit between send and clear lose no entry.
        synchronized (lock) {
            Long key = ptSpanStatInfo.getTimestamp();
            List<PTSpanStatInfo> items = containers.get(key);
            // A missing key and an empty list both start a fresh list, which is then put back
            // under the key.
            if (CollectionUtils.isEmpty(items)) {
                items = Lists.newArrayList();
            }


            items.add(ptSpanStatInfo);
            containers.put(key, items);

            // Example: 99 entries at timestamp 1000 and 3 at 2000; the 100th entry at 1000 makes
            // emit send two batches, one per timestamp, then clear both.
            if (items.size() >= BATCH_SINGLE_NUM) {
                // 单个时间戳下的 metrics 达到 BATCH_SINGLE_NUM 个时立即发送
                emit();
            }
        }
    }

	private void emit() {
		synchronized (lock) {
            if (containers == null || containers.size() == 0) {
                return;
            }
            try {
                // One request per timestamp, each batch carrying the agent id and license key
                // given to the constructor.
                for (Map.Entry<Long, List<PTSpanStatInfo>> entry : containers.entrySet()) {
                    List<PTSpanStatInfo> requests = entry.getValue();
                    if (requests == null || requests.size() == 0) {
                        continue;
                    }

                    PTSpanStatBatch ptSpanStatBatch = new PTSpanStatBatch();
                    ptSpanStatBatch.setAgentId(agentId);
                    ptSpanStatBatch.setLicenseKey(licenseKey);
                    ptSpanStatBatch.setSpanStatBatch(requests);

                    if(ptSpanStatBatch.getSpanStatBatchSize() > 0) {
                        // The outcome is reported later through scenarioMetricsSenderListener
                        // rather than returned here.
                        dataSender.request(ptSpanStatBatch, scenarioMetricsSenderListener);
                    }
                }
            } catch (Exception e) {
                logger.error("Scenario send metrics catch exception. ", e);
            }

            // Runs after the catch, so the map is cleared whether or not every batch was
            // requested; entries are not retried.
            containers.clear();
		}
	}

	/**
	 * The fields timestamp, rpcType, count, errCount and sumRt must parse as numbers; if one is
	 * missing or non-numeric, an exception is thrown and the method returns null.
	 */
	public PTSpanStatInfo createPTSpanStatInfo(String log) {
		try {
			Map<String, String> data = StatUtils.getStatLogValues(log);
			PTSpanStatInfo ptSpanStatInfo = new PTSpanStatInfo();

			ptSpanStatInfo.setTimestamp(Long.parseLong(data.get("timestamp")));
            ptSpanStatInfo.setRpcType(Integer.valueOf(data.get("rpcType")));
			// Optional text fields that are null or empty become ""; serviceType is copied as is
			// and may stay null.
			ptSpanStatInfo.setPid(StringUtils.isEmptyOrNull(data.get("pid")) ? "" : data.get("pid"));
			ptSpanStatInfo.setServiceType(data.get("serviceType"));
			ptSpanStatInfo.setPpid(StringUtils.isEmptyOrNull(data.get("ppid")) ? "" : data.get("ppid"));
            // rootIp is always this agent's serverIp, never a value from the log line.
            ptSpanStatInfo.setRootIp(serverIp);
			ptSpanStatInfo.setRpc(StringUtils.isEmptyOrNull(data.get("rpcName")) ? "" : data.get("rpcName"));
			ptSpanStatInfo.setPRpc(StringUtils.isEmptyOrNull(data.get("pRpcName")) ? "" : data.get("pRpcName"));
			ptSpanStatInfo.setEndpoint(StringUtils.isEmptyOrNull(data.get("endpoint")) ? "" : data.get("endpoint"));
			ptSpanStatInfo.setDestId(StringUtils.isEmptyOrNull(data.get("destId")) ? "" : data.get("destId"));
			ptSpanStatInfo.setSqlId(StringUtils.isEmptyOrNull(data.get("sqlId")) ? "" : data.get("sqlId"));
			ptSpanStatInfo.setExcepType(StringUtils.isEmptyOrNull(data.get("excepType")) ? "" : data.get("excepType"));
			ptSpanStatInfo.setExcepInfo(StringUtils.isEmptyOrNull(data.get("excepInfo")) ? "" : data.get("excepInfo"));
            ptSpanStatInfo.setCount(Long.parseLong(data.get("count")));
            ptSpanStatInfo.setErrCount(Long.parseLong(data.get("errCount")));
            ptSpanStatInfo.setSumRt(Long.parseLong(data.get("sumRt")));

            // A present statusCode adds one metric keyed by that code with value 1; for example,
            // statusCode=500 gives metric 500 -> 1.
            if (data.get("statusCode") != null) {
                TMetric tMetric = new TMetric();
                tMetric.setKey(String.valueOf(data.get("statusCode")));
                tMetric.setValue(TMetricValue.longValue(1));
                ptSpanStatInfo.addToMetrics(tMetric);
            }

            // 灰度场景的 tag 字段
            List<TScenerioTagInfo> tagInfos = ScenerioUtils.getGray(data);
            if (tagInfos != null && tagInfos.size() != 0) {
                ptSpanStatInfo.setTags(tagInfos);
            }

			return ptSpanStatInfo;
		} catch (Exception e) {
            // parse log 异常直接吞掉
		}
		return null;
	}

	@Override
	public void flush() {

	}

    class ScenarioMetricsSenderListener implements FutureListener<ResponseMessage> {
        /**
         * Shared by every request; each failed outcome increments AgentMonitor's send-failure
         * count once.
         */
        @Override
        public void onComplete(Future<ResponseMessage> future) {
            try {
                // Success requires a non-null future that reports success; otherwise the failure
                // is counted and the cause, if any, is logged.
                if (!(future == null || !future.isSuccess())) {
                    TBase<?, ?> tbase = deserialize(future);
                    // A reply that deserializes to anything other than TResult is also counted as
                    // a failure.
                    if (tbase instanceof TResult) {
                        TResult result = (TResult) tbase;
                        if (result.isSuccess()) {
                            logger.debug("send scenario metrics success.");
                            return;
                        } else {
                            AgentMonitor.recordSendFailed();
                            logger.error("send scenario metrics failed.  " + result.getMessage());
                            System.err.println("send scenario metrics failed. " + result.getMessage());
                        }
                    } else {
                        AgentMonitor.recordSendFailed();
                        logger.warn("Invalid Class. {}", tbase);
                    }
                } else {
                    AgentMonitor.recordSendFailed();
                    logger.error("scenario metrics: future is null or future.isSuccess is false.");
                    if (future != null) {
                        logger.error("scenario metrics cause: {}", future.getCause());
                    }
                }
            } catch (Exception e) {
                // Exceptions raised while reading or deserializing the response are counted as
                // failures instead of propagating.
                AgentMonitor.recordSendFailed();
                logger.warn("request fail. caused:{}", e.getMessage());
            }
        }

        private TBase<?, ?> deserialize(Future<ResponseMessage> future) {
            ResponseMessage responseMessage = future.getResult();
            byte[] message = responseMessage.getMessage();
            // Reads the header-framed Thrift payload from the response bytes using the default
            // deserializer factory.
            return SerializationUtils.deserialize(message, HeaderTBaseDeserializerFactory.DEFAULT_FACTORY, null);
        }
    }
}
