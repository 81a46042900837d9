package com.navercorp.pinpoint.profiler.sender;

import com.navercorp.pinpoint.collector.CollectorStandIn;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.rpc.Future;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import org.junit.After;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class TcpDataSenderTest {

    /**
     * One slot suffices because each test makes one request. ArrayBlockingQueue.add throws if a
     * second completion arrives while the slot is full.
     */
    private final BlockingQueue<Future<ResponseMessage>> replies = new ArrayBlockingQueue<Future<ResponseMessage>>(1);
    private final FutureListener<ResponseMessage> listener = new FutureListener<ResponseMessage>() {
        @Override
        public void onComplete(Future<ResponseMessage> future) {
            replies.add(future);
        }
    };

    /**
     * Clears the statically held output path between tests.
     */
    @After
    public void resetOutputPath() {
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void requestReachesTheCollectorAndTheListenerGetsItsReply() throws Exception {
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try (CollectorStandIn collector = new CollectorStandIn(0, new PrintStream(printed, true, "UTF-8"))) {
            EnhancedDataSender sender = collectorSender(collector.getPort());

            assertTrue(sender.request(new TResult(true).setMessage("ping"), listener));
            // poll returns null on timeout, which assertNotNull reports.
            Future<ResponseMessage> future = replies.poll(10, TimeUnit.SECONDS);
            sender.stop();

            assertNotNull(future);
            assertTrue(future.isSuccess());
            // The reply decodes to TResult(true) with no message, so it is not an echo of the
            // "ping" that was sent.
            assertEquals(new TResult(true), HeaderTBaseDeserializerFactory.DEFAULT_FACTORY.createDeserializer()
                    .deserialize(future.getResult().getMessage()));
            assertTrue(printed.toString("UTF-8"), printed.toString("UTF-8").contains("received TResult TResult(success:true, message:ping)"));
        }
    }

    @Test
    public void unreachableCollectorFailsTheFuture() throws Exception {
        int closedPort;
        // The port is bound and then closed, so nothing is listening on it when the sender
        // connects.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        EnhancedDataSender sender = collectorSender(closedPort);

        sender.request(new TResult(true), listener);
        Future<ResponseMessage> future = replies.poll(10, TimeUnit.SECONDS);
        sender.stop();

        assertFalse(future.isSuccess());
        assertTrue(future.getCause() instanceof java.net.ConnectException);
    }

    private static EnhancedDataSender collectorSender(int port) {
        return TransportTestSupport.injector("profiler.collector.ip", "127.0.0.1",
                "profiler.collector.tcp.port", String.valueOf(port)).getInstance(EnhancedDataSender.class);
    }
}
