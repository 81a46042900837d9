package com.alibaba.apm.common.k8s;

/**
 * The Kubernetes pod the application runs in.
 */
public interface K8SMetadata {

    String getPodUID();

    String getPodName();

    String getPodIp();
}
