/*
 * Keeps one file per JVM, named by its process id, in a fixed directory under the user's home,
 * holding the port the diagnosis server bound. A scheduled daemon task touches this process's file
 * every three seconds so its modification time shows the process is alive. deletePhantomFiles
 * removes files that are stale or whose id is not among running JVMs. The server writes the file
 * after a successful bind, and stop deletes it.
 */
package com.navercorp.pinpoint.profiler.monitor.microservices.health;

import com.navercorp.pinpoint.bootstrap.microservice.ClassLoadUtils;
import com.navercorp.pinpoint.bootstrap.microservice.MicroServiceConfig;
import com.navercorp.pinpoint.bootstrap.plugin.micro.service.MicroServiceUtil;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.util.PinpointThreadFactory;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * the PortSupport class is used to write and delete the port file.
 */
public class PortSupport {

    //the port file path
    private final static String PORT_PATH = System.getProperty("user.home") + "/.oneagent/temp/agent_port";
    private static final PLogger LOGGER = PLoggerFactory.getLogger(PortSupport.class);
    /**
     * One daemon thread runs the renewal task; each call to startPortFileRenewal schedules one
     * more task on it.
     */
    private static ScheduledExecutorService renewalPool = new ScheduledThreadPoolExecutor(1,
            new PinpointThreadFactory("micro-service-port-support-renewal", true));

    /**
     * write the port to file
     *
     * @param port the port string will be write into file
     */
    public static void writePortFile(String port) {


        // The file name is the process id, so pid 4321 gives the file 4321 in the port directory.
        String path = PORT_PATH + "/" + getPid();
        File file = new File(path);
        File fileParent = file.getParentFile();
        // A plain file sitting where the directory should be is removed so that mkdirs can create
        // the directory.
        if (fileParent.isFile()) {
            fileParent.delete();
        }
        if (!fileParent.exists()) {
            fileParent.mkdirs();
        }

        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                LOGGER.error("writePortFile path:" + path + " error:" + e.getMessage());
            }
        }


        BufferedWriter out = null;
        try {
            // Opening with append set to false truncates, so the file holds only the latest port.
            out = new BufferedWriter(new FileWriter(file, false));
            out.write(port);
        } catch (IOException e) {
            LOGGER.error("writePortFile path:" + path + " error:" + e.getMessage());
        }
        // Close runs even after a failed write, releasing the handle; every error here is only
        // logged, never thrown.
        if (null != out) {
            try {
                out.close();
            } catch (IOException e) {
                LOGGER.error("writePortFile close out error:" + e.getMessage());
            }
        }
    }

    /**
     * delete the port file
     */
    public static void deletePortFile() {

        File file = new File(PORT_PATH + "/" + getPid());
        File fileParent = file.getParentFile();
        if (!fileParent.exists()) {
            return;
        }
        if (!file.exists()) {
            return;
        }
        file.delete();
    }

    /**
     * get pid
     */
    private static String getPid() {
        String name = ManagementFactory.getRuntimeMXBean().getName();
        // Takes the text before the first '@' of the runtime name, which on HotSpot has the form
        // pid@host, so "4321@box" gives "4321".
        return name.split("@")[0];
    }

    public static void startPortFileRenewal() {
        // The first touch comes after 3 seconds and then every 3 seconds; a missing file is not
        // recreated, so once it is deleted the task keeps running but does nothing.
        renewalPool.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                String path = PORT_PATH + "/" + getPid();
                File file = new File(path);
                if (!file.exists()) {
                    return;
                }
                file.setLastModified(System.currentTimeMillis());
            }
        }, 3, 3, TimeUnit.SECONDS);
    }

    public static void deletePhantomFiles() {
        File parent = new File(PORT_PATH);
        if (!parent.isDirectory()) {
            return;
        }
        try {
            File[] files = parent.listFiles();
            for (File file : files) {
                // Both sides are in milliseconds, as lastModified is. For example, with a renewal
                // time of 10000 a file last touched 12 seconds ago is deleted.
                if (file.lastModified() + MicroServiceConfig.getPortFileRenewalTime() < System.currentTimeMillis()) {
                    file.delete();
                }
            }

            // Null when the jvmstat lookup fails; in that case only the age rule above has
            // applied.
            Set<Integer> vmlist = getPidSet();

            // remove port files whose process is no longer running
            if (vmlist != null) {
                // Walks the listing taken before the first pass, so a file already removed is just
                // deleted again with no effect. A name that is not a number throws
                // NumberFormatException, which the outer catch absorbs, ending the pass.
                for (File file : files) {
                    if (!vmlist.contains(Integer.valueOf(file.getName().trim()))) {
                        file.delete();
                    }
                }
            }
        } catch (Throwable throwable) {
            //ignore
        }
    }

    private static Set<Integer> getPidSet() {
        // MonitoredHost is loaded and called by reflection through the class loader held in
        // pingpointClassLoader.
        ClassLoader classLoader = (ClassLoader) MicroServiceUtil.pingpointClassLoader.get();
        Class monitoredHostClz = ClassLoadUtils.loadClass(classLoader, "sun.jvmstat.monitor.MonitoredHost");
        try {
            Object local = ClassLoadUtils.invokeMethod(ClassLoadUtils.getMethod(monitoredHostClz, "getMonitoredHost", new Class[]{String.class})
                    , null, new Object[]{"localhost"});

            // activeVms returns the process ids of JVMs visible on localhost, copied into a new
            // HashSet.
            return new HashSet<>((Set<Integer>) ClassLoadUtils.invokeMethod(ClassLoadUtils.getMethod(monitoredHostClz, "activeVms", new Class[0])
                    , local, new Object[0]));
        } catch (Exception e) {
            // Any reflection failure is logged and gives null.
            LOGGER.error("getPidSet error:" + e.getMessage());
            return null;
        }
    }
}
