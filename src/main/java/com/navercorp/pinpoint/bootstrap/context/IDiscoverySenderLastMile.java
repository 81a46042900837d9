package com.navercorp.pinpoint.bootstrap.context;

import org.apache.thrift.TBase;

/**
 * Reports the remote resources (e.g. databases) the application calls.
 */
public interface IDiscoverySenderLastMile {

    Object getDiscoveryInfo(DatabaseInfo databaseInfo);

    void offerLastMileReport(TBase report);

    String getResourceIDFromDiscoveryInfo(Object report);
}
