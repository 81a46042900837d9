/*
 * Builds a snapshot of a profiler Span for the TracingSpanContext interface. Each constructor
 * copies the agent, service type, RPC, endpoint, exception, timing and status fields from the span
 * once, and the getters only return those copies. The basic constructor also flattens the span's
 * scenario tags into one list of key/value pairs per tag group. It also buckets the numeric status
 * code into a named range. The two convergence constructors run the basic one first and then
 * overwrite rpc and parentRpcName, so their results rely on that order.
 */
package com.navercorp.pinpoint.profiler.arms.scenario;

import com.alibaba.middleware.common.common.KVPair;
import com.alibaba.middleware.common.context.TracingSpanContext;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.ConvergenceV4;
import com.navercorp.pinpoint.common.arms.util.TraceUtil;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.common.util.AnnotationKeyUtils;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.thrift.dto.TScenarioTag;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class TracingSpanContextBean implements TracingSpanContext {

    private String agentId;
    private short serviceType;
    private int rpcType;
    private String parentApplicationName;
    private String rpc;
    private String endPoint;
    private String parentRpcName;
    private boolean exception;
    private String excepType;
    private String excepInfo;
    private int elapsed;
    private int statusCode;
    private String statusCodeName;
    /**
     * Holds one inner list per scenario-tag group, in the map's iteration order. It is never null
     * after construction and is empty when the span has no tags.
     */
    private List<List<KVPair>> userData;

    private static final PLogger logger = PLoggerFactory.getLogger(TracingSpanContextBean.class);

    @Override
    public String getAgentId() {
        return agentId;
    }

    @Override
    public short getServiceType() {
        return serviceType;
    }

    @Override
    public int getRpcType() {
        return rpcType;
    }

    @Override
    public String getParentApplicationName() {
        return parentApplicationName;
    }

    @Override
    public String getRpc() {
        return rpc;
    }

    @Override
    public String getEndPoint() {
        return endPoint;
    }

    @Override
    public String getParentRpcName() {
        return parentRpcName;
    }

    @Override
    public boolean isException() {
        return exception;
    }

    @Override
    public String getExcepType() {
        return excepType;
    }

    @Override
    public String getExcepInfo() {
        return excepInfo;
    }

    @Override
    public int getElapsed() {
        return elapsed;
    }

    @Override
    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String getStatusCodeName() {
        return statusCodeName;
    }

    @Override
    public List<List<KVPair>> getUserData() {
        return userData;
    }

    public TracingSpanContextBean(Span span) {
        this.agentId = span.getAgentId();
        this.serviceType = span.getServiceType();
        // Derived from the service type rather than read from the span, so it always agrees with
        // serviceType.
        this.rpcType = TraceUtil.getRpcType(span.getServiceType());

        this.parentApplicationName = span.getParentApplicationName();
        this.rpc = span.getRpc();
        this.endPoint = span.getEndPoint();
        this.parentRpcName = span.getParentRpcName();
        // Only an error code of exactly 1 counts as an exception; any other value, including other
        // non-zero codes, leaves exception false.
        this.exception = span.getErrCode() == 1;

        // excepType and excepInfo stay null when there is no exception, or when the span carries
        // no exception info.
        if (exception) {
            if (span.getExceptionInfo() != null) {
                this.excepType = span.getExceptionInfo().getStringValue();
                this.excepInfo = span.getExceptionInfo().getStringValue1();
            }
        }

        this.elapsed = span.getElapsed();
        this.statusCode = span.getStatusCode();

        // Created before the tag check so that getUserData returns an empty list rather than null
        // for a span without tags.
        userData = new ArrayList<List<KVPair>>();

        Map<String, List<TScenarioTag>> scenarioTags = span.getScenarioTags();
        if (scenarioTags != null && scenarioTags.size() != 0) {
            Iterator<Map.Entry<String, List<TScenarioTag>>> iterator = scenarioTags.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, List<TScenarioTag>> entry = iterator.next();

                List<TScenarioTag> tags = entry.getValue();

                List<KVPair> kvPairs = new ArrayList<KVPair>();

                for (TScenarioTag tag : tags) {
                    // Tags whose key is not in the AnnotationKeyUtils cache are dropped. A kept
                    // pair uses the key's name and the tag value's string form.
                    AnnotationKey annotationKey = AnnotationKeyUtils.cache.get(tag.getKey());
                    if (annotationKey != null) {
                        KVPair kvPair = new KVPair(annotationKey.getName(), tag.getValue().getStringValue());
                        kvPairs.add(kvPair);
                    }
                }

                // The group's list is added even if every tag in it was dropped, so a group can
                // appear as an empty list.
                userData.add(kvPairs);
            }
        }

        // 目前整理的区间值
        if (200 == statusCode) {
            // Exactly 200 gets its own name; 204 falls into the 2XX bucket, 302 into 3XX, 404 into
            // 4XX and 503 into 5XX.
            statusCodeName = AnnotationKey.HTTP_STATUS_CODE_200.getName();
        } else if (200 < statusCode && statusCode < 300) {
            statusCodeName = AnnotationKey.HTTP_STATUS_CODE_2XX.getName();
        } else if (300 <= statusCode && statusCode < 400) {
            statusCodeName = AnnotationKey.HTTP_STATUS_CODE_3XX.getName();
        } else if (400 <= statusCode && statusCode < 500) {
            statusCodeName = AnnotationKey.HTTP_STATUS_CODE_4XX.getName();
        } else if (500 <= statusCode && statusCode < 600) {
            statusCodeName = AnnotationKey.HTTP_STATUS_CODE_5XX.getName();
        } else {
            // Anything outside 200..599, such as 0, 199 or 600, is named "0".
            statusCodeName = "0";
        }

    }


    /**
     * Runs the basic constructor first. When rpcEnable is set, rpc becomes the converged RPC name
     * if one exists, otherwise the span's own rpc stays. When parentRpcNameEnable is set, the
     * parent RPC name is converged.
     */
    public TracingSpanContextBean(Span span, ConvergenceV4 convergenceV4, boolean rpcEnable, boolean parentRpcNameEnable) {
        this(span);

        if (rpcEnable) {
            // The converged rpc name is taken ready-made from the span, so convergenceV4 plays no
            // part in it.
            this.rpc =  null == span.getConvergenceRpcName() ? span.getRpc() : span.getConvergenceRpcName();
        }

        if (parentRpcNameEnable) {
            // parentRpcName becomes whatever convergenceV4 returns for the span's raw parent name,
            // with no fallback to the raw value.
            this.parentRpcName = convergenceV4.convergence(span.getParentRpcName());
        }
    }

    /**
     * Shorthand that turns on both rpc and parent-RPC convergence.
     */
    public TracingSpanContextBean(Span span, ConvergenceV4 convergenceV4) {
        this(span, convergenceV4, true, true);
    }

}
