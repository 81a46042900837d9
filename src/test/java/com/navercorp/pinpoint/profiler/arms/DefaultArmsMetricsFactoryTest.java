/*
 * Checks which FastCompass metrics the injected metrics factory attaches to spans and span events,
 * and which tags their metric names carry. Each test builds a span or event by hand and calls
 * startRpcMetrics or startLocalCallMetrics. It then matches the compasses stored on the object
 * against those registered in a factory group to read their tags. The cases cover additional
 * values, destination rewriting, SQL ids, exception info and scenario values.
 */
package com.navercorp.pinpoint.profiler.arms;

import com.alibaba.metrics.FastCompass;
import com.alibaba.metrics.MetricName;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanEvent;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.navercorp.pinpoint.thrift.dto.TAnnotation;
import com.navercorp.pinpoint.thrift.dto.TAnnotationValue;
import com.navercorp.pinpoint.thrift.dto.TExceptionInfo;
import com.navercorp.pinpoint.thrift.dto.TStringStringStringValue;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class DefaultArmsMetricsFactoryTest {

    /**
     * Built from empty Properties, so every setting is at its default.
     */
    private final ArmsMetricsFactory factory = ModuleTestSupport.injector(new Properties()).getInstance(ArmsMetricsFactory.class);

    private static Span span(int serviceType, String rpc) {
        Span span = new Span();
        span.setAgentId("test-agent");
        span.setServiceType((short) serviceType);
        span.setRpc(rpc);
        return span;
    }

    private static SpanEvent event(Span span, int serviceType, String destinationId) {
        SpanEvent event = new SpanEvent();
        event.setParentSpan(span);
        event.setServiceType((short) serviceType);
        event.setDestinationId(destinationId);
        return event;
    }

    /**
     * Looks up each given compass in the named group, where null means the default group, and
     * returns the tags in the group map's iteration order. Compasses that are not in that group
     * are skipped.
     */
    private List<Map<String, String>> tags(List<FastCompass> compasses, String group) {
        List<Map<String, String>> tags = new ArrayList<Map<String, String>>();
        for (Map.Entry<MetricName, FastCompass> entry : factory.getFastCompasse(group).entrySet()) {
            if (compasses.contains(entry.getValue())) {
                tags.add(entry.getKey().getTags());
            }
        }
        return tags;
    }

    @Test
    public void additionalValuesMultiplyTheCompassesOfAnEntry() {
        Span span = span(800, "/additional");
        span.setAdditional1(Arrays.asList("a", "b"));
        span.setAdditional2("x");
        factory.startRpcMetrics(span);
        List<Map<String, String>> tags = tags(span.getCompass(), null);
        // Two add1 values give two compasses, each also tagged add2=x. The test reads them in map
        // order and expects a, then b.
        assertEquals(2, tags.size());
        assertEquals("x", tags.get(0).get("add2"));
        assertEquals("ab", tags.get(0).get("add1") + tags.get(1).get("add1"));

        Span noValues = span(800, "/additional-none");
        noValues.setAdditional1(Collections.emptyList());
        factory.startRpcMetrics(noValues);
        // An empty add1 list gives an empty compass list, not null.
        assertEquals(0, noValues.getCompass().size());

        Span notAnEntry = span(300, "/not-an-entry");
        factory.startRpcMetrics(notAnEntry);
        // For service type 300, no compass list is set at all.
        assertNull(notAnEntry.getCompass());
    }

    @Test
    public void localCallsAreCountedOnTheEventWithAConvergedDestination() {
        Span span = span(1, "/local");
        SpanEvent event = event(span, 700, "users/7");
        factory.startLocalCallMetrics(event);

        assertEquals(1, event.getMseCompass().size());
        assertNull(span.getMseCompass());
        assertEquals("users/*", tags(event.getCompass(), null).get(0).get("destId"));
        // The MSE compass sits in its own group, keyed by the name of MSE_METRICS_K, and carries
        // rpcType 7 for this event.
        assertEquals("7", tags(event.getMseCompass(), AnnotationKey.MSE_METRICS_K.getName()).get(0).get("rpcType"));
    }

    @Test
    public void databaseCallsKeepTheDestinationAndTakeTheLastSqlId() {
        SpanEvent event = event(span(1, "/db"), 6000, "db/1");
        event.setAnnotations(Arrays.asList(sqlId("1"), sqlId("2")));
        factory.startLocalCallMetrics(event);

        Map<String, String> tags = tags(event.getCompass(), null).get(0);
        // Here the destination is kept as given. Of the two SQL_ID annotations, the later one, 2,
        // becomes the sqlId tag.
        assertEquals("db/1", tags.get("destId"));
        assertEquals("2", tags.get("sqlId"));
    }

    @Test
    public void exceptionCallsNeedBothTypeAndInfo() {
        SpanEvent halfKnown = event(span(1, "/exception"), 4000, "");
        halfKnown.setExceptionInfo(new TExceptionInfo().setStringValue("type"));
        factory.startLocalCallMetrics(halfKnown);
        // With only the exception type set, no compass is created.
        assertNull(halfKnown.getCompass());

        SpanEvent known = event(span(1, "/exception"), 4000, "");
        known.setExceptionInfo(new TExceptionInfo().setStringValue("type").setStringValue1("info"));
        factory.startLocalCallMetrics(known);
        assertEquals("info", tags(known.getCompass(), null).get(0).get("excepInfo"));
    }

    @Test
    public void scenarioValuesAreDedupedAndUnparsedOnesDropped() {
        Span span = span(1, "/scenario");
        // The empty entry and the repeated a are dropped, and c~1#2 is dropped too, leaving one
        // compass tagged a,b.
        span.setScenarioValues("a,,b,a,c~1#2");
        factory.startRpcMetrics(span);

        List<Map<String, String>> tags = tags(span.getScenarioCompass(), AnnotationKey.SCENARIO_K.getName());
        assertEquals(1, tags.size());
        assertEquals("a,b", tags.get(0).get(AnnotationKey.SCENARIO_K.getName()));
    }

    private static TAnnotation sqlId(String id) {
        // Only stringValue of the three-string value carries the id.
        return new TAnnotation(AnnotationKey.SQL_ID.getCode())
                .setValue(TAnnotationValue.stringStringStringValue(new TStringStringStringValue().setStringValue(id)));
    }
}
