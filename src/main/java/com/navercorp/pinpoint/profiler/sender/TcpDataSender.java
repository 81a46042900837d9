/*
 * Callers enqueue Request objects through send or the request overloads. The executor's thread
 * then calls sendPacket, which serializes the DTO, exchanges one frame with the collector and
 * reports the result to the request's listener, if any. socket, output and input are used by that
 * thread and cleared by stop through closeSocket. A request rejected by the queue still reaches
 * its listener as a failure.
 */
package com.navercorp.pinpoint.profiler.sender;

import com.google.inject.Inject;
import com.navercorp.pinpoint.bootstrap.config.ProfilerConfig;
import com.navercorp.pinpoint.common.log.PLogger;
import com.navercorp.pinpoint.common.log.PLoggerFactory;
import com.navercorp.pinpoint.rpc.DefaultFuture;
import com.navercorp.pinpoint.rpc.FutureListener;
import com.navercorp.pinpoint.rpc.ResponseMessage;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

import org.apache.thrift.TBase;
import org.apache.thrift.TException;

/**
 * Sends DTOs to the collector over TCP (profiler.collector.ip, profiler.collector.tcp.port). Each message is a
 * frame: its length (4 bytes, big-endian) and the header-serialized DTO. The collector answers every frame with a
 * frame holding a header-serialized TResult, which request(dto, listener) hands to the listener. One thread sends
 * the queued messages in order over one connection, opened when needed and again after a failure.
 */
public class TcpDataSender extends AbstractDataSender<TcpDataSender.Request> implements EnhancedDataSender<TBase<?, ?>> {

    public static final String COLLECTOR_IP_KEY = "profiler.collector.ip";
    public static final String COLLECTOR_PORT_KEY = "profiler.collector.tcp.port";

    private static final PLogger logger = PLoggerFactory.getLogger(TcpDataSender.class);

    private static final int DEFAULT_RETRY_COUNT = 3;
    /**
     * At most 1024 requests wait. When the queue is full, enqueue fails the new request at once.
     */
    private static final int QUEUE_SIZE = 1024;
    /**
     * Used both as the connect timeout and as the read timeout, so a collector that never answers
     * fails an attempt after about 3 s.
     */
    private static final int TIMEOUT_MILLIS = 3000;

    private final String host;
    private final int port;
    private final HeaderTBaseSerializer serializer = HeaderTBaseSerializerFactory.DEFAULT_FACTORY.createSerializer();
    private final AsyncQueueingExecutor<Request> executor;

    /**
     * volatile because stop clears it from another thread. output and input are replaced only
     * together with it, when a connection opens.
     */
    private volatile Socket socket;
    private DataOutputStream output;
    private DataInputStream input;

    @Inject
    public TcpDataSender(ProfilerConfig profilerConfig) {
        this.host = profilerConfig.readString(COLLECTOR_IP_KEY, "");
        // With the empty-host and -1 defaults, exchange refuses to connect and fails every
        // attempt.
        this.port = profilerConfig.readInt(COLLECTOR_PORT_KEY, -1);
        this.executor = createAsyncQueueingExecutor(QUEUE_SIZE, "TcpDataSender");
        logger.info("collector sender to {}:{}", host, port);
    }

    @Override
    public boolean send(TBase<?, ?> data) {
        // send makes only one attempt, because retryCount 0 means no retries.
        return enqueue(new Request(data, 0, null));
    }

    @Override
    public boolean request(TBase<?, ?> data) {
        // The default gives up to four attempts: the first plus three retries.
        return request(data, DEFAULT_RETRY_COUNT);
    }

    @Override
    public boolean request(TBase<?, ?> data, int retryCount) {
        return enqueue(new Request(data, retryCount, null));
    }

    @Override
    public boolean request(TBase<?, ?> data, FutureListener<ResponseMessage> listener) {
        // With a listener, only one attempt is made.
        return enqueue(new Request(data, 0, listener));
    }

    private boolean enqueue(Request request) {
        if (executor.offer(request)) {
            return true;
        }
        // A rejected request still reaches its listener as a failure, so the listener is always
        // called.
        request.complete(null, new IOException("collector sender queue full or stopped"));
        return false;
    }

    @Override
    protected void sendPacket(Request request) {
        byte[] bytes;
        try {
            bytes = serializer.serialize(request.data);
        } catch (TException e) {
            logger.warn("cannot serialize {}: {}", request.data, e.getMessage());
            request.complete(null, e);
            return;
        }
        IOException failure = null;
        // attempt runs from 0 to retryCount inclusive, so retryCount 3 gives 4 tries. Each failure
        // closes the socket, so the next try reconnects.
        for (int attempt = 0; attempt <= request.retryCount; attempt++) {
            try {
                request.complete(exchange(bytes), null);
                return;
            } catch (IOException e) {
                failure = e;
                closeSocket();
            }
        }
        // Only the last failure is logged and reported. Earlier ones are dropped.
        logger.warn("sending {} to collector {}:{} failed: {}", request.data.getClass().getSimpleName(), host, port, failure);
        request.complete(null, failure);
    }

    private byte[] exchange(byte[] bytes) throws IOException {
        // Connects on the first message and again after any failure has closed the socket.
        if (socket == null) {
            if (host.isEmpty() || port <= 0) {
                throw new IOException("collector address not set (" + COLLECTOR_IP_KEY + ", " + COLLECTOR_PORT_KEY + ")");
            }
            Socket newSocket = new Socket();
            newSocket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            newSocket.setSoTimeout(TIMEOUT_MILLIS);
            output = new DataOutputStream(new BufferedOutputStream(newSocket.getOutputStream()));
            input = new DataInputStream(newSocket.getInputStream());
            // socket is set only after the connect and both streams succeed, so a failed connect
            // leaves it null and the next attempt starts over.
            socket = newSocket;
        }
        // Frame layout: a 4-byte big-endian length, then the bytes. For example, a 300-byte DTO is
        // written as 00 00 01 2C followed by the 300 bytes.
        output.writeInt(bytes.length);
        output.write(bytes);
        // The stream is buffered, so without this flush the frame could stay unsent while the read
        // below waits for a reply.
        output.flush();
        // The reply length is read the same way. A stream closed mid-reply ends readFully with
        // EOFException, which counts as a failed attempt.
        byte[] reply = new byte[input.readInt()];
        input.readFully(reply);
        return reply;
    }

    private void closeSocket() {
        // Takes and clears the field first, so the sender thread sees null and reconnects while
        // this call closes the old socket.
        Socket current = socket;
        socket = null;
        if (current != null) {
            try {
                current.close();
            } catch (IOException ignore) {
                // closing anyway
            }
        }
    }

    @Override
    public void stop() {
        // Closing the socket first makes a blocked read in the sender thread fail, so the
        // executor's join is not held up by the network.
        closeSocket();
        executor.stop();
    }

    /**
     * One queued message: the DTO, how many extra attempts it gets, and an optional listener for
     * the reply.
     */
    static final class Request {
        private final TBase<?, ?> data;
        private final int retryCount;
        private final FutureListener<ResponseMessage> listener;

        Request(TBase<?, ?> data, int retryCount, FutureListener<ResponseMessage> listener) {
            this.data = data;
            this.retryCount = retryCount;
            this.listener = listener;
        }

        /**
         * A null listener means nobody waits for the reply. A listener error is caught and logged,
         * so it cannot end the sender thread.
         */
        void complete(byte[] reply, Throwable cause) {
            if (listener == null) {
                return;
            }
            try {
                listener.onComplete(cause == null ? DefaultFuture.success(new ResponseMessage(reply))
                        : DefaultFuture.<ResponseMessage>failure(cause));
            } catch (Throwable t) {
                logger.warn("listener of {} failed: {}", data, t);
            }
        }
    }
}
