/*
 * Declares one operation that collects information about the traces currently active.
 */
package com.navercorp.pinpoint.profiler.context.active;

import java.util.List;

public interface ActiveTraceLocator {

    List<ActiveTraceInfo> collect();

}
