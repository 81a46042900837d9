/*
 * Holds the record of one traced entry call: the caller, the called rpc name, the outcome codes
 * and exception, scenario data, five untyped extra slots and three lists of FastCompass counters.
 * It is a plain mutable bean: no field is final or volatile and no method synchronizes, so a span
 * filled on one thread and read on another needs some other happens-before edge, such as a handoff
 * through a concurrent queue. Getters return the stored objects themselves and setters store what
 * they are given without copying, so a list or map passed in stays shared with the caller.
 */
package com.navercorp.pinpoint.profiler.context;

import com.alibaba.metrics.FastCompass;
import com.navercorp.pinpoint.thrift.dto.TExceptionInfo;
import com.navercorp.pinpoint.thrift.dto.TScenarioTag;

import java.util.List;
import java.util.Map;

/**
 * An entry call traced by the agent: who called what, how it ended, and the compasses that count it.
 */
public class Span {

    private String agentId;
    /**
     * The service type code; TraceUtil.getRpcType divides it by 100 to get the rpc type, e.g. 6012
     * gives 60, and a short holds codes only up to 32767.
     */
    private short serviceType;
    private String parentApplicationName;
    private String rpc;
    private String convergenceRpcName;
    private String parentRpcName;
    private String endPoint;
    private TExceptionInfo exceptionInfo;
    private int errCode;
    private int elapsed;
    private int statusCode;
    private Map<String, String> userData;
    private String scenarioValues;
    private Map<String, List<TScenarioTag>> scenarioTags;
    /**
     * Untyped slots: a reader must know what the writer stored and cast it, and each slot is null
     * until its setter runs.
     */
    private Object additional1;
    private Object additional2;
    private Object additional3;
    private Object additional4;
    private Object additional5;
    /**
     * Three separate counter lists; each is null until it is set, so readers must check for null
     * before iterating.
     */
    private List<FastCompass> compass;
    private List<FastCompass> mseCompass;
    private List<FastCompass> scenarioCompass;

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public short getServiceType() {
        return serviceType;
    }

    public void setServiceType(short serviceType) {
        this.serviceType = serviceType;
    }

    public String getParentApplicationName() {
        return parentApplicationName;
    }

    public String getRpc() {
        return rpc;
    }

    public void setRpc(String rpc) {
        this.rpc = rpc;
    }

    public String getConvergenceRpcName() {
        return convergenceRpcName;
    }

    public void setConvergenceRpcName(String convergenceRpcName) {
        this.convergenceRpcName = convergenceRpcName;
    }

    public String getParentRpcName() {
        return parentRpcName;
    }

    public String getEndPoint() {
        return endPoint;
    }

    public TExceptionInfo getExceptionInfo() {
        return exceptionInfo;
    }

    public void setExceptionInfo(TExceptionInfo exceptionInfo) {
        this.exceptionInfo = exceptionInfo;
    }

    public int getErrCode() {
        return errCode;
    }

    public int getElapsed() {
        return elapsed;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /**
     * Reads 0 until it is set, so a span whose status was never recorded compares unequal to every
     * HTTP code such as 200.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public Map<String, String> getUserData() {
        return userData;
    }

    public String getScenarioValues() {
        return scenarioValues;
    }

    public void setScenarioValues(String scenarioValues) {
        this.scenarioValues = scenarioValues;
    }

    public Map<String, List<TScenarioTag>> getScenarioTags() {
        return scenarioTags;
    }

    public Object getAdditional1() {
        return additional1;
    }

    public void setAdditional1(Object additional1) {
        this.additional1 = additional1;
    }

    public Object getAdditional2() {
        return additional2;
    }

    public void setAdditional2(Object additional2) {
        this.additional2 = additional2;
    }

    public Object getAdditional3() {
        return additional3;
    }

    public void setAdditional3(Object additional3) {
        this.additional3 = additional3;
    }

    public Object getAdditional4() {
        return additional4;
    }

    public void setAdditional4(Object additional4) {
        this.additional4 = additional4;
    }

    public Object getAdditional5() {
        return additional5;
    }

    public void setAdditional5(Object additional5) {
        this.additional5 = additional5;
    }

    public List<FastCompass> getCompass() {
        return compass;
    }

    /**
     * Stores the caller's list itself, so later adds or removes through that list show up in
     * getCompass.
     */
    public void setCompass(List<FastCompass> compass) {
        this.compass = compass;
    }

    public List<FastCompass> getMseCompass() {
        return mseCompass;
    }

    public void setMseCompass(List<FastCompass> mseCompass) {
        this.mseCompass = mseCompass;
    }

    public List<FastCompass> getScenarioCompass() {
        return scenarioCompass;
    }

    public void setScenarioCompass(List<FastCompass> scenarioCompass) {
        this.scenarioCompass = scenarioCompass;
    }

    /**
     * Counts the scenario tag groups (the map's keys), not the tags: two keys holding three tags
     * each give 2, and a null map gives 0.
     */
    public int getScenarioTagsSize() {
        return scenarioTags == null ? 0 : scenarioTags.size();
    }
}
