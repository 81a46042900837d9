/*
 * Wraps a list of SpanStatInfo entries with the agent and app identity and license keys. Entries
 * are appended one at a time, and the whole batch renders as JSON through fastjson.
 */
package com.navercorp.pinpoint.bootstrap.microservice.observable;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.List;

/**
 * A batch of SpanStatInfo with the identity of the application that sends it.
 */
public class SpanStatInfoBatch {

    private String agentId;
    private String licenseKey;
    private String mseAppId;
    private String mseLicenseKey;
    /**
     * Created empty and with no setter, so the list is never null. It is a plain ArrayList, so
     * appends from several threads need outside locking. getSpanStatBatch returns this same list.
     */
    private List<SpanStatInfo> spanStatBatch = new ArrayList<SpanStatInfo>();

    public String getAgentId() {
        return agentId;
    }

    public void setAgentId(String agentId) {
        this.agentId = agentId;
    }

    public String getLicenseKey() {
        return licenseKey;
    }

    public void setLicenseKey(String licenseKey) {
        this.licenseKey = licenseKey;
    }

    public String getMseAppId() {
        return mseAppId;
    }

    public void setMseAppId(String mseAppId) {
        this.mseAppId = mseAppId;
    }

    public String getMseLicenseKey() {
        return mseLicenseKey;
    }

    public void setMseLicenseKey(String mseLicenseKey) {
        this.mseLicenseKey = mseLicenseKey;
    }

    public List<SpanStatInfo> getSpanStatBatch() {
        return spanStatBatch;
    }

    /**
     * fastjson treats this as a getter too, so the JSON carries a spanStatBatchSize key beside the
     * list itself.
     */
    public int getSpanStatBatchSize() {
        return spanStatBatch.size();
    }

    public void addToSpanStatBatch(SpanStatInfo spanStatInfo) {
        spanStatBatch.add(spanStatInfo);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
