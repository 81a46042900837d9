package com.alibaba.apm.common.model;

/**
 * The span handed to the thread profiler's hooks.
 */
public class SpanContext {
}
