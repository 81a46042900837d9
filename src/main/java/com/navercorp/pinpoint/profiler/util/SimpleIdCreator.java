/*
 * Identity IdCreator that returns its input unchanged as the id, or null with a warning when the
 * input is null.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

/**
 * 消息头中的Id设置为入参
 *
 *
 */
public class SimpleIdCreator implements IdCreator {
    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass().getSimpleName());

    @Override
    public String generateId(String params) {
        if (params == null) {
            logger.warn("Can't generate an Id since no input is provided.");
            return null;
        }
        return params;
    }
}
