/*
 * A subtype of the bootstrap PLogger that adds no methods.
 */
package com.navercorp.pinpoint.common.arms.logging;

public interface PLogger extends com.navercorp.pinpoint.bootstrap.logging.PLogger {
}
