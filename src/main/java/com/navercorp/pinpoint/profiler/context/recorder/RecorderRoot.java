/*
 * Per-trace state shared by the result recorders: a sequence that numbers recorded results, a
 * recording flag and a cid. DISABLED_RECORDER_ROOT is the non-recording variant; its sequence is
 * -1, its cid is always null and setCid discards the value.
 */
package com.navercorp.pinpoint.profiler.context.recorder;

public interface RecorderRoot {
    RecorderRoot DISABLED_RECORDER_ROOT = new RecorderRoot() {

        @Override
        public int nextSequence() {
            return -1;
        }

        @Override
        public boolean isRecording() {
            return false;
        }

        @Override
        public String getCid() {
            return null;
        }

        @Override
        public void setCid(String cid) {
            //EMPTY
        }

    };

    int nextSequence();

    boolean isRecording();

    String getCid();

    void setCid(String cid);
}
