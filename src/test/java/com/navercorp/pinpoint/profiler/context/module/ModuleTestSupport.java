package com.navercorp.pinpoint.profiler.context.module;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.navercorp.pinpoint.bootstrap.AgentOption;
import com.navercorp.pinpoint.bootstrap.config.DefaultProfilerConfig;
import com.navercorp.pinpoint.profiler.AgentInformation;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The agent's module over the given settings, as the start builds it, and the records its senders write.
 */
public final class ModuleTestSupport {

    private ModuleTestSupport() {
    }

    public static Injector injector(Properties settings) {
        AgentOption agentOption = new AgentOption(new DefaultProfilerConfig(settings));
        AgentInformation agentInformation = new AgentInformation("test-agent", "test@app", "test-app", "1.0",
                "", "", "", "project", "test-app", null);
        return Guice.createInjector(new ApplicationContextModule(agentOption, agentInformation));
    }

    /**
     * Settings that make the sender of the prefix write JSON records to files under the output folder.
     */
    public static void jsonFileSender(Properties settings, String prefix, File outputFolder) {
        settings.setProperty("profiler.output.path", outputFolder.getPath());
        settings.setProperty(prefix + "serialization", "JSON");
        settings.setProperty(prefix + "transmissions", "com.navercorp.pinpoint.profiler.sender.FileTransmissionStrategy");
    }

    /**
     * What the senders wrote under the output folder, once it contains the expected text (at most 10 s).
     */
    public static String waitForOutput(File outputFolder, String expected) throws Exception {
        String output = output(outputFolder);
        for (int i = 0; i < 100 && !output.contains(expected); i++) {
            Thread.sleep(100);
            output = output(outputFolder);
        }
        return output;
    }

    public static String output(File outputFolder) throws Exception {
        StringBuilder sb = new StringBuilder();
        File[] dirs = outputFolder.listFiles();
        for (File dir : dirs == null ? new File[0] : dirs) {
            File[] files = dir.listFiles();
            for (File file : files == null ? new File[0] : files) {
                sb.append(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
