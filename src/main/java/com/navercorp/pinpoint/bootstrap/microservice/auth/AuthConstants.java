/*
 * Two shared rule holders created at class load, each empty until updateRule is called.
 */
package com.navercorp.pinpoint.bootstrap.microservice.auth;

public class AuthConstants {

    public static final ApplicationAuthRule dubboApplicationRule = new ApplicationAuthRule();

    public static final ApplicationAuthRule scApplicationRule = new ApplicationAuthRule();
}
