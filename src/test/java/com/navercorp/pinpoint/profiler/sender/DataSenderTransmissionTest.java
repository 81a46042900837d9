/*
 * Tests data senders taken from the agent injector that write through FileTransmissionStrategy
 * into the ats folder of a temporary output directory. Each written file holds a header and then
 * length-prefixed records, and readRecords parses both. The tests cover binary and JSON
 * serialization, a disabled sender, an unknown serialization, a failing strategy in the list, and
 * switching a sender by configuration change. Files are looked for with awaitFile before stop is
 * called, since the write may not have happened yet when send returns.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.ProvisionException;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.profiler.context.module.RaspDataSender;
import com.navercorp.pinpoint.profiler.context.module.SpanDataSender;
import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import org.junit.After;
import org.junit.Test;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DataSenderTransmissionTest {

    /**
     * The transmissions setting takes fully qualified class names, comma-separated.
     */
    private static final String FILE = "com.navercorp.pinpoint.profiler.sender.FileTransmissionStrategy";

    /**
     * Each test instance gets its own temporary directory. Creating it can throw IOException,
     * which is why the constructor declares throws Exception.
     */
    private final File out = Files.createTempDirectory("transport").toFile();

    public DataSenderTransmissionTest() throws Exception {
    }

    /**
     * The output path is held statically in PinpointArgumentAnalyzer, so it is cleared after each
     * test because every test uses its own directory.
     */
    @After
    public void resetOutputPath() {
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void dtosLandAsFramedRecordsInBinaryAndJson() throws Exception {
        // Spans are serialized as BINARY and rasp data as JSON, both going to files.
        Injector injector = TransportTestSupport.injector("profiler.output.path", out.getPath(),
                "profiler.spans.serialization", "BINARY", "profiler.spans.transmissions", FILE,
                "profiler.rasp.serialization", "JSON", "profiler.rasp.transmissions", FILE);
        DataSender spans = injector.getInstance(Key.get(DataSender.class, SpanDataSender.class));
        DataSender rasp = injector.getInstance(Key.get(DataSender.class, RaspDataSender.class));

        assertTrue(spans.send(new TResult(true).setMessage("binary")));
        assertTrue(rasp.send(new TResult(false).setMessage("json")));

        List<byte[]> binary = readRecords(awaitFile("profiler.spans."));
        List<byte[]> json = readRecords(awaitFile("profiler.rasp."));
        spans.stop();
        rasp.stop();

        assertEquals(1, binary.size());
        // The binary record decodes, through the header deserializer, back to an equal TResult.
        assertEquals(new TResult(true).setMessage("binary"),
                HeaderTBaseDeserializerFactory.DEFAULT_FACTORY.createDeserializer().deserialize(binary.get(0)));
        assertEquals(1, json.size());
        // In JSON, success false is written as 0.
        assertEquals("{\"success\":0,\"message\":\"json\"}", new String(json.get(0), "UTF-8"));
    }

    @Test
    public void disabledSenderQueuesAndWritesNothing() {
        // With spans disabled, send returns false, no sink exists, and no ats folder is created.
        ApmDataSender<?> spans = (ApmDataSender<?>) TransportTestSupport.injector("profiler.output.path", out.getPath(),
                "profiler.spans.enabled", "false", "profiler.spans.transmissions", FILE)
                .getInstance(Key.get(DataSender.class, SpanDataSender.class));

        assertFalse(spans.send(new TResult(true)));
        assertNull(spans.getSink());
        assertFalse(new File(out, "ats").exists());
    }

    @Test
    public void unknownSerializationFailsTheSender() {
        try {
            TransportTestSupport.injector("profiler.output.path", out.getPath(), "profiler.spans.serialization", "XML",
                    "profiler.spans.transmissions", FILE).getInstance(Key.get(DataSender.class, SpanDataSender.class));
            fail();
        } catch (ProvisionException e) {
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }

    @Test
    public void failingStrategyLeavesTheOthersWorking() throws Exception {
        // with a space after the comma, as lists are often written
        DataSender spans = TransportTestSupport.injector("profiler.output.path", out.getPath(),
                "profiler.spans.transmissions", "no.such.Strategy, " + FILE)
                .getInstance(Key.get(DataSender.class, SpanDataSender.class));

        // The class that does not exist fails, but the file strategy after it still writes the one
        // record.
        spans.send(new TResult(true).setMessage("first"));
        List<byte[]> records = readRecords(awaitFile("profiler.spans."));
        spans.stop();

        assertEquals(1, records.size());
    }

    @Test
    public void changedSettingsSwitchTheSenderOffAndOnAgain() throws Exception {
        ApmDataSender<?> spans = (ApmDataSender<?>) TransportTestSupport.injector("profiler.output.path", out.getPath(),
                "profiler.spans.transmissions", FILE).getInstance(Key.get(DataSender.class, SpanDataSender.class));
        Properties off = new Properties();
        off.setProperty("profiler.spans.enabled", "false");
        Properties on = new Properties();
        on.setProperty("profiler.spans.transmissions", FILE);

        spans.onConfigChange(new DefaultProfilerConfig(off));
        assertFalse(spans.send(new TResult(true).setMessage("off")));
        spans.onConfigChange(new DefaultProfilerConfig(on));
        assertTrue(spans.send(new TResult(true).setMessage("on")));
        List<byte[]> records = readRecords(awaitFile("profiler.spans."));
        spans.stop();

        assertEquals(1, records.size());
    }

    /**
     * Polls up to 100 × 50 ms = 5 s for a non-empty file in out/ats whose name starts with the
     * prefix. listFiles gives null until the folder exists, and that case is treated as no files.
     */
    private File awaitFile(String prefix) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            File[] files = new File(out, "ats").listFiles();
            for (File file : files == null ? new File[0] : files) {
                if (file.getName().startsWith(prefix) && file.length() > 0) {
                    return file;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no records of " + prefix);
    }

    /**
     * Header (start code, header size, version, type, context, timestamp), then length-framed records.
     */
    private static List<byte[]> readRecords(File file) throws Exception {
        List<byte[]> records = new ArrayList<byte[]>();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // The header size is 4 + context length + 4 + 8; the 10-byte context "app-1|null"
            // gives 26. The context has to match the agent information set in
            // TransportTestSupport.
            assertEquals(-1, in.readInt());
            byte[] context = new byte["app-1|null".length()];
            assertEquals(4 + context.length + 4 + 8, in.readInt());
            assertEquals(1, in.readInt());
            assertEquals(0, in.readInt());
            assertEquals(context.length, in.readInt());
            in.readFully(context);
            assertEquals("app-1|null", new String(context, "UTF-8"));
            // The timestamp only needs to be within a minute of now.
            assertTrue(Math.abs(System.currentTimeMillis() - in.readLong()) < 60000);
            // After the header, each record is an int length followed by that many bytes, read
            // until the file has no bytes left.
            while (in.available() > 0) {
                byte[] record = new byte[in.readInt()];
                in.readFully(record);
                records.add(record);
            }
        }
        return records;
    }
}
