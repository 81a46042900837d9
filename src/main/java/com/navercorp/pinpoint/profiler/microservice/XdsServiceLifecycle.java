/*
 * Start and stop hooks for the xDS endpoint client, implemented over gRPC and over REST.
 */
package com.navercorp.pinpoint.profiler.microservice;

/**
 * @description 控制xds-client 启动和停止
 */
public interface XdsServiceLifecycle {

    void start();

    void stop();
}
