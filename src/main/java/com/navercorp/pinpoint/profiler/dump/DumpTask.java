/*
 * Starts a separate JVM that runs a heap dump main class for a given dump id, and makes sure each
 * id starts at most once. A marker file named after the id is written under the agent's logs
 * directory first, and that file holds the key. The child's classpath is built from the jars in
 * the agent's lib and boot directories. Its settings are passed as -D system properties: the dump
 * id, this JVM's pid, and, when the agent config file exists, the collector address and the
 * license key. The call then blocks while it reads the child's merged output and logs it.
 */
package com.navercorp.pinpoint.profiler.dump;

import com.navercorp.pinpoint.bootstrap.IdValidator;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import com.navercorp.pinpoint.common.util.PropertyUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class DumpTask {

	private static final PLogger logger = PLoggerFactory.getLogger(DumpTask.class);
	/**
	 * Keyed by dump id, this map is shared by every caller in this JVM, and entries are only ever
	 * added here. An id that is rejected later, for a bad path or an existing marker file,
	 * therefore stays recorded and is not tried again.
	 */
	private static final Map<String, Boolean> dumpMap = new ConcurrentHashMap<String, Boolean>();

	public static void startObserver(String dumpId, String key) {
		try {
			// putIfAbsent is atomic, so when two threads pass the same dumpId only one gets null
			// and goes on.
			Boolean hasDump = dumpMap.putIfAbsent(dumpId, true);
			// 存在任务
			if (hasDump != null) {
				return;
			}

			if (null == hasDump) {
				String logPath = ArmsApmConstants.agentDir + "/logs";
				File file = new File(logPath);
				if (!file.exists()) {
					file.mkdirs();
				}
				String dumpIdPath = logPath + "/" + dumpId;
				file = new File(dumpIdPath);
				// Ids that resolve outside the logs directory are rejected. For example "../x"
				// resolves to a file whose parent is agentDir, not agentDir/logs.
				if (!isDirectChild(new File(logPath), file)) {
					logger.warn("invalid dumpId:" + dumpId);
					return;
				}
				// 文件存在
				if (file.exists()) {
					logger.warn("hasDump:true, dumpFileExist" + dumpId);
					return;
				}
				file.createNewFile();
				FileWriter fw = new FileWriter(file, false);
				fw.write(key);
				fw.close();
			}

			String agentDir = ArmsApmConstants.agentDir;
			String libPath = agentDir + "/lib";
			String bootPath = agentDir + "/boot";
			File filePath = new File(libPath);
			StringBuilder classPath = new StringBuilder();
			if (filePath.exists() && filePath.isDirectory()) {
				for (String jarFile : filePath.list()) {
					if (!jarFile.endsWith("jar")) {
						continue;
					}
					// Each jar is followed by ':', so the classpath ends with a trailing
					// separator. If neither directory exists, the classpath is empty.
					classPath.append(libPath).append("/").append(jarFile).append(":");
				}
			}
			filePath = new File(bootPath);
			if (filePath.exists() && filePath.isDirectory()) {
				for (String jarFile : filePath.list()) {
					if (!jarFile.endsWith("jar")) {
						continue;
					}
					classPath.append(bootPath).append("/").append(jarFile).append(":");
				}
			}

			List<String> parameter = new ArrayList<String>();
			parameter.add("-DdumpId=" + dumpId);

			String name = ManagementFactory.getRuntimeMXBean().getName();
			// For a runtime name such as 12345@myhost, the text before the first '@' becomes
			// -DdumpPid=12345. Without an '@' at index 1 or later, the property is left out.
			if (null != name && name.indexOf("@") > 0) {
				String pid = name.substring(0, name.indexOf("@"));
				if (pid != null && pid.length() > 0) {
					parameter.add("-DdumpPid=" + pid);
				}
			}

			// Without the config file, the child gets no collector, license or agent id
			// properties. With it, a missing key gives an empty value such as -DcollectorIp=.
			File configFile = new File(agentDir + "/arms-agent.config");
			if (configFile.exists()) {
				Properties properties = PropertyUtils.loadProperty(configFile.getAbsolutePath());
				String collectorIp = properties.getProperty("profiler.collector.ip", "");
				String collectPort = properties.getProperty("profiler.collector.tcp.port", "");
				parameter.add("-DcollectorIp=" + collectorIp);
				parameter.add("-DcollectorPort=" + collectPort);

				IdValidator validator = new IdValidator();
				parameter.add("-DlicenseKey=" + validator.getLicenseKey());
				parameter.add("-DagentId=" + validator.getAppId());
			}
			String javaHome = System.getProperty("java.home");
			String javaBin = javaHome + File.separator + "bin" + File.separator + "java";
			List<String> cmd = new ArrayList<String>();
			cmd.add(javaBin);
			cmd.add("-cp");
			cmd.add(classPath.toString());
			cmd.addAll(parameter);
			cmd.add("com.alibaba.arms.apm.heap.HeapMain");
			// 日志中隐藏 licenseKey
			logger.warn("heap dump cmd: " + joinCommand(cmd).replaceAll("-DlicenseKey=\\S*", "-DlicenseKey=***"));
			// the error stream joins the output read below, so a child writing much to it cannot block
			Process process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
			// Closing the child's stdin means that a read from it sees end of input at once
			// instead of waiting.
			process.getOutputStream().close();
			BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
			StringBuilder output = new StringBuilder();
			String line = null;
			// readLine returns null only once the child closes its output, so startObserver blocks
			// its caller until then. Any exception here or earlier is caught and only logged.
			while ((line = reader.readLine()) != null) {
				output.append(line);
				output.append(System.getProperty("line.separator"));
			}
			reader.close();
			logger.warn("start attach output:" + output.toString());
		} catch (Exception e) {
			logger.warn("fail to start attach:" + e.getMessage(), e);
		}

	}

	/**
	 * Canonical paths resolve "..", "." and symbolic links before the parent is compared. The
	 * check therefore uses the real location, not the spelled one, and resolving the path may
	 * throw IOException.
	 */
	private static boolean isDirectChild(File dir, File file) throws IOException {
		File parent = file.getCanonicalFile().getParentFile();
		return parent != null && parent.equals(dir.getCanonicalFile());
	}

	/**
	 * Builds a one-line, space-separated text of the command for the log. Arguments are not
	 * quoted, so an argument that contains spaces cannot be told apart in the logged text.
	 */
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

}
