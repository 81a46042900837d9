/*
 * Builds a RecordResultWriter from a finished span or span chunk that carries recorded call
 * results.
 */
package com.navercorp.pinpoint.profiler.context.result;

import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanChunk;
import com.navercorp.pinpoint.yittrace.record.result.RecordResultWriter;

public interface RecordResultFactory {

    RecordResultWriter create(SpanChunk spanChunk);

    RecordResultWriter create(Span span);

}
