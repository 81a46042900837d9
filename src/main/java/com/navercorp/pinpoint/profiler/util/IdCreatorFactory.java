/*
 * Factory that always hands out an MD5-based IdCreator; the logger field is per instance and
 * unused by the static method.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;

public class IdCreatorFactory {
    protected final PLogger logger = PLoggerFactory.getLogger(this.getClass().getSimpleName());

    public static IdCreator create() {
        return new IdCreatorUsingMD5();
    }
}
