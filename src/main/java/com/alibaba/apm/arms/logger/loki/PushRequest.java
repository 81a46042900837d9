/*
 * A plain holder for a JSON push body: a request has a list of streams, each stream has a label
 * text and its entries, and each entry has a timestamp and a line, both kept as strings.
 */
package com.alibaba.apm.arms.logger.loki;

import java.util.ArrayList;
import java.util.List;

/**
 * Body of the JSON push: streams of text labels, each with its entries (time and line).
 */
public class PushRequest {

    /**
     * Null until setStreams is called.
     */
    private List<Stream> streams;

    public List<Stream> getStreams() {
        return streams;
    }

    public void setStreams(List<Stream> streams) {
        this.streams = streams;
    }

    public static class Stream {

        private String labels;
        /**
         * Has no setter: callers fill the stream by adding to the list that getEntries returns.
         */
        private final List<Entry> entries = new ArrayList<Entry>();

        public String getLabels() {
            return labels;
        }

        public void setLabels(String labels) {
            this.labels = labels;
        }

        public List<Entry> getEntries() {
            return entries;
        }
    }

    public static class Entry {

        private final String ts;
        private final String line;

        public Entry(String ts, String line) {
            this.ts = ts;
            this.line = line;
        }

        public String getTs() {
            return ts;
        }

        public String getLine() {
            return line;
        }
    }
}
