/*
 * Groups log entries into protobuf streams keyed by a text form of their label map, so entries
 * whose labels render the same share one stream. add fills the streams; getStreams and encode read
 * them later and can be called again after more adds. encode wraps every stream in one push
 * request and snappy-compresses its serialized bytes. For each stream key, originalLabels keeps
 * the label map of the entry that created the stream, so a caller holding only the label text can
 * get the map back.
 */
package com.alibaba.apm.arms.logger.loki;

import com.grafana.loki.entry.Entry;
import com.grafana.loki.logproto.Logproto;
import org.xerial.snappy.Snappy;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Log entries grouped into streams by their labels, encoded as a snappy-compressed protobuf push request.
 */
public class Batch {

    /**
     * Insertion order makes getStreams and encode list streams in the order their first entry
     * arrived.
     */
    private final Map<String, Logproto.Stream.Builder> streams = new LinkedHashMap<String, Logproto.Stream.Builder>();
    /**
     * Filled only when a stream is created, so a later entry whose labels render to the same text
     * never replaces the stored map.
     */
    private final Map<String, Map<String, String>> originalLabels = new HashMap<String, Map<String, String>>();

    public void add(Entry entry) {
        // The key sorts labels by name, so maps holding the same pairs in any order land in the
        // same stream.
        String labels = labelString(entry.getLabels());
        Logproto.Stream.Builder stream = streams.get(labels);
        if (stream == null) {
            stream = Logproto.Stream.newBuilder().setLabels(labels);
            streams.put(labels, stream);
            originalLabels.put(labels, entry.getLabels());
        }
        stream.addEntries(entry.getEntry());
    }

    /**
     * The streams by their label text, e.g. {appId="a", logType="plog"}.
     */
    public Map<String, Logproto.Stream> getStreams() {
        // Builders stay open, so each call builds fresh snapshots that include entries added since
        // the last call.
        Map<String, Logproto.Stream> built = new LinkedHashMap<String, Logproto.Stream>();
        for (Map.Entry<String, Logproto.Stream.Builder> stream : streams.entrySet()) {
            built.put(stream.getKey(), stream.getValue().build());
        }
        return built;
    }

    /**
     * The label map a stream's label text was made from.
     */
    public Map<String, String> getOriginalLabel(String labels) {
        return originalLabels.get(labels);
    }

    public byte[] encode() throws IOException {
        Logproto.PushRequest request = Logproto.PushRequest.newBuilder().addAllStreams(getStreams().values()).build();
        // The whole serialized request is compressed in one block.
        return Snappy.compress(request.toByteArray());
    }

    private static String labelString(Map<String, String> labels) {
        StringBuilder text = new StringBuilder("{");
        // Sorting by key makes the text stable, e.g. {logType=x, appId=y} gives {appId=y,
        // logType=x}; values are appended as given, and an empty map gives {}.
        for (Map.Entry<String, String> label : new TreeMap<String, String>(labels).entrySet()) {
            // Length above 1 means a pair already follows the opening brace, so the separator goes
            // only between pairs.
            if (text.length() > 1) {
                text.append(", ");
            }
            text.append(label.getKey()).append('=').append(label.getValue());
        }
        return text.append('}').toString();
    }
}
