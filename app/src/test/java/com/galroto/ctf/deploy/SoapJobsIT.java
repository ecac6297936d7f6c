package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;
import org.junit.Test;

/**
 * Drives the SOAP services of /sf/services the way their callers do (an Axis client, RPC style): the SCM servers (W1),
 * the mail server (W2), the operations tools, the ETL server and the profiler trigger (W3) and the integrated
 * applications (W4). Keys are made with the code's own key class from the secret that the site setting holds.
 */
public class SoapJobsIT {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET) + "/sf";

    /** The site options that bin/start gave the server. */
    private static final Properties OPTIONS = new Properties();

    static {
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("wildfly.home"),
                "standalone/data/sf/runtime/conf/site-options.properties"))) {
            OPTIONS.load(in);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String secret() {
        return OPTIONS.getProperty("sfmain.integration.security.shared_secret");
    }

    private static String requestKey() {
        return new ScmRequestKeyGenerator(secret()).createKeyString();
    }

    /** Calls an operation of a service of /sf/services, as an Axis client does. */
    static Object soap(String service, String operation, Object... arguments) throws Exception {
        Call call = (Call) new Service().createCall();
        call.setTargetEndpointAddress(new URL(BASE + "/services/" + service));
        call.setOperationName(new QName(service, operation));
        return call.invoke(arguments);
    }

    /** Calls an operation that must be refused; returns the fault. */
    private static AxisFault refused(String service, String operation, Object... arguments) throws Exception {
        try {
            Object answer = soap(service, operation, arguments);
            fail(service + "." + operation + " answered " + answer);
            return null;
        } catch (AxisFault e) {
            return e;
        }
    }

    private static String get(String path) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        assertEquals(path, 200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void everyServiceDescribesItsOperations() throws Exception {
        String[][] services = {{"ScmListener", "getRolePathsList"}, {"DiscussionListener", "createPost"},
            {"TrackerListener", "createArtifactByEmail"}, {"DocmanListener", "submitDocumentReviewByEmail"},
            {"MessagingListener", "blacklistEmailAddress"}, {"SimbelListener", "getUsersCountByLicenseType"},
            {"EtlListener", "deleteArtifactHistory"}, {"CodeSearchListener", "checkProjectExists"},
            {"IAFSoapService", "listPluggableComponentsByCategory"}, {"IntegratedAppTestSoap", "getObjectTitle"},
            {"IAFDummyService", "scmPreCommit"}};
        for (String[] service : services) {
            String wsdl = get("/services/" + service[0] + "?wsdl");
            assertTrue(service[0], wsdl.contains("<wsdl:operation name=\"" + service[1] + "\""));
        }
        assertTrue(get("/services/ScmListener?wsdl"), !get("/services/ScmListener?wsdl").contains("getUserSessionKey"));
    }

    @Test
    public void scmRequestWithAKeyOfAnotherSecretIsRefusedWithTheIntegrationFault() throws Exception {
        String key = new ScmRequestKeyGenerator("not the site's secret").createKeyString();
        assertEquals("Invalid request key", refused("ScmListener", "getRolePaths", key, "scmadmin", "exsy1001", "repo")
                .getFaultString());
    }

    @Test
    public void mailInWithAWrongSecretIsRefused() throws Exception {
        AxisFault fault = refused("MessagingListener", "blacklistEmailAddress", secret() + "x", "someone@localhost");
        assertEquals("Server.PermissionDenied", fault.getFaultCode().getLocalPart());
        assertEquals("Invalid shared secret key", fault.getFaultString());
    }

    @Test
    public void etlCallWithAWrongSecretIsRefused() throws Exception {
        assertEquals("Invalid user credentials",
                refused("EtlListener", "deleteArtifactHistory", "wrong", new java.util.Date()).getFaultString());
    }

    @Test
    public void profilerTriggersAnswer() throws Exception {
        for (String trigger : new String[] {"Snapshot", "Resume", "Clear", "Pause"}) {
            assertEquals(trigger + " trigger for JProbe!", get("/JProbeTriggerServlet?Trigger=" + trigger));
        }
        assertEquals("", get("/JProbeTriggerServlet?Trigger=snapshot"));
    }

    @Test
    public void integratedAppListingWithAWrongTokenIsRefused() throws Exception {
        assertTrue(refused("IAFSoapService", "listPluggableComponentsByCategory", "not-a-token", "ALL")
                .getFaultString().contains("Invalid sessionID: not-a-token"));
    }
}
