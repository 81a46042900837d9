/*
 * Runs the agent's premain against a temporary copy of the config and log4j files from the agent
 * folder under the working directory. It passes that directory as the agent argument and no
 * Instrumentation. It then checks that the static constants were filled and that startup messages
 * were written to logs/pinpoint.log inside the directory.
 */
package com.navercorp.pinpoint.bootstrap;

import com.navercorp.pinpoint.common.arms.util.logger.ArmsApmConstants;
import org.junit.Test;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class PinpointBootStrapTest {

    @Test
    public void premainReadsTheAgentDirectoryAndStartsTheServices() throws Exception {
        Path agentDir = Files.createTempDirectory("agent");
        for (String name : new String[]{"arms-agent.config", "log4j.properties"}) {
            Files.copy(new File("agent", name).toPath(), agentDir.resolve(name));
        }

        PinpointBootStrap.premain(agentDir.toString(), null);

        assertEquals(agentDir.toString(), ArmsApmConstants.agentDir);
        assertEquals("demo@app", ArmsApmConstants.appId);
        assertEquals("demo", ArmsApmConstants.userId);
        String log = new String(Files.readAllBytes(agentDir.resolve("logs/pinpoint.log")), "UTF-8");
        assertTrue(log, log.contains("starting microservices health check"));
        assertTrue(log, log.contains("agent started, run id "));
    }
}
