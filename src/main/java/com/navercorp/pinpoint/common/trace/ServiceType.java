package com.navercorp.pinpoint.common.trace;

/**
 * Kind of a traced service or resource, e.g. a database type.
 */
public interface ServiceType {

    String getName();
}
