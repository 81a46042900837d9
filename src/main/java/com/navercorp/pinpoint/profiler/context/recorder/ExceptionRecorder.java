package com.navercorp.pinpoint.profiler.context.recorder;

/**
 * Turns a throwable into the ids of its cached type, stack trace and message.
 */
public interface ExceptionRecorder {

    RecordResult recordException(Throwable throwable);
}
