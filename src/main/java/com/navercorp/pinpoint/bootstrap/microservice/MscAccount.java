package com.navercorp.pinpoint.bootstrap.microservice;

/**
 * The user account the config server pushes for this licence key.
 */
public class MscAccount {
}
