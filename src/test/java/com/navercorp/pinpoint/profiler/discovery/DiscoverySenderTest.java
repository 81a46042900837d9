/*
 * Tests that discovery records reach JSON output in a temporary folder. The first test drives
 * DiscoverySender through ServerMetaDataHolder, and the second drives the last-mile reporter
 * directly with DatabaseInfo objects built by the database helper. Each test builds a Guice
 * injector from ModuleTestSupport with settings that route one sender prefix into the folder. It
 * then polls the folder for a marker string and asserts on the text once the marker is there.
 * Because the output path lives in static PinpointArgumentAnalyzer state, the @After hook clears
 * it after every test.
 */
package com.navercorp.pinpoint.profiler.discovery;

import com.google.inject.Injector;
import com.huawei.apm.thrift.TDiscoveryInfo;
import com.navercorp.pinpoint.bootstrap.context.DatabaseInfo;
import com.navercorp.pinpoint.bootstrap.context.IDiscoverySenderLastMile;
import com.navercorp.pinpoint.bootstrap.context.ServerMetaDataHolder;
import com.navercorp.pinpoint.common.PinpointArgumentAnalyzer;
import com.navercorp.pinpoint.common.trace.ServiceType;
import com.navercorp.pinpoint.profiler.context.module.ModuleTestSupport;
import com.navercorp.pinpoint.profiler.util.IdCreatorFactory;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class DiscoverySenderTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @After
    public void resetOutputPath() {
        // The output path is static and outlives the test, so it is set back to null to keep later
        // tests in the same JVM from writing into this test's deleted folder.
        PinpointArgumentAnalyzer.setOutputPath(null);
    }

    @Test
    public void publishedServerMetadataIsSentAsDiscoveryRecord() throws Exception {
        Properties settings = new Properties();
        // Only settings under the "profiler.discovery." prefix are pointed at the folder, so the
        // output holds only what the discovery sender writes.
        ModuleTestSupport.jsonFileSender(settings, "profiler.discovery.", folder.getRoot());
        // A delay of 0 and a period of 3600 ask for a first run at once and no second scheduled
        // run during the test.
        settings.setProperty("profiler.discovery.delay", "0");
        settings.setProperty("profiler.discovery.period", "3600");
        Injector injector = ModuleTestSupport.injector(settings);
        DiscoverySender sender = injector.getInstance(DiscoverySender.class);
        ServerMetaDataHolder holder = injector.getInstance(ServerMetaDataHolder.class);

        // The port set is given as {8443, 8080} on purpose, so the later assertion can check that
        // the record lists the ports in ascending order.
        holder.publishAdditionalMetadata(Collections.singleton("TOMCAT"), 8080, new HashSet<Integer>(Arrays.asList(8443, 8080)));
        // Nothing has set a server name yet, and the test expects that after 300 ms no record has
        // been written for this metadata.
        Thread.sleep(300);
        assertEquals("", ModuleTestSupport.output(folder.getRoot()));
        // Once a server name is set and the listeners are notified, the same publish is expected
        // to produce a record.
        holder.setServerName("Demo/1.0");
        holder.notifyListeners();
        holder.publishAdditionalMetadata(Collections.singleton("TOMCAT"), 8080, new HashSet<Integer>(Arrays.asList(8443, 8080)));

        // Blocks until the serviceType marker shows up in the folder, which means the record has
        // been written.
        String output = ModuleTestSupport.waitForOutput(folder.getRoot(), "\"serviceType\":\"TOMCAT\"");
        // The sender is stopped before the assertions, so no further write can change the output
        // while it is checked.
        sender.stop();
        String resourceId = IdCreatorFactory.create().generateId("project|test@app|" + sender.getAgentInfo().getHostIp() + ":8080");
        // The record's agentId and collectorId must both equal that resource id, and appId and
        // appName are expected to be the injector's test values.
        assertTrue(output, output.contains("\"agentId\":\"" + resourceId + "\",\"appId\":\"test@app\",\"appName\":\"test-app\""));
        assertTrue(output, output.contains("\"server.info\":\"Demo/1.0\""));
        assertTrue(output, output.contains("\"serviceType\":\"TOMCAT\""));
        // The ports come out sorted as [8080,8443] even though the set was built with 8443 first.
        assertTrue(output, output.contains("\"ports\":[8080,8443]"));
        assertTrue(output, output.contains("\"collectorId\":\"" + resourceId + "\""));
    }

    @Test
    public void lastMileResourceIsReportedOnceWithinTheResendInterval() throws Exception {
        Properties settings = new Properties();
        // Settings under the "profiler.lastmile." prefix route this reporter's records to the
        // folder.
        ModuleTestSupport.jsonFileSender(settings, "profiler.lastmile.", folder.getRoot());
        Injector injector = ModuleTestSupport.injector(settings);
        IDiscoverySenderLastMile lastMile = injector.getInstance(IDiscoverySenderLastMile.class);

        TDiscoveryInfo mysql = (TDiscoveryInfo) lastMile.getDiscoveryInfo(database("MYSQL", "db1:3306", "db2:3306"));
        // A second lookup of the same MYSQL type with only db1 must return the identical object
        // (== and not equals), so it is answered by what the first lookup stored.
        assertTrue(mysql == lastMile.getDiscoveryInfo(database("MYSQL", "db1:3306")));
        // The resource id is built from each host followed by a comma; db1:3306 and db2:3306 give
        // "db1:3306,db2:3306,".
        assertEquals(IdCreatorFactory.create().generateId("project|test@app|db1:3306,db2:3306,"),
                lastMile.getResourceIDFromDiscoveryInfo(mysql));
        // Each "host:port" string is split into a parallel list of IPs and a parallel list of
        // ports.
        assertEquals(Arrays.asList("db1", "db2"), mysql.getIps());
        assertEquals(Arrays.asList(3306, 3306), mysql.getPorts());
        // With no hosts the instance name falls back to the database id "H2-db", and no IP is set.
        TDiscoveryInfo noHost = (TDiscoveryInfo) lastMile.getDiscoveryInfo(database("H2"));
        assertEquals("H2-db", noHost.getInstanceName());
        assertNull(noHost.getIp());

        // The same MYSQL record is offered twice within the resend interval, and the test expects
        // only one of those offers to be written.
        lastMile.offerLastMileReport(mysql);
        lastMile.offerLastMileReport(mysql);
        lastMile.offerLastMileReport(noHost);
        // H2 is offered last, so waiting for its instance name lets both earlier offers be
        // processed first.
        String output = ModuleTestSupport.waitForOutput(folder.getRoot(), "\"instanceName\":\"H2-db\"");
        ((DiscoverySenderLastMile) lastMile).stop();
        // The limit of -1 keeps trailing empty pieces, so a match at the very end still counts,
        // and the occurrence count is pieces minus one; two are expected, one for MYSQL and one
        // for H2.
        assertEquals(output, 2, output.split("\"isLastMile\":\"true\"", -1).length - 1);
        assertEquals(output, 1, output.split("\"serviceType\":\"MYSQL\"", -1).length - 1);
    }

    private static DatabaseInfo database(final String type, final String... hosts) {
        return new DatabaseInfo() {
            @Override
            public List<String> getHost() {
                return Arrays.asList(hosts);
            }

            @Override
            public String getMultipleHost() {
                return String.join(",", hosts);
            }

            @Override
            public String getDatabaseId() {
                return type + "-db";
            }

            @Override
            public String getUrl() {
                return "jdbc:" + type + "://" + getMultipleHost();
            }

            @Override
            public ServiceType getType() {
                return new ServiceType() {
                    @Override
                    public String getName() {
                        return type;
                    }
                };
            }
        };
    }
}
