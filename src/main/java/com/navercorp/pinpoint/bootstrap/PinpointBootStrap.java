/*
 * This is the agent entry point. premain resolves the agent directory from the agent arguments,
 * and prints to standard error and stops if the directory has no settings file. Otherwise start
 * publishes the directory as a system property, sets up log4j from the directory's log config, and
 * loads the settings into the static constants. It then builds the agent information, starts the
 * application context and registers a shutdown hook that closes the context. Every failure in
 * start is printed and swallowed, so the application the agent is attached to keeps starting.
 */
package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.bootstrap.config.ConfigFactory;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.NetUtils;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.module.DefaultApplicationContext;
import org.apache.log4j.PropertyConfigurator;

import java.lang.instrument.Instrumentation;

/**
 * The agent's entry point: the JVM calls premain for -javaagent.
 */
public class PinpointBootStrap {

    /**
     * Set in start before log4j reads its file, so that file can refer to ${pinpoint.agent.dir}.
     */
    public static final String AGENT_DIR_PROPERTY = "pinpoint.agent.dir";
    public static final String AGENT_VERSION = "2.7.1.3-mse-beta";

    /**
     * agentArgs is the text after '=' in the -javaagent option and may be null; the resolver
     * treats null and blank alike.
     */
    public static void premain(String agentArgs, Instrumentation instrumentation) {
        AgentDirBaseClassPathResolver classPathResolver = new AgentDirBaseClassPathResolver(agentArgs);
        if (!classPathResolver.prepareConfiguration()) {
            System.err.println("[pinpoint] no " + AgentDirBaseClassPathResolver.CONFIG_FILE_NAME + " in agent directory "
                    + classPathResolver.getAgentDirPath() + ", agent not started");
            return;
        }
        try {
            start(classPathResolver);
        } catch (Throwable e) {
            System.err.println("[pinpoint] agent start failed: " + e);
            e.printStackTrace();
        }
    }

    static DefaultApplicationContext start(AgentDirBaseClassPathResolver classPathResolver) throws Exception {
        String agentDir = classPathResolver.getAgentDirPath();
        System.setProperty(AGENT_DIR_PROPERTY, agentDir);
        // Log config comes before the first logger is taken, so the logger uses this
        // configuration.
        PropertyConfigurator.configure(classPathResolver.getAgentLogConfigPath());
        PLogger logger = PLoggerFactory.getLogger(PinpointBootStrap.class);

        MicroServiceUtil.pingpointClassLoader.set(PinpointBootStrap.class.getClassLoader());
        ProfilerConfig profilerConfig = ConfigFactory.load(classPathResolver.getAgentConfigPath());
        // Must run before the agent information is built, because that reads appId and serverIp
        // from the constants.
        fillConstants(profilerConfig, agentDir);
        logger.info("agent directory {}, appId {}", agentDir, ArmsApmConstants.appId);

        AgentOption agentOption = new AgentOption(profilerConfig);
        // The agent id falls back to the local IPv4 address, and the application name is read for
        // two separate parameters.
        AgentInformation agentInformation = new AgentInformation(
                profilerConfig.readString("pinpoint.agentId", ArmsApmConstants.serverIp),
                ArmsApmConstants.appId,
                profilerConfig.readString("pinpoint.applicationName", ""),
                AGENT_VERSION,
                profilerConfig.readString("profiler.clusterKey", ""),
                profilerConfig.readString("profiler.namespace", ""),
                profilerConfig.readString("profiler.podId", ""),
                profilerConfig.readString("profiler.projectId", ""),
                profilerConfig.readString("pinpoint.applicationName", ""),
                profilerConfig.readString("profiler.resourceId", null));

        final DefaultApplicationContext applicationContext = new DefaultApplicationContext(agentOption, agentInformation);
        applicationContext.start();
        // The hook closes the context on normal JVM exit; the context outlives start only through
        // this hook and the return value.
        Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
            @Override
            public void run() {
                applicationContext.close();
            }
        }, "Pinpoint-shutdown-hook"));
        logger.info("agent started, run id {}", agentOption.getUUId());
        return applicationContext;
    }

    /**
     * The order matters: licenseKey and appId are set first because userId and the msc defaults
     * use them. For example, with no profiler.msc.appId, mscAppId equals appId. mscAppName falls
     * back to pinpoint.applicationName.
     */
    private static void fillConstants(ProfilerConfig config, String agentDir) {
        ArmsApmConstants.agentDir = agentDir;
        ArmsApmConstants.licenseKey = config.readString("profiler.licenseKey", "");
        ArmsApmConstants.appId = config.readString("profiler.appId", "");
        ArmsApmConstants.userId = getUserId(ArmsApmConstants.licenseKey);
        ArmsApmConstants.serverIp = NetUtils.getLocalV4Ip();
        ArmsApmConstants.mode = config.readString("profiler.mode", "");
        ArmsApmConstants.region = config.readString("profiler.region", "");
        ArmsApmConstants.regionId = config.readString("profiler.regionId", "");
        ArmsApmConstants.mscLicenseKey = config.readString("profiler.msc.licenseKey", ArmsApmConstants.licenseKey);
        ArmsApmConstants.mscAppId = config.readString("profiler.msc.appId", ArmsApmConstants.appId);
        ArmsApmConstants.mscAppName = config.readString("profiler.msc.appName", config.readString("pinpoint.applicationName", ""));
        ArmsApmConstants.isFcScenario = config.readBoolean("profiler.fc.scenario", false);
        ArmsApmConstants.ossEndpoint = config.readString("profiler.oss.endpoint", "");
    }

    /**
     * The user id is the part of the licence key before its '@', or the whole key when it has none.
     */
    public static String getUserId(String licenseKey) {
        // Traced: null gives "", "abc@xyz" gives "abc", "abc" gives "abc", and "@xyz" gives "".
        if (licenseKey == null) {
            return "";
        }
        int index = licenseKey.indexOf('@');
        return index < 0 ? licenseKey : licenseKey.substring(0, index);
    }
}
