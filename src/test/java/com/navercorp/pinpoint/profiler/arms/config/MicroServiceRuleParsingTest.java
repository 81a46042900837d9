/*
 * Feeds JSON strings straight into the rule listeners of MicroServiceConfigListener and checks the
 * static holders they fill: mock, lossless, canary argument, rest and http rules, RocketMQ
 * excluded tags, swimming tags and degrade flags. Most listeners are inner classes and are created
 * through the outer instance; MQGrayRuleListener is static nested and is created alone. reset runs
 * both before and after each test, so no holder carries state from one test to the next. The tests
 * pin down what each push does: malformed input, emptyRule, per-app replacement and tag-trace
 * switching.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.microservice.DegradeCenter;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.microservice.canary.CanaryConstants;
import com.navercorp.pinpoint.bootstrap.microservice.canary.RestRule;
import com.navercorp.pinpoint.bootstrap.microservice.lossless.LosslessRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MockRuleConstants;
import com.navercorp.pinpoint.bootstrap.microservice.mock.MseMockRule;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * How each rule listener of MicroServiceConfigListener reads what the config server pushes.
 */
public class MicroServiceRuleParsingTest {

    /**
     * The inner listeners need an enclosing instance; this one is built on empty properties.
     */
    private final MicroServiceConfigListener outer = new MicroServiceConfigListener(new DefaultProfilerConfig(new Properties()));

    @Before
    @After
    public void reset() {
        MockRuleConstants.MOCK_RULES = Collections.emptyList();
        LosslessRuleConstants.LOSS_LESS_RULE = null;
        CanaryConstants.ARGUMENT_RULES.clear();
        CanaryConstants.REST_RULES.clear();
        CanaryConstants.HTTP_RULES = new ArrayList<RestRule>();
        CanaryConstants.DYNAMIC_ROUTER_ENVS = new ArrayList<>();
        CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS = new HashSet<String>();
        CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG = false;
        MicroServiceConfig.setSwimmingTagList(new ArrayList<String>());
        MicroServiceConfig.setMseTagTraceEnable(false);
        DegradeCenter.setDegradeContext(null);
        DegradeCenter.invoke();
    }

    @Test
    public void badJsonLeavesTheRulesInForce() {
        // assertSame checks that the malformed push left the very same list object in place, not
        // just equal content.
        outer.new MockRuleListener().receiveConfigInfo("{\"rules\":[{}]}");
        List<MseMockRule> rules = MockRuleConstants.MOCK_RULES;
        outer.new MockRuleListener().receiveConfigInfo("{\"rules\":[{}");
        assertSame(rules, MockRuleConstants.MOCK_RULES);

        // The timeout flag set by the valid push stays set after input that is not JSON.
        outer.new DegradeListener().receiveConfigInfo("{\"timeout\":true}");
        outer.new DegradeListener().receiveConfigInfo("not json");
        assertTrue(DegradeCenter.degradeTimeout());

        try {
            // Unlike the mock and degrade listeners, this listener lets the parse error escape,
            // and it leaves the change flag false.
            new MicroServiceConfigListener.MQGrayRuleListener().receiveConfigInfo("[\"gray\"");
            fail("the mq gray listener lets its parse error through");
        } catch (RuntimeException expected) {
            assertFalse(CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG);
        }
    }

    @Test
    public void canaryRulesAreFiledUnderTheirAppAndReplacedPerApp() {
        MicroServiceConfigListener.CanaryRuleListener listener = outer.new CanaryRuleListener();
        // dubbo entries fill ARGUMENT_RULES and springcloud entries fill REST_RULES, keyed by
        // appId. The third push replaces b's argument list, going from 2 to 1. It leaves b's rest
        // list at 1 and a's two rules as they were.
        listener.receiveConfigInfo("{\"dubbo\":[{\"appId\":\"a\"},{\"appId\":\"a\"}]}");
        listener.receiveConfigInfo("{\"dubbo\":[{\"appId\":\"b\"},{\"appId\":\"b\"}],\"springcloud\":[{\"appId\":\"b\"}]}");
        listener.receiveConfigInfo("{\"dubbo\":[{\"appId\":\"b\"}]}");
        assertEquals(2, CanaryConstants.ARGUMENT_RULES.get("a").size());
        assertEquals(1, CanaryConstants.ARGUMENT_RULES.get("b").size());
        assertEquals(1, CanaryConstants.REST_RULES.get("b").size());

        // emptyRule with an appId removes only that app's entries, from both maps.
        listener.receiveConfigInfo("{\"emptyRule\":true,\"appId\":\"b\"}");
        assertFalse(CanaryConstants.ARGUMENT_RULES.containsKey("b"));
        assertFalse(CanaryConstants.REST_RULES.containsKey("b"));
        assertEquals(2, CanaryConstants.ARGUMENT_RULES.get("a").size());
    }

    @Test
    public void anEmptiedRuleSetClearsTheRules() {
        outer.new RouteHttpRuleListener().receiveConfigInfo("{\"rules\":[{\"appId\":\"a\"}]}");
        assertEquals(1, CanaryConstants.HTTP_RULES.size());
        // emptyRule true empties the http rules.
        outer.new RouteHttpRuleListener().receiveConfigInfo("{\"emptyRule\":true}");
        assertTrue(CanaryConstants.HTTP_RULES.isEmpty());

        outer.new MockRuleListener().receiveConfigInfo("{\"rules\":[{}]}");
        // emptyRule false clears nothing, so the one mock rule stays.
        outer.new MockRuleListener().receiveConfigInfo("{\"emptyRule\":false}");
        assertEquals(1, MockRuleConstants.MOCK_RULES.size());
        outer.new MockRuleListener().receiveConfigInfo("{\"emptyRule\":true}");
        assertTrue(MockRuleConstants.MOCK_RULES.isEmpty());

        outer.new LosslessRuleListener().receiveConfigInfo("{\"rules\":{\"enable\":\"true\"}}");
        // An object without rules clears the lossless rule to null.
        outer.new LosslessRuleListener().receiveConfigInfo("{}");
        assertNull(LosslessRuleConstants.LOSS_LESS_RULE);

        new MicroServiceConfigListener.MQGrayRuleListener().receiveConfigInfo("[\"gray\"]");
        // Blank input empties the tag set but still sets the change flag.
        new MicroServiceConfigListener.MQGrayRuleListener().receiveConfigInfo(" ");
        assertTrue(CanaryConstants.ROCKET_MQ_CONSUMER_EXCLUDED_TAGS.isEmpty());
        assertTrue(CanaryConstants.ROCKET_MQ_EXCLUDED_TAG_CHANGE_FLAG);
    }

    @Test
    public void tagTraceFollowsWhetherTheFirstEnvOfTheRegionSwims() {
        // The env list's first tag is gray. Tag trace turns on only while the swimming group
        // contains it, so it turns off for [blue] even though blue is in the list, and the
        // swimming list is replaced.
        outer.new TagRouterEnvRuleListener().receiveConfigInfo("[{\"tag\":\"gray\"},{\"tag\":\"blue\"}]");
        outer.new SwimmingGroupListener().receiveConfigInfo("[\"gray\"]");
        assertTrue(MicroServiceConfig.isMseTagTraceEnable());
        outer.new SwimmingGroupListener().receiveConfigInfo("[\"blue\"]");
        assertFalse(MicroServiceConfig.isMseTagTraceEnable());
        assertEquals(Collections.singletonList("blue"), MicroServiceConfig.getSwimmingTagList());
    }
}
