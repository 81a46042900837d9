/*
 * Aggregates RPC latency KPIs per key of source resource, destination resource, transaction type
 * and span type, and periodically sends them as Thrift KPI messages through an asynchronous sink.
 * Finished traces arrive through record, which finds or creates an EntryWrapper in a soft-valued
 * cache and queues it on the dirty list the first time it gets data in a cycle. Each run swaps the
 * dirty queue out and promotes each queued wrapper's live metric to its read-side metric. It then
 * adds still-open traces to that read side, encodes each wrapper's histograms into one message
 * stamped with the previous bucket start, and resets the wrapper. close only stops later runs.
 */
package com.navercorp.pinpoint.profiler.monitor.metric;

import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.huawei.apm.thrift.SpanType;
import com.huawei.apm.thrift.TKpiMessage;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.ActiveTraces;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.common.util.StringUtils;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.DefaultSpanRecorder;
import com.navercorp.pinpoint.profiler.sender.AsyncSink;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;

import java.io.Closeable;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Date;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.HdrHistogram.AbstractHistogram;
import org.apache.thrift.TBase;

public class RpcKpisRegistryFlusher implements IKpiFlusher<Trace>, Closeable {
    private static final PLogger LOGGER = PLoggerFactory.getLogger(RpcKpisRegistryFlusher.class);
    private static final String KEY_DELIMITER =".";
    /**
     * Used as the source id when the trace carries none, so such calls still group under one key.
     */
    public static final String UNKNOWN_INSTANCE_ID = "unknownClient";
    public static final String CLIENT_TIER_TYPE = "client";
    
    private AsyncSink<ITimeAwareThriftWrapper<TKpiMessage>> sink;
    private long flushInterval;
    /**
     * Keyed by constructKey; soft values let the collector drop entries under memory pressure,
     * while a wrapper still held by a dirty queue stays strongly reachable until it is flushed.
     */
    private Cache<String, EntryWrapper> _registry;
    /**
     * Holds wrappers that got finished-trace data since the last run; run replaces it with a fresh
     * queue, and volatile lets recording threads see the new one.
     */
    private volatile ConcurrentLinkedQueue<EntryWrapper> dirtyMetrics = new ConcurrentLinkedQueue<EntryWrapper>();
    private boolean terminate;
    private final AgentInformation agentInfo;
    
    /**
     * Scratch buffer shared by every encodeHistogram call; it is cleared and refilled each time,
     * and replaced by a larger one when a histogram does not fit.
     */
    ByteBuffer histogramBuffer = ByteBuffer.allocate(2000); 
    public RpcKpisRegistryFlusher(
            ProfilerConfig profilerConfig,
            AsyncSink<ITimeAwareThriftWrapper<TKpiMessage>> sink,
            long flushInterval,
            AgentInformation agentInfo) {
        this.sink = sink;
        this.flushInterval = flushInterval;
        _registry = CacheBuilder.newBuilder().softValues().build();
        this.agentInfo=agentInfo;
    }

    public void setSink(AsyncSink<ITimeAwareThriftWrapper<TKpiMessage>> sink){this.sink = sink;}
    
    @Override
    public final void record(Trace trace, long elapsedRcpRecordedSoFar, long elapsedTotalRecordedSoFar, boolean active) {
    	// Finished traces go to whichever dirty queue is current when the add happens.
    	record(trace, elapsedRcpRecordedSoFar, elapsedTotalRecordedSoFar, active,dirtyMetrics);        
    }
    
    /**
     * For a finished trace (active false) the sample goes into the live metric for the next flush;
     * for an open trace (active true) it goes into the metric the current run is about to send,
     * and the wrapper joins currentDirtyMetrics, the queue that run flushes.
     */
    public final void record(Trace trace, long elapsedRcpRecordedSoFar, long elapsedTotalRecordedSoFar, boolean active, ConcurrentLinkedQueue<EntryWrapper> currentDirtyMetrics) {
		// && binds tighter than ||, so this reads: null, or async and not root; only the root of
		// an async chain is counted.
		if (trace == null || trace.isAsync() && !trace.isRoot()) {
			return;
		}
		
		// An empty or null source id becomes unknownClient; a null destination becomes "", which
		// later marks the entry as not last mile.
		final String srcResourceId = StringUtils.isEmpty(trace.getTraceId().getSrcResourceId()) ? UNKNOWN_INSTANCE_ID
				: trace.getTraceId().getSrcResourceId();
		final String destResourceId = trace.getTraceId().getDestResourceId() == null ? "" : trace.getTraceId().getDestResourceId();
		final String txType = trace.getTxType();
		final SpanType spanType = getSpanType(trace);
        
        // A total time below the RPC time is inconsistent, so the sample is logged and dropped.
        if (elapsedTotalRecordedSoFar < elapsedRcpRecordedSoFar) {
        	LOGGER.error("wrong total/rpc elapsed times: srcResourceId:{}, destResourceId:{}, txType:{}, totalTime:{}, rpcTime:{}",
        			srcResourceId,
        			destResourceId,
        			txType,
        			elapsedTotalRecordedSoFar,
        			elapsedRcpRecordedSoFar);
        	return ;
        }
        
        // Null when txType is null or the cache loader failed; the sample is then lost.
        final EntryWrapper entryWrapper = getFromCache(srcResourceId, destResourceId, txType, spanType);
        if (entryWrapper != null) {            
        	boolean firstValue = entryWrapper.record(trace, elapsedRcpRecordedSoFar, elapsedTotalRecordedSoFar, active);
        	// Only the first record per cycle returns true, so each wrapper is queued once per
        	// cycle rather than once per trace.
        	if (firstValue){
        		// this is first data we got in current cycle. Add it to dirty list
        		// to keep track of dirty metrics: a finished trace to the list current after its
        		// flag was set (run() may have swapped the one passed in meanwhile), an active one to
        		// the list being flushed
        		(active ? currentDirtyMetrics : dirtyMetrics).add(entryWrapper);
        		LOGGER.debug("recorded first value in current cycle, add metric to dirty metrics list: srcResourceId:{}, txType:{}, spanType:{}",
        				srcResourceId,
        				txType,
        				spanType);
        	}
        }        
	}
	
	/**
	 * The span type is only available from a DefaultSpanRecorder's span; for any other recorder,
	 * or a null trace, it is null and the key ends in "null".
	 */
	private SpanType getSpanType(Trace trace) {
		if (trace != null) {
			SpanRecorder spanRecorder = trace.getSpanRecorder();
			if (spanRecorder instanceof com.navercorp.pinpoint.profiler.context.DefaultSpanRecorder) {
				return ((DefaultSpanRecorder) trace.getSpanRecorder()).getSpan().getSpanType();
			}
		}
		return null;
	}
    
    private EntryWrapper getFromCache(final String srcResourceId, final String destResourceId, final String txType, final SpanType spanType) {    	
    	if (txType == null) {
    		return null;
    	}
        
        try {
        	String metricKey = constructKey(srcResourceId, destResourceId, txType, spanType);
        	// The loader runs only on a miss, and Guava's cache lets one thread load a key while
        	// others wait for that value, so concurrent first calls share a single wrapper.
        	return this._registry.get(metricKey, new Callable<EntryWrapper>() {
                @Override
                public final EntryWrapper call() throws Exception {                	
                    return new EntryWrapper(srcResourceId, destResourceId, txType, spanType);
                }
            });
        } catch (Throwable t) {
        	LOGGER.error("failed to create EntryWrapper in cache {}", t);
            return null;
        }
    }
    
    @Override
    public final void close() throws IOException {
        // Only run checks this flag; record keeps accumulating after close.
        this.terminate = true;
    }
    
    @Override
    public final void run() {
        if (this.terminate) {
            LOGGER.warn("APM - RpcKpisRegistryFlusher - Aborting run as Flusher was closed!");
            return;
        }
        
        try {        	
        	// Computed once so every message of this run carries the same timestamp.
        	long currBucket = roundNowToBucket(); 
        	LOGGER.debug("$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$$ APM - start new bucket: {} $$$$$$$$$$$$$$$$$$$$$$$$$$$$$", new Date(currBucket));            
            
            //swap dirty Metrics ConcurrentQueues
            ConcurrentLinkedQueue<EntryWrapper> currentDirtyMetrics = dirtyMetrics;
            // Recording threads that read the field after this point add finished traces to the
            // new queue, which the next run flushes.
            dirtyMetrics = new ConcurrentLinkedQueue<EntryWrapper>();
            LOGGER.debug("going to swap dirty metrics");
            // Under each wrapper's write lock, its live metric becomes its read-side metric and
            // its dirty flag is cleared, so the next finished trace queues it again.
            boolean hasDirty = swapDirtyMetrics(currentDirtyMetrics);
            // In-flight traces go into the swapped-out metrics, so this comes after the swap.
            hasDirty = updateActiveTraces(System.currentTimeMillis(), currentDirtyMetrics) || hasDirty;
            
            // With no finished and no qualifying open traces, nothing is sent for this bucket.
            if (hasDirty) {
            	accumulateAndFlushTKpiMessages(currBucket, currentDirtyMetrics);
            	// clear dirty metrics, for next read cycle
            	currentDirtyMetrics.clear();
            } else {
            	LOGGER.warn("no dirty or active metrics, skipping flush");
            }
        } catch (Throwable t) {
        	LOGGER.error("APM - RpcKpisRegistryFlusher - Failed to create RPC KPIs thrift. ", t);
        }
    }
    
    // start of the previous completed bucket
    private long roundNowToBucket() {
        // Example: flushInterval 60000 and now 125000 give 60000 * 2 - 60000 = 60000, the start of
        // the bucket [60000, 120000) that just ended; a flushInterval of zero would divide by
        // zero.
        long bucket = this.flushInterval;
        return bucket * (System.currentTimeMillis()/bucket) - bucket;
    }

    // returns true if any open, non-zuul, non-backend trace was recorded as active
    private boolean updateActiveTraces(long now,ConcurrentLinkedQueue<EntryWrapper> currentDirtyMetrics) {
    	LOGGER.debug("updating active traces");
        boolean hasActive=false;
        // Open traces are recorded with their RPC time range and elapsed time up to now, so
        // long-running calls show up as active latency before they finish.
        for (ActiveTraces.Wrapper activeTraceWrapper : ActiveTraces.iterable()) {
	        final TraceId traceHeader = activeTraceWrapper.trace.getTraceId();
			// Closed traces, transactions whose type starts with "@@ZUUL@@", and backend traces
			// are not reported as active.
			if (!activeTraceWrapper.trace.isClosed() && !traceHeader.getTxType().startsWith("@@ZUUL@@")
					&& !activeTraceWrapper.trace.isBackendTrace()) {
        			this.record(activeTraceWrapper.trace, activeTraceWrapper.getRpcTimeRange(), activeTraceWrapper.getElapsedRecordedSoFar(now),true,currentDirtyMetrics);
		        	// Set even when record drops the sample, so run may flush an empty queue,
		        	// which sends nothing.
		        	hasActive = true;       
			}
        }
		return hasActive;
    }
    
    private void accumulateAndFlushTKpiMessages(final long cBucket,
    		final Iterable<EntryWrapper> currentDirtyMetrics) {
    	
    	// One message per wrapper; a failure on one wrapper is logged and does not stop the rest.
    	for (final EntryWrapper wrapper: currentDirtyMetrics) {
    		final TKpiMessage kpiMessageObj = new TKpiMessage();
        		try {
	    			kpiMessageObj.setAppId(agentInfo.getApplicationName());
	    			kpiMessageObj.setNamespaceName(agentInfo.getNamespace());

					// With an empty destination, the destination fields come from this agent's own
					// resource id and tier.
					if (isNotLastMile(wrapper)) {
						kpiMessageObj.setDestResouceId(agentInfo.getResourceId());
						kpiMessageObj.setDestTierName(agentInfo.getTierWithIdentifyingPort());
					} else {
						final String destinationResourceId = wrapper.getDestinationResourceId();
						if (destinationResourceId != null) {
							// "MG|" ids keep the whole string as tier name and the second '|'
							// piece as resource id, e.g. "MG|r1" gives resource "r1" and tier
							// "MG|r1".
							if (destinationResourceId.startsWith("MG|")) {
								kpiMessageObj.setDestResouceId(destinationResourceId.split("\\|")[1]);
								kpiMessageObj.setDestTierName(destinationResourceId);
							} else {
								// Other ids must split into exactly two pieces, tier then
								// resource, e.g. "orders|r7" gives tier "orders" and resource
								// "r7"; any other shape leaves both destination fields unset.
								String[] tierAndResource = destinationResourceId.split("\\|");
								if (tierAndResource.length == 2) {
									kpiMessageObj.setDestResouceId(tierAndResource[1]);
									kpiMessageObj.setDestTierName(tierAndResource[0]);
								} else {
									LOGGER.warn("APM RpcKpisRegisteryFlusher: failed to set dest tier name in last mile");
								}
							}
						}
					}
	    			
	    			kpiMessageObj.setTransactionType(wrapper.getTransactionType());
					kpiMessageObj.setSpanType(wrapper.getSpanType());
					final String sourceResourceId = wrapper.getSourceResourceId();
					if (sourceResourceId != null) {
						// The source is split the same way; an "MG|" source also forces the span
						// type to FIRST_FOR_CLIENT, overriding the wrapper's.
						if (sourceResourceId.startsWith("MG|")) {
							kpiMessageObj.setSourceResouceId(sourceResourceId.split("\\|")[1]);
							kpiMessageObj.setSrcTierName(sourceResourceId);
							kpiMessageObj.setSpanType(SpanType.FIRST_FOR_CLIENT);
						} else {
							final String[] tierAndResource = sourceResourceId.split("\\|");
							if (tierAndResource.length == 2) {
								kpiMessageObj.setSourceResouceId(tierAndResource[1]);
								kpiMessageObj.setSrcTierName(tierAndResource[0]);
							} else {
								kpiMessageObj.setSourceResouceId(sourceResourceId);
								if (kpiMessageObj.getSpanType() == SpanType.FIRST_FOR_CLIENT) {
									kpiMessageObj.setSrcTierName(CLIENT_TIER_TYPE);
								} else if (kpiMessageObj.getSpanType() == SpanType.FIRST_FOR_ENDPOINT) {
									kpiMessageObj.setSrcTierName(sourceResourceId);
								}
							}
						}
					} else {
						if (kpiMessageObj.getSpanType() == SpanType.FIRST_FOR_CLIENT) {
							kpiMessageObj.setSrcTierName(CLIENT_TIER_TYPE);
						}
					}
	    			final RpcKpisMetric metric = wrapper.getMetric();

	    			final org.HdrHistogram.Histogram selfSuccessLatencyHisto = metric.getSelfLatency();
	    			final long selfSuccessThroughput = selfSuccessLatencyHisto.getTotalCount();
	    			// Empty histograms are not encoded, leaving that field unset in the message.
	    			if (selfSuccessThroughput > 0) {
	    				kpiMessageObj.setSelfLatency(encodeHistogram(selfSuccessLatencyHisto));
	    			}
	    			
	    			final org.HdrHistogram.Histogram selfActiveLatencyHisto = metric.getSelfActiveLatency();
					final long selfActiveThroughput = selfActiveLatencyHisto.getTotalCount();
					if (selfActiveThroughput > 0) {
						kpiMessageObj.setSelfActiveLatency(encodeHistogram(selfActiveLatencyHisto));
					}
	    			
	    			final org.HdrHistogram.Histogram selfErrorLatencyHisto = metric.getSelfErrorLatency();
					final long selfErrorThroughput = selfErrorLatencyHisto.getTotalCount();
					if (selfErrorThroughput > 0) {
						kpiMessageObj.setSelfErrorLatency(encodeHistogram(selfErrorLatencyHisto));
					}
					
					final org.HdrHistogram.Histogram totalSuccessLatencyHisto = metric.getTotalLatency();
					final long totalSuccessThroughput = totalSuccessLatencyHisto.getTotalCount();
					if (totalSuccessThroughput > 0) {
						kpiMessageObj.setTotalLatency(encodeHistogram(totalSuccessLatencyHisto));
					}
					
					final org.HdrHistogram.Histogram totalActiveLatencyHisto = metric.getTotalActiveLatency();
					final long totalActiveThroughput = totalActiveLatencyHisto.getTotalCount();
					if (totalActiveThroughput > 0) {
						kpiMessageObj.setTotalActiveLatency(encodeHistogram(totalActiveLatencyHisto));
					}
					
					final org.HdrHistogram.Histogram totalErrorLatencyHisto = metric.getTotalErrorLatency();
					final long totalErrorThroughput = totalErrorLatencyHisto.getTotalCount();
					if (totalErrorThroughput > 0) {
						kpiMessageObj.setTotalErrorLatency(encodeHistogram(totalErrorLatencyHisto));
					}
					
					// A mismatch between self and total counts for any outcome is only logged; the
					// message is still built and sent.
					if (selfSuccessThroughput != totalSuccessThroughput
							|| selfActiveThroughput != totalActiveThroughput
							|| selfErrorThroughput != totalErrorThroughput) {
						final long successDiff = Math.abs(selfSuccessThroughput - totalSuccessThroughput);
						final long activeDiff = Math.abs(selfActiveThroughput - totalActiveThroughput);
						final long errorDiff = Math.abs(selfErrorThroughput - totalErrorThroughput);
						LOGGER.error("self success: {}, total success: {}, successDiff: {}, self active: {}, total active: {}, activeDiff: {}, "
								+ "self error: {}, total error: {}, error diff: {}, kpi: {}, srcInt: {}, srcTier: {}, destInt: {}, destTier: {}, "
								+ "tx: {}, spanType: {}, time: {}",
								selfSuccessThroughput, totalSuccessThroughput, successDiff,
								selfActiveThroughput, totalActiveThroughput, activeDiff,
								selfErrorThroughput, totalErrorThroughput, errorDiff,
								kpiMessageObj.getSourceResouceId(), kpiMessageObj.getSrcTierName(),
								kpiMessageObj.getDestResouceId(), kpiMessageObj.getDestTierName(),
								kpiMessageObj.getTransactionType(), kpiMessageObj.getSpanType(), cBucket
								);
					}
					
					// Throughput counts only the total histograms, summed over success, active and
					// error, e.g. 40 + 3 + 2 gives 45; the long sum is narrowed to int.
					final int totalThroughput = (int) (totalSuccessThroughput + totalActiveThroughput + totalErrorThroughput);
					if (totalThroughput == 0) {
						LOGGER.error("total throughput is 0, ignoring kpi: {}", kpiMessageObj);
						// The throw lands in the catch below, so this message is not sent, and
						// finally still resets the wrapper.
						throw new IllegalStateException("zero throughput caused by some error");
					} else {
						kpiMessageObj.setThroughput(totalThroughput);
					}
					if(LOGGER.isDebugEnabled()){
						LOGGER.debug("APM RpcKpisRegisteryFlusher: accumulateAndFlushTKpiMessages: Created new TKpiMessage [Throughput == {} ] = {}",kpiMessageObj.getThroughput(),kpiMessageObj);
					}
					// The timestamp is the bucket start passed from run, not the send time.
					TimeAwareThriftWrapper kpiWrapper=getKpiWrapper(cBucket,kpiMessageObj);
					offerAndReturnObject(kpiWrapper);
				} catch (Throwable e) {
					LOGGER.error("failed to process kpi message, due to ", e);
				} finally {
					// Resetting the read-side metric after every attempt leaves it empty for the
					// next cycle, which lets an open trace's record report a first value again.
					wrapper.reset();
				}
        }
    }     
    
    private boolean swapDirtyMetrics(ConcurrentLinkedQueue<EntryWrapper> currentDirtyMetrics){
    	LOGGER.debug("swapping dirty metrics");
    	
    	// An empty queue means no finished trace since the last run; returns false without
    	// touching any wrapper.
    	if (currentDirtyMetrics.isEmpty()) {
    		return false;
    	}
    	
    	for (EntryWrapper wrapper: currentDirtyMetrics) {
			wrapper.swapMetric();
		}
		return true;
    }
    
    private boolean isNotLastMile(final EntryWrapper wrapper) {
		// True when the destination is null or empty; only a non-empty destination is parsed into
		// tier and resource.
		return wrapper.getDestinationResourceId() == null || wrapper.getDestinationResourceId().isEmpty();
	}          

    private void offerAndReturnObject(TimeAwareThriftWrapper<TKpiMessage> wrapper) {    	
    	// A rejected offer is logged and the message is dropped; nothing retries it.
    	if (sink.offer(wrapper)) {
    		LOGGER.info("sent kpi message, {}", wrapper.unwrap());
    	} else {
    		LOGGER.error("sent kpi message failed, {}", wrapper.unwrap());
    	}
    }
    
    /**
     * Stamps the message with the given bucket start before wrapping it.
     */
    private  <T extends TBase<?, ?>> TimeAwareThriftWrapper getKpiWrapper(long cBucket, T type){
    	TimeAwareThriftWrapper wrapper = new TimeAwareThriftWrapper();
    	wrapper.setTimestamp(cBucket);    	
    	wrapper.wrap(type);    	
    	return wrapper;
    }
    
    /**
     * Encodes a compressed histogram into histogramBuffer and returns that same buffer, flipped so
     * its position is 0 and its limit is the encoded length; every call reuses and overwrites it.
     */
    private ByteBuffer encodeHistogram(AbstractHistogram histogram) {    	
    	try {
    	    LOGGER.debug("APM: RpcKpisRegistryFlusher: encodeHistogram: buffer size = " + histogramBuffer.capacity() + "  Histogram size = " + histogram.getNeededByteBufferCapacity());
    		// clear resets position and limit so the previous call's bytes are overwritten from
    		// index 0.
    		histogramBuffer.clear();
			histogram.encodeIntoCompressedByteBuffer(histogramBuffer);
		} catch (ArrayIndexOutOfBoundsException e) {
		    LOGGER.debug("APM: RpcKpisRegistryFlusher: encodeHistogram: Failed to encode histogram into buffer. size = " + e.getMessage());
		    LOGGER.debug("APM: RpcKpisRegistryFlusher: encodeHistogram: Failed to encode histogram into buffer" + histogram.toString());
		    // Double the allocation size as the best size calculation is
		    // failing:
		    histogramBuffer = ByteBuffer.allocate(histogram.getNeededByteBufferCapacity() * 2);
            LOGGER.debug("APM: RpcKpisRegistryFlusher: encodeHistogram: buffer size = " + histogramBuffer.capacity() + "  Histogram size = " + histogram.getNeededByteBufferCapacity());
		    try {
                histogram.encodeIntoCompressedByteBuffer(histogramBuffer);
            } catch (ArrayIndexOutOfBoundsException aiobe) {
                LOGGER.error("APM: RpcKpisRegistryFlusher: encodeHistogram: Failed to encode histogram into buffer. size = " + aiobe.getMessage());
                // A second failure propagates to accumulateAndFlushTKpiMessages, which drops that
                // wrapper's message; the larger buffer stays for later calls.
                throw aiobe;
            }
		}
    	histogramBuffer.flip();
		return histogramBuffer;
    }

    /**
     * Nulls become "" and the span type is appended by string concatenation, so a null span type
     * reads "null"; e.g. ("a|r1", "", "GET", null) gives "a|r1..GET.null".
     */
    private static String constructKey(String srcResourceId, String destResourceId, String txType, SpanType spanType) {
    	if (srcResourceId == null) {
    		srcResourceId = "";
		}
		if (destResourceId == null) {
			destResourceId = "";
		}
		if (txType == null) {
			txType = "";
		}
		return srcResourceId + KEY_DELIMITER + destResourceId + KEY_DELIMITER + txType + KEY_DELIMITER + spanType;
    }
    
    /**
     * Holds two metrics per key: record writes finished traces to activeMetric while the flusher
     * reads inActiveMetric, and swapMetric exchanges them under the write lock so no record call
     * straddles the swap.
     */
    private static class EntryWrapper {
    	private final String sourceResourceId;
    	private final String destinationResourceId;
    	private final String transactionType;
		private final SpanType spanType;
		private RpcKpisMetric activeMetric;
	    private RpcKpisMetric inActiveMetric;
	    /**
	     * True from the first finished-trace record after a swap until the next swap; used to
	     * queue the wrapper once per cycle.
	     */
	    private AtomicBoolean dirty = new AtomicBoolean(false);
	    private long timeStamp;
	    /**
	     * Fair read-write lock: many recorders share the read lock, and swapMetric takes the write
	     * lock.
	     */
	    ReadWriteLock lock = new ReentrantReadWriteLock(true);
	    
        public EntryWrapper(String srcResourceId, String destResourceId, String txType, SpanType spanType) {
        	activeMetric = new RpcKpisMetric();
        	inActiveMetric = new RpcKpisMetric();
            this.sourceResourceId = srcResourceId;
            this.destinationResourceId = destResourceId;
            this.transactionType = txType;
            this.spanType = spanType;
        }
        
        public String getSourceResourceId() {
			return sourceResourceId;
		}
        
        public String getTransactionType() {
			return transactionType;
		}
        
        public String getDestinationResourceId() {
			return destinationResourceId;
		}
        
        public SpanType getSpanType() {
			return spanType;
		}
        
        private boolean setDirty() {
  	         // Returns true only for the caller that flips false to true, so concurrent first
  	         // records queue the wrapper once.
  	         return dirty.compareAndSet(false, true);
        }
        
        private void clearDirty() {
		    dirty.set(false);
		    LOGGER.debug("cleared wrapper dirty sourceResourceId: {}, transactionType: {}, spanType: {}", sourceResourceId, transactionType, spanType);
        }

        public void setTime(long ts){
        	this.timeStamp = ts;
        }

		/**
		 * Returns the read side, filled by the last swap plus any open-trace records.
		 */
		public RpcKpisMetric getMetric(){
	    	return inActiveMetric;
	    }
		
		public boolean record(Trace trace, long elapsedRcpRecordedSoFar, long elapsedTotalRecordedSoFar, boolean activeTrace){
			try {
				lock.readLock().lock();
				LOGGER.debug("read lock acquired for recording activeTrace: {}, sourceResourceId: {}, transactionType: {}, spanType: {}", activeTrace, sourceResourceId, transactionType, spanType);
				if (activeTrace) {
					// Open traces write into the read side, which the current run flushes; a first
					// value means it held nothing, i.e. no finished data was swapped into it this
					// cycle.
					boolean firstValue = inActiveMetric.isEmpty();
					inActiveMetric.record(trace, elapsedRcpRecordedSoFar, elapsedTotalRecordedSoFar, activeTrace);
					return firstValue;
				} else {
					boolean firstValue = setDirty();
					activeMetric.record(trace, elapsedRcpRecordedSoFar, elapsedTotalRecordedSoFar, activeTrace);
					return firstValue;
				}
			} finally {
				lock.readLock().unlock();
				LOGGER.debug("read lock released for recording activeTrace: {}, sourceResourceId: {}, transactionType: {}, spanType: {}", activeTrace, sourceResourceId, transactionType, spanType);
			}
	    }
		
		/**
		 * Only the read side is cleared; the live metric keeps collecting.
		 */
		public void reset() {
			LOGGER.debug("resetting inActive metric sourceResourceId: {}, transactionType: {}, spanType: {}", sourceResourceId, transactionType, spanType);
			inActiveMetric.reset();
		}
		    
		public void swapMetric() {
			try {
				lock.writeLock().lock();
				// The old live metric becomes the read side, and the previous read-side object is
				// discarded.
				inActiveMetric = activeMetric;
				activeMetric = new RpcKpisMetric();
				clearDirty();
			} finally {
				lock.writeLock().unlock();
			}
		    	
		}
		
    	@Override
    	public final String toString() {
    		return "EntryWrapper [dirty= " + dirty + ", metric= " + activeMetric + ", TS= " + timeStamp
    				+ ", TransactionType= " + transactionType + ", sourceResourceId= " + sourceResourceId
					+ ", spanType= " + spanType + "]";
    	}
    }
    
}
