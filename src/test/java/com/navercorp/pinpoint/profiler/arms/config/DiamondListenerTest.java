/*
 * Starts one full application context for the whole class, wired to a config server and an object
 * store on free ports, then publishes JSON to the server and checks how the agent reacts. start
 * writes a copy of agent/arms-agent.config that points at the server's port and at an output path
 * in a temp folder, overrides the global ArmsApmConstants, and registers a listener that records
 * every pushed Properties in told. The tests check five reactions: a sender switch and the stack
 * depth change; heap and debug orders write files named after their dumpId; profiler files are
 * uploaded only for this agent; defined methods are encoded on reload; and gray switches are
 * replaced on each push. All tests share the started context and the static state, and stop shuts
 * both down and restores them. Pushes arrive asynchronously, so the tests poll with waitFor
 * instead of asserting at once.
 */
package com.navercorp.pinpoint.profiler.arms.config;

import com.google.inject.Key;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.ConfigFactory;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.DiamondProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.GlobalProfilerConfig;
import com.navercorp.pinpoint.bootstrap.config.listener.DiamondChangeListener;
import com.navercorp.pinpoint.common.arms.eagleeye.EagleEyeCoreUtils;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.nacos.NacosServerStandIn;
import com.navercorp.pinpoint.oss.ObjectStorageStandIn;
import com.navercorp.pinpoint.profiler.AgentInformation;
import com.navercorp.pinpoint.profiler.context.module.DefaultApplicationContext;
import com.navercorp.pinpoint.profiler.context.module.SpanDataSender;
import com.navercorp.pinpoint.profiler.sender.ApmDataSender;
import com.navercorp.pinpoint.profiler.sender.DataSender;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The config listener as the start creates it, against the config-server and object-storage stand-ins.
 */
public class DiamondListenerTest {

    /**
     * The local address; heap and debug orders act only when their ip equals this, as the second
     * test checks against 10.255.255.1.
     */
    private static final String IP = EagleEyeCoreUtils.getLocalAddress();
    private static final String APP = "demo-app";
    /**
     * The listener registered in start adds a clone of each pushed Properties here, and tests read
     * the last entry; copy-on-write lets the pushing thread add while a test thread reads.
     */
    private static final List<Properties> told = new CopyOnWriteArrayList<Properties>();

    private static NacosServerStandIn configServer;
    private static ObjectStorageStandIn storage;
    private static File agentDir;
    private static DiamondProfilerConfig config;
    private static DefaultApplicationContext context;
    /**
     * Holds agentDir, appId, regionId and userId from before start, in that order, and stop
     * restores them by index; ossEndpoint is not saved and is set to empty instead.
     */
    private static String[] savedConstants;

    @BeforeClass
    public static void start() throws Exception {
        // Port 0 lets each server take a free port, which is read back through getPort.
        configServer = new NacosServerStandIn(0, System.out);
        storage = new ObjectStorageStandIn(0, System.out);
        agentDir = Files.createTempDirectory("agent").toFile();
        Properties settings = new Properties();
        // The path is relative, so the tests must run from the folder that contains
        // agent/arms-agent.config.
        InputStream in = new FileInputStream("agent/arms-agent.config");
        settings.load(in);
        in.close();
        // The shipped settings are kept, except that the config endpoint port is sent to the
        // server above and output goes into the temp folder.
        settings.setProperty("profiler.acm.endpoint.port", String.valueOf(configServer.getPort()));
        settings.setProperty("profiler.output.path", new File(agentDir, "output").getPath());
        File configFile = new File(agentDir, "arms-agent.config");
        OutputStream out = new FileOutputStream(configFile);
        settings.store(out, null);
        out.close();

        // Saved before the overrides below. agentDir makes the agent write its logs/ folder inside
        // the temp folder, and ossEndpoint sends uploads to the local object store.
        savedConstants = new String[]{ArmsApmConstants.agentDir, ArmsApmConstants.appId, ArmsApmConstants.regionId, ArmsApmConstants.userId};
        ArmsApmConstants.agentDir = agentDir.getPath();
        ArmsApmConstants.appId = "demo@app";
        ArmsApmConstants.regionId = "local";
        ArmsApmConstants.userId = "demo";
        ArmsApmConstants.ossEndpoint = "127.0.0.1:" + storage.getPort();

        // The listener is added before the context starts, so every push that the started context
        // delivers ends up in told.
        config = ConfigFactory.load(configFile.getPath());
        config.addListener(new DiamondChangeListener() {
            @Override
            public void action(Properties properties, Map<String, Object> set) {
                told.add((Properties) properties.clone());
            }
        });
        // APP is the name that the published data ids carry, as in arms.trace.demo-app, and it
        // comes back as pinpoint.applicationName in the first test.
        AgentInformation agentInformation = new AgentInformation("demo-agent", "demo@app", APP, "1", "", "", "", "", APP, null);
        context = new DefaultApplicationContext(new AgentOption(config), agentInformation);
        // The tests publish only after this call and rely on the context having subscribed to the
        // config server by then.
        context.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        // The context is closed first, so nothing uses the config clients while they are shut down
        // below.
        context.close();
        // a later start without a config server would otherwise keep using these closed clients
        for (String name : new String[]{"ARMS_CONFIG_SERVICE", "MICRO_SERVICE_CONFIG_SERVICE"}) {
            // Both fields are private statics of NacosConfigFactory; each client that is not null
            // is shut down, and the field is set to null.
            java.lang.reflect.Field service = NacosConfigFactory.class.getDeclaredField(name);
            service.setAccessible(true);
            if (service.get(null) != null) {
                ((com.alibaba.nacos.api.config.ConfigService) service.get(null)).shutDown();
            }
            service.set(null, null);
        }
        // The servers stop and the globals go back; isVPC, the diamond-connected flag and
        // stackTraceNum are set to fixed values, so a later class does not see the 4 that the
        // first test sets.
        configServer.close();
        storage.stop();
        ArmsApmConstants.agentDir = savedConstants[0];
        ArmsApmConstants.appId = savedConstants[1];
        ArmsApmConstants.regionId = savedConstants[2];
        ArmsApmConstants.userId = savedConstants[3];
        ArmsApmConstants.ossEndpoint = "";
        ConfigFactory.isVPC = false;
        GlobalProfilerConfig.setDiamondConnected(false);
        DefaultProfilerConfig.stackTraceNum = 1;
    }

    @Test
    public void publishedSettingsChangeTheAgentAndTellItsListeners() throws Exception {
        // This is the span sender bound under SpanDataSender; it starts enabled, and the push
        // below turns it off.
        final ApmDataSender<?> spans = (ApmDataSender<?>) context.getInjector().getInstance(Key.get(DataSender.class, SpanDataSender.class));
        assertTrue(spans.enabled());

        // Published to arms.trace.demo-app in group "local", the regionId set in start. The nested
        // JSON is flattened to dotted keys, as asserted below. The empty defined block is kept
        // because reload returns null without it, as the fourth test shows.
        configServer.publish("arms.trace." + APP, "local", null,
                "{\"profiler\":{\"spans\":{\"enabled\":false},\"exception\":{\"stacktrace\":4},\"defined\":{}}}");

        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !spans.enabled();
            }
        });
        // The flattened setting reaches the config itself and the copy that the listener got. That
        // copy also carries pinpoint.applicationName, and exception.stacktrace becomes the static
        // stackTraceNum.
        assertFalse(config.readBoolean("profiler.spans.enabled", true));
        assertEquals("false", told.get(told.size() - 1).getProperty("profiler.spans.enabled"));
        assertEquals("demo-app", told.get(told.size() - 1).getProperty("pinpoint.applicationName"));
        assertEquals(4, DefaultProfilerConfig.stackTraceNum);
    }

    @Test
    public void ordersRunOnlyForThisHostAndWhileFresh() throws Exception {
        // The fresh orders use now as their timestamp, and heap-old is 61000 ms older, which is
        // treated as stale.
        long now = System.currentTimeMillis();
        // First round: a heap order for this host whose dumpId leads out of logs/, and a debug
        // order for another ip. The asserts at the end show that neither one wrote a file.
        configServer.publish("arms.intactheap." + APP, "local", null, "[" + order(IP, now, "../heap-outside") + "]");
        configServer.publish("arms.trace." + APP + ".debug", "local", null,
                "{\"enable\":true,\"ip\":\"10.255.255.1\",\"dumpId\":\"debug-other-host\",\"key\":\"k\"}");
        // The pause gives the first pair time to be delivered before the same data ids are
        // overwritten.
        Thread.sleep(1000);
        // Of the three heap orders, only heap-fresh has both this host's ip and a recent
        // timestamp.
        configServer.publish("arms.intactheap." + APP, "local", null, "["
                + order("10.255.255.1", now, "heap-other-host") + ","
                + order(IP, now - 61000, "heap-old") + ","
                + order(IP, now, "heap-fresh") + "]");
        // A debug order for this host; the file named after its dumpId gets the key as its
        // content, as asserted below.
        configServer.publish("arms.trace." + APP + ".debug", "local", null,
                "{\"enable\":true,\"ip\":\"" + IP + "\",\"dumpId\":\"debug-here\",\"key\":\"the key\"}");

        // This is logs/ under the temp agentDir set in start.
        final File logs = new File(agentDir, "logs");
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return new File(logs, "heap-fresh").exists() && new File(logs, "debug-here").exists();
            }
        });
        assertEquals("the key", new String(Files.readAllBytes(new File(logs, "debug-here").toPath()), "UTF-8"));
        assertFalse(new File(logs, "heap-other-host").exists());
        assertFalse(new File(logs, "heap-old").exists());
        assertFalse(new File(agentDir, "heap-outside").exists());
        assertFalse(new File(logs, "debug-other-host").exists());
    }

    @Test
    public void profilerFileIsUploadedOnceAndOnlyByItsAgent() throws Exception {
        // Profiler file names carry the agent's UUID, and only the file with this agent's UUID is
        // uploaded.
        String uuid = context.getInjector().getInstance(AgentOption.class).getUUId();
        final File mine = new File(agentDir, "profile-" + uuid + ".html");
        Files.write(mine.toPath(), "flame".getBytes("UTF-8"));
        File other = new File(agentDir, "profile-other-agent.html");
        Files.write(other.toPath(), "other".getBytes("UTF-8"));

        // The order for the other agent's file goes first; after the pause, the order for this
        // agent's file goes to path p1.
        configServer.publish("arms.arthas." + APP, "local", null, uploadOrder(other, "p1"));
        Thread.sleep(1000);
        configServer.publish("arms.arthas." + APP, "local", null, uploadOrder(mine, "p1"));
        waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return storage.get("/p1/" + mine.getName()) != null;
            }
        });
        // A second order for the same file to p2, followed by 1.5 s of waiting; the asserts show
        // that the file was uploaded only once, to p1.
        configServer.publish("arms.arthas." + APP, "local", null, uploadOrder(mine, "p2"));
        Thread.sleep(1500);

        assertArrayEquals("flame".getBytes("UTF-8"), storage.get("/p1/" + mine.getName()));
        assertNull(storage.get("/p1/" + other.getName()));
        assertNull(storage.get("/p2/" + mine.getName()));
    }

    @Test
    public void reloadEncodesDefinedMethodsAndNeedsTheDefinedBlock() {
        // The listener comes from the injector, so it is the same instance that the running
        // context uses.
        DiamondListener listener = context.getInjector().getInstance(DiamondListener.class);
        // Each method becomes name&enable&entry&, then each tag followed by $, then |. Traced
        // here: a.B.c&true&false&x$y$| and then d.E.f&false&true&|.
        Properties properties = listener.reload(config, "{\"profiler\":{\"defined\":{\"method\":["
                + "{\"methodFullName\":\"a.B.c\",\"enable\":true,\"entry\":false,\"tags\":[\"x\",\"y\"]},"
                + "{\"methodFullName\":\"d.E.f\",\"enable\":false,\"entry\":true}]}}}");
        assertEquals("a.B.c&true&false&x$y$|d.E.f&false&true&|", properties.getProperty("profiler.defined.method"));

        // Without a profiler.defined block, reload returns null and the quantile key never reaches
        // the config.
        assertNull(listener.reload(config, "{\"profiler\":{\"quantile\":{\"enable\":true}}}"));
        assertNull(config.readString("profiler.quantile.enable", null));
    }

    @Test
    public void grayPushReplacesTheGraySwitchesAndAnEmptyOneClearsThem() {
        DiamondListener listener = context.getInjector().getInstance(DiamondListener.class);
        // Each push replaces the whole gray map, so the second push leaves out d.E.f.
        listener.reloadPvTracingGrayProperties(config, "{\"a.B.c\":\"on\",\"d.E.f\":\"off\"}");
        listener.reloadPvTracingGrayProperties(config, "{\"a.B.c\":\"off\"}");
        assertEquals(Collections.singletonMap("a.B.c", "off"), config.getGrayConfigOpt());

        // An empty string clears the map.
        listener.reloadPvTracingGrayProperties(config, "");
        assertTrue(config.getGrayConfigOpt().isEmpty());
    }

    /**
     * Only ip, timestamp and dumpId vary; region, bucket, path and credential fields are fixed.
     */
    private static String order(String ip, long timestamp, String dumpId) {
        return "{\"ip\":\"" + ip + "\",\"timestamp\":" + timestamp + ",\"dumpId\":\"" + dumpId
                + "\",\"regionId\":\"r\",\"bucketName\":\"b\",\"ossPath\":\"p\",\"ak\":\"a\",\"sk\":\"s\",\"token\":\"t\"}";
    }

    /**
     * profilerFileName carries the full path of the file, and ossPath is the target prefix that
     * the assertions look under.
     */
    private static String uploadOrder(File file, String ossPath) {
        return "{\"profilerFileName\":\"" + file.getPath() + "\",\"regionId\":\"r\",\"ossPath\":\"" + ossPath
                + "\",\"ak\":\"a\",\"sk\":\"s\",\"token\":\"t\",\"interval\":0}";
    }

    /**
     * Polls at most 150 times at 100 ms, about 15 s, then checks once more, so a timeout fails
     * with the message.
     */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 150 && !condition.call(); i++) {
            Thread.sleep(100);
        }
        assertTrue("not within 15 s", condition.call());
    }
}
