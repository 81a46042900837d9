package com.navercorp.pinpoint.bootstrap.microservice.registry;

/**
 * A service registry: registers this application and subscribes to other services.
 */
public interface Registry {

    boolean isAvailable();

    void doRegister();

    void doUnregister();

    void doSubscribe(String serviceName, NotifyListener listener);

    void doUnsubscribe(String serviceName, NotifyListener listener);
}
