/*
 * Converts profiler spans into Zipkin spans and encodes them as byte payloads with Zipkin's Thrift
 * or JSON codec. A ZipkinSerializer takes one object or a collection and passes it to
 * convertToZipkinSpans, which dispatches on element type. For each profiler span, every span
 * event, taken in sequence order, becomes one Zipkin span. Parent links are rebuilt from event
 * depths, and timing, client/server and tag annotations are attached. The converted list is split
 * into chunks of at most MAX_SPAN_LENGTH, and each chunk is written as one payload. A separate
 * static helper registers garbage-collection listeners that print collector and memory-pool
 * statistics to standard output.
 */
package com.navercorp.pinpoint.profiler.sender.spans;

import com.google.common.collect.ImmutableMap;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.SpanId;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.trace.AnnotationKeyFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.trace.ServiceTypeFactory;
import com.navercorp.pinpoint.common.util.AnnotationKeyUtils;
import com.navercorp.pinpoint.common.util.TransactionIdUtils;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.SpanChunk;
import com.navercorp.pinpoint.profiler.sender.ISerializationStrategy;
import com.navercorp.pinpoint.profiler.sender.ThriftSerializationType;
import com.navercorp.pinpoint.profiler.util.ListUtils;
import com.navercorp.pinpoint.profiler.util.ZipkinUtils;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;
import com.navercorp.pinpoint.thrift.dto.TAnnotationValue;
import com.navercorp.pinpoint.thrift.dto.TIntStringValue;
import com.navercorp.pinpoint.thrift.dto.TSpanEvent;
import com.sun.management.GarbageCollectionNotificationInfo;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import zipkin.Annotation;
import zipkin.BinaryAnnotation;
import zipkin.Codec;
import zipkin.Endpoint;
import zipkin.Span;
import zipkin.internal.Util;

/**
 * Sender that reads its settings under the "profiler.spans.zipkin." prefix. It relies on the
 * inherited agentInfo, logger and traceContext for agent metadata, logging and cached-string
 * lookups.
 */
public class ZipkinWithCallStackDataSender extends SpansDataSender {

    /**
     * Chunk size passed to ListUtils.partition, so one payload never holds more than this many
     * Zipkin spans.
     */
    public static final int MAX_SPAN_LENGTH = 500;

    /**
     * Maps serialization type constant names ("BINARY", "JSON") to Zipkin codecs. The map is
     * immutable and static, so every serializer instance shares it.
     */
    @SuppressWarnings("serial")
    private final static Map<String, Codec> _serializerDelegates = ImmutableMap
            .of(ThriftSerializationType.BINARY.name(), Codec.THRIFT,
                    ThriftSerializationType.JSON.name(), Codec.JSON);

    public ZipkinWithCallStackDataSender(ProfilerConfig profilerConfig,
                                         AgentInformation agentInfo) {
        super(profilerConfig, agentInfo, "profiler.spans.zipkin.");
    }

    /**
     * creates the serializer for the configured serialization format
     */
    @Override
    protected final ISerializationStrategy<Object> getSerlizationStrategy(
            ProfilerConfig profilerConfig, AgentInformation agentInformation,
            String senderPropsPrefix) {
        // Reads the key formed from the prefix plus "serialization", defaulting to the BINARY
        // name. The value must match a map key exactly, so a value such as lowercase "json" falls
        // back to Thrift inside ZipkinSerializer.
        String serializationType = profilerConfig.readString(senderPropsPrefix
                        + "serialization",
                ThriftSerializationType.BINARY.name());
        return new ZipkinSerializer(serializationType);
    }

    @SuppressWarnings("serial")
    private final class ZipkinSerializer implements ISerializationStrategy<Object> {

        /**
         * Codec chosen once in the constructor and used for every later write.
         */
        private Codec serializer;

        public ZipkinSerializer(String format) {
            // An unknown format name gives no entry, and the check below then substitutes the
            // Thrift codec.
            serializer = _serializerDelegates.get(format);
            if (serializer == null) {
                // use thrift codec as default
                serializer = Codec.THRIFT;
            }
        }

        @Override
        public final List<byte[]> serialize(Object dto) throws Throwable {
            // A lone object is wrapped in a singleton so that single objects and collections take
            // the same conversion path; the collection cast is unchecked.
            List<Span> zipkinSpans = convertToZipkinSpans(dto instanceof Collection ? (Collection<Object>) dto
                    : Collections.singleton(dto));
            // split iff exceeds span limit
            List<List<Span>> subSets = ListUtils.partition(zipkinSpans,
                    MAX_SPAN_LENGTH);
            // Each chunk is encoded with writeSpans into one byte array, so the result holds one
            // array per chunk, in chunk order.
            List<byte[]> data = new ArrayList<byte[]>();
            for (List<Span> subSet : subSets) {
                data.add(serializer.writeSpans(subSet));
            }

            return data;
        }

        @Override
        public List<byte[]> serializeList(List<Object> objects)
                throws Throwable {
            // Flattens the per-object results in input order. An element that is itself a
            // collection is expanded by serialize.
            List<byte[]> data = new ArrayList<byte[]>();
            for (Object object : objects) {
                data.addAll(serialize(object));
            }
            return data;
        }

        @Override
        public String name() {
            // Returns the nested class's binary name, which ends in "$ZipkinSerializer".
            return this.getClass().getName();
        }
    }

    /**
     * Preserves input order. Without a resource id the whole batch is dropped, and an empty list
     * is returned before any element is examined.
     */
    private final List<Span> convertToZipkinSpans(
            Collection<Object> messageList) {
        List<Span> zipkinSpans = new ArrayList<Span>(messageList.size());
        if (agentInfo.getResourceId() == null) {
            logger.error(
                    "drop the call chain because of the resource id null");
            return zipkinSpans;
        }
        // Copied to an array so each element can be reached, and logged, by its index.
        Object[] pinpointSpans = messageList.toArray();
        for (int i = 0; i < messageList.size(); i++) {
            if (pinpointSpans[i] instanceof com.navercorp.pinpoint.profiler.context.Span) {
                List<Span> spans = convertSpanToZipkinSpans((com.navercorp.pinpoint.profiler.context.Span) pinpointSpans[i]);
                // An empty result comes from a span that has no span events.
                if (spans.isEmpty()) {
                    logger.warn(
                            "convertToZipkinSpans: received empty list: {} {}",
                            i, pinpointSpans[i]);
                }
                zipkinSpans.addAll(spans);
            } else if (pinpointSpans[i] instanceof SpanChunk) {
                Span span = convertSpanChunkToZipkinSpan((SpanChunk) pinpointSpans[i]);
                // Null results are skipped, so the output list never contains nulls.
                if(span != null) zipkinSpans.add(span);
            } else {
                // Elements of any other type are logged and skipped; the rest of the batch still
                // converts.
                logger.error("convertToZipkinSpans: unknown packet type: {}",
                        pinpointSpans[i]);
            }
        }
        return zipkinSpans;
    }

    /**
     * Protected, so subclasses can replace the per-span conversion. A null span yields an empty
     * list, and every non-null span is logged at warn level with its hashed transaction id in
     * Zipkin hex form.
     */
    protected List<Span> convertSpanToZipkinSpans(
            com.navercorp.pinpoint.profiler.context.Span span) {
        if (span == null) {
            logger.error(
                    "convertSpanToZipkinSpan: pinpoint span is null !!!");
            return Collections.emptyList();
        }

        logger.warn(
                "convertSpanToZipkinSpan: pinpoint span with trace id: {} error Flag: {}",
                ZipkinUtils.zipkinHexId(TransactionIdUtils.hashTransactionId(span.getTransactionId())),
                span.isError());

        // May be null. Later steps pass it straight into annotation creation, where it becomes the
        // annotation endpoint.
        Endpoint endpoint = createEndpoint(span);
        // create spans for each span event.

        return convertEventSpans(span, endpoint);
    }

    // TODO: span chunks are not converted yet
    private final Span convertSpanChunkToZipkinSpan(
            SpanChunk spanChunk) {
        return null;
    }

    private Endpoint createEndpoint(
            com.navercorp.pinpoint.profiler.context.Span span) {
        try {
            String endpoint = span.getEndPoint();
            if (endpoint == null || endpoint.length() <= 0) {
                return null;
            }

            // Arrays.asList is fixed-size but allows element swaps, so sorting it in place works.
            List<String> hosts = Arrays.asList(endpoint.split(","));
            if (hosts.size() > 1) {
                Collections.sort(hosts);
            }
            String host = hosts.get(0);
            String hostAndPort[] = host.split(":");
            int ip = hostToIp(hostAndPort[0]);
            int port = Integer.parseInt((hostAndPort.length > 1 ? hostAndPort[1]
                    : "0"));
            return Endpoint.create(agentInfo.getTier(), ip, port);
        } catch (Exception ex) {
            logger.info("failed to convert endpoint", ex);
            return null;
        }
    }

    private int hostToIp(String host) throws UnknownHostException {
        InetAddress inetAddress = InetAddress.getByName(host);
        int ip = 0;
        for (byte b : inetAddress.getAddress()) {
            ip = ip << 8 | (b & 0xFF);
        }
        return ip;
    }

    /**
     * Produces one Zipkin span per span event. The event list is sorted in place, so the profiler
     * span's own list is reordered. For a given list, the only randomness is the ids of events
     * after sequence 0.
     */
    private List<Span> convertEventSpans(
            com.navercorp.pinpoint.profiler.context.Span pinpointSpan,
            Endpoint endpoint) {

        List<Span> zipkinSpans = new ArrayList<Span>();
        List<TSpanEvent> spanEvents = pinpointSpan.getSpanEventList();
        if (spanEvents == null || spanEvents.isEmpty()) {
            return zipkinSpans;
        }
        // according to thrift defintion. ("sequence")
        Collections.sort(spanEvents, new Comparator<TSpanEvent>() {
            @Override
            public int compare(TSpanEvent o1, TSpanEvent o2) {
                // Orders events by ascending sequence, as the inline comment above the sort notes.
                return o1.getSequence() - o2.getSequence();
            }
        });

        // Every Zipkin span built from this profiler span shares this trace id, which is derived
        // by hashing the transaction id.
        long traceId = TransactionIdUtils
                .hashTransactionId(pinpointSpan.getTransactionId());
        // zipkin spans bookkeeping
        Map<Integer, Span> depthSpanMap = new HashMap<Integer, Span>();
        // Carries the last explicit depth forward for events that have no depth set.
        int curDepth = 0;

        for (TSpanEvent spanEvent : spanEvents) {
            Long parentSpanId = null;
            Long spanId = null;
            // deal with first point event which in essence is equivalent to the
            // root span
            if (spanEvent.getSequence() == 0) {
                spanId = pinpointSpan.getSpanId();
                Long pid = pinpointSpan.getParentSpanId();
                // A parent id of -1 marks the profiler span as a root, so the Zipkin span gets no
                // parent.
                parentSpanId = pid != -1 ? pid : null;
            } else {
                // create a new span id
                spanId = SpanId.newSpanId();
                // find parent span ,by look at the event depth;
                Integer depth = spanEvent.isSetDepth() ? spanEvent.getDepth()
                        : curDepth;
                // The parent is the latest span at the depth just above. Example with depths 1, 2,
                // 3, 2 in sequence order: the second event's parent is the first, the third's is
                // the second, and the fourth's is the first again. If nothing is recorded one
                // level up, there is no parent.
                Span parentSpan = depthSpanMap.get(depth - 1);

                if (parentSpan != null) {
                    parentSpanId = parentSpan.id;
                }
            }
            Span zipkinSpan = convertPinpointSpanEvent2ZipkinSpan(traceId,
                    spanId, parentSpanId, spanEvent, pinpointSpan, endpoint,
                    zipkinSpans.size() == 0);
            zipkinSpans.add(zipkinSpan);

            // The depth is updated before the put below, so an event without depth is stored under
            // the carried-forward depth.
            if (spanEvent.isSetDepth()) {
                curDepth = spanEvent.getDepth();
            }
            depthSpanMap.put(curDepth, zipkinSpan);
        }

        return zipkinSpans;
    }

    /**
     * Adds the "sa" binary annotation only when createServerAnnotations recognized a server event.
     */
    private final void createAllServerAnnotations(Span.Builder zipkinSpanBuilder,
                                                  com.navercorp.pinpoint.profiler.context.Span span,
                                                  TSpanEvent spanEvent, Endpoint ep) {
        boolean created = createServerAnnotations(span, zipkinSpanBuilder, spanEvent, ep);
        if (created) {
            createServerBinaryAnnotations(span, zipkinSpanBuilder, ep);
        }
    }

    // create binary annotations for a server span
    private void createServerBinaryAnnotations(com.navercorp.pinpoint.profiler.context.Span span,
                                               Span.Builder zipkinSpanBuilder, Endpoint ep) {
        // The value is the unparsed endpoint string, including any port and any further
        // comma-separated hosts.
        zipkinSpanBuilder.addBinaryAnnotation(BinaryAnnotation.create("sa",
                span.getEndPoint(), ep));
    }


    // create server annotations, if this is the server span,return true, false
    // otherwise
    private final boolean createServerAnnotations(com.navercorp.pinpoint.profiler.context.Span span,
                                                  Span.Builder zipkinSpanBuilder, TSpanEvent spanEvent, Endpoint ep) {
        boolean serverSpan = false;
        // Service type codes 1000 through 1999 count as server types. An event of type 1010 gets
        // "sr" and "ss" at its start and end times converted from milliseconds to microseconds;
        // type 2100 gets neither.
        if (spanEvent.getServiceType() >= 1000 && spanEvent.getServiceType() < 2000) {
            serverSpan = true;
            zipkinSpanBuilder.addAnnotation(Annotation.create(
                    spanEvent.getStartTime() * 1000L, "sr", ep));
            zipkinSpanBuilder.addAnnotation(Annotation
                    .create(spanEvent.getEndTime() * 1000L, "ss", ep));
        }

        return serverSpan;
    }

    private Span convertPinpointSpanEvent2ZipkinSpan(Long traceId, Long spanId,
                                                     Long parentId, TSpanEvent spanEvent,
                                                     com.navercorp.pinpoint.profiler.context.Span pinpointSpan,
                                                     Endpoint endpoint, boolean isRoot) {
        // Annotations are added in this order: client, server, user tags, exception, destination,
        // service type, rpc, and then the fixed root, result, agent and tx-type tags.
        Span.Builder builder = Span.builder().traceId(traceId).id(spanId);
        if (parentId != null) {
            builder.parentId(parentId);
        }

        // Example: start 1500 ms and end 1520 ms become 1500000 and 1520000 µs, giving a duration
        // of 20000 µs.
        long endTime = spanEvent.getEndTime() * 1000L; // microseconds in zipkin
        long startTime = spanEvent.getStartTime() * 1000L;
        long duration = endTime - startTime;
        // An end time earlier than the start time is clamped to zero duration and logged, so a
        // negative duration is never built.
        if (duration < 0) {
            duration = 0;
            logger.error(
                    "the duration is less than 0 " + spanEvent.toString() + "\n span event is" + spanEvent
                            .toString());
        }
        builder.timestamp(startTime).duration(duration);

        // create name
        builder.name(convertName(spanEvent));

        // create client side annotations in nature child span
        createClientBinaryAnnotations(builder, pinpointSpan, spanEvent, endpoint);

        // create server side annotations
        createAllServerAnnotations(builder, pinpointSpan, spanEvent, endpoint);

        // convert tag annotations from spanevent
        List<TAnnotation> annotationList = spanEvent.getAnnotations();
        List<TAnnotation> spanAnnotations = pinpointSpan.getAnnotations();
        // convert user defined annotations
        convertAnnotations(builder, annotationList, spanAnnotations, spanEvent.getServiceType());

        // add exceptions: "exception.class" "exception.msg"
        if (spanEvent.isSetExceptionInfo()) {
            // Passing a null endpoint leaves the exception annotations without an endpoint.
            convertSpanEventException(spanEvent, builder, null);
        }

        // add destination id, service type and rpc as binary annotations
        if (spanEvent.isSetDestinationId()) {
            String destId = spanEvent.getDestinationId();
            builder.addBinaryAnnotation(BinaryAnnotation.create("destinationId",
                    destId, null));
        }
        if (spanEvent.isSetServiceType()) {
            builder.addBinaryAnnotation(BinaryAnnotation.create("serviceType",
                    getServiceTypeName(spanEvent.getServiceType()), null));
        }

        // The rpc value is attached only to the sequence-0 event, which stands for the span entry
        // itself.
        if (spanEvent.getSequence() == 0 && pinpointSpan.isSetRpc()) {
            builder.addBinaryAnnotation(BinaryAnnotation.create("rpc",
                    pinpointSpan.getRpc(), null));
        }

        // add root flag
        builder.addBinaryAnnotation(BinaryAnnotation.create("root", String.valueOf(isRoot), null));
        // add call result 0 is success otherwise failed
        int result = spanEvent.isSetExceptionInfo() || spanEvent.isError() ? 1 : 0;
        // Result 1 means this event has exception info or an error flag. Result 2 marks a root
        // event that succeeded itself while its profiler span is flagged as an error. Anything
        // else is 0; for example, an error-free root event of an erroring span gets 2.
        if (isRoot && result == 0 && pinpointSpan.isError()) {
            result = 2;
        }
        builder.addBinaryAnnotation(BinaryAnnotation.create("result", String.valueOf(result), null));

        // Tags every Zipkin span with the agent's cluster key, namespace and application name.
        builder.addBinaryAnnotation(BinaryAnnotation.create("clusterId", agentInfo.getClusterKey(), null));
        builder.addBinaryAnnotation(BinaryAnnotation.create("namespace", agentInfo.getNamespace(), null));
        builder.addBinaryAnnotation(BinaryAnnotation.create("monitorGroup", agentInfo.getApplicationName(), null));

        // add tx_type of the span
        builder.addBinaryAnnotation(BinaryAnnotation.create(AnnotationKey.TX_TYPE.getName(), pinpointSpan.getTxType(), null));

        // builder.build() produces the finished Zipkin span.
        return builder.build();

	}


    /**
     * The exception class is stored as an int id and resolved to a string through the trace
     * context. The message is used as-is.
     */
    private void convertSpanEventException(TSpanEvent event, Span.Builder zipkinSpanBuilder, Endpoint ep) {
        if (event.isSetExceptionInfo()) {
            TIntStringValue exceptionInfo = event.getExceptionInfo();
            String exClass = traceContext.getString(exceptionInfo.getIntValue());
            zipkinSpanBuilder.addBinaryAnnotation(BinaryAnnotation.create("exception.class", exClass, ep));
            String exMsg = exceptionInfo.getStringValue();
            zipkinSpanBuilder.addBinaryAnnotation(BinaryAnnotation.create("exception.msg", exMsg, ep));
        }
    }

    private void createClientBinaryAnnotations(Span.Builder builder, com.navercorp.pinpoint.profiler.context.Span pinpointSpan,
                                               TSpanEvent spanEvent, Endpoint endpoint) {
        // An event with a next span id is an outgoing call. It gets "cs" and "cr" at its start and
        // end times in microseconds, plus the next id in lowercase hex.
        if (spanEvent.isSetNextSpanId()) {
            builder.addAnnotation(Annotation.create(spanEvent.getStartTime() * 1000, "cs", endpoint));
            builder.addAnnotation(Annotation.create(spanEvent.getEndTime() * 1000, "cr", endpoint));
            // create next span id as binary annotation
            String nextSpanIdStr = Util.toLowerHex(spanEvent.getNextSpanId());
            builder.addBinaryAnnotation(BinaryAnnotation.create("nextSpanId", nextSpanIdStr, null));
        }
    }

    // we have case two annotation values ,one from span events(transactional
    // annotataions
    // from API) and one from spans(only one will be user[120])
    private void convertAnnotations(Span.Builder builder, List<TAnnotation> annotationList,
                                    List<TAnnotation> spanAnnotations, short serviceType) {
        // Event annotations become binary annotations named by their key's name. Tx-type keys are
        // never emitted and are only logged, and values that getAnnotationValue cannot render
        // (null) are dropped.
        if (annotationList != null && annotationList.size() > 0) {
            for (TAnnotation annotation : annotationList) {
                String annotationValue = getAnnotationValue(annotation);
                // tx type annotations are skipped here
                if (annotation.getKey() != AnnotationKey.TX_TYPE.getCode() && annotationValue != null) {
                    AnnotationKey annotationKey = AnnotationKeyFactory.get(annotation.getKey());
                    String annotationName = annotationKey.getName();
                    builder.addBinaryAnnotation(BinaryAnnotation.create(annotationName, annotationValue, null));
                } else if (annotation.getKey() == AnnotationKey.TX_TYPE.getCode()) {
                    logger.error("[TxType] should no txtype annotation in span event anymore ");
                }
            }
        }

        if (spanAnnotations != null && spanAnnotations.size() > 0) {
            for (TAnnotation annotation : spanAnnotations) {
                // From the span-level annotations, only key 120 is copied onto each event's Zipkin
                // span.
                if (annotation.getKey() == 120) {
                    String annotationValue = getAnnotationValue(annotation);
                    builder.addBinaryAnnotation(BinaryAnnotation.create(AnnotationKeyFactory.get(
                            annotation.getKey()).getName(), annotationValue, null));
                }
            }
        }

    }

    // this is may not handling enum values defined in spanevent
    private String getAnnotationValue(TAnnotation anno) {
        // The first set field in this order wins: string, int, double, long, bool, byte, short.
        // Composite and binary values are logged and yield null.
        TAnnotationValue annoValue = anno.getValue();
        if (annoValue.isSetStringValue()) {
            return annoValue.getStringValue();
        } else if (annoValue.isSetIntValue()) {
            // For cached-argument keys the int is an id, which is resolved to its string through
            // the trace context instead of being printed as a number.
            if (AnnotationKeyUtils.isCachedArgsKey(anno.getKey())) {
                return traceContext.getString(annoValue.getIntValue());
            }
            return String.valueOf(annoValue.getIntValue());
        } else if (annoValue.isSetDoubleValue()) {
            return String.valueOf(annoValue.getDoubleValue());
        } else if (annoValue.isSetLongValue()) {
            return String.valueOf(annoValue.getLongValue());
        } else if (annoValue.isSetBoolValue()) {
            return Boolean.toString(annoValue.getBoolValue());
        } else if (annoValue.isSetByteValue()) {
            return String.valueOf(annoValue.getByteValue());
        } else if (annoValue.isSetShortValue()) {
            return String.valueOf(annoValue.getShortValue());
        } else if (annoValue.isSetIntStringStringValue()) {
            logger.error("unknown IntStringString annotation value: "
                    + annoValue.getIntStringStringValue());
        } else if (annoValue.isSetBinaryValue()) {
            logger.warn("unsupported annotation binary value");
        } else if (annoValue.isSetIntStringValue()) {
            logger.warn("unsupported IntString annotation value: "
                    + annoValue.getIntStringValue());
        }
        return null;
    }

    /**
     * Builds the span name from the API text without its parameter list; "com.Foo.bar(String a)"
     * becomes "com.Foo.bar". A '(' at index 0 leaves the text unchanged.
     */
    private String convertName(TSpanEvent spanEvent) {
        String api = spanEvent.getApi();
        if (api != null && !api.isEmpty()) {
            int idx = api.lastIndexOf('(');
            if (idx > 0) {
                api = api.substring(0, api.lastIndexOf('('));
            }
        }
        // The string value of the event's annotation with key -445, if present, is appended to the
        // name.
        TAnnotation profilerAnnotation = getAnnotation(spanEvent, -445);
        String profiler = profilerAnnotation == null ? null
                : profilerAnnotation.getValue().getStringValue();
        return formatSpanName(api, profiler);
    }

    /**
     * Returns the first annotation with the given key, or null when there is none or the event has
     * no annotation list.
     */
    private TAnnotation getAnnotation(TSpanEvent spanEvent, int key) {
        if (spanEvent.getAnnotations() == null) {
            return null;
        }
        for (TAnnotation annotation : spanEvent.getAnnotations()) {
            if (key == annotation.getKey()) {
                return annotation;
            }
        }
        return null;
    }

    /**
     * Falls back to the numeric code when the factory has no match; an unknown id 9999 becomes
     * "9999".
     */
    private final String getServiceTypeName(int serviceTypeId) {
        String serviceTypeName = String.valueOf(serviceTypeId);
        ServiceType serviceType = ServiceTypeFactory.get(serviceTypeId);
        if (serviceType != null) {
            serviceTypeName = serviceType.getName();
        }
        return serviceTypeName;
    }

    /**
     * Produces tier:displayName:api, with :profiler added when present. Tier "web", display name
     * "app1" and api "com.Foo.bar" give "web:app1:com.Foo.bar". A null api is appended as the text
     * "null".
     */
    private String formatSpanName(String api, String profiler) {
        StringBuilder sb = new StringBuilder();
        sb.append(agentInfo.getTier()).append(":")
                .append(agentInfo.getDisplayName()).append(":").append(api);

        if (profiler != null) {
            sb.append(":").append(profiler);
        }
        return sb.toString();
    }

    /**
     * Entry point that only registers the GC listeners.
     */
    public static void main(String args[]){
        installGCMonitoring();
    }

    /**
     * Registers one listener on each garbage collector bean. Each listener keeps its own
     * totalGcDuration, so the cumulative figure it prints covers only its own collector.
     */
    public static void installGCMonitoring() {
        List<GarbageCollectorMXBean> gcbeans =
                ManagementFactory.getGarbageCollectorMXBeans();
        for (GarbageCollectorMXBean gcbean : gcbeans) {
            System.out.println("$$$$$$$  " + gcbean + "#################");
            // The cast assumes the platform's collector beans also implement NotificationEmitter,
            // as HotSpot's do.
            NotificationEmitter emitter = (NotificationEmitter) gcbean;
            NotificationListener listener = new NotificationListener() {
                long totalGcDuration = 0;
                public void handleNotification(Notification notification,
                                               Object handback) {
                    // Beans may emit other notification types; only garbage-collection
                    // notifications are handled.
                    if (notification.getType()
                            .equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
                        // retrieve the garbage collection notification information
                        GarbageCollectionNotificationInfo info =
                                GarbageCollectionNotificationInfo.from(
                                        (CompositeData) notification.getUserData());
                        long duration = info.getGcInfo().getDuration();
                        String gctype = info.getGcAction();
                        // Minor and major collection actions are relabeled by generation, and any
                        // other action text is printed unchanged.
                        if ("end of minor GC".equals(gctype)) {
                            gctype = "Young Gen GC";
                        } else if ("end of major GC".equals(gctype)) {
                            gctype = "Old Gen GC";
                        }
                        System.out.println("&&&&&&&&&&&&&& Sam Tester");
                        System.out.println("##########  "+gctype+": - "
                                +info.getGcInfo().getId()+" "
                                +info.getGcName()+" (From "+info.getGcCause()+") "
                        );
                        System.out.println("$$$$$$$$$$  Duration = " + duration+ " milliseconds; start-end times "+info.getGcInfo().getStartTime()
                                + "-"+info.getGcInfo().getEndTime());


                        Map<String, MemoryUsage> membefore = info.getGcInfo().getMemoryUsageBeforeGc();
                        Map<String, MemoryUsage> mem = info.getGcInfo().getMemoryUsageAfterGc();
                        String name;
                        MemoryUsage memdetail, before;
                        long memCommitted, percent, beforepercent;
                        long memMax, memUsed;
                        // Iterates the memory pools after the collection and looks up each pool's
                        // pre-collection usage by the same name.
                        for ( Map.Entry<String, MemoryUsage> entry : mem.entrySet()) {
                            name = entry.getKey();
                            memdetail = entry.getValue();
                            memdetail.getInit();
                            memCommitted = memdetail.getCommitted();
                            memMax = memdetail.getMax();
                            memUsed = memdetail.getUsed();
                            before = membefore.get(name);
                            // >>10000 to 以0.1%的精度转换成long
                            // A pool with nothing committed (e.g. an empty survivor space) is at 0%.
                            beforepercent = before.getCommitted() == 0 ? 0 : ((before.getUsed()*1000L)/before.getCommitted());
                            // >>10000 to 以0.1%的精度转换成long
                            percent = memCommitted == 0 ? 0 : ((memUsed*1000L)/memCommitted);
                            // Reports whether the pool is at its maximum size. The MB figure is
                            // used bytes divided by 1048576, plus 1, so 0 bytes prints as "1MB".
                            System.out.print("**********"+name+
                                    (memCommitted==memMax?"(fully expanded)":"(still expandable)")+"used: "+beforepercent/10L+"."+beforepercent%10L+"%->"+percent/10L+"."+percent%10L +"%("+((memUsed/1048576)+1)+"MB) / ");
                        }
                        System.out.println();
                        totalGcDuration += info.getGcInfo().getDuration();
                        // GC end time is measured in milliseconds since JVM start. 50 ms of total
                        // collection by 10000 ms gives 5, which is printed as "0.5%".
                        percent = totalGcDuration*1000L/info.getGcInfo().getEndTime();
                        System.out.println("$$$$$$$$$$$$ GC cumulated overhead "+percent/10+"."+percent%10+"%");
                    }
                }
            };
            // No filter and no handback are given, so every notification reaches the listener and
            // is filtered inside it.
            emitter.addNotificationListener(listener, null, null);
        }
    }

}
