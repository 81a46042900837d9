/*
 * Runnable that starts a separate JVM to run the heap jar shipped under agentDir/heap for one dump
 * id, at most once per id. run() claims the id in a static map and writes a marker file under the
 * agent's logs directory. It then builds the child's -D arguments and launches the child. run()
 * reads the child's output, logs it, and waits for the child to exit. buildArguments also picks
 * the object storage endpoint, which can mean a short network probe. It also replaces uniqueId and
 * traceId with values produced by Des for this dumpId.
 */
package com.navercorp.pinpoint.profiler.dump;

import com.navercorp.pinpoint.bootstrap.IdValidator;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.SequenceInputStream;
import java.lang.management.ManagementFactory;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class IntactHeapDumpTask implements Runnable {

    private final static PLogger logger = PLoggerFactory.getLogger(DumpTask.class);
    /**
     * This map is separate from DumpTask's, so the same dump id is tracked independently by each
     * class. Entries are never removed, so a rejected id stays blocked for the life of the JVM.
     */
    private static final Map<String, Boolean> dumpMap = new ConcurrentHashMap<String, Boolean>();
    private String ossPath;
    private String bucketName;
    private String dumpId;
    private String pid;
    private String uniqueId;
    private String token;
    private String traceId;
    private String endPoint;
    private String region;

    /**
     * The pid passed in is forwarded to the child as -DpidStr. It is kept apart from the -DdumpPid
     * value, which buildArguments takes from this JVM's runtime name.
     */
    public IntactHeapDumpTask(String pid, String dumpId, String region, String bucketName, String ossPath, String uniqueId,
            String traceId, String token) {
        this.pid = pid;
        this.dumpId = dumpId;
        this.bucketName = bucketName;
        this.ossPath = ossPath;
        this.uniqueId = uniqueId;
        this.traceId = traceId;
        this.token = token;
        this.region = region;
    }

    @Override
    public void run() {
        try {
            logger.warn("[jvm_dump]:dumpId=" + dumpId);
            // putIfAbsent is atomic: of several tasks that share a dumpId, only the first gets
            // null and goes on to launch.
            Boolean hasDump = dumpMap.putIfAbsent(dumpId, true);
            if (hasDump != null) {
                logger.warn("[jvm_dump]:exists=" + dumpId);
                return;
            }
            if (null == hasDump) {
                String logPath = ArmsApmConstants.agentDir + "/logs";
                File file = new File(logPath);
                if (!file.exists()) {
                    file.mkdirs();
                }
                String dumpTaskIDFilePath = logPath + "/" + dumpId;
                logger.warn("[jvm_dump]:dumpIdFile=" + dumpTaskIDFilePath);
                file = new File(dumpTaskIDFilePath);
                // A dumpId that contains separators or ".." is rejected when its canonical parent
                // is not the logs directory. For example "../x" resolves under agentDir instead.
                if (!isDirectChild(new File(logPath), file)) {
                    logger.warn("[jvm_dump]:invalid dumpId=" + dumpId);
                    return;
                }
                // The marker file outlives the JVM, so an id that was already started before a
                // restart is skipped here.
                if (file.exists()) {
                    logger.warn("[jvm_dump]:dumpIDFileExist " + dumpId);
                    return;
                }
                file.createNewFile();
                FileWriter fw = new FileWriter(file, false);
                // The marker holds the dump id itself, whereas DumpTask writes its key argument
                // into the file.
                fw.write(dumpId);
                fw.close();
            }
            String javaBin = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
            // buildArguments may spend up to the probe's timeouts deciding the endpoint. It also
            // overwrites uniqueId and traceId, so those fields hold the values returned by Des
            // after this call.
            List<String> parameter = buildArguments();
            String jarPath = ArmsApmConstants.agentDir + "/heap/arms-heap-1.0-jar-with-dependencies.jar";
            List<String> cmd = new ArrayList<String>();
            cmd.add(javaBin);
            cmd.addAll(parameter);
            cmd.add("-jar");
            cmd.add(jarPath);
            // 日志中隐藏 licenseKey 和 token
            logger.warn("[jvm_dump]:cmd=" + joinCommand(cmd).replaceAll("(-DlicenseKey=|-Dtoken=)\\S*", "$1***"));
            BufferedReader reader = null;
            Process process = null;
            try {
                // the error stream joins the output, so a child writing much to it cannot block
                process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
                // The input stream is read to its end first and the error stream after it. The
                // loop ends only when both are exhausted.
                SequenceInputStream sis = new SequenceInputStream(process.getInputStream(), process.getErrorStream());
                InputStreamReader inst = new InputStreamReader(sis);
                reader = new BufferedReader(inst);
                StringBuilder builder = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line).append(System.getProperty("line.separator"));
                }
                logger.warn("[jvm_dump]:dump process output:" + builder.toString());
            } finally {
                if (reader != null) {
                    reader.close();
                }
                if (process != null) {
                    // This runs even when reading throws, so run() returns only after the child
                    // has exited. Interruption surfaces as an exception that the outer catch logs.
                    process.waitFor();
                    process.destroy();
                }
            }
        } catch (Exception e) {
            logger.warn("[jvm_dump]:dump process fail:" + e.getMessage(), e);
        }
    }

    /**
     * Joins the same arguments into one string, each preceded by a space, so ["-Da","-Db"] becomes
     * " -Da -Db". Each call runs buildArguments again, with its endpoint choice and its update of
     * uniqueId and traceId.
     */
    private String buildParameters() {
        StringBuffer parameter = new StringBuffer();
        for (String argument : buildArguments()) {
            parameter.append(' ').append(argument);
        }
        return parameter.toString();
    }

    private List<String> buildArguments() {
        // For region "cn-beijing", the candidates are oss-cn-beijing-internal.aliyuncs.com and
        // oss-cn-beijing.aliyuncs.com.
        String internalHost = "oss-" + this.region + "-internal.aliyuncs.com";
        String publicHost = "oss-" + this.region + ".aliyuncs.com";
        List<String> parameter = new ArrayList<String>();
        Des des = new Des(dumpId);    // 获取 密钥
        uniqueId = des.getEncryptString(uniqueId);    // 加密后返回
        traceId = des.getEncryptString(traceId);
        parameter.add("-DdumpId=" + dumpId);
        String name = ManagementFactory.getRuntimeMXBean().getName();
        if (name != null && name.indexOf("@") > 0) {
            // This local pid hides the field. It is this JVM's own pid, taken from the runtime
            // name such as 12345@myhost, whereas the field is sent as -DpidStr.
            String pid = name.substring(0, name.indexOf("@"));
            if (pid != null && pid.length() > 0) {
                parameter.add("-DdumpPid=" + pid);
            }
        }

        // The endpoint is chosen in this order: a configured ossEndpoint first, then the fixed
        // hosts for the three named finance regions, and for any other region a probe of the
        // internal host.
        if (!ArmsApmConstants.ossEndpoint.isEmpty()) {
            // profiler.oss.endpoint, when set, stands for the host of every region
            this.endPoint = ArmsApmConstants.ossEndpoint;
        // 金融区域使用固定的内网 endpoint
        } else if (this.region.equals("cn-hangzhou-finance")) {
            this.endPoint = "oss-cn-hzjbp-b-internal.aliyuncs.com";
        } else if (this.region.equals("cn-shanghai-finance-1")) {
            this.endPoint = "oss-cn-shanghai-finance-1-internal.aliyuncs.com";
        } else if (this.region.equals("cn-shenzhen-finance-1")) {
            this.endPoint = "oss-cn-shenzhen-finance-1-internal.aliyuncs.com";
        } else {
            // 其他区域，先检查一下用户的机器是否可以联通oss内网
            this.endPoint = isConnect(internalHost) ? internalHost : publicHost;
        }

        parameter.add("-DuniqueId=" + uniqueId);
        parameter.add("-DtraceId=" + traceId);
        parameter.add("-Dtoken=" + token);
        parameter.add("-DossPath=" + this.ossPath);
        parameter.add("-DpidStr=" + this.pid);
        parameter.add("-DdumpId=" + this.dumpId);
        parameter.add("-DossBucket=" + this.bucketName);
        parameter.add("-DossEndpoint=" + this.endPoint);
        // The license key and agent id come from IdValidator. They are always added here, unlike
        // DumpTask, which adds them only when the config file exists.
        IdValidator validator = new IdValidator();
        parameter.add("-DlicenseKey=" + validator.getLicenseKey());
        parameter.add("-DagentId=" + validator.getAppId());
        return parameter;
    }

    private static boolean isDirectChild(File dir, File file) throws IOException {
        // Canonicalization resolves "..", "." and symbolic links, so the comparison uses real
        // locations. Resolving a path may throw IOException, which run() catches and logs.
        File parent = file.getCanonicalFile().getParentFile();
        return parent != null && parent.equals(dir.getCanonicalFile());
    }

    private static String joinCommand(List<String> command) {
        StringBuilder builder = new StringBuilder();
        for (String part : command) {
            if (builder.length() > 0) {
                builder.append(' ');
            }
            builder.append(part);
        }
        return builder.toString();
    }

    private static boolean isConnect(String endpoint) {
        try {
            // Any HTTP response, including an error status, counts as reachable. Only an
            // exception, such as a timeout, refused connection or unknown host, returns false.
            URL url = new URL("http://" + endpoint);
            HttpURLConnection urlConnection = (HttpURLConnection)url.openConnection();
            urlConnection.setConnectTimeout(1000); // <- 1 second time out
            urlConnection.setReadTimeout(1000);    // <- 1 second time out
            urlConnection.getResponseCode();
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
