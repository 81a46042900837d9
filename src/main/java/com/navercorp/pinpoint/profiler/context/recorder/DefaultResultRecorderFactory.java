/*
 * Decides which transactions record results and hands out recorders for them. iscRecordResult
 * samples by transaction sequence, createRecorderRoot gives either a fresh DefaultRecorderRoot or
 * the disabled root, and create wraps a recording root in a DefaultResultRecorder carrying the
 * application name.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.context.ResultRecorder;

public class DefaultResultRecorderFactory implements ResultRecorderFactory {
    private final int recordRate;
    private final String applicationName;

    @Inject
    public DefaultResultRecorderFactory(int recordRate, String applicationName) {
        this.recordRate = recordRate;
        this.applicationName = applicationName;
    }

    @Override
    public ResultRecorder create(RecorderRoot recorderRoot) {
        // A null root or a non-recording root, such as DISABLED_RECORDER_ROOT, gets the shared
        // no-op recorder instead of a real one.
        if (recorderRoot == null || !recorderRoot.isRecording()) {
            return EMPTY_RECORD_RESULT_RECORDER;
        }

        return new DefaultResultRecorder(recorderRoot, applicationName);
    }

    @Override
    public boolean iscRecordResult(long transactionSequence) {
        // With recordRate 10, sequences 0, 10 and 20 are recorded and 7 is not; a recordRate of
        // zero makes the modulo throw ArithmeticException.
        return (transactionSequence % recordRate) == 0;
    }

    @Override
    public RecorderRoot createRecorderRoot(boolean recordResult) {
        return recordResult ? new DefaultRecorderRoot() : RecorderRoot.DISABLED_RECORDER_ROOT;
    }
}
