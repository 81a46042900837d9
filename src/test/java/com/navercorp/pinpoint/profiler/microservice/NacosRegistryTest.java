/*
 * Exercises the "nacos" Registry from SpringBootRegistry's factory against a local Nacos HTTP
 * server and naming client, both printing into one shared buffer. @BeforeClass starts them once
 * for the whole class, points NacosNamingServiceWrapper at the server's port through a system
 * property, sets the static app name and id, and builds an injector. The tests add and remove
 * instances through the server's HTTP instance endpoint and observe the resulting endpoint lists
 * through Listener. @AfterClass closes both and resets the static values.
 */
package com.navercorp.pinpoint.profiler.microservice;

import com.navercorp.pinpoint.bootstrap.microservice.registry.NotifyListener;
import com.navercorp.pinpoint.bootstrap.microservice.registry.Registry;
import com.navercorp.pinpoint.bootstrap.microservice.registry.RegistryFactory;
import com.navercorp.pinpoint.bootstrap.microservice.registry.SpringBootRegistry;
import com.navercorp.pinpoint.bootstrap.microservice.xds.Endpoint;
import com.navercorp.pinpoint.bootstrap.util.NetworkUtils;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.nacos.NacosNamingStandIn;
import com.navercorp.pinpoint.nacos.NacosServerStandIn;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class NacosRegistryTest {

    /**
     * One buffer is shared by the server, the naming client and both tests, so text asserted in
     * one test can come from anything earlier in the class.
     */
    private static final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    private static NacosServerStandIn server;
    private static NacosNamingStandIn naming;
    private static Registry registry;

    @BeforeClass
    public static void registryOfTheStartedFactory() throws Exception {
        server = new NacosServerStandIn(0, new PrintStream(printed, true, "UTF-8"));
        naming = new NacosNamingStandIn(server, new PrintStream(printed, true, "UTF-8"));
        System.setProperty(NacosNamingServiceWrapper.SERVER_ADDR_KEY, "127.0.0.1:" + server.getPort());
        ArmsApmConstants.mscAppName = "orders";
        ArmsApmConstants.mscAppId = "orders-app";
        // The instance returned here is not kept; the test only needs the injector to create a
        // RegistryFactory before the next line asks SpringBootRegistry for one.
        ModuleTestSupport.injector(new Properties()).getInstance(RegistryFactory.class);
        registry = SpringBootRegistry.getRegistryFactory().newRegistry("nacos");
    }

    @AfterClass
    public static void reset() {
        // The naming client is closed before the server it talks to.
        naming.close();
        server.close();
        System.clearProperty(NacosNamingServiceWrapper.SERVER_ADDR_KEY);
        ArmsApmConstants.mscAppName = "";
        ArmsApmConstants.mscAppId = "";
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void instanceRegistersOnceAndASubscriptionSeesAnotherInstanceComeAndGo() throws Exception {
        assertTrue(registry.isAvailable());
        // The registered address is expected to be this host's IP with port 8080.
        String address = NetworkUtils.getHostIp() + ":8080";
        // Registering twice must print only one "registered" line. The pipe is escaped because
        // split takes a regular expression, in which | means alternation.
        registry.doRegister();
        registry.doRegister();
        assertEquals(printed(), 1, printed().split("registered public\\|DEFAULT_GROUP@@orders " + address).length - 1);
        assertTrue(printed(), printed().contains("\"__micro.service.app.id__\":\"orders-app\""));
        // An instance without env tags is expected to carry the env value "[]" in its metadata.
        assertTrue(printed(), printed().contains("\"__micro.service.env__\":\"[]\""));

        Listener listener = new Listener();
        // The listener is subscribed before the instance is added, so it sees the change as a
        // notification.
        registry.doSubscribe("payments", listener);
        instance("POST", "payments", "10.0.0.9", "{\"__micro.service.env__\":\"gray\",\"__micro.service.app.id__\":\"pay-app\"}");
        Endpoint endpoint = listener.next(1).get(0);
        assertEquals("payments", endpoint.getServiceName());
        // Port 9000 is the port that the instance helper always registers.
        assertEquals("10.0.0.9:9000", endpoint.getHost() + ":" + endpoint.getPort());
        assertEquals("pay-app", endpoint.getAppId());
        assertEquals("gray", endpoint.getTag());
        // Deleting the instance is expected to produce a notification with an empty list.
        instance("DELETE", "payments", "10.0.0.9", null);
        listener.next(0);

        registry.doUnregister();
        // contains matches text literally, so the pipe needs no escaping here.
        assertTrue(printed(), printed().contains("deregistered public|DEFAULT_GROUP@@orders " + address));
    }

    @Test
    public void serviceSubscribedAgainAfterUnsubscribeIsWatchedByTheNewListener() throws Exception {
        Listener first = new Listener();
        registry.doSubscribe("stock", first);
        // After unsubscribing and subscribing again, changes must reach only the second listener.
        registry.doUnsubscribe("stock", first);
        Listener second = new Listener();
        registry.doSubscribe("stock", second);

        instance("POST", "stock", "10.0.0.7", "{\"other\":\"x\"}");
        Endpoint endpoint = second.next(1).get(0);
        // Metadata without the app id and env keys gives null for both fields.
        assertNull(endpoint.getAppId());
        assertNull(endpoint.getTag());
        // The first listener must have received nothing after it was unsubscribed.
        assertTrue(first.lists.isEmpty());
        // The instance is removed so that no instance remains on the shared server after this
        // test.
        instance("DELETE", "stock", "10.0.0.7", null);
    }

    private static String printed() throws Exception {
        return printed.toString("UTF-8");
    }

    /**
     * Adds (POST) or removes (DELETE) an instance on the server, always at port 9000 with
     * ephemeral=false. Metadata is URL-encoded and left out when it is null. getResponseCode sends
     * the request, and anything other than 200 fails the test.
     */
    private static void instance(String method, String service, String ip, String metadata) throws Exception {
        String query = "serviceName=" + service + "&ip=" + ip + "&port=9000&ephemeral=false"
                + (metadata == null ? "" : "&metadata=" + URLEncoder.encode(metadata, "UTF-8"));
        HttpURLConnection connection = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getPort()
                + "/nacos/v1/ns/instance?" + query).openConnection();
        connection.setRequestMethod(method);
        assertEquals(200, connection.getResponseCode());
        connection.disconnect();
    }

    /**
     * Collects every notified list in a blocking queue so the test thread can wait for them.
     */
    private static class Listener implements NotifyListener {
        final BlockingQueue<List<Endpoint>> lists = new LinkedBlockingQueue<List<Endpoint>>();

        @Override
        public void notify(List<Endpoint> endpoints) {
            lists.add(endpoints);
        }

        /**
         * The first instance list of the given size told within 15 s.
         */
        List<Endpoint> next(int size) throws InterruptedException {
            // Each poll waits only for the time left before the 15 s deadline. Once that time runs
            // out, poll returns null if the queue is empty, and the loop ends.
            long end = System.currentTimeMillis() + 15000;
            List<Endpoint> endpoints;
            while ((endpoints = lists.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
                // Lists of any other size are skipped, so intermediate notifications do not fail
                // the wait.
                if (endpoints.size() == size) {
                    return endpoints;
                }
            }
            throw new AssertionError("no list of " + size + " instances");
        }
    }
}
