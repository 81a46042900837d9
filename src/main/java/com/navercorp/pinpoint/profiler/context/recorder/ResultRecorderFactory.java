/*
 * Contract for deciding whether a transaction records results and for building per-trace roots and
 * recorders, plus shared no-op objects used when recording is off. EMPTY_RESULT_RECORDER_FACTORY
 * never samples, always returns DISABLED_RECORDER_ROOT and always returns
 * EMPTY_RECORD_RESULT_RECORDER. That recorder's record returns EMPTY_RECORD_DATA, so every path
 * through these no-op objects gives a non-null value, and recording() distinguishes the inert
 * objects from real ones.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

import com.navercorp.pinpoint.bootstrap.context.RecordData;
import com.navercorp.pinpoint.bootstrap.context.ResultRecorder;
import com.navercorp.pinpoint.bootstrap.context.Trace;

public interface ResultRecorderFactory {

    /**
     * Every setter discards its input; getId reports 0 and throwableData returns null. Because it
     * is not a RecordEvent, RecordResultFactoryV1.transition treats it as no result.
     */
    RecordData EMPTY_RECORD_DATA = new RecordData() {

        @Override
        public void setId(int id) {

        }

        @Override
        public int getId() {
            return 0;
        }

        @Override
        public void setNextSpanId(long spanId) {

        }

        @Override
        public void setDataType(short dataType) {

        }

        @Override
        public void setApi(String api) {

        }

        @Override
        public void setThrowable(Throwable throwable) {

        }

        @Override
        public Object throwableData(Throwable throwable) {
            return null;
        }

        @Override
        public void setArgs(Class<?>[] argTypes, Object... args) {

        }

        @Override
        public void setResult(Object result) {

        }

        @Override
        public void setReturnType(String returnType) {

        }

        @Override
        public void setAppName(String appName) {

        }

        @Override
        public boolean recording() {
            return false;
        }

        @Override
        public void initMetaBytes() {
            //EMPTY
        }

    };
    /**
     * hasCid reports true, so a caller that records a cid only when none is present does nothing
     * here; recordCid ignores its argument anyway.
     */
    ResultRecorder EMPTY_RECORD_RESULT_RECORDER = new ResultRecorder() {

        @Override
        public boolean recording() {
            return false;
        }

        @Override
        public boolean hasCid() {
            return true;
        }

        @Override
        public void recordCid(String cid) {
            //EMPTY
        }

        @Override
        public RecordData record(Trace trace, boolean isEvent) {
            return EMPTY_RECORD_DATA;
        }

    };

    /**
     * The default implementation returns true for every sequence divisible by its record rate; the
     * empty factory always returns false.
     */
    boolean iscRecordResult(long transactionSequence);

    /**
     * true yields a recording root in the default implementation, while false, or any call on the
     * empty factory, yields DISABLED_RECORDER_ROOT.
     */
    RecorderRoot createRecorderRoot(boolean recordResult);

    ResultRecorderFactory EMPTY_RESULT_RECORDER_FACTORY = new ResultRecorderFactory() {
        @Override
        public boolean iscRecordResult(long transactionSequence) {
            return false;
        }

        @Override
        public RecorderRoot createRecorderRoot(boolean recordResult) {
            return RecorderRoot.DISABLED_RECORDER_ROOT;
        }

        @Override
        public ResultRecorder create(RecorderRoot recorderRoot) {
            return EMPTY_RECORD_RESULT_RECORDER;
        }
    };

    /**
     * The default implementation accepts a null root and answers it with
     * EMPTY_RECORD_RESULT_RECORDER.
     */
    ResultRecorder create(RecorderRoot recorderRoot);

}
