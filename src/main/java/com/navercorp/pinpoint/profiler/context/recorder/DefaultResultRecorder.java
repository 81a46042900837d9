/*
 * Records a call's result into the current trace. record picks either the span recorder or the
 * current span event recorder and creates a RecordEventData whose id comes from the shared
 * RecorderRoot's next sequence. It stores that id as the RECORD_RESULT_INDEX attribute, attaches
 * the data as the result and stamps the application name on it. The same RecorderRoot holds the
 * cid read by hasCid and written by recordCid.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.ResultRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanEventRecorder;
import com.navercorp.pinpoint.bootstrap.context.SpanRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.common.trace.AnnotationKey;
import com.navercorp.pinpoint.profiler.context.result.RecordEventData;

public class DefaultResultRecorder implements ResultRecorder {
    private final RecorderRoot recorderRoot;
    private final String applicationName;
    
    public DefaultResultRecorder(RecorderRoot recorderRoot, String applicationName) {
        this.recorderRoot = recorderRoot;
        this.applicationName = applicationName;
    }

    /**
     * A missing recorder yields null, which makes record skip setting the application name and
     * return null to its caller.
     */
    private RecordData recordResult(SpanRecorder spanRecorder) {
        if (spanRecorder == null) {
            return null;
        }

        RecordData recordData = createData();
        spanRecorder.recordAttribute(AnnotationKey.RECORD_RESULT_INDEX, recordData.getId());
        spanRecorder.recordResult(recordData);
        return recordData;
    }

    private RecordData recordResult(SpanEventRecorder spanEventRecorder) {
        if (spanEventRecorder == null) {
            return null;
        }

        RecordData recordData = createData();
        spanEventRecorder.recordAttribute(AnnotationKey.RECORD_RESULT_INDEX, recordData.getId());
        spanEventRecorder.recordResult(recordData);
        return recordData;
    }

    @Override
    public boolean hasCid() {
        return recorderRoot.getCid() != null;
    }

    @Override
    public void recordCid(String cid) {
        recorderRoot.setCid(cid);
    }

    @Override
    public RecordData record(Trace trace, boolean isEvent) {
        RecordData recordData;
        // isEvent chooses the innermost active span event; otherwise the result is attached to the
        // span itself.
        if (isEvent) {
            recordData = recordResult(trace.currentSpanEventRecorder());
        } else {
            recordData = recordResult(trace.getSpanRecorder());
        }
        if (recordData != null) {
            recordData.setAppName(applicationName);
        }
        return recordData;
    }

    private RecordData createData() {
        RecordData data = new RecordEventData();
        // nextSequence returns an int that is narrowed to short before being stored, so only its
        // low 16 bits survive; a sequence of 32768 becomes id -32768.
        data.setId((short) recorderRoot.nextSequence());
        return data;
    }

    @Override
    public boolean recording() {
        // Always true, in contrast with the no-op recorder in ResultRecorderFactory, whose
        // recording returns false.
        return true;
    }
}
