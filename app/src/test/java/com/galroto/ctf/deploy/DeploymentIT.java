/*
 * Checks a running WildFly server that holds the packaged EAR, through its management CLI and its
 * HTTP port. cli runs jboss-cli.sh once per command and returns its output, which each test
 * searches for the CLI's result text. ear gives the name of the one EAR beside wildfly.home, which
 * is also its deployment name. Both ports are the server's defaults moved by JobsIT.OFFSET.
 */
package com.galroto.ctf.deploy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs against the server that bin/start brought up with the packaged EAR (the build's pre-integration-test step):
 * every module of the EAR is deployed, both data sources reach PostgreSQL, and each web module answers.
 */
public class DeploymentIT {

    /**
     * Each name is matched with its quotes around it, so a name that only appears inside a longer
     * child name does not count as deployed.
     */
    private static final List<String> MODULES = Arrays.asList("core.jar", "events-impl.jar", "tracker.jar", "tag.jar",
            "file-release.jar", "document.jar", "wiki.jar", "datamart.jar", "cluster.jar", "sf.war", "oauth.war",
            "ctfrest.war", "iaf.war");

    private static String cli(String command) throws IOException, InterruptedException {
        File cli = new File(System.getProperty("wildfly.home"), "bin/jboss-cli.sh");
        // redirectErrorStream merges the CLI's error output into the text returned, so a failing
        // command's message shows in the assertion. The controller port is 9990 plus the same
        // offset that the HTTP port adds to 8080.
        Process p = new ProcessBuilder(cli.getPath(), "--connect", "--controller=127.0.0.1:" + (9990 + JobsIT.OFFSET), "--command=" + command).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child never blocks on a full pipe.
        // The exit code is not checked; only the text counts.
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        p.waitFor();
        return out;
    }

    /** The EAR the build packaged beside the unpacked server. */
    private static String ear() {
        File[] ears = new File(System.getProperty("wildfly.home")).getParentFile().listFiles((d, n) -> n.endsWith(".ear"));
        // Exactly one EAR must sit in the parent of wildfly.home; with two the deployment name
        // would be ambiguous.
        assertEquals(1, ears.length);
        return ears[0].getName();
    }

    @Test
    public void everyModuleIsDeployed() throws Exception {
        // A successful read prints "result" => "OK" in the CLI's output format.
        assertTrue(cli("/deployment=" + ear() + ":read-attribute(name=status)").contains("\"result\" => \"OK\""));
        String children = cli("/deployment=" + ear() + ":read-children-names(child-type=subdeployment)");
        for (String module : MODULES) {
            assertTrue(module + " is not deployed", children.contains("\"" + module + "\""));
        }
    }

    @Test
    public void dataSourcesConnect() throws Exception {
        for (String ds : new String[] {"SourceForgeDS", "ReportsDS"}) {
            String out = cli("/subsystem=datasources/data-source=" + ds + ":test-connection-in-pool");
            // test-connection-in-pool prints "result" => [true] when a pooled connection to the
            // database works.
            assertTrue(ds + ": " + out, out.contains("\"result\" => [true]"));
        }
    }

    @Test
    public void webModulesAnswer() throws Exception {
        for (String root : new String[] {"/sf/", "/oauth/", "/ctfrest/", "/iaf/"}) {
            // This connection does not go through BrowserUiSession.open, so it keeps
            // HttpURLConnection's default of following redirects, and the code is the code of the
            // last page reached.
            HttpURLConnection c = (HttpURLConnection) new URL("http://localhost:" + (8080 + JobsIT.OFFSET) + root).openConnection();
            int code = c.getResponseCode();
            // Any code under 500 other than 404 passes, so a login redirect or a 401 or 403 still
            // proves the module is there.
            assertTrue(root + " answered " + code, code != 404 && code < 500);
        }
    }
}
