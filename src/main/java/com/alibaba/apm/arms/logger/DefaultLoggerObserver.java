/*
 * Receives each log event from the agent's logger and filters it by an enable switch, a level
 * threshold and the class that logged it. Events that pass become a one-line JSON record, which
 * goes to LokiWriteServiceImpl for buffering and upload; custom logs skip these filters. start
 * registers this observer under the name default before starting the writer, and stop closes the
 * writer. config changes the switch and threshold at run time and passes the same properties on to
 * the writer.
 */
package com.alibaba.apm.arms.logger;

import com.alibaba.apm.arms.logger.loki.LokiWriteServiceImpl;
import com.alibaba.fastjson.JSONObject;
import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.arms.logger.ArmsLogger;
import com.navercorp.pinpoint.common.arms.logger.BaseContext;
import com.navercorp.pinpoint.common.arms.logger.LogLevel;
import com.navercorp.pinpoint.common.arms.logger.LoggerObserver;
import com.navercorp.pinpoint.common.arms.logger.LoggerObserverRegistry;

import java.util.Properties;

public class DefaultLoggerObserver implements LoggerObserver, LoggerObserverLifecycle {

    private LokiWriteServiceImpl lokiWriteService;
    private ProfilerConfig config;
    /**
     * Volatile so values written by config are seen by the threads calling observe; until config
     * runs the threshold is DEBUG, while config itself falls back to WARN when the property is
     * absent.
     */
    private volatile boolean enable = true;
    private volatile String logLevel = "DEBUG";

    @Inject
    public DefaultLoggerObserver(ProfilerConfig config) {
        this.config = config;
        this.lokiWriteService = new LokiWriteServiceImpl(config);
    }

    @Override
    public void observe(BaseContext content, LogLevel level) {
        if(!this.enable) {
            return;
        }
        // 日志级别
        if (ArmsLogger.calLOGLEVEL(level.name()) > ArmsLogger.calLOGLEVEL(this.logLevel)) {
            return;
        }

        // 跳过ArmsLogger本身的日志，防止死循环。
        if(null != content.getClazzName() && content.getClazzName().startsWith("com.alibaba.apm.logger")){
            return;
        }

        JSONObject item = new JSONObject();
        item.put("clazzMethod", content.getClazzName() + "." + content.getMethodName());
        item.put("traceId", content.getTraceId());
        item.put("threadName", content.getThreadName());
        item.put("msg", content.getCallBackMsg());
        // threadId is sent as a string; the other fields keep the types BaseContext returns.
        item.put("threadId", String.valueOf(content.getThreadId()));
        item.put("rpcId", content.getRpcId());
        item.put("logLevel", content.getLogLevel());
        item.put("logTime", content.getLogTime());

        this.lokiWriteService.reportLog(JSONObject.toJSONString(item));
    }

    @Override
    public void observeCustomLog(String log, String logType) {
        this.lokiWriteService.reportLogCustomData(log, logType);
    }

    @Override
    public void start() {
        LoggerObserverRegistry.register("default", this);
        this.lokiWriteService.init();
    }

    @Override
    public void stop() {
        if(this.lokiWriteService != null) {
            this.lokiWriteService.close();
        }
    }

    @Override
    public void config(Properties props) {
        this.enable = Boolean.valueOf(props.getProperty("profiler.log.report.enable", "true"));
        this.logLevel = props.getProperty("profiler.log.report.level", "WARN");
        if(this.lokiWriteService != null) {
            this.lokiWriteService.updateConfig(props);
        }
    }

    public static void main(String[] args) {
        LogLevel level = LogLevel.valueOf("WARN");
        System.out.println(level);
    }

}
