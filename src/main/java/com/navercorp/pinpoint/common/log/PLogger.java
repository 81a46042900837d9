/*
 * Agent-side logger type with the methods of the bootstrap logging PLogger that it extends.
 */
package com.navercorp.pinpoint.common.log;

public interface PLogger extends com.navercorp.pinpoint.bootstrap.logging.PLogger {
}
