package com.navercorp.pinpoint.bootstrap.context;

import com.navercorp.pinpoint.common.trace.ServiceType;

import java.util.List;

/**
 * A database the application connects to, as parsed from its connection URL.
 */
public interface DatabaseInfo {

    List<String> getHost();

    String getMultipleHost();

    String getDatabaseId();

    String getUrl();

    ServiceType getType();
}
