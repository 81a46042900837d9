/*
 * Mutable value used as the key of one service's metadata. equals and hashCode use the same five
 * fields and allow nulls, so instances work as keys in hash-based maps and sets.
 */
package com.navercorp.pinpoint.profiler.microservice;

import java.util.Objects;

/**
 * The key of one service's metadata: type, side, service name, version and group.
 */
public class MetadataIdentity {

    private String serviceType;
    private String side;
    private String serviceName;
    private String version;
    private String group;

    public void setServiceType(String serviceType) {
        this.serviceType = serviceType;
    }

    public void setSide(String side) {
        this.side = side;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setGroup(String group) {
        this.group = group;
    }

    /**
     * Uses instanceof, so a subclass instance can equal a base one. Two identities whose fields
     * are all null are equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof MetadataIdentity)) {
            return false;
        }
        MetadataIdentity that = (MetadataIdentity) o;
        return Objects.equals(serviceType, that.serviceType) && Objects.equals(side, that.side)
                && Objects.equals(serviceName, that.serviceName)
                && Objects.equals(version, that.version) && Objects.equals(group, that.group);
    }

    /**
     * Changing any field through a setter after the object is stored in a HashMap or HashSet
     * changes this hash, and the entry can no longer be found.
     */
    @Override
    public int hashCode() {
        return Objects.hash(serviceType, side, serviceName, version, group);
    }
}
