/*
 * Checks how the log client pushes batches to an in-process push server whose printed output is
 * captured. The first test checks that one failed protobuf encoding makes the client fall back to
 * JSON for good. The second checks that after too many rejected pushes it stops sending. Each test
 * first resends a batch until its line shows up, so the client is known to reach the server. After
 * that, sendLokiQuietly is expected to have finished its push when it returns, since the output is
 * read right after the call.
 */
package com.alibaba.apm.arms.logger.loki;

import com.google.protobuf.Timestamp;
import com.grafana.loki.entry.Entry;
import com.grafana.loki.logproto.Logproto;
import com.grafana.loki.server.LokiPushServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class LokiClientTest {

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private LokiPushServer server;
    private LokiClient client;

    @Before
    public void setUp() throws Exception {
        server = new LokiPushServer(0, new PrintStream(output, true, "UTF-8"));
        server.start();
        // The push tenant is built from these two values: "user" and "region" give
        // user_agent-logs-region, as the first test expects.
        client = new LokiClient("user", "region", "127.0.0.1:" + server.getPort());
        client.start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void afterAFailedEncodingBatchesGoAsJson() throws Exception {
        Batch unencodable = new Batch() {
            @Override
            public byte[] encode() throws IOException {
                // This IOException from encode is what makes the client switch to a JSON body.
                throw new IOException("no codec");
            }
        };
        unencodable.add(entry("first line"));
        String received = sendUntilReceived(unencodable, "first line");
        assertTrue(received, received.contains("push (json) from tenant user_agent-logs-region"));
        assertTrue(received, received.contains("logType=\"plog\"}"));

        Batch encodable = new Batch();
        encodable.add(entry("second line"));
        // The batch is sent once and read right away. It encodes fine, yet no protobuf push may
        // appear, so the JSON choice sticks.
        client.sendLokiQuietly(encodable);
        received = output.toString("UTF-8");
        assertTrue(received, received.contains("second line"));
        assertFalse(received, received.contains("push (protobuf)"));
    }

    @Test
    public void moreThanThirtyFailedPushesStopSending() throws Exception {
        Batch good = new Batch();
        good.add(entry("good line"));
        sendUntilReceived(good, "good line");
        Batch undecodable = new Batch() {
            @Override
            public byte[] encode() {
                // These bytes cannot be decompressed as snappy by the server, so every push of
                // this batch is rejected.
                return "not snappy".getBytes();
            }
        };

        for (int i = 0; i < 40; i++) {
            client.sendLokiQuietly(undecodable);
        }
        Batch later = new Batch();
        later.add(entry("later line"));
        client.sendLokiQuietly(later);

        String received = output.toString("UTF-8");
        Matcher rejected = Pattern.compile("rejected push").matcher(received);
        int count = 0;
        while (rejected.find()) {
            count++;
        }
        // Only 32 rejections appear for 40 sends, so sending stops before the loop ends, and the
        // later good batch never arrives.
        assertEquals(received, 32, count);
        assertFalse(received, received.contains("later line"));
    }

    private static Entry entry(String line) {
        Logproto.Entry entry = Logproto.Entry.newBuilder()
                .setTimestamp(Timestamp.newBuilder().setSeconds(System.currentTimeMillis() / 1000)).setLine(line).build();
        return new Entry(Constants.getOrInitLabels(), entry);
    }

    private String sendUntilReceived(Batch batch, String line) throws Exception {
        // The same batch is resent each round, so its line may appear more than once. It tries up
        // to 100 rounds, 50 ms apart.
        for (int round = 0; round < 100; round++) {
            client.sendLokiQuietly(batch);
            String received = output.toString("UTF-8");
            if (received.contains(line)) {
                return received;
            }
            Thread.sleep(50);
        }
        fail("'" + line + "' did not reach the log server: " + output.toString("UTF-8"));
        return null;
    }
}
