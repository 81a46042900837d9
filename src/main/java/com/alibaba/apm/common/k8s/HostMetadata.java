package com.alibaba.apm.common.k8s;

/**
 * The cloud host the application runs on.
 */
public interface HostMetadata {

    String getHostName();

    String getZoneId();

    String getInstanceType();

    String getPrivateIp();
}
