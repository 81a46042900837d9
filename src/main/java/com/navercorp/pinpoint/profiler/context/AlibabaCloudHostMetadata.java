/*
 * Immutable value object for host data: all ten strings are final and set once by the constructor.
 * Four of them are exposed through the HostMetadata getters; instanceId, mac, serialNumber,
 * account, imageId and regionId appear only in toString.
 */
package com.navercorp.pinpoint.profiler.context;

import com.alibaba.apm.common.k8s.HostMetadata;

/**
 * The cloud host as its metadata server describes it; every field is null when it is unknown.
 */
public class AlibabaCloudHostMetadata implements HostMetadata {

    private final String hostName;
    private final String instanceId;
    private final String instanceType;
    private final String mac;
    private final String serialNumber;
    private final String account;
    private final String imageId;
    private final String regionId;
    private final String zoneId;
    private final String privateIp;

    public AlibabaCloudHostMetadata() {
        // Delegates with ten nulls, the state used when no metadata is known.
        this(null, null, null, null, null, null, null, null, null, null);
    }

    /**
     * Ten parameters of the same type: swapping two of them still compiles, so callers must keep
     * this order exactly.
     */
    public AlibabaCloudHostMetadata(String hostName, String instanceId, String instanceType, String mac, String serialNumber,
                                    String account, String imageId, String regionId, String zoneId, String privateIp) {
        this.hostName = hostName;
        this.instanceId = instanceId;
        this.instanceType = instanceType;
        this.mac = mac;
        this.serialNumber = serialNumber;
        this.account = account;
        this.imageId = imageId;
        this.regionId = regionId;
        this.zoneId = zoneId;
        this.privateIp = privateIp;
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public String getZoneId() {
        return zoneId;
    }

    @Override
    public String getInstanceType() {
        return instanceType;
    }

    @Override
    public String getPrivateIp() {
        return privateIp;
    }

    @Override
    public String toString() {
        // Null fields print as "null"; every field goes into the text.
        return "AlibabaCloudHostMetadata{hostName=" + hostName + ", instanceId=" + instanceId + ", instanceType=" + instanceType
                + ", mac=" + mac + ", serialNumber=" + serialNumber + ", account=" + account + ", imageId=" + imageId
                + ", regionId=" + regionId + ", zoneId=" + zoneId + ", privateIp=" + privateIp + "}";
    }
}
