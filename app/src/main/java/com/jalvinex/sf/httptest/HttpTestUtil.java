package com.jalvinex.sf.httptest;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.testsupport.service.TestSupportService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Settings and helpers of the HTTP tests. The tests reach the server under test through its web
 * pages (at the base URL) and through its services, with a session of the site administrator.
 * Settings are read from system properties:
 * <ul>
 * <li>httptest.baseUrl: the URL of the web application, default "http://localhost:8080/sf"</li>
 * <li>httptest.adminPassword: the password of the site administrator "admin", default
 * "admin"</li>
 * <li>httptest.password: the password of the users the tests create</li>
 * <li>httptest.resetPassword: the password users choose when they must change theirs</li>
 * <li>httptest.logDir: where the test logs are written, default "target/httptest-logs"</li>
 * <li>httptest.quick: "true" to run each test for one user only</li>
 * </ul>
 */
public final class HttpTestUtil {

    private static final Logger smLogger = Logger.getLogger(HttpTestUtil.class);

    private static final String ADMIN_USERNAME = "admin";

    /** The name of the run status file in a suite's log directory. */
    private static final String RUN_STATUS_FILE = "run-status.txt";

    private static final String TIMESTAMP_PATTERN = "yyyy-MM-dd HH:mm:ss";

    /** Numbers the unique input strings made in this run. */
    private static final AtomicInteger smInputCounter = new AtomicInteger();

    /** The administrator session, made on first use. */
    private static UserSessionKey smSessionKey;

    private HttpTestUtil() {
    }

    /**
     * @return the URL of the web application under test, without a trailing "/"
     */
    public static String getBaseUrl() {
        String baseUrl = System.getProperty("httptest.baseUrl", "http://localhost:8080/sf");
        return baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
    }

    /**
     * @return the password of the site administrator
     */
    public static String getDefaultAdminPassword() {
        return System.getProperty("httptest.adminPassword", "admin");
    }

    /**
     * @return the password a user chooses when the site makes him change his password
     */
    public static String getResetPassword() {
        return System.getProperty("httptest.resetPassword", "Reset-Pwd-2468");
    }

    /**
     * @param username a user of the tests
     * @return the user's password: the administrator's for "admin", else the password the tests
     *         give the users they create
     */
    public static String getPassword(String username) {
        if (ADMIN_USERNAME.equals(username)) {
            return getDefaultAdminPassword();
        }
        return System.getProperty("httptest.password", "Test-Pwd-1357");
    }

    /**
     * @return true if each test is to be run for one user only
     */
    public static boolean isQuickTestingMode() {
        return Boolean.parseBoolean(System.getProperty("httptest.quick"));
    }

    /**
     * The session of the site administrator that the tests use to call the services. It is made
     * on first use and kept for the run, and made anew once the server has ended it (its session
     * cleanup job ends the sessions without a web session).
     *
     * @return the session key, or null if the administrator cannot log in
     */
    public static synchronized UserSessionKey getSessionKey() {
        if (smSessionKey == null || !getAuthenticationService().isValidUserSession(smSessionKey)) {
            try {
                smSessionKey = getAuthenticationService().createUserSession("httptest-" + UUID.randomUUID(),
                        ADMIN_USERNAME.toCharArray(), getDefaultAdminPassword().toCharArray(), null, true, true, true);
            } catch (Exception e) {
                smSessionKey = null;
                smLogger.error("Unable to log in as " + ADMIN_USERNAME, e);
            }
        }
        return smSessionKey;
    }

    /**
     * @param text the start of the text
     * @return the text followed by a suffix unique to this run, for titles that must not repeat,
     *         e.g. "Role: view" gives "Role: view 1a2b3c4d-7"
     */
    public static String createInputString(String text) {
        return text + " " + uniqueSuffix();
    }

    /**
     * @param prefix the start of the name
     * @return the prefix followed by a suffix unique to this run, e.g. "Role: x " gives
     *         "Role: x 1a2b3c4d-8"
     */
    public static String generateName(String prefix) {
        return prefix + (prefix.endsWith(" ") ? "" : " ") + uniqueSuffix();
    }

    private static String uniqueSuffix() {
        return Long.toString(System.currentTimeMillis(), 36) + "-" + smInputCounter.incrementAndGet();
    }

    /**
     * Turns HTML character references back into characters, so strings from the message bundles
     * can be compared with the text of the pages. Null gives null.
     */
    public static String reverseHtmlEntities(String text) {
        return (text == null) ? null : StringEscapeUtils.unescapeHtml(text);
    }

    /**
     * @return the current time, as written in the logs
     */
    public static String getTimeStamp() {
        return new SimpleDateFormat(TIMESTAMP_PATTERN).format(new Date());
    }

    /**
     * Writes a message to the log of the test run.
     */
    public static void log(String message) {
        smLogger.info(message);
    }

    /**
     * Makes the log directory of a test: &lt;log dir&gt;/&lt;suite&gt;/&lt;test&gt;.
     *
     * @param suite the kind of tests, e.g. "httpunit"
     * @param testName the test
     * @return the directory
     * @throws IOException if it cannot be made
     */
    public static File createLogDir(String suite, String testName) throws IOException {
        File directory = new File(new File(getLogRoot(), suite), testName);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("Unable to create " + directory);
        }
        return directory;
    }

    /**
     * Starts the HTML summary log of a test, "&lt;test&gt;.html" in its log directory.
     *
     * @param logDir the test's log directory
     * @param testName the test
     * @return the writer of the log, with the document header written
     * @throws IOException if the file cannot be written
     */
    public static HtmlWriter createSummaryLog(File logDir, String testName) throws IOException {
        File logFile = new File(logDir, testName + ".html");
        Writer writer = new OutputStreamWriter(new FileOutputStream(logFile), StandardCharsets.UTF_8);
        HtmlWriter htmlWriter = new HtmlWriter(writer);
        htmlWriter.setOutputFile(logFile);
        htmlWriter.writeHeader(testName);
        return htmlWriter;
    }

    /**
     * Records the result of a test: appends a line (test, status, start, end, message) to the
     * run status file of the suite's log directory. A failure to write is logged, not thrown.
     *
     * @param suite the kind of tests, e.g. "httpunit"
     * @param testName the test
     * @param status the status: 0 success, 1 failure, 2 error, 3 not implemented, 4 not run
     * @param message a remark, may be null
     * @param startTime when the test started
     * @param endTime when it ended
     */
    public static synchronized void setRunStatus(String suite, String testName, int status, String message,
            Date startTime, Date endTime) {
        SimpleDateFormat format = new SimpleDateFormat(TIMESTAMP_PATTERN);
        StringBuilder line = new StringBuilder();
        line.append(testName).append('\t').append(status);
        line.append('\t').append(startTime == null ? "" : format.format(startTime));
        line.append('\t').append(endTime == null ? "" : format.format(endTime));
        line.append('\t').append(message == null ? "" : message);
        line.append(System.lineSeparator());
        File directory = new File(getLogRoot(), suite);
        try {
            if (!directory.isDirectory() && !directory.mkdirs()) {
                throw new IOException("Unable to create " + directory);
            }
            Writer writer = new OutputStreamWriter(new FileOutputStream(new File(directory, RUN_STATUS_FILE), true),
                    StandardCharsets.UTF_8);
            try {
                writer.write(line.toString());
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            smLogger.error("Unable to record the status of " + testName, e);
        }
    }

    public static TestSupportService getTestSupportService() {
        return ServiceUtilRestrictedIF.lookupService("core", "TestSupportServiceImpl", TestSupportService.class);
    }

    public static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    public static AuthenticationService getAuthenticationService() {
        return ServiceUtil.getAuthenticationService();
    }

    public static UserService getUserService() {
        return ServiceUtil.getUserService();
    }

    public static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }

    public static RBACService getRBACService() {
        return ServiceUtil.getRBACService();
    }

    private static File getLogRoot() {
        return new File(System.getProperty("httptest.logDir", "target/httptest-logs"));
    }
}
