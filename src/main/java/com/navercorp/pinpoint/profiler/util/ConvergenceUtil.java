/*
 * Normalizes an RPC name in two stages. Rule-based convergence uses the configured prefix, suffix
 * and substring lists. Automatic convergence is tried only when those rules left the name
 * unchanged and autoConvergence is true.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.common.arms.util.ConvergenceV4;

public class ConvergenceUtil {


    private static ConvergenceV4 convergenceV4 = new ConvergenceV4();

    public static String convergence(String rpcName,boolean autoConvergence) {
        String preDealUrl = convergenceV4.bottomConvergence(rpcName, DefaultProfilerConfig.STARTS_STR_LIST, DefaultProfilerConfig.ENDS_STR_LIST, DefaultProfilerConfig.CONTAINS_STR_LIST);
        String convergenceRpc = preDealUrl;
        // An equal result means no configured rule changed the name.
        if (preDealUrl.equals(rpcName) && autoConvergence) {
            convergenceRpc = convergenceV4.convergence(rpcName);
        }
        return convergenceRpc;
    }
}
