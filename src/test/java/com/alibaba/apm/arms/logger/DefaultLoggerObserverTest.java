/*
 * Checks end to end that agent log lines are batched and pushed to a log server. setUp starts an
 * in-process push server whose printed output is captured in a buffer, silences the log4j logger
 * the lines pass through, and starts an observer from the test injector pointed at the server's
 * port. Tests write lines through PLogger and search the buffer as text. tearDown stops the
 * observer before the server and undoes the log4j and registry changes, so later tests start
 * clean.
 */
package com.alibaba.apm.arms.logger;

import com.grafana.loki.server.LokiPushServer;
import com.navercorp.pinpoint.common.arms.logger.LoggerObserverRegistry;
import com.navercorp.pinpoint.common.arms.logging.PLogger;
import com.navercorp.pinpoint.common.arms.logging.PLoggerFactory;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.varia.NullAppender;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Properties;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class DefaultLoggerObserverTest {

    private static final String LOGGER_NAME = "log-upload-test";

    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PLogger logger = PLoggerFactory.getLogger(LOGGER_NAME);
    private LokiPushServer server;
    private LoggerObserverLifecycle observer;

    @Before
    public void setUp() throws Exception {
        // Everything the server prints lands in output, as UTF-8 with autoflush, and the tests
        // search it as a string.
        server = new LokiPushServer(0, new PrintStream(output, true, "UTF-8"));
        server.start();
        Logger log4j = Logger.getLogger(LOGGER_NAME);
        // Additivity off and a NullAppender keep the flood of test lines out of parent appenders.
        // The DEBUG level lets through every level the tests use.
        log4j.setAdditivity(false);
        log4j.addAppender(new NullAppender());
        log4j.setLevel(Level.DEBUG);

        Properties properties = new Properties();
        properties.setProperty("profiler.log.report.loki.endpoint", "127.0.0.1:" + server.getPort());
        observer = ModuleTestSupport.injector(properties).getInstance(LoggerObserverLifecycle.class);
        observer.start();
    }

    @After
    public void tearDown() {
        observer.stop();
        // The registry is reached statically and outlives this test instance, so its "default"
        // entry is cleared here.
        LoggerObserverRegistry.unregister("default");
        server.stop();
        Logger log4j = Logger.getLogger(LOGGER_NAME);
        log4j.removeAllAppenders();
        log4j.setAdditivity(true);
        // A null level makes the logger inherit its level again.
        log4j.setLevel(null);
    }

    @Test
    public void agentWarningReachesTheLogServerWithItsLabels() throws Exception {
        String received = logUntilReceived("WARN", "disk almost full");

        assertTrue(received, received.contains("push (protobuf)"));
        assertTrue(received, received.contains("logType=\"plog\""));
        assertTrue(received, received.contains("majorVersion=\"2.7.1.3-mse-beta\""));
        assertTrue(received, received.contains("\"logLevel\":\"WARN\""));
        // The call site recorded with each line is logLines, the method that actually calls the
        // logger, not the test method.
        assertTrue(received, received.contains("DefaultLoggerObserverTest.logLines"));
    }

    @Test
    public void linesBelowTheLevelAndLinesWhileDisabledAreNotSent() throws Exception {
        Properties properties = new Properties();
        properties.setProperty("profiler.log.report.level", "WARN");
        // The same Properties object is reused below, so the WARN level stays in force for the
        // rest of this test.
        observer.config(properties);
        logLines("INFO", "info line");
        // The INFO lines were logged before these ERROR lines, so they would sit in the same or an
        // earlier batch if the level filter let them through.
        assertTrue(logUntilReceived("ERROR", "error line").contains("error line"));

        properties.setProperty("profiler.log.report.enable", "false");
        observer.config(properties);
        logLines("ERROR", "while disabled");
        // Upper-case TRUE must still switch reporting back on, or the last wait below fails.
        properties.setProperty("profiler.log.report.enable", "TRUE");
        observer.config(properties);
        String received = logUntilReceived("WARN", "enabled again");

        assertFalse(received, received.contains("info line"));
        assertFalse(received, received.contains("while disabled"));
    }

    /**
     * A batch leaves when the buffer holds more than 500 lines; one is dropped while the client's first probe
     * has not yet found the server, so lines are logged until they arrive.
     */
    private String logUntilReceived(String level, String message) throws Exception {
        // Runs up to 100 rounds of 501 lines each, 100 ms apart, which is roughly 10 seconds of
        // waiting before the test fails.
        for (int round = 0; round < 100; round++) {
            logLines(level, message);
            Thread.sleep(100);
            String received = output.toString("UTF-8");
            if (received.contains(message)) {
                return received;
            }
        }
        fail("no line '" + message + "' reached the log server: " + output.toString("UTF-8"));
        // This line is never reached because fail throws, but the compiler still needs a return.
        return null;
    }

    private void logLines(String level, String message) {
        // i runs from 0 to 500 inclusive, which is 501 lines, so each call goes one past the
        // 500-line buffer limit.
        for (int i = 0; i <= 500; i++) {
            if ("INFO".equals(level)) {
                logger.info("{} {}", message, i);
            } else if ("WARN".equals(level)) {
                logger.warn("{} {}", message, i);
            } else {
                logger.error("{} {}", message, i);
            }
        }
    }
}
