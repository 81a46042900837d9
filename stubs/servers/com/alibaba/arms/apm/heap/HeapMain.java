package com.alibaba.arms.apm.heap;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * Stand-in for the heap-dump program the agent starts for a heap-dump or debug-dump order (outside
 * program). It dumps the heap of the process -DdumpPid (with the JDK's jcmd) into the temp directory
 * as dumpId.hprof; when started with -DossEndpoint it uploads the dump with an HTTP PUT to
 * http://ossEndpoint/ossBucket/ossPath/dumpId.hprof (the object-storage stand-in takes it).
 *
 * Build it as the jar the agent starts (heap/) and finds on its class path (lib/):
 *   javac -d /tmp/heap stubs/servers/com/alibaba/arms/apm/heap/HeapMain.java
 *   jar --create --file AGENT_DIR/heap/arms-heap-1.0-jar-with-dependencies.jar --main-class com.alibaba.arms.apm.heap.HeapMain -C /tmp/heap .
 */
public class HeapMain {

    public static void main(String[] args) throws Exception {
        String pid = System.getProperty("dumpPid");
        String dumpId = System.getProperty("dumpId");
        File dump = new File(System.getProperty("java.io.tmpdir"), dumpId + ".hprof");
        String jcmd = System.getProperty("java.home") + File.separator + "bin" + File.separator + "jcmd";
        Process process = new ProcessBuilder(jcmd, pid, "GC.heap_dump", dump.getAbsolutePath()).inheritIO().start();
        int exit = process.waitFor();
        System.out.println("heap dump of pid " + pid + " into " + dump + ": exit " + exit + ", " + dump.length() + " bytes");
        String endpoint = System.getProperty("ossEndpoint");
        if (exit != 0 || endpoint == null) {
            return;
        }
        URL url = new URL("http://" + endpoint + "/" + System.getProperty("ossBucket") + "/" + System.getProperty("ossPath") + "/" + dump.getName());
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod("PUT");
        connection.setDoOutput(true);
        connection.setFixedLengthStreamingMode(dump.length());
        connection.setRequestProperty("x-oss-security-token", System.getProperty("token"));
        OutputStream out = connection.getOutputStream();
        Files.copy(dump.toPath(), out);
        out.close();
        System.out.println("uploaded to " + url + ": HTTP " + connection.getResponseCode());
        Files.delete(dump.toPath());
    }
}
