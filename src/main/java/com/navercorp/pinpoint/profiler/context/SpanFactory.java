package com.navercorp.pinpoint.profiler.context;

/**
 * Makes the spans of the trace engine; the engine that fills them is not part of this build.
 */
public class SpanFactory {
}
