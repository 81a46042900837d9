/*
 * Gathers recorded results from a span or span chunk into a RecordResultWriter ready for encoding.
 * saveEvent walks the span events, keeps those whose result data is a RecordEvent and returns the
 * RecorderRoot of the first such event. transition stamps this factory's application name onto
 * each kept event's meta. For a whole span, the span's own result becomes the request event and
 * its trace root supplies the cid. saveInfo then copies agent identity, codec, the shared output
 * buffer, transaction id, span id and cid; a null return means nothing recorded was found.
 */
package com.navercorp.pinpoint.profiler.context.result;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.logging.PLogger;
import com.navercorp.pinpoint.bootstrap.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.common.util.Assert;
import com.navercorp.pinpoint.profiler.context.Span;
import com.navercorp.pinpoint.profiler.context.SpanChunk;
import com.navercorp.pinpoint.profiler.context.SpanEvent;
import com.navercorp.pinpoint.profiler.context.recorder.RecorderRoot;
import com.navercorp.pinpoint.thrift.dto.TSpanEvent;
import com.navercorp.pinpoint.yittrace.codec.CodecType;
import com.navercorp.pinpoint.yittrace.codec.output.ByteOutputStreamBuffer;
import com.navercorp.pinpoint.yittrace.record.result.RecordEvent;
import com.navercorp.pinpoint.yittrace.record.result.RecordResultWriter;

import java.util.List;

public class RecordResultFactoryV1 implements RecordResultFactory {

    private static final PLogger LOGGER = PLoggerFactory.getLogger(RecordResultFactoryV1.class);

    private final String applicationName;
    private final String agentId;
    private final long agentStartTime;
    private final ServiceType applicationServiceType;
    /**
     * This same buffer instance is set on every writer the factory builds.
     */
    private final ByteOutputStreamBuffer byteOutputStreamBuffer;
    private final CodecType codecType;

    public RecordResultFactoryV1(String applicationName, String agentId,
                                  long agentStartTime, ServiceType applicationServiceType,
                                 ByteOutputStreamBuffer byteOutputStreamBuffer,
                                 CodecType codecType) {
        this.applicationName = Assert.requireNonNull(applicationName, "applicationName must not be null");
        this.agentId = Assert.requireNonNull(agentId, "agentId must not be null");
        this.agentStartTime = agentStartTime;
        this.applicationServiceType = Assert.requireNonNull(applicationServiceType, "applicationServiceType must not be null");
        this.byteOutputStreamBuffer = Assert.requireNonNull(byteOutputStreamBuffer, "byteOutputStreamBuffer must not be null");
        this.codecType = Assert.requireNonNull(codecType, "codecType must not be null");
    }

    @Override
    public RecordResultWriter create(SpanChunk spanChunk) {
        // A chunk without an event list produces no writer.
        if (!spanChunk.isSetSpanEventList()) {
            return null;
        }

        RecordResultWriter recordResult = new RecordResultWriter();
        RecorderRoot recorderRoot = saveEvent(recordResult, spanChunk.getSpanEventList());
        // No event in the chunk carried a RecordEvent, so there is nothing to write.
        if (recorderRoot == null) {
            return null;
        }
        saveInfo(recordResult, spanChunk.getTransactionId(), spanChunk.getSpanId(), recorderRoot.getCid());
        return recordResult;
    }

    @Override
    public RecordResultWriter create(Span span) {
        RecordResultWriter recordResult = new RecordResultWriter();
        // Stays null when the span has no events or none of them carried a recorded result.
        RecorderRoot recorderRoot = null;
        if (span.isSetSpanEventList()) {
            recorderRoot = saveEvent(recordResult, span.getSpanEventList());
        }

        RecordEvent recordEvent = transition(span.getResultData());

        // The span's own result takes precedence for the cid: its trace root replaces any root
        // found among the events. A span with two recorded events and a recorded request ends up
        // with both events plus the request event.
        if (recordEvent != null) {
            // The parent span id is copied only when the span has one set.
            if (span.isSetParentSpanId()) {
                recordEvent.getInfo().setParentSpanId(span.getParentSpanId());
            }

            recordResult.setRequestRecordEvent(recordEvent);
            recorderRoot = span.getTraceRoot().getRecorderRoot();
        }else if (recorderRoot == null) {
            return null;
        }

        saveInfo(recordResult, span.getTransactionId(), span.getSpanId(), recorderRoot.getCid());
        return recordResult;
    }

    private void saveInfo(RecordResultWriter recordResult, byte[] transactionId, long spanId, String cid) {
        recordResult.setCodecType(codecType);
        recordResult.setByteOutputStreamBuffer(byteOutputStreamBuffer);
        recordResult.setApplicationName(applicationName);
        recordResult.setAgentId(agentId);
        recordResult.setAgentStartTime(agentStartTime);
        // The service type is stored as its numeric code.
        recordResult.setServiceType(applicationServiceType.getCode());
        recordResult.setTransactionId(transactionId);
        recordResult.setSpanId(spanId);
        recordResult.setCid(cid);
    }

    private RecorderRoot saveEvent(RecordResultWriter recordResult, List<TSpanEvent> tSpanEvents) {
        RecorderRoot recorderRoot = null;
        for (TSpanEvent tSpanEvent : tSpanEvents) {
            // Events that are not SpanEvent instances carry no result data and are skipped.
            if (!(tSpanEvent instanceof SpanEvent)) {
                continue;
            }

            SpanEvent spanEvent = (SpanEvent) tSpanEvent;
            RecordEvent recordEvent = transition(spanEvent.getResultData());
            if (recordEvent == null) {
                continue;
            }

            // Only the first recording event's root is kept; roots of later events are not
            // consulted.
            if (recorderRoot == null) {
                recorderRoot = spanEvent.getTraceRoot().getRecorderRoot();
            }

            recordResult.addToSpanRecordEvents(recordEvent);
        }
        return recorderRoot;
    }

    private RecordEvent transition(RecordData recordData) {
        // RecordData not backed by a RecordEvent, such as EMPTY_RECORD_DATA, counts as no result.
        if (recordData == null || !(recordData instanceof RecordEvent)) {
            return null;
        }
        RecordEvent recordEvent = (RecordEvent) recordData;
        // The event is changed in place, and this overwrites any application name
        // DefaultResultRecorder set earlier with this factory's name.
        recordEvent.getMeta().setApplicationName(applicationName);
        return recordEvent;
    }
}
