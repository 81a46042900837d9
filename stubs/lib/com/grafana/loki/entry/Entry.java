package com.grafana.loki.entry;

import com.grafana.loki.logproto.Logproto;

import java.util.Map;

/**
 * Stand-in for the Loki client library's entry: one log line (push-protocol entry) with the labels of its stream.
 */
public class Entry {

    private final Map<String, String> labels;
    private final Logproto.Entry entry;

    public Entry(Map<String, String> labels, Logproto.Entry entry) {
        this.labels = labels;
        this.entry = entry;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public Logproto.Entry getEntry() {
        return entry;
    }
}
