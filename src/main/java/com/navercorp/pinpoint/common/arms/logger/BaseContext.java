/*
 * An immutable record of one log line, with all nine fields final and set only by the constructor.
 * ArmsLogger builds one per line with the caller's class and method, the thread name and id, the
 * message, the level text and the current time in milliseconds.
 */
package com.navercorp.pinpoint.common.arms.logger;

/**
 * One log line of the agent with where and when it was written.
 */
public class BaseContext {

    private final String clazzName;
    private final String methodName;
    /**
     * Null when ArmsLogger builds the object, since it passes no trace or rpc id.
     */
    private final String traceId;
    private final String rpcId;
    private final String threadName;
    private final long threadId;
    /**
     * The message text, with a space and the throwable's toString appended when ArmsLogger had a
     * throwable.
     */
    private final String callBackMsg;
    private final String logLevel;
    private final long logTime;

    /**
     * Most arguments are Strings, so swapping two of them still compiles; keep the order
     * clazzName, methodName, traceId, rpcId, threadName.
     */
    public BaseContext(String clazzName, String methodName, String traceId, String rpcId, String threadName,
                       long threadId, String callBackMsg, String logLevel, long logTime) {
        this.clazzName = clazzName;
        this.methodName = methodName;
        this.traceId = traceId;
        this.rpcId = rpcId;
        this.threadName = threadName;
        this.threadId = threadId;
        this.callBackMsg = callBackMsg;
        this.logLevel = logLevel;
        this.logTime = logTime;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getMethodName() {
        return methodName;
    }

    public String getTraceId() {
        return traceId;
    }

    public String getRpcId() {
        return rpcId;
    }

    public String getThreadName() {
        return threadName;
    }

    public long getThreadId() {
        return threadId;
    }

    public String getCallBackMsg() {
        return callBackMsg;
    }

    public String getLogLevel() {
        return logLevel;
    }

    public long getLogTime() {
        return logTime;
    }
}
