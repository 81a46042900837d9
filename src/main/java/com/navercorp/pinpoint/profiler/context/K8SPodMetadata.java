package com.navercorp.pinpoint.profiler.context;

import com.alibaba.apm.common.k8s.K8SMetadata;

/**
 * The Kubernetes pod of this program: its uid (from the settings), name and IP; the uid is empty
 * outside Kubernetes.
 */
public class K8SPodMetadata implements K8SMetadata {

    private final String podUID;
    private final String podName;
    private final String podIp;

    public K8SPodMetadata(String podUID, String podName, String podIp) {
        this.podUID = podUID;
        this.podName = podName;
        this.podIp = podIp;
    }

    @Override
    public String getPodUID() {
        return podUID;
    }

    @Override
    public String getPodName() {
        return podName;
    }

    @Override
    public String getPodIp() {
        return podIp;
    }
}
