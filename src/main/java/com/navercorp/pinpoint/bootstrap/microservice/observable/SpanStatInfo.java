/*
 * A mutable bean for one window of call statistics: identity fields (pid, ppid, msePid,
 * serviceType, rpc, endpoint, destId, sqlId), error details, counters and timing values. Nothing
 * is computed here. Every value, including avgRt and qps, is set by whoever fills the bean, so
 * unset numbers stay zero and unset strings stay null. toString renders the bean as JSON through
 * fastjson, which reads the getters, so the JSON keys follow the getter names.
 */
package com.navercorp.pinpoint.bootstrap.microservice.observable;

import com.alibaba.fastjson.JSON;

/**
 * Call statistics of one interface over one window, as reported to the microservice platform.
 */
public class SpanStatInfo {

    private long timestamp;
    /**
     * Stored as a plain int code, not an enum, so any value is accepted.
     */
    private int rpcType;
    private String pid;
    private String serviceType;
    private String ppid;
    private String msePid;
    private String rootIp;
    private String rpc;
    private String endpoint;
    private String destId;
    private String sqlId;
    private String excepType;
    private String excepInfo;
    /**
     * The counters are set independently, and this class does not relate count, errCount and
     * slowCount to one another.
     */
    private long count;
    private long errCount;
    /**
     * sumRt, avgRt and qps are doubles stored exactly as given; avgRt is not derived here from
     * sumRt and count.
     */
    private double sumRt;
    private double avgRt;
    private double qps;
    private long slowCount;
    private int level;
    private String grayEnv;

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getRpcType() {
        return rpcType;
    }

    public void setRpcType(int rpcType) {
        this.rpcType = rpcType;
    }

    public String getPid() {
        return pid;
    }

    public void setPid(String pid) {
        this.pid = pid;
    }

    public String getServiceType() {
        return serviceType;
    }

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public String getPpid() {
        return ppid;
    }

    public void setPpid(String ppid) {
        this.ppid = ppid;
    }

    public String getMsePid() {
        return msePid;
    }

    public void setMsePid(String msePid) {
        this.msePid = msePid;
    }

    public String getRootIp() {
        return rootIp;
    }

    public void setRootIp(String rootIp) {
        this.rootIp = rootIp;
    }

    public String getRpc() {
        return rpc;
    }

    public void setRpc(String rpc) {
        this.rpc = rpc;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getDestId() {
        return destId;
    }

    public void setDestId(String destId) {
        this.destId = destId;
    }

    public String getSqlId() {
        return sqlId;
    }

    public void setSqlId(String sqlId) {
        this.sqlId = sqlId;
    }

    public String getExcepType() {
        return excepType;
    }

    public void setExcepType(String excepType) {
        this.excepType = excepType;
    }

    public String getExcepInfo() {
        return excepInfo;
    }

    public void setExcepInfo(String excepInfo) {
        this.excepInfo = excepInfo;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }

    public long getErrCount() {
        return errCount;
    }

    public void setErrCount(long errCount) {
        this.errCount = errCount;
    }

    public double getSumRt() {
        return sumRt;
    }

    public void setSumRt(double sumRt) {
        this.sumRt = sumRt;
    }

    public double getAvgRt() {
        return avgRt;
    }

    public void setAvgRt(double avgRt) {
        this.avgRt = avgRt;
    }

    public double getQps() {
        return qps;
    }

    public void setQps(double qps) {
        this.qps = qps;
    }

    public long getSlowCount() {
        return slowCount;
    }

    public void setSlowCount(long slowCount) {
        this.slowCount = slowCount;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getGrayEnv() {
        return grayEnv;
    }

    public void setGrayEnv(String grayEnv) {
        this.grayEnv = grayEnv;
    }

    /**
     * fastjson leaves out null fields by default, so unset strings are absent from the output
     * rather than written as null. The string is built anew on every call, which costs a full
     * serialization each time the bean is printed or logged.
     */
    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
