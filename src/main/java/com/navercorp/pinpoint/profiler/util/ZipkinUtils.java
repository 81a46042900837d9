/*
 * Derives Zipkin-style trace ids by hashing agent id, start time and sequence to a long, then
 * rendering it as 16 hex characters.
 */
package com.navercorp.pinpoint.profiler.util;

import com.navercorp.pinpoint.common.util.TransactionIdUtils;

import zipkin.internal.Util;

public class ZipkinUtils {

    public static String ZipkinTransactionId(String agent, long agentStartTime, long sequence) {
        long traceId = TransactionIdUtils.hashTransactionId(agent, agentStartTime, sequence);
        return zipkinHexId(traceId);
    }

    public static String zipkinHexId(long id) {
        // Sixteen characters hold all 64 bits at four bits per hex digit.
        char[] result = new char[16];

        Util.writeHexLong(result, 0, id);
        return new String(result);
    }

}
