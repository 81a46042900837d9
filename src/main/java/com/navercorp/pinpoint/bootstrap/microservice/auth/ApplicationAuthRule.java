/*
 * The latest rule sits in a volatile field, so other threads see a replacement at once.
 */
package com.navercorp.pinpoint.bootstrap.microservice.auth;

import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;

/**
 * The authentication rule in force for one protocol.
 */
public class ApplicationAuthRule {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(ApplicationAuthRule.class);

    private volatile MseServiceAuth rule;

    public void updateRule(MseServiceAuth rule) {
        this.rule = rule;
        // A null rule is stored and then throws NullPointerException here.
        LOGGER.warn("[Auth] {} rule applied", rule.getProtocol());
    }
}
