/*
 * Collects a trace's span events into one SpanV3 record per trace id, then fills in the record's
 * header from the finished Span and hands it to the DataSender. store(SpanEvent) turns each event
 * into a SpanEventV3 with tags from parseTags, and gathers SQL ids, exception-stack ids and
 * destination ids on the SpanV3 held in storageV3. store(Span) looks the record up by
 * span.getTraceId() or creates an empty one, then fills its fields, tags and indexes
 * (postProcessSpan, postProcessIndex). It sorts the events by rpc id, may add k8s and host tags,
 * and sends it. Both methods share the markError flag and storageV3 map, and keep data only when
 * sampling is on, an error has been seen, the tprof flag is "1", or, for spans, a scenario forces
 * it. Any span events map is batched to the EnhancedDataSender before that sampling check.
 */
package com.navercorp.pinpoint.profiler.context.storage;

import com.alibaba.apm.common.k8s.HostMetadata;
import com.alibaba.apm.common.k8s.K8SMetadata;
import com.alibaba.apm.scenario.rule.v2.Scenario;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.navercorp.pinpoint.bootstrap.config.HttpStatusErrorConfig;
import com.navercorp.pinpoint.common.arms.constants.CustomAnnotationConstants;
import com.navercorp.pinpoint.common.arms.constants.TagKey;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.TraceUtil;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.CollectionUtils;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanEvent;
import com.navercorp.pinpoint.profiler.context.SpanEventV3;
import com.navercorp.pinpoint.profiler.context.SpanV3;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.profiler.sender.EnhancedDataSender;
import com.navercorp.pinpoint.profiler.util.AlibabaCloudHostMetadataUtils;
import com.navercorp.pinpoint.rpc.util.MapUtils;
import com.navercorp.pinpoint.thrift.dto.Index;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;
import com.navercorp.pinpoint.thrift.dto.TEvent;
import com.navercorp.pinpoint.thrift.dto.TEventBatch;
import com.navercorp.pinpoint.thrift.dto.TSpanEventV3;
import com.navercorp.pinpoint.thrift.dto.Tag;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class BufferedStorageV3 implements Storage {

    private static final PLogger logger = PLoggerFactory.getLogger(BufferedStorageV3.class);
    /**
     * Read once when the class loads, so a later change of log level does not change whether the
     * debug line at the end of store(Span) runs.
     */
    private static final boolean isDebug = logger.isDebugEnabled();

    private final DataSender dataSender;
    /**
     * May be null (the two-argument constructor passes null through); store(Span) then skips
     * sending the event batch.
     */
    private final EnhancedDataSender enhancedDataSender;

    private final K8SMetadata k8SMetadata;
    private final HostMetadata hostMetadata;
    private final boolean isCustomTagEnable;

    /**
     * Set by either store method on the first error and only ever set to true, so once an error is
     * seen every later event and span on this instance passes the sampling gate and is sent with
     * result code 1.
     */
    private boolean markError = false;
    // 以eagleeye traceId为key的storage map
    private Map<String, SpanV3> storageV3 = null;
    /**
     * Used to fetch host metadata both for region and zone tags on every span and as the fallback
     * host source when hostMetadata has no host name.
     */
    private String metaServerAddress;
    /**
     * When true every event and span is kept; when false only error, tprof or forced-scenario
     * traces are kept.
     */
    private boolean sampling;

    public BufferedStorageV3(final DataSender dataSender, final EnhancedDataSender enhancedDataSender) {
        // Delegates with no k8s or host metadata, custom tags off, no metadata server address and
        // sampling off, so only error or tprof traces are kept.
        this(dataSender, enhancedDataSender, null, null, false, null, false);
    }

    public BufferedStorageV3(final DataSender dataSender, final EnhancedDataSender enhancedDataSender, K8SMetadata k8SMetadata,
                             HostMetadata hostMetadata,
                             boolean isCustomTagEnable, String metaServerAddress, boolean sampling) {
        // dataSender is the one required collaborator because store(Span) always sends through it;
        // every other argument may be null or false.
        if (dataSender == null) {
            throw new NullPointerException("dataSender must not be null");
        }

        this.dataSender = dataSender;
        this.enhancedDataSender = enhancedDataSender;

        this.storageV3 = new HashMap<String, SpanV3>();
        this.k8SMetadata = k8SMetadata;
        this.hostMetadata = hostMetadata;
        this.isCustomTagEnable = isCustomTagEnable;
        this.metaServerAddress = metaServerAddress;
        this.sampling = sampling;
    }

    // mark是否异常
    public boolean isMarkError() {
        return markError;
    }

    //span->span heaer
    private void parseSpanTags(Span span, List<Tag> tags) {
        // Only positive codes become a tag, so a status of 0 or -1 adds none, unlike
        // postProcessIndex which also indexes 0.
        if (span.getStatusCode() > 0) {
            tags.add(new Tag("http.status.code", String.valueOf(span.getStatusCode())));
        }
        if (span.getExceptionInfo() != null){
            String excepStackId = span.getExceptionInfo().getStringValue();
            if (!StringUtils.isEmpty(excepStackId)) {
                tags.add(new Tag("exception.stack", excepStackId));
            }
        }

        // Client IP wins over remote IP, so at most one source.ip tag is added.
        if (!StringUtils.isEmpty(span.getClientIp())) {
            tags.add(new Tag("source.ip", span.getClientIp()));

        } else if (!StringUtils.isEmpty(span.getRemoteIp())) {
            tags.add(new Tag("source.ip", span.getRemoteIp()));
        }

        HostMetadata hostMetadata = AlibabaCloudHostMetadataUtils.getHostMetadata(metaServerAddress);
        if (hostMetadata.getRegionId() != null) {
            tags.add(new Tag("region", hostMetadata.getRegionId()));
        }
        if (hostMetadata.getZoneId() != null) {
            tags.add(new Tag("azone", hostMetadata.getZoneId()));
        }

        //sdk添加span.set("baggage",1)
        Map<String, String> baggageItems = span.getUserData();
        logger.info("read baggageItems = {}", baggageItems);
        if (MapUtils.isNotEmpty(baggageItems)) {
            for (Map.Entry<String, String> baggage : baggageItems.entrySet()) {
                String key = baggage.getKey();
                // Internal keys are dropped from both baggage and local tags, so marker entries
                // such as tbs are not copied out unless TagKey treats them as public.
                if (TagKey.isInternalKey(key)){
                    continue;
                }
                tags.add(new Tag(baggage.getKey(), baggage.getValue()));
            }
        }

        //sdk添加span.setTag("tags",2)
        Map<String, String> spanTags = span.getLocalUserData();
        logger.info("read tags = {}", spanTags);
        if (MapUtils.isNotEmpty(spanTags)) {
            for (Map.Entry<String, String> tag : spanTags.entrySet()) {
                String key = tag.getKey();
                if (TagKey.isInternalKey(key)){
                    continue;
                }
                tags.add(new Tag(tag.getKey(), tag.getValue()));
            }
        }
        //场景相关信息
        String scenarioValues = span.getScenarioValues();
        if (!StringUtils.isEmpty(scenarioValues)) {
            Set<String> snValuesSet = new LinkedHashSet<String>();
            Set<String> tagValuesSet = new LinkedHashSet<String>();
            // Each comma-separated part may go to both sets: a part with "(" and ")" is a scenario
            // name, a part with "~" and "#" carries key/value pairs; a part with neither is
            // ignored. For "a(1),x~k1#v1^k2#v2" the sets hold "a(1)" and "x~k1#v1^k2#v2".
            String[] snValueArrays = StringUtils.split(scenarioValues, ",");
            for (String snValue : snValueArrays) {
                if (StringUtils.contains(snValue, '(') && StringUtils.contains(snValue, ')')) {
                    snValuesSet.add(snValue);
                }
                if (StringUtils.contains(snValue, "~") && StringUtils.contains(snValue, "#")) {
                    tagValuesSet.add(snValue);
                }
            }
            //场景 使用snValuesSet
            if (CollectionUtils.isNotEmpty(snValuesSet)) {
                tags.add(new Tag("cs", StringUtils.join(snValuesSet, ",")));
            }
            // The local attachment is dumped as JSON only when scenario values are present, even
            // if it is not empty otherwise.
            Map<String, Object> localAttachement = span.getLocalAttachment();
            if (MapUtils.isNotEmpty(localAttachement)) {
               tags.add(new Tag("cs.dump", JSON.toJSONString(localAttachement)));
            }
            //tag kv ^
            if (CollectionUtils.isNotEmpty(tagValuesSet)) {
                Set<String> kvStrSet = new LinkedHashSet<String>();
                //多kv ~ 后的
                for (String tagValue : tagValuesSet) {
                    // Only the text after the last "~" is read and split on "^"; in the example
                    // this gives "k1#v1" and "k2#v2", which become tags k1=v1 and k2=v2, and the
                    // LinkedHashSet drops repeats while keeping their order.
                    String kvString = StringUtils.substringAfterLast(tagValue, "~");
                    String[] kvStrArray = StringUtils.split(kvString, "^");
                    for (String kvStr : kvStrArray) {
                        kvStrSet.add(kvStr);
                    }
                }
                if (CollectionUtils.isNotEmpty(kvStrSet)) {
                    for (String kvStr : kvStrSet) {
                        String[] kvArray = StringUtils.split(kvStr, "#");
                        // StringUtils.split drops empty tokens, so "k3" or "#v" yields fewer than
                        // two parts and is skipped; for "k#v#w" only k=v is used.
                        if (kvArray.length < 2) {
                            continue;
                        }
                        tags.add(new Tag(kvArray[0], kvArray[1]));
                    }
                }
            }
        }

        //async.id
        if (span.getAnnotations() != null) {
            for (TAnnotation anno : span.getAnnotations()) {
                if (anno.getKey() == AnnotationKey.ASYNC.getCode()) {
                    int asyncId = anno.getValue().getIntValue();
                    tags.add(new Tag("async.id", String.valueOf(asyncId)));
                } else if (anno.getKey() >= 8000 && anno.getKey() <= 8999
                    && CustomAnnotationConstants.customAnnotations.containsKey(anno.getKey())) {
                    tags.add(new Tag(CustomAnnotationConstants.customAnnotations.get(anno.getKey()).getName(),
                        anno.getValue().getStringValue()));
                } else if (anno.getKey() == AnnotationKey.EXCEPTION_MESSAGE.getCode() &&
                    anno.getValue() != null) {
                    tags.add(new Tag("exception.msg", anno.getValue().getStringValue()));
                }
            }
        }
    }

    //span event -> span header
    private void parseTags(SpanEvent spanEvent, Set<String> sqlIdSet, Set<String> excepIdSet, List<Tag> tags) {
        //sql语句：sqlid
        if (spanEvent.getAnnotations() != null && spanEvent.getAnnotations().size()> 0) {
            for (TAnnotation anno : spanEvent.getAnnotations()) {
                if (anno.getKey() == AnnotationKey.SQL_ID.getCode()) {
                    String sqlId = anno.getValue().getStringStringStringValue().getStringValue();
                    String bindValue = anno.getValue().getStringStringStringValue().getStringValue2();
                    // An SQL annotation with an empty id adds neither the id nor its bind value;
                    // the bind value is tagged only when it is non-empty.
                    if (!StringUtils.isEmpty(sqlId)) {
                        sqlIdSet.add(sqlId);

                        tags.add(new Tag("db.statement", sqlId));
                        if (bindValue != null && !"".equals(bindValue)) {
                            tags.add(new Tag("db.bindvalue", bindValue));
                        }
                    }
                } else if (anno.getKey() == AnnotationKey.HTTP_URL.getCode()) {
                    if (anno.getValue() != null) {
                        tags.add(new Tag("http.url", anno.getValue().getStringValue()));
                    }
                } else if (anno.getKey() == AnnotationKey.HTTP_PARAM.getCode() ||
                    anno.getKey() == AnnotationKey.HSF_ARGS_ANNOTATION_KEY.getCode() ||
                    anno.getKey() == AnnotationKey.DUBBO_ARGS_ANNOTATION_KEY.getCode() ||
                    anno.getKey() == AnnotationKey.DSF_ARGS_ANNOTATION_KEY.getCode()){
                    if (anno.getValue() != null) {
                        tags.add(new Tag("http.param", anno.getValue().getStringValue()));
                    }
                } else if (anno.getKey() == AnnotationKey.EXCEPTION_MESSAGE.getCode()) {
                    if (anno.getValue() != null) {
                        tags.add(new Tag("exception.msg", anno.getValue().getStringValue()));
                    }
                } else if (anno.getKey() >= 8000 && anno.getKey() <= 8999) {
                    if (CustomAnnotationConstants.customAnnotations.containsKey(anno.getKey())) {
                        tags.add(new Tag(CustomAnnotationConstants.customAnnotations.get(anno.getKey()).getName(),
                            anno.getValue().getStringValue()));
                    }
                }
            }
        }
        int rpcType = TraceUtil.getRpcType(spanEvent.getServiceType());

        // Any rpc type other than 40 is tagged; type 40 adds no rpc.type tag.
        if (rpcType != 40) {
            tags.add(new Tag("rpc.type", String.valueOf(rpcType)));
        }

        //异常信息
        if (spanEvent.getExceptionInfo() != null){
            String excepStackId = spanEvent.getExceptionInfo().getStringValue();
            if (!StringUtils.isEmpty(excepStackId)) {
                excepIdSet.add(excepStackId);
                tags.add(new Tag("exception.stack", excepStackId));
            }
        }

        if (spanEvent.isSetNextAsyncId()) {
            tags.add(new Tag("async.id", String.valueOf(spanEvent.getNextAsyncId())));
        }

        // A count above 1 marks a merged event, so its count, max, min and sum are tagged; a
        // single call adds none of them.
        if (spanEvent.count > 1) {
            tags.add(new Tag("call.count", String.valueOf(spanEvent.count)));
            tags.add(new Tag("call.max", String.valueOf(spanEvent.max)));
            tags.add(new Tag("call.min", String.valueOf(spanEvent.min)));
            tags.add(new Tag("call.sum", String.valueOf(spanEvent.sum)));
        }

        if(!StringUtils.isEmpty(spanEvent.getDestinationId())){
            tags.add(new Tag("destination.id", spanEvent.getDestinationId()));
        }

        if(!StringUtils.isEmpty(spanEvent.getEndPoint())){
            tags.add(new Tag("endpoint.id", spanEvent.getEndPoint()));
        }

        if (spanEvent.getTags().size() > 0) {
            for (Map.Entry<String, String> tagEntry: spanEvent.getTags().entrySet()) {
                tags.add(new Tag(tagEntry.getKey(), tagEntry.getValue()));
            }
        }
        // -1 means no next span; any other id is written in hex, e.g. 255 becomes "ff" and a
        // negative id becomes its 16-digit two's-complement form.
        if(spanEvent.getNextSpanId() !=  -1L){
            long nextSpanId = spanEvent.getNextSpanId();
            tags.add(new Tag("__next.span.id", Long.toHexString(nextSpanId)));
        }
    }

    @Override
    public void store(SpanEvent spanEvent) {
        // An event with exception info or a failed result flags the whole trace as an error and
        // sets tbs=ess on the parent span's user data, unless that map is null or already has a
        // tbs value.
        if(spanEvent.isSetExceptionInfo() || !spanEvent.isSuccess()){
            this.markError = true;

            if (spanEvent.getParentSpan().getUserData() != null && !spanEvent.getParentSpan().getUserData().containsKey("tbs")){
                spanEvent.getParentSpan().putUserData("tbs", "ess");
            }
        }

        Span span = spanEvent.getParentSpan();
        boolean isTprof = false;
        if (span != null && span.getLocalUserData() != null && "1".equals(span.getLocalUserData().get("tprof"))){
            isTprof = true;
        }
        //server 层
        // 采样
        if(this.sampling || this.markError || isTprof){
            String originTraceId = spanEvent.getTraceRoot().getTraceId().getOriginEagleEyeTraceId();
            String traceId = spanEvent.getTraceRoot().getTraceId().getEagleEyeTraceId();
            //如果originTraceId 不为空且与traceId不相同
            if(originTraceId != null && !(originTraceId.equals(traceId))){
                SpanV3 originSpanV3 = this.storageV3.get(originTraceId);
                if(originSpanV3 != null){
                    //根据bs将spanv3合并成一个 todo
                    this.storageV3.put(originTraceId, originSpanV3);
                    this.storageV3.remove(originTraceId);
                }
            }
            // Events are keyed by the EagleEye trace id; the first event of a trace creates the
            // SpanV3 and the sets that later events add to.
            SpanV3 spanV3 = this.storageV3.get(traceId);
            if(spanV3 == null){
                spanV3 = new SpanV3(spanEvent.getTraceRoot());
                List<SpanEventV3> spanEventV3List = new ArrayList<SpanEventV3>();
                SpanEventV3 spanEventV3 = new SpanEventV3(spanEvent);
                List<Tag> tags = new ArrayList<Tag>();
                Set<String> sqlIdSet = new HashSet<String>();
                Set<String> excepIdSet = new HashSet<String>();
                parseTags(spanEvent, sqlIdSet, excepIdSet, tags);
                spanV3.setSqlIds(sqlIdSet);
                spanV3.setExcepIds(excepIdSet);
                Set<String> idSet = new HashSet<String>();
                if(!StringUtils.isEmpty(spanEvent.getDestinationId())){
                    idSet.add(spanEvent.getDestinationId());
                }
                spanV3.setIds(idSet);
                spanEventV3.setTags(tags);
                spanEventV3List.add(spanEventV3);
                spanV3.setSpanEvents(spanEventV3List);
                this.storageV3.put(traceId, spanV3);
            }else{
                // Only events after the first are capped: an event whose sequence is at or past
                // callStackMaxLength is dropped, while the first event is always kept.
                if(spanEvent.getSequence() < ArmsApmConstants.callStackMaxLength){
                    SpanEventV3 spanEventV3 = new SpanEventV3(spanEvent);
                    List<Tag> tags = new ArrayList<Tag>();
                    Set<String> sqlIdSet = spanV3.getSqlIds();
                    Set<String> excepIdSet = spanV3.getExcepIds();
                    parseTags(spanEvent, sqlIdSet, excepIdSet, tags);
                    // The id set comes from the stored SpanV3, so adding to it here updates the
                    // record without setting it again.
                    Set<String> idSet = spanV3.getIds();
                    if(!StringUtils.isEmpty(spanEvent.getDestinationId())){
                        idSet.add(spanEvent.getDestinationId());
                    }
                    spanEventV3.setTags(tags);
                    spanV3.getSpanEvents().add(spanEventV3);
                }
            }
        }
    }

    /**
     * Copies the finished span's start time, service name, elapsed time, rpc type and api id onto
     * the record, and replaces its header tags with those from parseSpanTags.
     */
    private void postProcessSpan(SpanV3 spanV3, Span span) {
        spanV3.setTimestamp(span.getStartTime());

        spanV3.setServiceName(span.getRpc());
        spanV3.setElapsed(span.getElapsed());
        spanV3.setRpcType(span.getRpcType());
        spanV3.setApiId(span.getApiId());
        // The result code reflects the instance-wide markError flag, so it is 1 when any earlier
        // event or span on this storage saw an error, not only this span.
        spanV3.setResultCode(markError == true ? 1 : 0);

        List<Tag> tags = new ArrayList<Tag>();
        parseSpanTags(span, tags);
        spanV3.setTags(tags);
    }

    /**
     * Builds the searchable index list: client IP, server IP, status code, tprof value, parent
     * application, span and parent span ids when present, and always the app id as pid.
     */
    private void postProcessIndex(SpanV3 spanV3, Span span) {
        List<Index> indexList = new ArrayList<Index>();
        if (!StringUtils.isEmpty(span.getClientIp())) {
            Index clientIpIndex = new Index("clientIp", span.getClientIp());
            indexList.add(clientIpIndex);
        }

        if (!StringUtils.isEmpty(span.getServerIp())) {
            Index serverIpIndex = new Index("serverIp", span.getServerIp());
            indexList.add(serverIpIndex);
        }
        // Unlike the header tag, a status code of 0 is indexed; only negative codes are left out.
        if (span.getStatusCode() > -1){
            Index statusCodeIndex = new Index("statusCode", String.valueOf(span.getStatusCode()));
            indexList.add(statusCodeIndex);
        }
        Map<String, String> localUserDataMap = span.getLocalUserData();
        if (localUserDataMap != null && localUserDataMap.containsKey("tprof")){
            Index tprofIndex = new Index("tprof", localUserDataMap.get("tprof"));
            indexList.add(tprofIndex);
        }

        if (!StringUtils.isEmpty(span.getParentApplicationName())) {
            Index ppidIndex = new Index("ppid", span.getParentApplicationName());
            indexList.add(ppidIndex);
        }
        if (span.isSetSpanId()){
            // Span ids are written in hex, matching the __next.span.id tag on events, so a parent
            // link can be matched to a child's id.
            Index spanIdIndex = new Index("spanId", Long.toHexString(span.getSpanId()));
            indexList.add(spanIdIndex);
        }
        if (span.isSetParentSpanId()){
            Index pSpanIdIndex = new Index("pSpanId", Long.toHexString(span.getParentSpanId()));
            indexList.add(pSpanIdIndex);
        }

        Index pidIndex = new Index("pid", ArmsApmConstants.appId);
        indexList.add(pidIndex);
        spanV3.setIndexes(indexList);
    }

    /**
     * Orders events by rpc id string; compareTo is lexicographic, so "0.10" sorts before "0.2".
     */
    private void postProcessIndexSort(SpanV3 spanV3) {
        if (spanV3.getSpanEvents() != null && spanV3.getSpanEvents().size() > 0) {
            Collections.sort(spanV3.getSpanEvents(), new Comparator<TSpanEventV3>() {
                @Override
                public int compare(TSpanEventV3 o1, TSpanEventV3 o2) {
                    return o1.getRpcId().compareTo(o2.getRpcId());
                }
            });
        }
    }

    @Override
    public void store(Span span) {
        // 识别是否有异常
        // 和诊断的markError合并

        // 遇到http状态码在配置中的在此忽略
        if (HttpStatusErrorConfig.contains(span.getStatusCode())){
            return;
        }

        // Only codes above 400 count as errors here, so 400 itself does not set markError unless
        // the span failed or has exception info.
        if(span.getStatusCode() > 400
                || !span.isSuccess()
                || span.isSetExceptionInfo()){
            this.markError = true;

            if (span.getUserData() != null && !span.getUserData().containsKey("tbs")){
                span.putUserData("tbs", "ess");
            }
        }
        // 打标标签，标记trace是否需要进行全量采集操作，避免trace被采样而丢失。
        boolean hasScenarioForce = false;
        // Any scenario marked force keeps the span even when sampling is off and no error was
        // seen.
        Map<String, Scenario> scenarioMap = (Map) span.getScenarios();
        if(scenarioMap!= null && !scenarioMap.isEmpty()) {
            Collection<Scenario> scenarios = scenarioMap.values();
            for(Scenario scenario: scenarios) {
                if(scenario != null && scenario.isForce()) {
                    hasScenarioForce = true;
                    break;
                }
            }
        }

        boolean isTprof = false;
        if (span.getLocalUserData() != null && "1".equals(span.getLocalUserData().get("tprof"))){
            isTprof = true;
        }


        // 事件采集，批量发送
        if(MapUtils.isNotEmpty(span.getEvents()) && this.enhancedDataSender != null){
            TEventBatch tEventBatch = new TEventBatch();
            tEventBatch.setLicenseKey(ArmsApmConstants.licenseKey);
            tEventBatch.setAppId(ArmsApmConstants.appId);
            tEventBatch.setTimestamp(System.currentTimeMillis());
            for (Map.Entry<String, Object> entry: span.getEvents().entrySet()){
                TEvent tEvent = new TEvent();
                tEvent.setType(entry.getKey());
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("eventInfo", entry.getValue());
                jsonObject.put("traceId", span.getTraceId());
                tEvent.setMsg(jsonObject.toJSONString());
                tEventBatch.addToEvents(tEvent);
            }
            if(logger.isInfoEnabled()){
                logger.info("agent start time:{}",tEventBatch);
            }
            this.enhancedDataSender.request(tEventBatch);
        }

        //采样 如果当前span是全局采样或者满足历史优先采样条件，直接跳过，否则置为空
        if(this.sampling || this.markError || hasScenarioForce || isTprof){
            // normal
        }else{
            span = null;
        }

        if (span != null) {
            // gen spanV3
            SpanV3 spanV3 = this.storageV3.get(span.getTraceId());
            if (spanV3 == null) {
                spanV3 = new SpanV3(span.getTraceRoot());
            }
            if (spanV3 != null) {
                // add sampling tag and so on
                postProcessSpan(spanV3, span);
                postProcessIndex(spanV3, span);
                // Events are sorted after the header is filled and before sending, so dataSender
                // receives them in rpc id order.
                postProcessIndexSort(spanV3);

                if (isCustomTagEnable) {
                    // 设置k8s信息
                    if (k8SMetadata != null && !StringUtils.isEmpty(k8SMetadata.getPodUID())) {
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("k8s.pod.name", k8SMetadata.getPodName()));
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("k8s.pod.ip", k8SMetadata.getPodIp()));
                    }
                    // 设置host信息
                    if (hostMetadata != null && !StringUtils.isEmpty(hostMetadata.getHostName())) {
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("cloud.zone", hostMetadata.getZoneId()));
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.hostname", hostMetadata.getHostName()));
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.type", hostMetadata.getInstanceType()));
                        spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.ip", hostMetadata.getPrivateIp()));
                    } else if (metaServerAddress != null) {
                        HostMetadata hostMetadata = AlibabaCloudHostMetadataUtils.getHostMetadata(metaServerAddress);
                        if (hostMetadata != null && !StringUtils.isEmpty(hostMetadata.getHostName())) {
                            spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("cloud.zone", hostMetadata.getZoneId()));
                            spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.hostname", hostMetadata.getHostName()));
                            spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.type", hostMetadata.getInstanceType()));
                            spanV3.addToTags(new com.navercorp.pinpoint.thrift.dto.Tag("host.ip", hostMetadata.getPrivateIp()));
                        }
                    }

                }

                if(logger.isInfoEnabled()){
                    logger.info("store->[BufferedStorageV3] SpanV3 send. {} ",spanV3);
                }
                this.dataSender.send(spanV3);
            } else {
                if (logger.isInfoEnabled()) {
                    logger.info("store->[BufferedStorageV3] SpanV3 is null.");
                }
            }
        }
        if (isDebug) {
            logger.debug("store->[BufferedStorage] Flush span {}", span);
        }
    }

    @Override
    public void flush() {
        // Does nothing else: records are sent from store(Span), not from flush.
        logger.debug("never happen. BufferedStorageV3.");
    }

    @Override
    public void close() {
        // Dropping the map means store must not be called after close, as both store methods read
        // storageV3 without a null check.
        this.storageV3 = null;
    }

    @Override
    public String toString() {
        // Only the data sender is shown; the text keeps a stray ", " right after the opening
        // brace.
        return "BufferedStorageV3{" + ", dataSender=" + dataSender + '}';
    }

}
