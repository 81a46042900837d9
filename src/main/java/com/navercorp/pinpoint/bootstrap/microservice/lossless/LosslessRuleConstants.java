/*
 * Shared holder for the lossless rule in force and the text that means enabled.
 */
package com.navercorp.pinpoint.bootstrap.microservice.lossless;

public class LosslessRuleConstants {

    public static final String OPEN = "true";

    public static volatile LossLessRule LOSS_LESS_RULE;
}
