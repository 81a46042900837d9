/*
 * Tests TxTypeSamplingRateSampler: latency thresholds per transaction type and subtype, a sampling
 * rate and limit per type, a global limit, error suppression, and appending rules. Most tests
 * build the sampler straight from a DefaultProfilerConfig, while the first goes through the agent
 * injector to check that this sampler is the one bound. The per-type counts live in the
 * TxTypeStatsHolder.INSTANCE singleton, so they are shared across sampler instances and reset
 * after every test.
 */
package com.navercorp.pinpoint.profiler.sampler;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.sampler.Sampler;
import com.navercorp.pinpoint.profiler.context.TxTypeStatsHolder;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import org.junit.After;
import org.junit.Test;

import java.lang.reflect.Field;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class TxTypeSamplingRateSamplerTest {

    /**
     * Without this reset, counts such as the error count of "a" would carry into the next test.
     */
    @After
    public void resetStats() {
        TxTypeStatsHolder.INSTANCE.getStats().reset();
    }

    @Test
    public void agentSamplerFollowsTheConfiguredLatencyTiers() {
        Properties settings = new Properties();
        settings.setProperty("profiler.sampling.tx.abnormal.latency.enabled", "true");
        settings.setProperty("profiler.sampling.tx.abnormal.latency", "5000");
        settings.setProperty("profiler.sampling.tx.latency.threshold.web.api", "100");
        settings.setProperty("profiler.sampling.tx.latency.threshold.web.api.order", "1000");
        Sampler sampler = ModuleTestSupport.injector(settings).getInstance(Sampler.class);

        assertEquals(TxTypeSamplingRateSampler.class, sampler.getClass());
        assertTrue(sampler.isSamplingHighLatency("Web:Api", null, 150));
        assertFalse(sampler.isSamplingHighLatency("Web:Api", "order", 500));
        assertTrue(sampler.isSamplingHighLatency("Web:Api", "order", 1000));
        assertTrue(sampler.isSamplingHighLatency("Web:Api", "list", 150));
        assertFalse(sampler.isSamplingHighLatency("Batch", null, 150));
        assertTrue(sampler.isSamplingHighLatency("Batch", null, 5000));
    }

    @Test
    public void eachTxTypeIsSampledFirstThenByRateUpToItsLimit() {
        Sampler sampler = sampler("profiler.sampling.txtype.rate", "2", "profiler.sampling.txtype.max.count", "3");
        StringBuilder decisions = new StringBuilder();
        // Rate 2 and limit 3: calls 1, 3 and 5 are sampled, and once three are taken, calls 6 to 8
        // are not.
        for (int i = 0; i < 8; i++) {
            decisions.append(sampler.isSampling("a") ? 'y' : 'n');
        }
        // first seen, then every 2nd call while (count + 1) / rate < 3
        assertEquals("ynynynnn", decisions.toString());
        // A null transaction type is still sampled.
        assertTrue(sampler.isSampling(null));
    }

    @Test
    public void globalLimitStopsKnownTypesButNotNewOnes() {
        // A global limit of 2 is reached by a and b, so a known type, a, is refused. A type seen
        // for the first time, c, is still sampled.
        Sampler sampler = sampler("profiler.sampling.txtype.rate", "1", "profiler.sampling.max.count", "2");
        assertTrue(sampler.isSampling("a"));
        assertTrue(sampler.isSampling("b"));
        assertFalse(sampler.isSampling("a"));
        assertTrue(sampler.isSampling("c"));
    }

    @Test
    public void errorsAreSuppressedPastTheirLimit() {
        Sampler sampler = sampler("profiler.sampling.txtype.err.max.count", "1");
        // Before "a" has been sampled it is not suppressed. The isSampling call creates the stats
        // entry that get("a") needs.
        assertFalse(sampler.isSamplingOnErrorSuppressed("a"));
        sampler.isSampling("a");
        TxTypeStatsHolder.INSTANCE.getStats().get("a").errCount.set(1);
        // An error count equal to the limit of 1 is not suppressed, while 2, above the limit, is.
        assertFalse(sampler.isSamplingOnErrorSuppressed("a"));
        TxTypeStatsHolder.INSTANCE.getStats().get("a").errCount.set(2);
        assertTrue(sampler.isSamplingOnErrorSuppressed("a"));
    }

    @Test
    public void appendingRuleUsesTheTierThresholdAndAllowsItsCount() throws Exception {
        // The general threshold is set to 100000 so that only the web.api tier of 100 ms decides.
        Sampler sampler = sampler("profiler.sampling.tx.abnormal.latency.enabled", "true",
                "profiler.sampling.tx.abnormal.latency", "100000",
                "profiler.sampling.tx.latency.threshold.web.api", "100");
        // Sets the private count of sampled calls allowed per appending rule to 2. Renaming that
        // field breaks this test at run time with NoSuchFieldException.
        Field num = TxTypeSamplingRateSampler.class.getDeclaredField("appendingCollectionNum");
        num.setAccessible(true);
        num.setInt(sampler, 2);

        // A call that started 50 ms ago is under 100 ms, so no rule is added. The next one, at 500
        // ms, adds a rule for t and /slow.
        sampler.addAppendingRule("Web:Api", "t", "/slow", System.currentTimeMillis() - 50);
        assertFalse(sampler.isSamplingOnAppendingRule("t", "/slow"));
        sampler.addAppendingRule("Web:Api", "t", "/slow", System.currentTimeMillis() - 500);
        // The rule allows exactly two sampled calls, then refuses. Another path has no rule.
        assertTrue(sampler.isSamplingOnAppendingRule("t", "/slow"));
        assertTrue(sampler.isSamplingOnAppendingRule("t", "/slow"));
        assertFalse(sampler.isSamplingOnAppendingRule("t", "/slow"));
        assertFalse(sampler.isSamplingOnAppendingRule("t", "/other"));
    }

    /**
     * Takes key, value pairs. An odd number of arguments throws ArrayIndexOutOfBoundsException.
     */
    private static Sampler sampler(String... keyValues) {
        Properties settings = new Properties();
        for (int i = 0; i < keyValues.length; i += 2) {
            settings.setProperty(keyValues[i], keyValues[i + 1]);
        }
        return new TxTypeSamplingRateSampler(new DefaultProfilerConfig(settings));
    }
}
