package com.navercorp.pinpoint.collector;

import com.navercorp.pinpoint.thrift.dto.TResult;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseDeserializerFactory;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializer;
import com.navercorp.pinpoint.thrift.io.HeaderTBaseSerializerFactory;

import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.thrift.TBase;

/**
 * Stand-in for the collector, the outside server the agent's TcpDataSender talks to. It listens on 127.0.0.1,
 * reads each frame (4-byte length, header-serialized DTO), prints the DTO it decoded and answers with a frame
 * holding a TResult: success when it could decode the DTO, else failure with the reason.
 *
 * Start: java -cp target/test-classes:target/profiler-agent.jar com.navercorp.pinpoint.collector.CollectorStandIn PORT
 */
public class CollectorStandIn implements Closeable {

    private final ServerSocket serverSocket;
    private final PrintStream out;

    public CollectorStandIn(int port, PrintStream out) throws IOException {
        this.serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        this.out = out;
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                accept();
            }
        }, "collector-stand-in");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int getPort() {
        return serverSocket.getLocalPort();
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                final Socket socket = serverSocket.accept();
                Thread connection = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        serve(socket);
                    }
                }, "collector-stand-in-connection");
                connection.setDaemon(true);
                connection.start();
            } catch (IOException e) {
                if (!serverSocket.isClosed()) {
                    out.println("accept failed: " + e);
                }
            }
        }
    }

    private void serve(Socket socket) {
        HeaderTBaseDeserializer deserializer = HeaderTBaseDeserializerFactory.DEFAULT_FACTORY.createDeserializer();
        HeaderTBaseSerializer serializer = HeaderTBaseSerializerFactory.DEFAULT_FACTORY.createSerializer();
        try {
            DataInputStream input = new DataInputStream(socket.getInputStream());
            DataOutputStream output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
            while (true) {
                byte[] request = new byte[input.readInt()];
                input.readFully(request);
                TResult result = new TResult();
                try {
                    TBase<?, ?> dto = deserializer.deserialize(request);
                    out.println("received " + dto.getClass().getSimpleName() + " " + dto);
                    result.setSuccess(true);
                } catch (Exception e) {
                    out.println("could not decode " + request.length + " bytes: " + e.getMessage());
                    result.setSuccess(false);
                    result.setMessage("could not decode: " + e.getMessage());
                }
                byte[] reply = serializer.serialize(result);
                output.writeInt(reply.length);
                output.write(reply);
                output.flush();
            }
        } catch (EOFException e) {
            // the agent closed the connection
        } catch (Exception e) {
            out.println("connection failed: " + e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignore) {
                // closing anyway
            }
        }
    }

    @Override
    public void close() throws IOException {
        serverSocket.close();
    }

    public static void main(String[] args) throws Exception {
        CollectorStandIn collector = new CollectorStandIn(Integer.parseInt(args[0]), System.out);
        System.out.println("collector stand-in listening on 127.0.0.1:" + collector.getPort());
        Thread.currentThread().join();
    }
}
