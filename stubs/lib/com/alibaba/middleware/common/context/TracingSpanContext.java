package com.alibaba.middleware.common.context;

import com.alibaba.middleware.common.common.KVPair;

import java.util.List;

/**
 * Stand-in for the tracing client's view of an entry span (outside library that no registry serves).
 * Each inner list of the user data is one scenario of the span.
 */
public interface TracingSpanContext {

    String getAgentId();

    short getServiceType();

    int getRpcType();

    String getParentApplicationName();

    String getRpc();

    String getEndPoint();

    String getParentRpcName();

    boolean isException();

    String getExcepType();

    String getExcepInfo();

    int getElapsed();

    int getStatusCode();

    String getStatusCodeName();

    List<List<KVPair>> getUserData();
}
