/*
 * Assembles a DefaultTraceContext for tests from the "default" classpath resource directory. It
 * points an AgentDirBaseClassPathResolver at that directory, forcing its private agentDirPath
 * field through reflection, and runs prepareConfiguration before reading the profiler
 * configuration. The supplied sink and agentInfo are passed only to RpcKpisRegistry, while the
 * context itself receives a new TestAgentInformation, a TrueSampler and server metadata built from
 * the JVM arguments.
 */
package com.navercorp.pinpoint.test;

import com.huawei.apm.thrift.TKpiMessage;
import com.navercorp.pinpoint.bootstrap.AgentDirBaseClassPathResolver;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.TraceContext;
import com.navercorp.pinpoint.common.plugin.PluginsState;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.DefaultServerMetaDataHolder;
import com.navercorp.pinpoint.profiler.context.DefaultTraceContext;
import com.navercorp.pinpoint.profiler.context.storage.LogStorageFactory;
import com.navercorp.pinpoint.profiler.monitor.metric.RpcKpisRegistry;
import com.navercorp.pinpoint.profiler.sampler.TrueSampler;
import com.navercorp.pinpoint.profiler.sender.AsyncSink;
import com.navercorp.pinpoint.profiler.sender.ITimeAwareThriftWrapper;
import com.navercorp.pinpoint.profiler.util.RuntimeMXBeanUtils;

import java.lang.reflect.Field;
import java.nio.file.Paths;

public class MockTraceContextFactory {

    public TraceContext create(AsyncSink<ITimeAwareThriftWrapper<TKpiMessage>> sink,
                               AgentInformation agentInfo) throws Exception {
        // getResource returns null when "default" is absent, so toURI then throws and create
        // fails.
        final String configPath = Paths.get(getClass().getClassLoader().getResource("default").toURI()).toString();
        Field agentDirPathField = AgentDirBaseClassPathResolver.class.getDeclaredField("agentDirPath");
        agentDirPathField.setAccessible(true);

        AgentDirBaseClassPathResolver agentDirBaseClassPathResolver = new AgentDirBaseClassPathResolver(configPath);
        // The field is set again after construction, so it holds exactly configPath whatever the
        // constructor derived.
        agentDirPathField.set(agentDirBaseClassPathResolver, configPath);
        agentDirBaseClassPathResolver.prepareConfiguration();

        // Read only after prepareConfiguration has run on the resource directory.
        ProfilerConfig profilerConfig = DefaultProfilerConfig.instance();

        return new DefaultTraceContext(profilerConfig,
                new TestAgentInformation(),
                new LogStorageFactory(),
                new TrueSampler(),
                new DefaultServerMetaDataHolder(RuntimeMXBeanUtils.getVmArgs()),
                true,
                new RpcKpisRegistry(sink, profilerConfig, agentInfo), null, new PluginsState(), null);
    }
}
