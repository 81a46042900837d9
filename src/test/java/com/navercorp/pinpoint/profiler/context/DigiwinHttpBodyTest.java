/*
 * Checks the Digiwin HTTP body path in two ways. The first goes through the agent's module, whose
 * body sender writes JSON files to a temp folder. The second uses a
 * DefaultDigiwinHttpBodyDataHolder built by hand on thread-local binders, with a sender that
 * appends to a list. With a trace bound, close sends a request record and a response record that
 * carries the status code and an errorApp taken from the response's errorCode. Without a trace,
 * close sends nothing but still clears the per-thread values. After each test, resetOutputPath
 * sets the analyzer's static output path back to null.
 */
package com.navercorp.pinpoint.profiler.context;

import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.context.Trace;
import com.navercorp.pinpoint.bootstrap.context.TraceId;
import com.navercorp.pinpoint.bootstrap.plugin.http.digiwin.DigiwinHttpBodyContext;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.profiler.context.module.DigiwinHttpBodyDataSender;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import com.navercorp.pinpoint.thrift.dto.TDigiwinHttpBody;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DigiwinHttpBodyTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Every record that the hand-built holder sends lands here; send returns what add returns.
     */
    private final List<TDigiwinHttpBody> sent = new ArrayList<TDigiwinHttpBody>();
    /**
     * The test sets path and requestSize directly and leaves traceBinder empty, so the holder runs
     * without a trace.
     */
    private final Binder<Trace> traceBinder = new ThreadLocalBinder<Trace>();
    private final Binder<Long> requestSize = new ThreadLocalBinder<Long>();
    private final Binder<String> path = new ThreadLocalBinder<String>();
    private final DefaultDigiwinHttpBodyDataHolder holder = new DefaultDigiwinHttpBodyDataHolder(new DataSender<TDigiwinHttpBody>() {
        @Override
        public boolean send(TDigiwinHttpBody data) {
            return sent.add(data);
        }

        @Override
        public void stop() {
        }
    }, path, traceBinder, new DefaultProfilerConfig(new Properties()), new ThreadLocalBinder<Integer>(),
            requestSize, new ThreadLocalBinder<Boolean>(), new ThreadLocalBinder<byte[]>());

    @After
    public void resetOutputPath() {
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void recordedRequestAndResponseAreSentAsBodyRecords() throws Exception {
        Properties settings = new Properties();
        // Makes the sender for profiler.digiwin.httpbody. write JSON records into the temp folder.
        ModuleTestSupport.jsonFileSender(settings, "profiler.digiwin.httpbody.", folder.getRoot());
        Injector injector = ModuleTestSupport.injector(settings);
        DigiwinHttpBodyContext context = injector.getInstance(DigiwinHttpBodyContext.class);
        // Binds a trace with transaction tx-1 and span 7 to this thread through the same
        // Binder<Trace> that the context reads.
        injector.getInstance(Key.get(new TypeLiteral<Binder<Trace>>() { })).get().set(trace("tx-1", 7));

        context.setFiled("digiwinRequestPathThreadBinder", "/orders");
        context.logRequestType(1);
        context.logRequestBodySize(12L);
        byte[] body = "{\"errorCode\":\"ORDER-0001\"}".getBytes("UTF-8");
        context.logResponseValue(body, 0, body.length);
        context.logResponseBodySize(body.length);
        // Closing with status 500 sends both records; the sender writes to file asynchronously.
        context.close(500);

        // Waits up to 10 s for the response record and only then stops the sender.
        String output = ModuleTestSupport.waitForOutput(folder.getRoot(), "\"statusCode\":500");
        injector.getInstance(Key.get(DataSender.class, DigiwinHttpBodyDataSender.class)).stop();
        // The request record: the trace's ids, bodySize 12 from logRequestBodySize, a default
        // application name because none is set, the path and request type 1.
        assertTrue(output, output.contains("{\"traceId\":\"tx-1\",\"spanId\":7,\"bodySize\":12,"
                + "\"applicationName\":\"unknown_applicationName\",\"requestPath\":\"/orders\",\"requestType\":1}"));
        // The response record's bodySize is the length of the response bytes, and it carries
        // status 500.
        assertTrue(output, output.contains("\"bodySize\":" + body.length + ",\"applicationName\":\"unknown_applicationName\","
                + "\"requestPath\":\"/orders\",\"statusCode\":500,"));
        // errorApp is the part of errorCode before the dash, so ORDER-0001 gives ORDER.
        assertTrue(output, output.contains("\"errorApp\":\"ORDER\"}"));
        // close also cleared the path that was set through setFiled.
        assertNull(context.getFiled("digiwinRequestPathThreadBinder", String.class));
    }

    @Test
    public void withoutTraceNothingIsSentAndTheRequestValuesAreCleared() {
        path.get().set("/orders");
        requestSize.get().set(30L);
        // Nothing is bound to traceBinder, so close has no trace to send with.
        holder.logResponseSize(5);
        holder.close(200);

        assertTrue(sent.isEmpty());
        assertNull(path.get().get());
        assertNull(requestSize.get().get());
        // The response size that logResponseSize stored in the holder's thread-local is cleared as
        // well.
        assertNull(holder.digiwinResponseBodySizeThradLocal.get());
    }

    /**
     * A minimal trace whose ids are the given values and whose start time is the current time.
     */
    private static Trace trace(final String transactionId, final long spanId) {
        final TraceId traceId = new TraceId() {
            @Override
            public String getTransactionId() {
                return transactionId;
            }

            @Override
            public long getSpanId() {
                return spanId;
            }
        };
        return new Trace() {
            @Override
            public TraceId getTraceId() {
                return traceId;
            }

            @Override
            public long getStartTime() {
                return System.currentTimeMillis();
            }
        };
    }
}
