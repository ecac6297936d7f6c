package com.jalvinex.sf.httptest;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.testsupport.service.TestSupportService;
import com.galroto.ctf.user.service.UserService;
import com.meterware.httpunit.HTMLElement;
import com.meterware.httpunit.HttpUnitOptions;
import com.meterware.httpunit.TableCell;
import com.meterware.httpunit.WebForm;
import com.meterware.httpunit.WebImage;
import com.meterware.httpunit.WebLink;
import com.meterware.httpunit.WebResponse;
import com.meterware.httpunit.WebTable;
import com.meterware.httpunit.WebWindow;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfPaths;
import com.jalvinex.sf.httptest.search.SearchTestUtil;
import com.jalvinex.sf.httptest.sfmain.SfMainTestUtil;
import com.jalvinex.sf.httptest.sfmain.TestUsers;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PageKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.mail.internet.MimeBodyPart;

import junit.framework.AssertionFailedError;

import net.sourceforge.jwebunit.WebTestCase;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public abstract class HttpTestCase extends WebTestCase {
    static {
        // Error status codes then come back as normal responses, which goToPage relies on to
        // return a 404 instead of throwing.
        HttpUnitOptions.setExceptionsThrownOnErrorStatus(false);
        SfConfiguration.setConfiguration(new ConfigurationDO());
    }

    private File mTestLogDir;
    private int mResponseCount;
    private HtmlWriter mHtmlLogger;
    private int mTestStatus;
    private boolean mOriginalMailDebugMode;
    protected Map mExpectedResults;
    private Date mStartTime;
    public static final int SUCCESS = 0;
    public static final int NO_SUCH_PROJECT = 1;
    public static final int PERMISSION_DENIED = 2;
    public static final int NO_SUCH_OBJECT = 3;

    private static final String MY_SETTINGS = "My Settings";
    private static final String MONITORING_CC_SELF = "monitoringCcSelf";
    private static final Logger smLogger = Logger.getLogger(HttpTestCase.class);

    private String mProjectFounder;
    private String mSiteAdmin;
    private String mNonMember;
    private String mAnonymousUser;
    /**
     * Non-null only while executeTest runs for a user. It is cleared in finally.
     */
    private String mCurrentUsername = null;
    private String mMember;
    private String mSiteWideAdmin;
    private String mRestrictedAdmin; // a user with very restrictive permission

    private long mLoadStartTime;
    private boolean mOrigHostedMode;
    private boolean mOrigEula;
    private boolean mOrigMixedCase;
    private boolean mOrigNumbers;
    private boolean mOrigNonAlphaNumeric;
    private boolean mOrigUsernameInPassword;
    private boolean mOrigRequirePwdUserChange;
    private int mOrigMinLength;
    private int mOrigPasswordHistoryAge;

    private HashSet<String> mCreatedSiteAdmins = new HashSet<String>();

    // if true, the string resource file has already been loaded once.
    private static boolean smIsStringLoaded = false;

    public HttpTestCase(String name) {
        super(name);

        // Loaded on every construction, and the flag is set so that getResource does not load the
        // resources again.
        URL stringResourcesUrl = Localizer.class.getResource("/META-INF/sf-string-resources.xml");
        try {
            Localizer.loadStringResource(stringResourcesUrl);
            smIsStringLoaded = true;
        } catch (XmlException e) {
            throw new SfSystemException(e);
        }

        // Script errors on tested pages are not raised as exceptions. Responses are read as UTF-8
        // by default.
        HttpUnitOptions.setExceptionsThrownOnScriptError(false);
        HttpUnitOptions.setDefaultCharacterSet("utf-8");
    }

    /**
     * Final so every run gets the same preparation; subclasses put their own setup in doSetUp,
     * which runs last, after folder locks are cleared, mail debugging is on and forced password
     * change is off. Status codes used in this class: 0 success, 1 failure, 2 error, 3 not
     * implemented.
     */
    protected final void setUp() throws Exception {
        try {
            smLogger.info("HTTPUNIT: Begin setUp(): " + this.getTestName());

            super.setUp();

            String baseClassName = getTestName();

            mTestLogDir = HttpTestUtil.createLogDir("httpunit", baseClassName);
            mHtmlLogger = HttpTestUtil.createSummaryLog(mTestLogDir, baseClassName);

            String baseUrl = HttpTestUtil.getBaseUrl();
            getTestContext().setBaseUrl(baseUrl);
            getTestContext().setEncodingScheme("utf-8");

            mHtmlLogger.writeTextElement("h2", "Test Preparation");

            // Unlock all folder locks
            TestSupportService testSupport = HttpTestUtil.getTestSupportService();
            testSupport.deleteAllFolderLocks(new UserSessionKey[] {HttpTestUtil.getSessionKey()});

            mStartTime = new Date();
            mExpectedResults = new HashMap();
            mResponseCount = 0;
            // Starting status before any user has run. doTearDown writes a verdict line only for
            // 0, 1 and 2, so a test that never changes this value ends with no verdict.
            mTestStatus = 4;

            // Drop all messages, and enable mail debugging.
            mOriginalMailDebugMode = testSupport.isMailDebugModeEnabled(new UserSessionKey[] {HttpTestUtil
                    .getSessionKey()});
            // The original mode is kept so doTearDown switches debug mode off again only when it
            // was off before the test.
            if (!mOriginalMailDebugMode) {
                testSupport.setMailDebugMode(true, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
            }
            // Cleared after debug mode is on so message counts and recipient checks in the test
            // see only mail sent by that test.
            testSupport.clearMessageList(new UserSessionKey[] {HttpTestUtil.getSessionKey()});
            testSupport.clearPendingScmRequestApproval(new UserSessionKey[] {HttpTestUtil.getSessionKey()});

            // reset site mode to ALM
            testSupport.resetSiteModeToALM(new UserSessionKey[] {HttpTestUtil.getSessionKey()});

            // Turn off the is require pwd user change setting if enabled.
            ConfigurationDO cfg = HttpTestUtil.getTestSupportService().getServerConfiguration();
            mOrigRequirePwdUserChange = cfg.getRequireUserPasswordChange();
            // Turned off only when it was on. doTearDown switches it back on under the same
            // condition, so a server where it was off is never changed.
            if (mOrigRequirePwdUserChange) {
                cfg.setRequireUserPasswordChange(false);
                testSupport.setConfiguration(cfg, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
            }

            doSetUp();
        } catch (Exception e) {
            mTestStatus = 2;
            HttpTestUtil.setRunStatus("httpunit", getTestName(), mTestStatus, null, new Date(), new Date());
            throw e;
        } finally {
            smLogger.info("HTTPUNIT: End setUp(): " + this.getTestName());
        }
    }

    /**
     * Called at the start of every test. Use to set up the environment for each individual test.
     */
    protected void doSetUp() throws Exception {
        log("Setting up environment for test");
        verifyEmptyFolderLocks();
    }

    protected void tearDown() throws Exception {
        log("Tearing down");

        try {
            smLogger.info("HTTPUNIT: Begin tearDown(): " + this.getTestName());

            // Wait until all event queues are empty.
            SfMainTestUtil.waitForAllEmptyEventQueues();
            super.tearDown();

            doTearDown();
        } catch (Exception e) {
            mTestStatus = 2;
            throw e;
        } finally {
            // Written in finally so the status is recorded whether tearDown succeeds or throws.
            // The start time comes from setUp.
            HttpTestUtil.setRunStatus("httpunit", getTestName(), mTestStatus, null, mStartTime, new Date());
            smLogger.info("HTTPUNIT: End tearDown(): " + this.getTestName());

            // Runs in finally, so leftover locks fail the test even after a clean run. An
            // assertion thrown here replaces any exception already leaving the try block.
            verifyEmptyFolderLocks();
        }
    }

    /**
     * Throws an assertion failure if folder locks exist in the database.
     */
    private void verifyEmptyFolderLocks() {
        // Verify that all folder locks have been deleted
        TestSupportService testSupport = HttpTestUtil.getTestSupportService();
        Map folderLocks = testSupport.getFolderLocks(new UserSessionKey[] {HttpTestUtil.getSessionKey()});

        if (!folderLocks.isEmpty()) {
            StringBuffer sb = new StringBuffer("Locks in database:\n");
            Set entries = folderLocks.entrySet();
            for (Iterator i = entries.iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry)i.next();
                sb.append(entry.getKey()).append(":").append(entry.getValue());
            }

            sb.append("Current thread: \n");
            Thread currentThread = Thread.currentThread();
            sb.append(currentThread.getName());
            sb.append(" Group: ");
            sb.append(currentThread.getThreadGroup().getName());
            sb.append(" Class: ");
            sb.append(currentThread.getClass().getName());
            sb.append(" isDaemon: ");
            sb.append(Boolean.toString(currentThread.isDaemon()));
            sb.append(" priority: ");
            sb.append(currentThread.getPriority());

            fail(sb.toString());
        }
    }

    /**
     * Called at the end of every test. Use to tear down the environment at the end of each individual test.
     */
    protected void doTearDown() throws Exception {
        // Subclasses that override doTearDown without calling it skip the role cleanup, the log
        // footer and close, and restoring mail debug mode and forced password change.
        super.tearDown();

        // remove any site admins created during test case run
        // iterate through all created site admins and remove their associated roles
        for (String siteAdmin : mCreatedSiteAdmins) {
            SfMainTestUtil.clearUserRoles(ProjectPath.ROOT_PROJECT_PATH, siteAdmin);
        }
        mCreatedSiteAdmins.clear();

        // 0 can only be set through writeResultsForUserTestRun, because mTestStatus is private and
        // every other path sets 1, 2, 3 or leaves 4.
        if (mTestStatus == 0) {
            mHtmlLogger.writeTextElement("strong", "Test Completed Successfully!");
        } else if (mTestStatus == 1) {
            mHtmlLogger.writeTextElement("strong", "Test Failed!");
        } else if (mTestStatus == 2) {
            mHtmlLogger.writeTextElement("strong", "Test Error!");
        }
        mHtmlLogger.writeTextElement("p", "End Time: " + HttpTestUtil.getTimeStamp());
        mHtmlLogger.writeFooter();
        mHtmlLogger.close();

        // restore any overriden test configuration settings

        TestSupportService testSupport = HttpTestUtil.getTestSupportService();

        // Undo original message debugging settings.
        if (!mOriginalMailDebugMode) {
            testSupport.setMailDebugMode(mOriginalMailDebugMode, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
        }

        // Undo original force change pwd setting.
        if (mOrigRequirePwdUserChange) {
            ConfigurationDO cfg = HttpTestUtil.getTestSupportService().getServerConfiguration();
            cfg.setRequireUserPasswordChange(mOrigRequirePwdUserChange);
            testSupport.setConfiguration(cfg, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
        }
    }

    /**
     * Return the display-friendly name of this test case. E.g. if the classname is com.jalvinex.sf.httptest.HttpTest
     * this method returns HttpTest
     * 
     * @return The human-readable name of this test case.
     */
    public String getTestName() {
        // Example: "com.jalvinex.sf.httptest.HttpTest" gives "HttpTest". A name without a dot is
        // returned whole, since lastIndexOf returns -1.
        String className = this.getClass().getName();
        int index = className.lastIndexOf('.');
        return className.substring(index + 1);
    }

    /**
     * Add a standard set of test users: project founder, non-member, site admin
     * 
     * @param projectPath
     */
    public void addStandardTestUsers(ProjectPath projectPath) {
        addSiteAdmin(projectPath, SUCCESS);
        addProjectFounder(projectPath, SUCCESS);
        addNonMember(NO_SUCH_PROJECT);
    }

    /**
     * Each add method replaces the single field behind its getter. Adding two users of the same
     * kind leaves both in the expected results, but the getter returns only the last one.
     */
    public void addSiteAdmin(ProjectPath projectPath, int expectedResult) {
        mSiteAdmin = TestUsers.createSiteAdmin(projectPath);
        addTestUser(mSiteAdmin, expectedResult);
    }

    public void addSiteAdmin(int expectedResult) {
        mSiteAdmin = TestUsers.createSiteAdmin();
        addTestUser(mSiteAdmin, expectedResult);
    }

    public void addSiteWideAdmin(int expectedResult) {
        mSiteWideAdmin = TestUsers.createSiteWideAdminUsers();
        // keep track of created site admins
        mCreatedSiteAdmins.add(mSiteWideAdmin);
        addTestUser(mSiteWideAdmin, expectedResult);
    }

    public void addTestUserWithSiteWidePermission(String cluster, int expectedResult) {
        mRestrictedAdmin = TestUsers.createNonMemberUser();

        // keep track of created admins
        mCreatedSiteAdmins.add(mRestrictedAdmin);

        // create role with site wide permission for 'cluster'
        RoleDO siteWideRole = SfMainTestUtil.createSiteWideRoleWithResource(cluster, Resource.WILDCARD, "ra");
        try {
            SfMainTestUtil.addUserToSiteWideRole(mRestrictedAdmin, siteWideRole.key());
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
        addTestUser(mRestrictedAdmin, expectedResult);
    }

    public void addProjectFounder(ProjectPath projectPath, int expectedResult) {
        mProjectFounder = TestUsers.createProjectFounder(projectPath);
        addTestUser(mProjectFounder, expectedResult);
    }

    public void addMember(ProjectPath projectPath, int expectedResult) {
        mMember = TestUsers.createProjectMember(projectPath);
        addTestUser(mMember, expectedResult);
    }

    public void addNonMember(int expectedResult) {
        mNonMember = TestUsers.createNonMemberUser();
        addTestUser(mNonMember, expectedResult);
    }

    public void addAnonymousUser(int expectedResult) {
        mAnonymousUser = TestUsers.createAnonymousUser();
        addTestUser(mAnonymousUser, expectedResult);
    }

    public String getMember() {
        return mMember;
    }

    public String getNonMember() {
        return mNonMember;
    }

    public String getProjectFounder() {
        return mProjectFounder;
    }

    public String getSiteAdmin() {
        return mSiteAdmin;
    }

    public String getSiteWideAdmin() {
        return mSiteWideAdmin;
    }

    public String getTestUserWithSiteWidePermission() {
        return mRestrictedAdmin;
    }

    public String getAnonymousUser() {
        return mAnonymousUser;
    }

    /**
     * Keyed by user name, so adding the same name again replaces the earlier expected result.
     * mExpectedResults is created in setUp, so users must be added after setUp has run.
     */
    public void addTestUser(String userName, int result) {
        mExpectedResults.put(userName, new Integer(result));
    }

    /**
     * Returns -1 for an unknown name. -1 differs from every result constant.
     */
    public int getExpectedResult(String userName) {
        Set keySet = mExpectedResults.keySet();
        for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
            String username = (String)iterator.next();
            if (username.equals(userName)) {
                return ((Integer)(mExpectedResults.get(username))).intValue();
            }
        }

        // In case the specified userName was not found in the list (this
        // should not happen during unit tests!!!), we return -1.
        return -1;
    }

    /**
     * Runs executeTest once per registered user and compares each returned code with the expected
     * code from addTestUser. The first user that fails or errors stops the loop, so later users
     * are not run.
     */
    public void executeTestForEachUser() throws Exception {
        try {
            smLogger.info("HTTPUNIT: Begin executeTestForEachUser(): " + this.getTestName());
            realExecuteTestForEachUser();
        } finally {
            smLogger.info("HTTPUNIT: End executeTestForEachUser(): " + this.getTestName());
        }
    }

    /**
     * Iterates over each test user and calls executeTest for the test user
     * 
     * @throws Exception
     */
    private void realExecuteTestForEachUser() throws Exception {
        if (!isImplemented()) {
            log("Test not implemented.");
            mTestStatus = 3;
            return;
        }

        // For quick testing, only run against admin
        if (HttpTestUtil.isQuickTestingMode()) {
            if (mExpectedResults.containsKey(mSiteAdmin)) {
                realExecuteTestForUser(mSiteAdmin);
            } else {
                Set keySet = mExpectedResults.keySet();
                for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
                    String userName = (String)iterator.next();
                    realExecuteTestForUser(userName);
                    // Runs only the first user from the iterator.
                    break;
                }
            }

            // Run against all test users
        } else {
            Set keySet = mExpectedResults.keySet();
            for (Iterator iterator = keySet.iterator(); iterator.hasNext();) {
                String userName = (String)iterator.next();
                realExecuteTestForUser(userName);
            }
        }
    }

    /**
     * The user must have been registered with addTestUser. An unknown name gives a null map entry
     * and a NullPointerException when it is unboxed.
     */
    private void realExecuteTestForUser(String userName) throws Exception {

        int expectedResult = ((Integer)(mExpectedResults.get(userName))).intValue();
        mHtmlLogger.writeTextElement("h2", "Running test for user: &lt;" + userName + "&gt;");

        try {
            int actualResult = -1;
            try {
                mCurrentUsername = userName;
                actualResult = executeTest(userName);
                assertEquals("Test result for user: " + userName, expectedResult, actualResult);
            } catch (TestEndStatusException e) {
                actualResult = e.getReturnCode();
                assertEquals("Test result for user: " + userName, expectedResult, actualResult);
                // Windows are closed only after a matching code, so popups opened by this user are
                // not left open for the next one. On a mismatch the assertion throws before this
                // point.
                gotoRootWindow();
                WebWindow[] openWindows = this.getDialog().getWebClient().getOpenWindows();
                for (int i = 0; i < openWindows.length; i++) {
                    WebWindow openWindow = openWindows[i];
                    openWindow.close();
                }

            } finally {
                mCurrentUsername = null;
            }

        } catch (AssertionFailedError e) {
            mTestStatus = 1;
            mHtmlLogger.writeTextElement("h3", "Test Failed for user: &lt;" + userName + "&gt;");
            mHtmlLogger.writeTextElement("h3", e.getMessage());
            mHtmlLogger.writeSeparator();
            throw e;
        } catch (Exception e) {
            mTestStatus = 2;
            mHtmlLogger.writeTextElement("h3", "Test Error for user: &lt;" + userName + "&gt;");
            mHtmlLogger.writeTextElement("h3", e.getMessage());
            mHtmlLogger.writeSeparator();
            throw e;
        } finally {
            // Runs even after a failure so the next user starts with no session. If logout itself
            // throws, that exception replaces the one being rethrown.
            logout();
        }

        // Reached only when the run ended without any exception.
        mHtmlLogger.writeTextElement("h3", "Test finished successfully for user: &lt;" + userName + "&gt;");
        mHtmlLogger.writeSeparator();
    }

    /**
     * Allows user to manually set the testStatus, in case they have a more nuanced approach for determining test
     * success/failure
     * 
     * @param testStatus
     */
    protected void writeResultsForUserTestRun(int testStatus, String userName, String errorMessage) {

        if (!isImplemented()) {
            log("Test not implemented.");
            mTestStatus = 3;
            return;
        }

        mHtmlLogger.writeSeparator();
        mTestStatus = testStatus;
        mHtmlLogger.writeTextElement("h3", "Test Status for user: &lt;" + userName + "&gt; : "
                + HttpTestStatus.statusString(testStatus));
        if (errorMessage != null) {
            mHtmlLogger.writeTextElement("h3", errorMessage);
        }

        mHtmlLogger.writeSeparator();
        mHtmlLogger.flush();
    }

    /**
     * Override to return false if the test is not implemented
     */
    protected boolean isImplemented() {
        return true;
    }

    /**
     * Returns the current username that the test is being run against. Can be used to determine test results for certain
     * users
     * 
     * @return Current username being tested against
     */
    public String getCurrentUsername() {
        return mCurrentUsername;
    }

    /**
     * Do the actual test for a specific user
     * 
     * @param userName Username of the user to test with
     * @return The actual result code of the test
     */
    public abstract int executeTest(String userName) throws Exception;

    /**
     * Get resource with a key in module using the locale of the system default configuration. Use this method if you
     * want the server to return an internationalized string. e.g., it will be used on the service layer and send an
     * email to a user.
     * 
     * @param module
     * @param key
     * @return
     */
    public static String getResource(String module, String key) {
        Locale locale;

        if (HttpTestUtil.getSessionKey() != null) {
            locale = HttpTestUtil.getTestSupportService().getServerConfiguration().getSystemDefaultLocale();
        } else {
            locale = new Locale("en");
        }

        return getResource(module, key, locale);
    }

    /**
     * Loads the resources lazily when no constructor has run yet, for example when a static caller
     * uses this before any test instance exists.
     */
    public static String getResource(String module, String key, Locale locale) {

        // Load the string resources into the Localizer.
        if (!smIsStringLoaded) {
            URL stringResourcesUrl = Localizer.class.getResource("/META-INF/sf-string-resources.xml");
            try {
                Localizer.loadStringResource(stringResourcesUrl);
                smIsStringLoaded = true;
            } catch (XmlException e) {
                throw new SfSystemException(e);
            }
        }

        String propertyString = Localizer.getLocalizedApplicationString(key, module, locale);
        // Entities are reversed so the result can be compared with text as the browser library
        // reports it.
        return HttpTestUtil.reverseHtmlEntities(propertyString);
    }

    /**
     * Get a resource with a key in module using the system default locale with parameterized string.
     * 
     * @param module
     * @param key
     * @param args the list of object you want to replace in the string
     * @return
     */
    public static String getResource(String module, String key, Object[] args) {
        return MessageFormat.format(getResource(module, key), args);
    }

    public static String getResource(String module, String key, Object[] args, Locale locale) {
        return MessageFormat.format(getResource(module, key, locale), args);
    }

    /**
     * Resource bundles fetcher for integrated apps
     * 
     * @param key
     * @param resourceBundles
     * @return
     */
    public static String getResource(String key, IntegratedAppResourceBundleDO[] resourceBundles) {

        HashMap resourceBundleMap = null;
        Locale userLocale = Locale.getDefault();

        for (IntegratedAppResourceBundleDO bundle : resourceBundles) {
            if (bundle.getLocale().equalsIgnoreCase(userLocale.getLanguage())) {
                resourceBundleMap = (HashMap)bundle.getResources();
                break;
            }
        }

        // With an empty array the map stays null and the lookup below throws NullPointerException.
        if (resourceBundleMap == null && resourceBundles.length > 0) {
            resourceBundleMap = ((HashMap)resourceBundles[0].getResources());
        }

        return (String)(resourceBundleMap.get(key));
    }

    /**
     * Get a system string resource with a given key in module
     * 
     * @param module
     * @param key
     * @return
     */
    public static String getResourceLiteral(String module, String key) {
        return getResourceLiteral(module, key, null);
    }

    /**
     * Get parameterized system string resource with a given key in module
     * 
     * @param module
     * @param key
     * @param args the list of object you want to replace in string
     * @return
     */
    public static String getResourceLiteral(String module, String key, Object[] args) {
        String propertyString = Localizer.getLocalizedApplicationString(key, module, Locale.getDefault());
        return MessageFormat.format(propertyString, args);
    }

    public void assertMessage(String messageKey) throws Exception {

        WebResponse response = getDialog().getResponse();
        // Messages are read from a form named "ActionMessages". The key must be a parameter with a
        // non-empty value.
        WebForm form = response.getFormWithName("ActionMessages");

        assertTrue("Form ActionMessages not found!", form != null);
        String keyValue = form.getParameterValue(messageKey);
        try {
            assertTrue("Message Key " + messageKey + " not found!", !StringUtil.isEmpty(keyValue));
            mHtmlLogger.writeTextElement("p", "Expected ActionMessage '" + messageKey + "' found");
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Cannot find expected ActionMessage '" + messageKey + "'");
            throw e;
        }
    }

    public void assertImagePresentWithSrc(String imgSrc) throws Exception {
        WebResponse response = getDialog().getResponse();
        WebImage img = response.getImageWithSource(imgSrc);
        assertNotNull("Image with src " + imgSrc + " not found!", img);
    }

    public void assertImageNotPresentWithSrc(String imgSrc) throws Exception {

        WebResponse response = getDialog().getResponse();
        WebImage img = response.getImageWithSource(imgSrc);
        assertNull("Image with src " + imgSrc + " found!", img);
    }

    public void assertLocalMessage(String applicationName, String messageKey, String[] args) throws Exception {
        try {
            assertTextPresent(Localizer.getLocalizedApplicationString(messageKey, args, applicationName, Locale
                    .getDefault()));
            mHtmlLogger.writeTextElement("p", "Expected local ActionMessage '" + messageKey + "' found");
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Cannot find expected local ActionMessage '" + messageKey + "'");
            throw e;
        }
    }

    public void assertViewArtifactTitle() {
        assertIdTitle("artf");
    }

    /**
     * Asserts that the page title begins with the title prefix followed by the given id prefix.
     * 
     * @param prefix
     */
    public void assertIdTitle(String prefix) {
        // Example: assertIdTitle("artf") expects the title to begin with the common prefix
        // followed by "artf".
        String expectedTitleStart = CommonResource.TITLE_PREFIX + prefix;
        String title = super.getDialog().getResponsePageTitle();
        if (!title.startsWith(expectedTitleStart)) {
            throw new AssertionFailedError("Title not of right format: " + title);
        }
    }

    /**
     * Returns a string representing the title of the id with title
     * 
     * @param id
     * @param title
     * @return
     */
    public String getIdTitle(String id, String title) {
        return id + ": " + title;
    }

    public String getPageTitle() {
        return getDialog().getResponsePageTitle();
    }

    public void assertTitleEquals(String title) {
        assertTitleEquals(title, true);
    }

    public void assertTitleEquals(String title, boolean usePrefix) {
        String expectedTitle = (usePrefix ? CommonResource.TITLE_PREFIX : "") + title;
        try {
            super.assertTitleEquals(expectedTitle);
            mHtmlLogger.writeTextElement("p", "Page title verified: " + expectedTitle);
        } catch (AssertionFailedError e) {
            // first check if we have a generic failure where
            // the page title binding was not resolved
            try {
                if (getDialog().isTextInResponse(
                        "<title data-ng-bind=\"$root.page_title\">" + CommonResource.PRODUCT_NAME + "</title>")) {
                    mHtmlLogger.startTag("p");
                    mHtmlLogger.writeText("Couldn't resolve page title!");
                    mHtmlLogger.startTag("br");
                    mHtmlLogger.writeText("    expected: " + expectedTitle);
                    mHtmlLogger.startTag("br");
                    mHtmlLogger.writeText("    actual: $root.page_title");
                    mHtmlLogger.endTag("p");
                    return;
                }
            } catch (Exception ex) {
                // assume some subtle difference in title at this point
            }

            mHtmlLogger.startTag("p");
            mHtmlLogger.writeText("Failed to verify page title!");
            mHtmlLogger.startTag("br");
            mHtmlLogger.writeText("    expected: " + expectedTitle);
            mHtmlLogger.startTag("br");
            mHtmlLogger.writeText("    actual: " + getPageTitle());
            mHtmlLogger.endTag("p");
            throw e;
        }
    }

    public void assertTextPresent(String text) {
        try {
            super.assertTextPresent(text);
            mHtmlLogger.writeTextElement("p", "Looking for '" + text + "' within the entire page - found");
        } catch (AssertionFailedError e) {
            WebResponse response = getDialog().getResponse();
            try {
                if (response.getText().indexOf(text) < 0) {
                    mHtmlLogger.writeTextElement("p", "Cannot find expected string '" + text + "' within the entire page");
                    throw e;
                } else {
                    mHtmlLogger.writeTextElement("p", "Looking for '" + text + "' within the entire page - found");
                }
            } catch (IOException e1) {
                mHtmlLogger.writeTextElement("p", "Cannot find expected string '" + text + "' within the entire page");
                throw new AssertionFailedError("Failure while scanning the response for " + text + "\n");
            }
        }
    }

    /**
     * The regex may match any part of the response. A non-match, or a failure to read the
     * response, raises an assertion.
     */
    public void assertRegexMatch(String regex) {
        WebResponse response = getDialog().getResponse();
        try {
            if (Pattern.compile(regex).matcher(response.getText()).find()) {
                mHtmlLogger.writeTextElement("p", "Looking for '" + regex + "' within the entire page - match");
            } else {
                mHtmlLogger.writeTextElement("p", "Cannot match expected regex '" + regex + "' within the entire page");
                throw new AssertionFailedError("Cannot match expected regex '" + regex + "' within the entire page");
            }
        } catch (IOException e) {
            mHtmlLogger.writeTextElement("p", "Cannot match expected regex '" + regex + "' within the entire page");
            throw new AssertionFailedError("Failure while scanning the response for " + regex + "\n");
        }
    }

    public void assertLinkPresent(String linkId) {
        try {
            super.assertLinkPresent(linkId);
            mHtmlLogger.writeTextElement("p", "Looking for link with id '" + linkId + "' within the entire page - found");
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Cannot find a link with id '" + linkId + "' within the entire page");
            throw e;
        }
    }

    public void assertLinkNotPresent(String linkId) {
        // The flag keeps the failure outside the try, so the catch, which only means "not found",
        // cannot swallow it.
        boolean isFailure = false;
        try {
            super.assertLinkPresent(linkId);
            mHtmlLogger.writeTextElement("p", "Found link with id '" + linkId + "' when not expected");
            isFailure = true;
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Verified that no link with id '" + linkId + "' within the entire page");
        }

        if (isFailure) {
            throw new AssertionFailedError("Found link with id '" + linkId + "' when not expected");
        }
    }

    public void assertLinkPresentWithText(String linkText) {
        try {
            super.assertLinkPresentWithText(linkText);
            mHtmlLogger.writeTextElement("p", "Looking for link with text '" + linkText + "' within the entire page - found");
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Cannot find a link with expected string '" + linkText + "' within the entire page");
            throw e;
        }
    }

    public void assertLinkNotPresentWithText(String linkText) {
        boolean isFailure = false;
        try {
            super.assertLinkPresentWithText(linkText);
            mHtmlLogger.writeTextElement("p", "Found link with text '" + linkText + "' when not expected");
            isFailure = true;
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeTextElement("p", "Verified that no link was present with text '" + linkText + "'.");
        }

        if (isFailure) {
            throw new AssertionFailedError("Found link with text '" + linkText + "' when not expected");
        }
    }

    public void assertMarkedUpText(String message, MarkedUpText markedUpText) {
        assertMarkedUpText(message, markedUpText, 1);
    }

    /**
     * Every link in the marked-up text must appear at least count times on the page.
     */
    public void assertMarkedUpText(String message, MarkedUpText markedUpText, int count) {
        // assert markup html
        Collection links = markedUpText.getLinks();
        for (Iterator i = links.iterator(); i.hasNext();) {
            String linkText = (String)i.next();
            assertLinkPresentWithUrl(message, linkText, count);
        }
    }

    public void assertLinkPresentWithUrl(String message, String linkUrl) {
        assertLinkPresentWithUrl(message, linkUrl, 1);
    }

    public void assertLinkNotPresentWithUrl(String message, String linkUrl) {
        boolean isFailure = false;
        try {
            assertLinkPresentWithUrl(message, linkUrl, 1);
            isFailure = true;
        } catch (AssertionFailedError e) {
            // good- this is what we want
        }
        if (isFailure) {
            fail("Link should not be present with url: " + linkUrl);
        }
    }

    /**
     * Passes once at least count links match the URL, so extra matches are allowed. count must be
     * 1 or more; 0 or less can never be reached and always fails.
     */
    public void assertLinkPresentWithUrl(String message, String linkUrl, int count) {
        WebLink[] links;
        try {
            links = getDialog().getResponse().getLinks();
        } catch (SAXException e) {
            throw new RuntimeException("failed to parse html", e);
        }
        int found = 0;
        for (int i = 0; i < links.length; i++) {
            if (WebLink.MATCH_URL_STRING.matchesCriteria(links[i], linkUrl)) {
                if (++found == count) {
                    return;
                }
            }
        }
        fail(message);
    }

    public void assertLabelTagPresent(String id) {
        assertTextPresent("<label for=\"" + id + "\">");
    }

    public void assertLabelTagPresentWithAdditionalAttributes(String id) {
        assertRegexMatch(".*<label for=\"" + id + "\".*>");
    }

    public String getUrlForLinkPresentWithText(String message, String text) {
        String url;

        try {
            WebLink link = getDialog().getResponse().getLinkWith(text);
            url = (link == null) ? null : link.getURLString();
        } catch (SAXException e) {
            throw new RuntimeException("failed to parse html", e);
        }
        if (url == null) {
            fail(message);
        }
        return url;
    }

    public String getResultObject() throws Exception {
        WebResponse response = getDialog().getResponse();
        // The result id comes from the "ResultObject" parameter of the "ActionObjects" form, and
        // must be non-empty.
        WebForm form = response.getFormWithName("ActionObjects");

        assertNotNull("Form ActionObjects not found!", form);
        String objId = form.getParameterValue("ResultObject");
        assertTrue("Result Object not found!", !StringUtil.isEmpty(objId));
        return objId;
    }

    /**
     * Brackets in the message show leading and trailing spaces. A null expected value throws
     * NullPointerException.
     */
    public static void assertEquals(String expected, String actual) {
        if (!expected.equals(actual)) {
            throw new AssertionFailedError("Expected: [" + expected + "]\nActual: [" + actual + "]\n");
        }
    }

    /**
     * Compares element by element and prints a side-by-side listing first when anything differs. A
     * line looks like ": [a] != [b]". A shorter array shows "<missing>" for the positions it
     * lacks.
     */
    public void assertEquals(String[] expected, String[] actual) {
        boolean fail = false;
        StringBuffer output = new StringBuffer();
        for (int i = 0; i < Math.max(expected.length, actual.length); i++) {
            String expectedItem = (i >= expected.length) ? "<missing>" : expected[i];
            String actualItem = (i >= actual.length) ? "<missing>" : actual[i];

            output.append(": [");
            output.append(expectedItem);
            output.append("] ");

            if (i < expected.length && i < actual.length && expected[i].equals(actual[i])) {
                output.append("==");
            } else {
                fail = true;
                output.append("!=");
            }

            output.append(" [");
            output.append(actualItem);
            output.append("]\n");
        }
        if (fail) {
            System.out.println("Array compare debug output:");
            System.out.print(output);
        }
        assertFalse(fail);
    }

    /**
     * Compares two strings ignoring leading, trailing, and double whitespace. Throws an assertion failure if the two
     * are not equal.
     * 
     * @param expected
     * @param actual
     */
    public static void assertNormalizedEquals(String expected, String actual) {
        expected = expected.trim();
        actual = actual.trim();

        // Normalize consecutive spaces
        expected = expected.replaceAll(" +", " ");
        actual = actual.replaceAll(" +", " ");

        // Normalize consecutive newlines by removing them
        expected = expected.replaceAll("(\\n)+", "");
        actual = actual.replaceAll("(\\n)+", "");

        assertEquals(expected, actual);
    }

    /**
     * Compares two strings ignoring leading, trailing, and double spaces. Throws an assertion failure if the two are
     * not equal.
     * 
     * @param expected
     * @param actual
     */
    public static void assertNormalizedEquals(String assertMsg, String expected, String actual) {
        expected = expected.trim();
        actual = actual.trim();

        // Normalize consecutive spaces
        expected = expected.replaceAll(" +", " ");
        actual = actual.replaceAll(" +", " ");

        assertEquals(assertMsg, expected, actual);
    }

    /**
     * Passes when exactly one side is null or the two are unequal. Two nulls count as equal and
     * fail.
     */
    protected static void assertNotEquals(String failureMessage, Object obj1, Object obj2) {
        if (obj1 == null && obj2 != null) {
            return;
        }
        if (obj1 != null && obj2 == null) {
            return;
        }
        if (obj1 != null && obj1.equals(obj2) == false) {
            return;
        }
        fail(failureMessage);
    }

    /**
     * Asserts that the value s is in the array stringArray using. Will throw an AssertFailedError if it is not found
     * 
     * @param s the string to look for
     * @param stringArray the array of strings
     * @param failureMessage the message that prefixes the diagnostic information if the assert fails
     */
    protected static void assertStringInArray(String failureMessage, String s, String[] stringArray) {
        for (int i = 0; i < stringArray.length; i++) {
            String target = stringArray[i];
            if (s.equals(target)) {
                return;
            }
        }

        // The message lists every array element followed by two spaces, e.g. "msg(x not found in
        // [a  b  ])".
        StringBuffer message = new StringBuffer(failureMessage).append("(").append(s).append(" not found in [");
        for (int i = 0; i < stringArray.length; i++) {
            message.append(stringArray[i]).append("  ");
        }
        message.append("])");
        fail(message.toString());
    }

    /**
     * Asserts that the value s is NOT in the array stringArray using. Will throw an AssertFailedError if it is found
     * 
     * @param s the string to look for
     * @param stringArray the array of strings
     * @param failureMessage the message that prefixes the diagnostic information if the assert fails
     */
    protected static void assertStringNotInArray(String failureMessage, String s, String[] stringArray) {
        for (int i = 0; i < stringArray.length; i++) {
            String target = stringArray[i];
            if (s.equals(target)) {
                fail(failureMessage);
            }
        }
    }

    /**
     * Given the id of a web table, a ListTableConfiguration, returns objects that represents the list table
     * 
     * @param tableId
     * @param tableConfiguration
     * @return
     */
    public ListTable getListTableFromId(String tableId, ListTableConfiguration tableConfiguration) {
        WebTable webTable = getDialog().getWebTableBySummaryOrId(tableId);
        assertNotNull("No such table in page: " + tableId, webTable);
        return new ListTable(webTable, tableConfiguration);
    }

    /**
     * Given the id of a web table, create a ListTableConfiguration with the specified parameters, and return a ListTable
     * object
     * 
     * @param tableId
     * @param hasTitle
     * @param hasInstructions
     * @param listUsesFilter
     * @param hasFooter
     * @return
     */
    public ListTable getListTableFromId(String tableId, boolean hasTitle, boolean hasInstructions,
            boolean listUsesFilter, boolean hasFooter) {
        return getListTableFromId(tableId, new ListTableConfiguration(hasTitle, hasInstructions, listUsesFilter,
                hasFooter));
    }

    /**
     * Convinience method
     * 
     * @param tableId
     * @param hasTitle
     * @return listTable containing specified table
     */
    public ListTable getListTableWithNoHeaderFromId(String tableId, boolean hasTitle) {
        return getListTableFromId(
                tableId,
                new ListTableConfiguration(hasTitle, false, false, false, false, true));
    }

    /**
     * Convinience method
     * 
     * @param tableId
     * @param hasTitle
     * @return listTable containing specified table
     */
    public ListTable getListTableWithNoFunctionalHeaderFromId(String tableId, boolean hasTitle) {
        return getListTableFromId(
                tableId,
                new ListTableConfiguration(hasTitle, false, true, false, false, false));
    }

    /**
     * Given a table id, a list table configuration, and the expected rowcount, asserts that rowCount is equal to the
     * actual row count in the table.
     * 
     * @param tableId
     * @param tableCfg
     * @param expectedRowCount
     */
    public void assertTableRowCount(String tableId, ListTableConfiguration tableCfg, int expectedRowCount) {
        log("Verifying that the table row count for the '" + tableId + "' is " + expectedRowCount + ".");
        // A null configuration means the standard item list layout.
        if (tableCfg == null) {
            tableCfg = ListTableConfiguration.ITEM_LIST;
        }

        ListTable listTable = getListTableFromId(tableId, tableCfg);
        assertEquals(expectedRowCount, listTable.getRowCount());
    }

    /**
     * Given a table id, a list table configuration, and the expected rowcount, asserts that rowCount is equal to the
     * actual row count in the table.
     * 
     * @param tableId
     * @param tableCfg
     * @param expectedRowCount
     */
    public void assertDataTableRowCount(String tableId, ListTableConfiguration tableCfg, int expectedRowCount) {
        log("Verifying that the table row count for the '" + tableId + "' is " + expectedRowCount + ".");
        // A null configuration means the field and value layout without a header.
        if (tableCfg == null) {
            tableCfg = ListTableConfiguration.FIELD_VALUE_LIST_NO_HEADER;
        }

        ListTable listTable = getListTableFromId(tableId, tableCfg);
        assertEquals(expectedRowCount, listTable.getRowCount());
    }

    /**
     * Asserts that the data table with a header and no footer has the correct row count.
     * 
     * @param tableId
     * @param tableCfg
     * @param expectedRowCount
     */
    public void assertDataTableWithHeaderNoFooterRowCount(String tableId, ListTableConfiguration tableCfg,
            int expectedRowCount) {
        log("Verifying that the table row count for the '" + tableId + "' is " + expectedRowCount + ".");
        // A null configuration means the field and value layout with a header and no footer.
        if (tableCfg == null) {
            tableCfg = ListTableConfiguration.FIELD_VALUE_LIST_HEADER_NO_FOOTER;
        }

        ListTable listTable = getListTableFromId(tableId, tableCfg);
        assertEquals(expectedRowCount, listTable.getRowCount());
    }

    /**
     * Given a table id, asserts that the first cell of the table shows the "no results found" message.
     * 
     * @param tableId
     * @param tableCfg
     */
    public void assertTableEmpty(String tableId, ListTableConfiguration tableCfg) {
        log("Verifying that the table '" + tableId + "' is empty.");
        if (tableCfg == null) {
            tableCfg = ListTableConfiguration.ITEM_LIST;
        }

        ListTable listTable = getListTableFromId(tableId, tableCfg);
        String cell = listTable.getColumnValue(0, 0);
        // Checks only the first cell, row 0 and column 0, after the configured title and header
        // rows.
        assertEquals(CommonResource.NO_RESULTS_FOUND, cell);
    }

    /**
     * Given a table id, asserts that the first cell of the table does not show the "no results found" message.
     * 
     * @param tableId
     * @param tableCfg
     */
    public void assertTableNotEmpty(String tableId, ListTableConfiguration tableCfg) {
        log("Verifying that the table '" + tableId + "' is not empty.");
        if (tableCfg == null) {
            tableCfg = ListTableConfiguration.ITEM_LIST;
        }

        ListTable listTable = getListTableFromId(tableId, tableCfg);
        String cell = listTable.getColumnValue(0, 0);
        assertFalse(CommonResource.NO_RESULTS_FOUND.equals(cell));
    }

    /**
     * Returns the child node of a table cell
     * 
     * @param tableId
     * @param rowNum
     * @param columnNum
     * @param childIndex
     * @return
     */
    public Node getTableCellChildNode(String tableId, int rowNum, int columnNum, int childIndex) {
        WebTable auditTrailTable = getDialog().getWebTableBySummaryOrId(tableId);
        TableCell auditTableCell = auditTrailTable.getTableCell(rowNum, columnNum);
        NodeList children = auditTableCell.getDOM().getChildNodes();
        return children.item(childIndex);
    }

    /**
     * Returns the node of a table cell
     * 
     * @param tableId
     * @param rowNum
     * @param columnNum
     * @return
     */
    public Node getTableCellNode(String tableId, int rowNum, int columnNum) {
        WebTable auditTrailTable = getDialog().getWebTableBySummaryOrId(tableId);
        TableCell auditTableCell = auditTrailTable.getTableCell(rowNum, columnNum);
        return auditTableCell.getDOM();
    }

    /**
     * Returns the index of the first table row containing the specified text
     * 
     * @param tableId The id of the table where this row will be searched
     * @param text To be matched
     * @return The matched row index, -1 if no row matches
     */
    public int getWebTableRowIndex(String tableId, String text) {
        return getWebTableRowIndex(tableId, text, 0, 0);
    }

    /**
     * Returns the index of the first table row containing the specified text
     * 
     * @param tableId The id of the table where this row will be searched
     * @param text To be matched
     * @param startIndex the first row index to compare against
     * @param endOffset the number of rows at the end of the table to ignore
     * @return The matched row index, -1 if no row matches
     */
    public int getWebTableRowIndex(String tableId, String text, int startIndex, int endOffset) {
        WebTable webTable = getDialog().getWebTableBySummaryOrId(tableId);

        String[][] tableContents = webTable.asText();

        int tableLength = tableContents.length;

        if (tableLength < startIndex) {
            return -1;
        }
        if ((tableLength - startIndex - endOffset) <= 0) {
            return -1;
        }

        for (int i = startIndex; i < (tableLength - endOffset); i++) {
            String[] tableRow = tableContents[i];
            for (int j = 0; j < tableRow.length; j++) {
                String tableCell = tableRow[j];
                // Special case for How To Estimate Points pages
                if ((tableCell != null) && (text.equals("Calculate Points") || text.equals("Points"))) {
                    if (tableCell.indexOf(text) == 0) {
                        return i;
                    }
                } else if ((tableCell != null) && (tableCell.indexOf(text) >= 0)) {
                    return i;
                }
            }
        }

        return -1;

    }

    public void setWorkingForm(String nameOrId) {
        mHtmlLogger.writeTextElement("p", "Setting form elements: " + nameOrId);
        super.setWorkingForm(nameOrId);
    }

    protected void setFormElement(String formElementName, String value) {
        mHtmlLogger.writeTextElement("p", "Setting form parameter (" + formElementName + ") : " + value);
        super.setFormElement(formElementName, value);
    }

    protected void setFormElementById(String formElementId, String value) {
        mHtmlLogger.writeTextElement("p", "Setting form parameter with id (" + formElementId + ") : " + value);
        WebResponse response = getDialog().getResponse();
        HTMLElement element = null;
        try {
            element = response.getElementWithID(formElementId);
        } catch (SAXException e) {
            throw new SfSystemException(e);
        }
        // A missing id leaves the element null, and reading its name throws NullPointerException.
        String elName = element.getName();
        setFormElement(elName, value);
    }

    protected void setFormElementByLabel(String formElementName, String label) {
        mHtmlLogger.writeTextElement("p", "Setting form parameter (" + formElementName + ") by label: " + label);
        getDialog().selectOption(formElementName, label);
    }

    public void selectOption(String formElementName, String optionValue) {
        mHtmlLogger.writeTextElement("p", "Setting option (" + formElementName + ") : " + optionValue);
        super.selectOption(formElementName, optionValue);
    }

    public void checkListItems(String formName, String[] selectedItems) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        // Replaces every "_listItem" value on the form with exactly these items.
        form.setParameter("_listItem", selectedItems);
        mHtmlLogger.writeTextElement("p", "Setting list items (" + formName + ") : [" + StringUtil.join(selectedItems, ",") + "]");
    }

    /**
     * @param formName
     * @param elementName
     * @param checkedValues
     */
    public void setFormElement(String formName, String elementName, String[] checkedValues) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        form.setParameter(elementName, checkedValues);
        mHtmlLogger.writeTextElement("p", "Setting form element (" + elementName + ") : [" + StringUtil.join(checkedValues, ",") + "]");
    }

    public void setFormElementJS(String formName, String formElementName, String value) throws SAXException {
        mHtmlLogger.writeTextElement("p", "Setting form parameter with name (" + formName + "." + formElementName + ") : " + value);
        WebResponse response = getDialog().getResponse();
        WebForm form = response.getFormWithName(formName);
        // Set through the form's script object rather than through WebForm.setParameter.
        form.getScriptableObject().setParameterValue(formElementName, value);
    }

    public HTMLElement getElementByIDInFrame(String frameName, String elementID) throws SAXException {
        WebResponse response = getDialog().getResponse().getSubframeContents(frameName);
        return response.getElementWithID(elementID);
    }

    public HTMLElement getElementByNameInFrame(String frameName, String elementName) throws SAXException {
        WebResponse response = getDialog().getResponse().getSubframeContents(frameName);
        // We can rely on getElementWithID as the name attribute and
        // the id attribute have the same value
        // and it should work for EmbeddedObjects also.
        return response.getElementWithID(elementName);
    }

    public String getFormElementValue(String formName, String elementName) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        return form.getParameterValue(elementName);
    }

    public String[] getFormElementValues(String formName, String elementName) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        return form.getParameterValues(elementName);
    }

    /**
     * The start time is taken before submitting, and the load time is read after saveResponse, so
     * the reported time includes writing the response file.
     */
    protected void submit() {
        setLoadStartTime();
        super.submit();
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Form submitted: " + responseLink(fileName));

        writeLoadTime();
    }

    /**
     * url[0] is the file name used in the href and url[1] is the text shown. The "?" link shows
     * the time this entry was written, since the Date is built now.
     */
    private String responseLink(String[] url) {
        String className = this.getClass().getName();
        int lastIndex = className.lastIndexOf('.');
        String baseClassName = className.substring(lastIndex + 1);

        String debugLink = "<a href=\"javascript: alert('Time of click: " + new Date() + "');\">?</a>";

        return "<a href='" + url[0] + "?frame=comp&name=" + baseClassName + "'>" + url[1] + "</a>&nbsp;" + debugLink;
    }

    public void submit(String buttonName) {
        setLoadStartTime();
        super.submit(buttonName);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Form submitted: " + responseLink(fileName));

        writeLoadTime();
    }

    private void setLoadStartTime() {
        mLoadStartTime = System.currentTimeMillis();
    }

    /**
     * Resets the start to 0 so a second read without a new start reports "No load time available".
     * Example: start 1000 ms and now 3500 ms give 2500, logged as "2.5 seconds".
     */
    private long getLoadTime() {
        long loadTime = (mLoadStartTime > 0) ? (System.currentTimeMillis() - mLoadStartTime) : 0;
        mLoadStartTime = 0;
        return loadTime;
    }

    private void writeLoadTime() {
        float loadTime = getLoadTime();
        String message;

        // A load measured as 0 ms is reported the same way as a missing start time.
        if (loadTime > 0) {
            message = "Page loaded in " + (loadTime / 1000) + " seconds";
        } else {
            message = "No load time available";
        }

        mHtmlLogger.writeText(message);
        mHtmlLogger.flush();
    }

    protected void clickLinkWithTextAfterText(String linkText, String leadInText) {
        setLoadStartTime();
        super.clickLinkWithTextAfterText(linkText, leadInText);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + linkText + "' link : " + responseLink(fileName));

        writeLoadTime();
    }

    protected void clickLinkWithText(String linkText) {
        setLoadStartTime();
        super.clickLinkWithText(linkText);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + linkText + "' link : " + responseLink(fileName));

        writeLoadTime();
    }

    protected void clickLinkWithTextInFrame(String frameName, String linkText) {
        setLoadStartTime();
        gotoFrame(frameName);
        super.clickLinkWithText(linkText);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + linkText + "' link : " + responseLink(fileName));

        writeLoadTime();
    }

    protected void clickLinkWithText(String linkText, int index) {
        setLoadStartTime();
        super.clickLinkWithText(linkText, index);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + linkText + "' link : " + responseLink(fileName));

        writeLoadTime();
    }

    protected void clickLinkWithImage(String imageName) {
        setLoadStartTime();
        super.clickLinkWithImage(imageName);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + imageName + "' image : " + responseLink(fileName));

        writeLoadTime();
    }

    protected void clickLink(String linkId) {
        setLoadStartTime();
        super.clickLink(linkId);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + linkId + "' link ID : " + responseLink(fileName));

        writeLoadTime();
    }

    public void gotoWindow(String windowName) {
        super.gotoWindow(windowName);

        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Switched to window ( '" + windowName + "') :  " + responseLink(fileName));

    }

    public void assertWindowPresent(String windowName) {
        super.assertWindowPresent(windowName);
    }

    public void assertWindowNotPresent(String windowName) {
        boolean isFailure = false;
        try {
            super.assertWindowPresent(windowName);
            isFailure = true;
        } catch (AssertionFailedError e) {
            // success
        }
        if (isFailure) {
            throw new AssertionFailedError("Found window when it shouldn't be present: " + windowName);
        }
    }

    public void gotoRootWindow() {
        super.gotoRootWindow();

        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Switched to root window : " + responseLink(fileName));
    }

    protected void clickButton(String buttonText) {
        super.clickButton(buttonText);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Clicked '" + buttonText + "' button : " + responseLink(fileName));
    }

    /**
     * @deprecated please use goToPage instead
     */
    public void gotoPage(String url) {
        throw new SfSystemException("Method now deprecated: please use goToPage instead");
    }

    /**
     * Builds "go/<guid>", relative to the base URL.
     */
    public int goToUrl(ObjectKey objectKey) {
        return goToPage("go/" + objectKey.getGuid());
    }

    /**
     * Error statuses come back as responses rather than exceptions because of the static setting
     * at class load. A 404 is logged without saving the page or writing a load time, and the
     * caller decides what to do with the code.
     */
    public int goToPage(String url) {
        setLoadStartTime();
        super.gotoPage(url);

        int responseCode = super.getDialog().getResponse().getResponseCode();

        if (responseCode == 404) {
            // Write a result which didn't save the response
            mHtmlLogger.writeTextElement("h5", "Encountered error going directly to page '" + url + "' link : " + responseCode);

            // we should direct the caller to handle response code 404.
            return responseCode;
        } else {

            // Save the response and get the filename
            String[] fileName = saveResponse();

            // Write the results to HtmlFormatter
            mHtmlLogger.writeTextElement("h5", "Went directly to page '" + url + "' link : " + responseLink(fileName));

            writeLoadTime();

            return responseCode;
        }
    }

    protected static void dumpTable(String[][] listTable) {
        System.out.println(listTable.length);
        for (int i = 0; i < listTable.length; i++) {
            System.out.println("ROW " + i);
            String[] cells = listTable[i];
            for (int j = 0; j < cells.length; j++) {
                String cell = cells[j];
                System.out.print(" [" + cell + "] ");
            }
            System.out.println("");
            System.out.println("");
        }
    }

    protected static void dumpTable(WebTable listTable) {
        System.out.println(listTable.toString());
    }

    /**
     * Logs out first so each start is a fresh session. An empty URL, "/", or any URL containing
     * sfmain/do/myPage is sent to the my projects page. The log still shows the URL that was asked
     * for.
     */
    public void beginAt(String relativeURL) {
        clearSession();

        // Empty, root and my page URLs start at the my projects page
        String useRelativeUrl = relativeURL;
        if (StringUtil.isEmpty(useRelativeUrl) || "/".equals(useRelativeUrl) || (relativeURL.contains("sfmain/do/myPage"))) {
            useRelativeUrl = "/sfmain/do/myProjects";
        }

        super.beginAt(useRelativeUrl);

        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Begin at (" + relativeURL + ") : " + responseLink(fileName));
    }

    /**
     * Unlike beginAt, this keeps the current session and uses the URL as given.
     */
    public void gotoRelativePage(String relativeURL) {
        super.beginAt(relativeURL);
        // Save the response and get the filename
        String[] fileName = saveResponse();

        // Write the results to HtmlFormatter
        mHtmlLogger.writeTextElement("h5", "Goto relative page (" + relativeURL + ") : " + responseLink(fileName));

    }

    /**
     * Clears the current session by logging out, ignoring any failure.
     */
    private void clearSession() {
        try {
            logout();
        } catch (Exception e) {
            // Logout may fail if we aren't logged in- e.g. if the previous test
            // failed to clean up after itself- but we don't care
        }
    }

    protected void log(String message) {
        mHtmlLogger.writeTextElement("p", message);
        mHtmlLogger.flush();
    }

    public void logSentMessages() {
        StringBuffer messageDump = new StringBuffer();
        String styles = "border: 1px solid #999; background-color: #EEE; padding: 5px; font-size: 10px; vertical-align: middle";

        messageDump.append("<strong><em>Dumping current email messages messages.</em></strong><br/>");

        List messages = MessageTestUtil.getMessageList();

        for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
            messageDump.append("<table style=\"").append(styles).append("\">");

            MimeBodyPart msg = (MimeBodyPart)iterator.next();

            messageDump.append("<tr><td><b>To:</b></td><td>").append(MessageTestUtil.getMessageRecipients(msg)).append("</td></tr>");
            messageDump.append("<tr><td><b>Subject:</b></td><td>").append(MessageTestUtil.getMessageSubject(msg)).append("</td></tr>");
            messageDump.append("<tr valign=\"top\"><td><b>Body:</b></td><td style=\"border: 1px solid #CCF\"><pre>").append(
                    MessageTestUtil.getMessageBody(msg)).append("</pre></td></tr>");

            messageDump.append("</table>");

            if (iterator.hasNext()) {
                messageDump.append("<br/><br/>");
            }
        }

        log(messageDump.toString());
    }

    protected void logSection(String sectionTitle) {
        mHtmlLogger.startTag("hr");
        mHtmlLogger.writeTextElement("h4", sectionTitle);
        mHtmlLogger.flush();
    }

    /**
     * Returns the logger fo this test case.
     */
    protected HtmlWriter getLogger() {
        return mHtmlLogger;
    }

    /**
     * Saves the response content to file.
     * 
     * @return The name of the file where the content is stored and its display name.
     */
    private String[] saveResponse() {
        try {
            // Get the page title without the common title prefix.
            String pageTitle = getDialog().getResponsePageTitle();
            if (pageTitle.startsWith(CommonResource.TITLE_PREFIX)) {
                pageTitle = pageTitle.substring(CommonResource.TITLE_PREFIX.length());
            }

            // Create a file name based on the page title
            mResponseCount++;
            String fileNamePrefix = Integer.toString(mResponseCount);
            if (mResponseCount < 10) {
                fileNamePrefix = "00" + fileNamePrefix;
            } else if (mResponseCount < 100) {
                fileNamePrefix = "0" + fileNamePrefix;
            }
            // Replace all /'s with slash
            String fileName;
            String fileDisplayName;
            // Titles with multibyte characters get the generic name "NNN-mb_page.html" on disk,
            // but keep their title in the displayed name.
            if (StringUtil.hasMultibyteCharacter(pageTitle) == true) {
                fileName = fileNamePrefix + "-" + "mb_page.html"; // multibyte titles get a generic file name
                fileDisplayName = fileNamePrefix + "-" + pageTitle + ".html";
            } else {
                fileName = fileNamePrefix + "-" + pageTitle + ".html";
                // Applied to the whole name, so "003-A/B.html" becomes "003-AslashB.html". Other
                // characters are left as they are.
                fileName = fileName.replaceAll("/", "slash");
                fileDisplayName = fileName;
            }
            File logFile = new File(mTestLogDir, fileName);
            FileOutputStream os = new FileOutputStream(logFile);
            BufferedReader in = new BufferedReader(new InputStreamReader(getDialog().getResponse().getInputStream(), "utf-8"));
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(os, "utf-8"));

            String line;
            // Copied line by line, so line endings in the saved file follow the platform line
            // separator rather than the response's. Both sides use UTF-8.
            while ((line = in.readLine()) != null) {
                pw.println(line);
            }
            pw.close();

            in.close();

            return new String[] {fileName, fileDisplayName};
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns true if the current page is the access denied page. Note that this may return false if the tested page is
     * a custom 403 or 404 page. Also, if the user tries to access a page that expects an optional parameter, that page
     * may still load and the user will receive an "access denied" dialog when entering the page. For that case, there
     * is nothing much we can do from the httpunit code.
     * 
     * @return true if the current page is access denied page, false otherwise.
     */
    protected boolean isPermissionDeniedPage() {
        String title = getDialog().getResponsePageTitle();
        if (title.equals(CommonResource.TITLE_PREFIX + CommonResource.TITLE_PERMISSION_DENIED)
                || title.equals(CommonResource.TITLE_PREFIX + CommonResource.TITLE_PAGE_NOT_FOUND)) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean is404Page() {
        String title = getDialog().getResponsePageTitle();
        if (title.equals(CommonResource.TITLE_PREFIX + CommonResource.TITLE_PAGE_NOT_FOUND)) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean is404Response(int responseCode) {
        if (responseCode == 404) {
            return true;
        } else {
            return false;
        }
    }

    protected boolean is200Response(int responseCode) {
        if (responseCode == 200) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Return true if the current user is logged in. Works only if the last operation is form submit, or if the "login
     * or logout" link is present on the current page.
     */
    protected boolean isLoggedIn() {
        try {
            assertTextNotPresent(getResource("common", "header.login"));

            return true;
        } catch (AssertionFailedError e) {

        }

        return false;
    }

    /**
     * Return true if user see the force password change page
     */
    protected boolean isForcePwdChange() {
        try {
            assertTitleEquals(getResource("sfmain", "force_password_change.pagetitle"));
            assertTextPresent(getResource("sfmain", "force_password_change.instructions"));

            return true;
        } catch (AssertionFailedError e) {
        }

        return false;
    }

    /**
     * First logs in as the specified user. After this is logged in, it clicks and goes to the specified project from the
     * my projects page. Meant only to be called by subclasses in executeTest.
     * 
     * @param username Name of the user to log in as
     * @param projectName Name of the project to go to
     * @throws TestEndStatusException if the project link is not present
     */
    protected void loginAndGoToProject(String username, String projectName) throws TestEndStatusException {
        // Return to the sf home page and login
        beginAt("/");
        login(username);

        goToMyProjectHomePage(username, projectName);
    }

    /**
     * A missing project link ends this user's run with NO_SUCH_PROJECT, which the per-user loop
     * compares with the expected result.
     */
    protected void goToMyProjectHomePage(String username, String projectName) throws TestEndStatusException {
        mHtmlLogger.writeTextElement("p", "Going to project from my page: " + projectName);

        UserDO currentUser;
        try {
            currentUser = SfMainTestUtil.getUserData(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        goToMyProjectsPage(currentUser);

        try {
            assertLinkPresentWithText(projectName);
        } catch (AssertionFailedError e) {
            throw new TestEndStatusException(e, HttpTestCase.NO_SUCH_PROJECT);
        }

        // Now "click" the link and arrive at the project page
        clickLinkWithText(projectName);
        assertTitleEquals(getResource("sfmain", "sfmain.title.viewproject", currentUser.getLocale()));
    }

    /**
     * An empty user name leaves the user null, so the fixed my projects title is expected instead
     * of a localized one.
     */
    protected void goToMyProjectsPage(String username) {
        UserDO currentUser = null;
        if (!StringUtil.isEmpty(username)) {
            try {
                currentUser = SfMainTestUtil.getUserData(username);
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            }
        }
        goToMyProjectsPage(currentUser);
    }

    /**
     * Goes to the my projects page and verifies its title in the user's locale. Meant only to be called by subclasses
     * in executeTest.
     */
    protected void goToMyProjectsPage(UserDO user) {
        mHtmlLogger.writeTextElement("p", "Going to my projects page");

        goToPage("sfmain/do/myProjects");
        String expectedTitle = ((user == null) ? CommonResource.TITLE_MY_PROJECTS : getResource("sfmain", "my_projects.pagetitle", user
                .getLocale()));
        assertTitleEquals(expectedTitle);
    }

    /**
     * Goes to the home page of the given project.
     * 
     * @param projectPath
     * @throws TestEndStatusException if the project page is not found
     */
    protected void goToProjectHomePage(String projectPath) throws TestEndStatusException {
        String shortName = projectPath.substring("projects.".length());
        mHtmlLogger.writeTextElement("p", "Going to project home page: " + shortName);
        String url = "/projects/" + shortName;
        goToPage(url);
        String pageTitle = getDialog().getResponsePageTitle();
        // A 404 title ends the run with NO_SUCH_PROJECT instead of failing the title assertion.
        if (pageTitle.contains(getResource("common", "error.404.title"))) {
            throw new TestEndStatusException(HttpTestCase.NO_SUCH_PROJECT);
        } else {
            assertTitleEquals(CommonResource.TITLE_PROJECT_HOME);
        }
    }

    /**
     * Expects to start on a project page that shows the tracker icon. If the icon leads to a
     * denied page, the run ends with PERMISSION_DENIED.
     */
    protected void goToArtifact(TrackerDO trackerData, ArtifactDO artifactData) throws TestEndStatusException {
        mHtmlLogger.writeTextElement("p", "Going to artifact: [" + artifactData.getId() + "] " + artifactData.getTitle());

        clickLinkWithImage("project-trackericon.png");
        if (isPermissionDeniedPage()) {
            throw new TestEndStatusException(HttpTestCase.PERMISSION_DENIED);
        }

        clickLink("trackers");
        clickLinkWithText(trackerData.getTitle());
        assertTitleEquals(getResource("tracker", "list.artifacts.pagetitle"));

        clickLinkWithText(artifactData.getTitle());
        assertViewArtifactTitle();

    }

    protected void goToArtifact(String trackerTitle, String artifactTitle) throws TestEndStatusException {
        mHtmlLogger.writeTextElement("p", "Going to artifact: " + artifactTitle);

        clickLinkWithImage("project-trackericon.png");
        if (isPermissionDeniedPage()) {
            throw new TestEndStatusException(HttpTestCase.PERMISSION_DENIED);
        }

        clickLink("trackers");
        clickLinkWithText(trackerTitle);
        assertTitleEquals(getResource("tracker", "list.artifacts.pagetitle"));

        clickLinkWithText(artifactTitle);
        assertViewArtifactTitle();
    }

    /**
     * Looking the user up first turns an unknown name into SfSystemException before any page is
     * touched.
     */
    protected void login(String username) {

        try {
            SfMainTestUtil.getUserData(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        String expectDestinationTitle = CommonResource.TITLE_MY_PROJECTS;
        login(username, expectDestinationTitle);
    }

    /**
     * The user name is passed as the password, but loginBasic replaces it with the stored test
     * password.
     */
    protected void login(String username, String expectedDestinationTitle) {
        login(username, username, expectedDestinationTitle);
    }

    /**
     * Unlike login, the password is used exactly as given and the destination title is not
     * asserted.
     */
    protected void loginWithPwd(String username, String password) {

        setWorkingForm("localLogin");
        setFormElement("username", username);
        setFormElement("password", password);
        clickLinkWithText(getResource("sfmain", "sfmain.login"));

        UserDO user = null;
        try {
            user = SfMainTestUtil.getUserData(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // First time logins know they need to accept the eula
        if (isEulaRequired() && !user.getIsEulaAccepted()) {
            assertTitleEquals(CommonResource.TITLE_ACCEPT_EULA);
            clickLinkWithText(getResource("sfmain", "accept_eula.accept"));
        }

        // First time login using ldap/inDirect will get here and need to change his pwd, but details of change doesn't
        // matter
        if (isRequireUserPasswordChange() && user.getLastPasswordChange() == null && isForcePwdChange()) {
            if (!"admin".equals(username)) {
                changePassword(false);
            } else {
                changePassword(true);
            }
        }
    }

    /**
     * Logs in as the given user and asserts that the destination page has the expected title.
     */
    protected void login(String username, String password, String expectedDestinationTitle) {
        mHtmlLogger.writeTextElement("p", "from HttpTestCase Logging in as " + username);
        loginBasic(username, password);

        UserDO user = null;
        try {
            user = SfMainTestUtil.getUserData(username);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // First time logins know they need to accept the eula
        if (isEulaRequired() && !user.getIsEulaAccepted()) {
            assertTitleEquals(CommonResource.TITLE_ACCEPT_EULA);
            clickLinkWithText(getResource("sfmain", "accept_eula.accept"));
        }

        // First time login using ldap/inDirect will get here and need to change his pwd, but details of change doesn't
        // matter
        if (isRequireUserPasswordChange() && user.getLastPasswordChange() == null && isForcePwdChange()) {
            if (!"admin".equals(username)) {
                changePassword(false);
            } else {
                changePassword(true);
            }
        }
        // Assert that we're on the specified destination page.
        assertTitleEquals(expectedDestinationTitle);
    }

    protected void changePassword() {
        changePassword(false);
    }

    /**
     * Mail debug mode is off during the change and restored in finally, along with the password
     * rules for admin. finally also runs when the catch returns early.
     */
    protected void changePassword(boolean isAdmin) {
        boolean originalMessagingDebugEnabled = MessageTestUtil.isMailDebugModeEnabled();
        try {
            // Make sure you're on the force password change page and change your password.
            String password = null;
            if (isAdmin) {
                relaxPasswordRules();
                password = HttpTestUtil.getDefaultAdminPassword();
            } else {
                password = HttpTestUtil.getResetPassword();
            }

            MessageTestUtil.setMailDebugMode(false);

            setWorkingForm("forcePasswordChangeForm");
            setFormElement("newPassword", password);
            setFormElement("confirmNewPassword", password);
            clickLinkWithText(CommonResource.BUTTON_UPDATE);
            // Check for success to make sure we can continue
            assertTextPresent(getResource("sfmain", "force_password_change.message.success"));

        } catch (AssertionFailedError e) {
            // we'll get here if the pwd change page can't be accessed
            assertTrue(isPermissionDeniedPage());
            return;
        } finally {
            if (isAdmin) {
                restorePasswordRules();
            }

            MessageTestUtil.setMailDebugMode(originalMessagingDebugEnabled);
        }
    }

    /**
     * Do an unceremonious login
     */
    protected void loginBasic(String username, String password) {
        // The given password is always replaced by the test password for the username.
        password = getPassword(username);

        mHtmlLogger.writeTextElement("p", "Logging in as " + username);
        setWorkingForm("localLogin");
        setFormElement("username", username);
        setFormElement("password", password);
        clickLinkWithText(getResource("sfmain", "sfmain.login"));
    }

    /**
     * Returns the login password for a test user corresponding to username.
     * 
     * @param username
     * @return
     */
    protected String getPassword(String username) {
        return HttpTestUtil.getPassword(username);
    }

    /**
     * The base URL is reset because a test may have pointed it elsewhere. The home page is loaded
     * first so the logout link is expected to be there, and its title is asserted, so logout fails
     * on any other page.
     */
    protected void logout() {
        // May be a totally failed attempt to login at the first place, so
        // we're not on any valid page. Just return.
        if (getDialog() == null) {
            return;
        }

        getTestContext().setBaseUrl(HttpTestUtil.getBaseUrl());

        goToPage("/sfmain/do/home");
        assertTitleEquals(CommonResource.TITLE_HOME_PAGE);

        try {
            assertLinkPresent("logout");
            clickLink("logout");
            mHtmlLogger.writeText("Logging out: Success");
        } catch (AssertionFailedError e) {
            mHtmlLogger.writeText("Could not find logout image.  Logging out by going to url directly.");
            goToPage("/sfmain/do/logout");
        } catch (RuntimeException e) {
            // Matched by class name. A downloaded file is not HTML, so link lookup fails with this
            // exception, and the logout URL is loaded directly instead.
            if (e.getClass().getName().equals("com.meterware.httpunit.NotHTMLException")) {
                mHtmlLogger.writeText("Current page is actually not a page (probably a downloaded file). Logging out by "
                        + "going to url directly");
                goToPage("/sfmain/do/logout");
            } else {
                throw e;
            }
        }
        mHtmlLogger.writeText("<br/><br/>");
    }

    protected boolean isHostedMode() {
        ConfigurationDO config = SfMainTestUtil.getConfiguration();
        return config.getIsHostedMode();
    }

    protected boolean isEulaRequired() {
        ConfigurationDO config = SfMainTestUtil.getConfiguration();
        return config.getIsRequireEula();
    }

    /**
     * Returns the setting value for the 'req-user-pwd-change' key
     */
    protected boolean isRequireUserPasswordChange() {
        ConfigurationDO config = SfMainTestUtil.getConfiguration();
        return config.getRequireUserPasswordChange();
    }

    /**
     * Goes to the search page and searches for the given term in the given application, after waiting for the search
     * queue to empty.
     * 
     * @param application Type of object to search for
     * @param searchTerm Term to search for
     */
    protected void searchForObject(String application, String searchTerm) {
        SearchTestUtil.waitForEmptySearchQueue();
        clickLink("search");
        assertTitleEquals(getResource("search", "search.pagetitle"));
        setWorkingForm("searchForm");
        setFormElement("term", searchTerm);
        // The application is not chosen by default in the form, so set it directly
        getDialog().getForm().setParameter("applications", application);
        clickLink("searchButton");
        assertTitleEquals(getResource("search", "results.pagetitle"));

    }

    public void assertCheckboxSelected(String checkboxName, String checkboxValue) {
        boolean found = false;
        String[] values = this.getDialog().getForm().getParameterValues(checkboxName);
        // Passes if any submitted value equals the given value.
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value.equals(checkboxValue)) {
                found = true;
            }
        }
        assertTrue(found);
    }

    public void assertFormElementIsTextArea(String formElementName) {
        Node formNode = this.getDialog().getForm().getDOMSubtree();
        Node formElement = findNodeWithNameAttribute(formNode, formElementName);
        if (formElement == null) {
            fail("No element found named " + formElementName);
        } else {
            String name = formElement.getNodeName();
            assertNotNull("Form element had no NodeName", name);
            // Compared in lower case, so TEXTAREA and textarea both pass.
            if (!"textarea".equals(name.toLowerCase())) {
                fail("Form element " + formElementName + " Expected: textarea, Actual: " + name);
            }
        }
    }

    public void assertFormElementIsInput(String formElementName) {
        Node formNode = this.getDialog().getForm().getDOMSubtree();
        Node formElement = findNodeWithNameAttribute(formNode, formElementName);
        if (formElement == null) {
            fail("No element found named " + formElementName);
        } else {
            String name = formElement.getNodeName();
            assertNotNull("Form element had no NodeName", name);
            if (!"input".equals(name.toLowerCase())) {
                fail("Form element " + formElementName + " Expected: input, Actual: " + name);
            }
        }
    }

    /** Finds the first node in the tree that has a name= attribute with the given value */
    private Node findNodeWithNameAttribute(Node subdom, String name) {

        // we carefully walk each subtree to find the first formElement with the specified name
        NodeList formElements = subdom.getChildNodes();
        for (int i = 0; i < formElements.getLength(); i++) {
            Node formElement = formElements.item(i);

            // check the name of this node if we're requesting a node with a particular name
            NamedNodeMap attributes = formElement.getAttributes();
            Node nameNode = (attributes == null) ? null : attributes.getNamedItem("name");

            if (nameNode != null) {

                String fieldName = nameNode.getNodeValue();
                if (name.equals(fieldName)) {
                    return formElement;
                }
            }

            // recursively search the children of this node
            Node childSearch = findNodeWithNameAttribute(formElement, name);
            if (childSearch != null) {
                return childSearch;
            }
        }

        return null;
    }

    public void assertSelectBoxContainsOption(String selectBoxName, String optionValue) {
        boolean found = false;
        String[] values = this.getDialog().getForm().getOptionValues(selectBoxName);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value.equals(optionValue)) {
                found = true;
            }
        }
        assertTrue("Could not find option: " + optionValue + " in " + selectBoxName +
                " (values found are " + StringUtil.join(values, ", ") + ")", found);
    }

    /**
     * Asserts that we do NOT see the option value. Does NOT check to see if the option is selected
     * 
     * @param selectBoxName
     * @param optionValue
     */
    public void assertSelectBoxNotContainsOption(String selectBoxName, String optionValue) {
        boolean isFailure = false;
        try {
            assertSelectBoxContainsOption(selectBoxName, optionValue);
            isFailure = true;
        } catch (AssertionFailedError e) {
            // good
        }
        if (isFailure) {
            fail("Found option " + optionValue + " for select box " + selectBoxName);
        }
    }

    public void assertSelectBoxContainsSelectedOption(String selectBoxName, String optionValue) {
        boolean found = false;
        String[] values = this.getDialog().getForm().getParameterValues(selectBoxName);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value.equals(optionValue)) {
                found = true;
            }
        }
        assertTrue("should have found value " + optionValue, found);
    }

    /**
     * Adds the value to the values already submitted. Nothing changes when it is already present.
     */
    public void checkCheckbox(String checkboxName, String checkboxValue) {
        assertFormPresent();
        assertFormElementPresent(checkboxName);

        // parse through the value list to determine if the checkbox value being set is already in there, if it isn't, we
        // need to add it
        boolean found = false;
        String[] values = this.getDialog().getForm().getParameterValues(checkboxName);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value.equals(checkboxValue)) {
                found = true;
            }
        }

        if (found) {
            return;
        }

        String[] newValues = new String[values.length + 1];
        for (int i = 0; i < values.length; i++) {
            newValues[i] = values[i];
        }

        newValues[values.length] = checkboxValue;

        this.getDialog().getForm().setParameter(checkboxName, newValues);
    }

    /**
     * Removes the value by rebuilding the array one shorter. Nothing changes when it is absent.
     */
    public void uncheckCheckbox(String checkboxName, String checkboxValue) {
        assertFormPresent();
        assertFormElementPresent(checkboxName);

        // parse through the value list to determine if the checkbox value being set is indeed in there. if it isn't,
        // there is no point in unchecking it
        boolean found = false;
        String[] values = this.getDialog().getForm().getParameterValues(checkboxName);
        for (int i = 0; i < values.length; i++) {
            String value = values[i];
            if (value.equals(checkboxValue)) {
                found = true;
            }
        }

        if (!found) {
            return;
        }

        String[] newValues = new String[values.length - 1];

        int j = 0;
        for (int i = 0; i < values.length; i++) {
            if (!values[i].equals(checkboxValue)) {
                newValues[j] = values[i];
                j++;
            }
        }

        this.getDialog().getForm().setParameter(checkboxName, newValues);
    }

    /**
     * Searches for textToFind in a list table with pagination support. If the text is found, the method returns the
     * row; otherwise, it returns -1.
     * 
     * @param tableId The id of the table
     * @param columnName Name of the column
     * @param text Text to search for
     */
    public int findRowWithTextPaged(String tableId, String columnName, String text, boolean hasTitle, boolean hasInstructions, boolean listUsesFilter, boolean hasFooter) {
        int rowNum = -1;

        // Go to first page
        gotoFirstPageInListTable();

        // Now continue going to the next page until we a) find it b) or we're
        // on the last page
        boolean found = false;
        boolean forceStop = false;
        while (!found && !forceStop) {
            ListTable table = getListTableFromId(tableId, hasTitle, hasInstructions, listUsesFilter, hasFooter);
            rowNum = table.findRowWithText(columnName, text);
            if (rowNum > -1) {
                found = true;
                log("Found text (" + text + ") in column (" + columnName + ") on row " + rowNum);
            } else if (onLastPageOfListTable()) {
                forceStop = true;
                log("Could not find text (" + text + ") in column (" + columnName + ")");
            } else {
                gotoNextPageInListTable();
            }
        }

        return rowNum;
    }

    /**
     * Searches for textToFind in a list table with pagination support for tables without headers. If the text is
     * found, the method returns the row; otherwise, it returns -1.
     * 
     * @param tableId The id of the table
     * @param headerTableId The id of the associated header table
     * @param columnName Name of the column
     * @param text Text to search for
     */
    public int findRowWithTextPagedTableWithNoHeader(String tableId, String headerTableId, String columnName, String text) {
        int rowNum = -1;

        // Go to first page
        gotoFirstPageInListTable();

        // Now continue going to the next page until we a) find it b) or we're
        // on the last page
        boolean found = false;
        boolean forceStop = false;
        while (!found && !forceStop) {
            ListTable headerTable = getListTableWithNoHeaderFromId(headerTableId, true);
            ListTable table = getListTableWithNoHeaderFromId(tableId, false);
            // Tables without a header row take their column ids from the separate header table, so
            // columnName can still be resolved.
            table.setmColumnIdMap(headerTable.getmColumnIdMap());

            rowNum = table.findRowWithText(columnName, text);
            if (rowNum > -1) {
                found = true;
                log("Found text (" + text + ") in column (" + columnName + ") on row " + rowNum);
            } else if (onLastPageOfListTable()) {
                forceStop = true;
                log("Could not find text (" + text + ") in column (" + columnName + ")");
            } else {
                gotoNextPageInListTable();
            }
        }

        return rowNum;
    }

    /**
     * Makes sure textToFind exists in a list with pagination support
     * 
     * @param tableId The id of the table
     * @param columnName Name of the column
     * @param text Text to search for
     */
    public void assertTextInTablePaged(String tableId, String columnName, String text, boolean hasTitle, boolean hasInstructions, boolean listUsesFilter, boolean hasFooter) {
        int rowNum = findRowWithTextPaged(tableId, columnName, text, hasTitle, hasInstructions, listUsesFilter, hasFooter);
        assertTrue("Did not find text " + text + " in table", rowNum >= 0);
        log("Found text " + text + " in table");
    }

    /**
     * Makes sure textToFind does not exist in a list with pagination support
     * 
     * @param tableId The id of the table
     * @param columnName Name of the column
     * @param text Text to search for
     */
    public void assertTextNotInTablePaged(String tableId, String columnName, String text, boolean hasTitle, boolean hasInstructions, boolean listUsesFilter, boolean hasFooter) {
        int rowNum = findRowWithTextPaged(tableId, columnName, text, hasTitle, hasInstructions, listUsesFilter, hasFooter);
        assertTrue("Found unexpected text " + text + " in table", rowNum < 0);
        log("Did not find text " + text + " in table");
    }

    /**
     * Searches for textToFind in a list table with pagination support. If the text is found, the method returns the
     * list table of the page containing it; otherwise, it returns null.
     * 
     * @param tableId The id of the table
     * @param columnName Name of the column
     * @param text Text to search for
     */
    public ListTable getListTableOfPageContainingText(String tableId, String columnName, String text) {
        // Go to first page
        gotoFirstPageInListTable();

        // Now continue going to the next page until we a) find it b) or we're
        // on the last page
        boolean forceStop = false;
        while (!forceStop) {
            ListTable table = getListTableFromId(tableId, true, false, true, true);
            int rowNum = table.findRowWithText(columnName, text);
            if (rowNum > -1) {
                return table;
            } else if (onLastPageOfListTable()) {
                forceStop = true;
            } else {
                gotoNextPageInListTable();
            }
        }

        return null;
    }

    /**
     * Clicks pageNav_right. Assumes we are already on a list table page with the pagination links
     */
    public void gotoNextPageInListTable() {
        this.clickLink("pageNav_right");
        log("Going to next page in list");
    }

    /**
     * Click pageNav_left until it is no longer visible, meaning that we're on the first page now
     */
    public void gotoFirstPageInListTable() {
        while (!onFirstPageOfListTable()) {
            clickLink("pageNav_left");
            log("Going to previous page in list");
        }
    }

    /**
     * Determines whether or not we are on the first page in a list with pagination links.
     */
    private boolean onFirstPageOfListTable() {
        try {
            assertLinkNotPresent("pageNav_left");
            return true;
        } catch (AssertionFailedError e) {
            return false;
        }
    }

    /**
     * Attempts to determine whether or not we are on the last page in a list with pagination links. NOTE: This will
     * return true even if there are not multiple pages. I.e. it will return true if there is only one page in the list,
     */
    private boolean onLastPageOfListTable() {
        try {
            assertLinkNotPresent("pageNav_right");
            return true;
        } catch (AssertionFailedError e) {
            return false;
        }
    }

    protected void assertContains(String message, String containedString, String fullString) {
        String compareDetailsString = "assert [" + fullString + "] contains [" + containedString + "]";

        log(compareDetailsString);
        // The string must contain the substring anywhere. The comparison is logged before it is
        // checked.
        if (fullString.indexOf(containedString) == -1) {
            throw new AssertionFailedError(message + ": " + compareDetailsString);
        }

    }

    /**
     * Asserts that the expected number of messages were sent out.
     * 
     * @param message
     * @param expectedCount
     */
    protected void assertMessageCount(String message, int expectedCount) {
        logSentMessages();
        try {
            assertEquals(message, expectedCount, MessageTestUtil.getMessageList().size());
            log("Verified " + expectedCount + " email messages sent.");
        } catch (AssertionFailedError e) {
            // Clear to message so as not to corrupt future tests
            MessageTestUtil.clearMessageList();
            throw e;
        }
    }

    protected String getAdminEmail() {
        try {
            // Looked up through the user service with the test support session.
            return getUserService().getUserData("admin", new UserSessionKey[] {HttpTestUtil.getSessionKey()}).getEmail();
        } catch (InvalidUsernameException e) {
            throw new SfSystemException("Unable to get admin email address");
        }
    }

    /**
     * After the page performs an operation, we can call this to check that messages were sent out to the correct
     * recipients.
     * 
     * @param recipientEmails Email addresses of users that should have gotten emails.
     * @param urlFragment Should be a text included in url such as the artf's ID. Used to verify that message body
     *            included a proper URL.
     * @return Indicates whether or not verification passed. Remember that AssertionFailedError is thrown during call to
     *         MessageTestUtil.assertHasRecipient.
     * @throws Exception Seriously malformed email came through.
     */
    public boolean verifyMessageRecipients(String[] recipientEmails, String urlFragment) throws Exception {
        List messages = MessageTestUtil.getMessageList();

        // Go through and find the message that was sent to recipientEmail
        boolean returnValue = true;
        for (int i = 0; i < recipientEmails.length; i++) {
            String recipientEmail = recipientEmails[i];
            // Reset
            boolean recipientFound = false;
            for (Iterator iterator = messages.iterator(); iterator.hasNext();) {
                MimeBodyPart msg = (MimeBodyPart)iterator.next();
                try {
                    // We will either catch AssertionFailedError to avoid test failure or
                    // verify that email message body does indeed have a URL
                    MessageTestUtil.assertHasRecipient(msg, recipientEmail);
                    String msgBody = MessageTestUtil.getMessageBody(msg);
                    assertTrue("Messsage body contains URL of task", msgBody.indexOf(urlFragment) > -1);
                    recipientFound = true;
                    // Found it, break out of loop
                    break;
                } catch (AssertionFailedError e) {
                    // OK, look for next one
                }
            }

            // Didn't find it, just break out of this
            if (!recipientFound) {
                returnValue = false;
                break;
            }
        }

        if (!returnValue) {
            log("Failed to verify message recipients.");
            log("Expected recipients: " + StringUtil.join(recipientEmails, ", "));
            logSentMessages();
        }

        return returnValue;
    }

    /**
     * Digits repeat 0 to 9, so 12 gives "012345678901".
     */
    public static String makeStringOfLength(int length) {
        StringBuffer string = new StringBuffer(length);
        for (int i = 0; i < length; i++) {
            string.append(i % 10);
        }
        return string.toString();
    }

    /**
     * Sorts both arrays in place, so the caller's arrays change order. Element order is ignored,
     * but duplicates must match in number.
     */
    public boolean compareArrays(String[] array1, String[] array2) {
        Arrays.sort(array1);
        Arrays.sort(array2);
        return Arrays.equals(array1, array2);
    }

    public void clearListFilter(String landingPageTitle) {
        // It's OK if there is no such button available.
        // If such button was present, it will be clicked.
        log("Clear the filter.");
        try {
            this.clickLinkWithText(CommonResource.BUTTON_REMOVE_FILTER);
        } catch (Throwable e) {
            // Catch problem if button is not present
            // We knew we expect this. No need to log anything
        }

        assertTitleEquals(landingPageTitle);
    }

    public static String getSourceForgeHome() {
        return SfPaths.sourceforgeHome();
    }

    /**
     * Validates the folder order for one or more levels of folders.
     * <p>
     * Assumtpions:
     * <ul>
     * <li>Assumes that the folders are located under the project root folder.</li>
     * <li>Assumes that the 2 most left folder levels will be validated if the parent folder does not have a parent</li>
     * <li>Assumes that the first parent folder in the array of parentFolderDOs will have a child folders so all of it's
     * children will be verified so we know that all of it's children are present</li>
     * <li>Assumes that if the parent folder does not have any child folders that it will be the last parent in the array
     * of parentFolderDOs</li>
     * </ul>
     * </p>
     * 
     * @param parentFolderDOs parent folder DO's
     * @param childFolderDOs child folder DO's
     */
    protected void validateFolderOrder(FolderDO[] parentFolderDOs, FolderDO[] childFolderDOs) {
        Element rootEl = getDialog().getElement("_tree_BaseNode_");
        FolderKey childParentFolderKey = parentFolderDOs[0].getId();
        int folderCounter = 0;
        NodeList rootFolders = rootEl.getChildNodes();
        for (int i = 0; i < rootFolders.getLength(); i++) {
            Node node = rootFolders.item(i);
            if ("div".equals(node.getNodeName().toLowerCase())) {
                NamedNodeMap attributes = node.getAttributes();
                if (attributes != null) {
                    if (attributes.getNamedItem("id") != null) {
                        String nodeId = attributes.getNamedItem("id").getNodeValue();
                        if (!nodeId.startsWith("_tree_") || nodeId.endsWith("_") || nodeId.endsWith("_0")) {
                            continue;
                        }
                        assertEquals("The folder order was not correct.", "_tree_" + parentFolderDOs[folderCounter++].getId().getGuid(), nodeId);
                        if (nodeId.equals("_tree_" + childParentFolderKey.getGuid())) {
                            // get to child nodes if there are any
                            i++;
                            for (; i < rootFolders.getLength(); i++) {
                                node = rootFolders.item(i);
                                NamedNodeMap nodeAttributes = node.getAttributes();
                                if (nodeAttributes != null) {
                                    if (nodeAttributes.getNamedItem("id") != null) {
                                        String thisNodeId = nodeAttributes.getNamedItem("id").getNodeValue();
                                        if ((nodeId + "_").equals(thisNodeId)) {
                                            break;
                                        }
                                    }
                                }
                            }
                            NodeList childNodes = node.getChildNodes();
                            int childFolderCount = 0;
                            for (int j = 0; j < childNodes.getLength(); j++) {
                                if (isFolderNode(childNodes.item(j))) {
                                    String childId = childNodes.item(j).getAttributes().getNamedItem("id").getNodeValue();
                                    assertEquals("Child folders not in correct order", "_tree_" + childFolderDOs[childFolderCount++].getId().getGuid(), childId);
                                }
                            }
                            // All expected children must appear, in order, and no extra folder
                            // nodes may be present.
                            assertEquals("Did not find all child folders", childFolderCount, childFolderDOs.length);
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true if the node is a folder node
     */
    private boolean isFolderNode(Node node) {
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return false;
        }
        if (attributes.getNamedItem("id") == null) {
            return false;
        }
        String nodeId = attributes.getNamedItem("id").getNodeValue();
        // Child container divs end in "_" and are not folders.
        return nodeId.startsWith("_tree_") && !nodeId.endsWith("_");
    }

    /**
     * Executes the callback operation on each node in the tree
     * 
     * @param rootNode the root node where the traversal will start
     * @param acceptor callback to call on each node
     * @return true if the entire tree was traversed, false if a node rejected the callback
     */
    boolean traverseTree(Node rootNode, NodeAcceptor acceptor) {
        // do operation on the current node
        acceptor.accept(rootNode);

        // Go through all child nodes
        NodeList nl = rootNode.getChildNodes();
        int nlLength = nl.getLength();

        for (int i = 0; i < nlLength; i++) {
            if (!traverseTree(nl.item(i), acceptor)) {
                return false;
            } // else continue
        }
        return true;

    }

    /**
     * Callback invoked for each node during a tree traversal.
     */
    public interface NodeAcceptor {
        public boolean accept(Node n);
    }

    /**
     * Asserts that both nodes are present on the current page and that n1 occurs before n2.
     * <p>
     * This means it must not be the case that:
     * <ul>
     * <li>either n1 or n2 did not occur on the page</li>
     * <li>n2 occured before n1 (the nodes' order is incorrect)</li>
     * </ul>
     * </p>
     * 
     * @param n1 start node to test
     * @param n2 end node to test
     * @throws AssertionFailedError if a node was not found, or if they occured in the wrong order
     */
    public void assertNodesInOrder(Node n1, Node n2) throws SAXException {

        NodeOrderComparer orderCompare = new NodeOrderComparer(n1, n2);

        traverseTree(this.getDialog().getResponse().getDOM(), orderCompare);

        assertTrue("Node(s) was not found", orderCompare.isBothSeen());
        assertEquals("Node1 does not appear before Node2;", 1, orderCompare.getFirstSeenNo());
    }

    /**
     * Given two nodes, this operator will keep track of the order they occur
     */
    class NodeOrderComparer implements NodeAcceptor {
        Node mNode1;
        Node mNode2;
        boolean mNode1Seen = false;
        boolean mNode2Seen = false;
        /** 0 = no nodes seen yet, 1 == node1 seen first, 2 == node2 seen first */
        int mOrderSeen = 0;

        NodeOrderComparer(Node node1, Node node2) {
            mNode1 = node1;
            mNode2 = node2;
        }

        private boolean nodeEquals(Node n1, Node n2) {
            if (n1 == null || n2 == null || n1.getAttributes() == null || n2.getAttributes() == null) {
                return false;
            }
            Node id1 = n1.getAttributes().getNamedItem("id");
            Node id2 = n2.getAttributes().getNamedItem("id");
            if (id1 == null || id2 == null) {
                return false;
            }

            if (id1.getNodeValue().equals(id2.getNodeValue())) {
                return true;
            }
            return false;
        }

        public boolean accept(Node n) {
            if (nodeEquals(mNode1, n)) {
                mNode1Seen = true;
                if (mOrderSeen == 0) {
                    mOrderSeen = 1;
                }
            } else if (nodeEquals(mNode2, n)) {
                mNode2Seen = true;
                if (mOrderSeen == 0) {
                    mOrderSeen = 2;
                }
            }
            return true;
        }

        public boolean isBothSeen() {
            return mNode1Seen && mNode2Seen;
        }

        public int getFirstSeenNo() {
            return mOrderSeen;
        }
    }

    public String[] getOptions(String formName, String elementName) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        return form.getOptions(elementName);
    }

    public String[] getOptionValues(String formName, String elementName) {
        // Set the working form to formName
        setWorkingForm(formName);

        // Now get reference to form
        WebForm form = getDialog().getForm();
        return form.getOptionValues(elementName);
    }

    protected void assertTextNotPresentInFrame(String frameName, String text) {
        gotoFrame(frameName);
        assertTextNotPresent(text);
        gotoRootWindow();
    }

    protected void assertTextPresentInFrame(String frameName, String text) {
        gotoFrame(frameName);
        assertTextPresent(text);
        gotoRootWindow();
    }

    /**
     * Counts links whose text contains linkText, so "Edit" also counts "Edit Project".
     */
    protected int getLinkCount(String linkText) {
        int result = 0;
        WebLink[] links;
        try {
            links = getDialog().getResponse().getLinks();
        } catch (SAXException e) {
            throw new RuntimeException("failed to parse html", e);
        }
        for (int i = 0; i < links.length; i++) {
            int index = links[i].asText().indexOf(linkText);
            if (index >= 0) {
                result++;
            }
        }
        return result;
    }

    /**
     * Returns a copy, so changing it does not change the registered users.
     */
    public Collection getTestUsers() {
        Collection result = new HashSet();
        result.addAll(mExpectedResults.keySet());
        return result;
    }

    public boolean isButtonPresent(String imgName) {
        boolean present = true;
        try {
            WebResponse response = getDialog().getResponse();
            // Presence is decided by an image with this exact source under /sf-images/project/. A
            // page that fails to parse counts as absent.
            String imageName = "/sf-images/project/" + imgName;
            WebImage img = response.getImageWithSource(imageName);
            if (img != null) {
                present = true;
            } else {
                present = false;
            }
        } catch (SAXException e) {
            present = false;
        }
        return present;
    }

    /**
     * Given boolean values for each button, asserts that the button is or is not present.
     * 
     * @param projectHome true if the project home buttons should be present
     * @param tracker true if the tracker button should be present
     * @param docman true if the docman button should be present
     * @param task true if the task button should be present
     * @param scm true if the scm button should be present
     * @param discussions true if the discussions button should be present
     * @param reports true if the reports button should be present
     * @param frs true if the frs button should be present
     * @param wiki true if the wiki button should be present
     * @param buildAndTest true if the build and test button should be present
     */
    protected void verifyAllButtons(boolean projectHome, boolean tracker, boolean docman, boolean task, boolean scm, boolean discussions, boolean reports, boolean frs, boolean wiki, boolean buildAndTest,
            boolean projectAdmin, boolean projectInfo) {

        clickLinkWithImage("project-homeicon.png");

        accessToButton("project-homeicon.png", projectHome);
        accessToButton("project-trackericon.png", tracker);
        accessToButton("project-documentsicon.png", docman);
        accessToButton("project-tasksicon.png", task);
        accessToButton("project-scmicon.png", scm);
        accessToButton("project-forumsicon.png", discussions);
        accessToButton("project-reportsicon.png", reports);
        accessToButton("project-releasesicon.png", frs);
        accessToButton("project-wikiicon.png", wiki);
        accessToButton("project-buildtesticon.png", buildAndTest);
        accessToButton("project-projectadminicon.png", projectAdmin);
        accessToButton("project-projectinfoicon.png", projectInfo);
    }

    /**
     * Compares the actual access to button with expected access to button and throws exception if matched fails
     * 
     * @param appIcon
     * @param access
     */
    private void accessToButton(String appIcon, boolean access) {

        if (access != isButtonPresent(appIcon)) {
            fail("Incorrect access permission for button: " + appIcon);
        }
    }

    /**
     * The originals are kept in fields, so a second call before restorePasswordRules overwrites
     * them. The EULA flag is saved but not changed here; restorePasswordRules writes it back as
     * saved.
     */
    public void relaxPasswordRules() {
        // Get the configurationData for the current server and put in the data
        ConfigurationDO configData = HttpTestUtil.getTestSupportService().getServerConfiguration();

        // Store all the original values
        mOrigEula = configData.getIsRequireEula();
        mOrigMixedCase = configData.getPasswordRequiresMixedCase();
        mOrigNumbers = configData.getPasswordRequiresNumber();
        mOrigNonAlphaNumeric = configData.getPasswordRequiresNonAlphaNum();
        mOrigMinLength = configData.getMinimumPasswordLength();
        mOrigPasswordHistoryAge = configData.getPasswordHistoryAge();
        mOrigUsernameInPassword = configData.getAllowUsernameInPassword();

        // Turn off the settings to make it easy to test
        configData.setPasswordRequiresMixedCase(false);
        configData.setPasswordRequiresNumber(false);
        configData.setPasswordRequiresNonAlphaNum(false);
        // History age 0 lets the admin reuse the same password.
        configData.setPasswordHistoryAge(0);
        // The minimum length is set to the default admin password's length, so that password is
        // just long enough.
        configData.setMinimumPasswordLength(HttpTestUtil.getDefaultAdminPassword().length());
        configData.setAllowUsernameInPassword(true);

        // Put in the new configuration
        TestSupportService testSupport = HttpTestUtil.getTestSupportService();
        testSupport.setConfiguration(configData, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
    }

    /**
     * Must follow relaxPasswordRules in the same test. Otherwise the fields still hold their
     * initial false and 0 values and those are written to the server.
     */
    public void restorePasswordRules() {
        // Get the configurationData for the current server and put in the data
        TestSupportService testSupport = HttpTestUtil.getTestSupportService();

        ConfigurationDO configData = HttpTestUtil.getTestSupportService().getServerConfiguration();

        configData.setIsRequireEula(mOrigEula);
        configData.setPasswordRequiresMixedCase(mOrigMixedCase);
        configData.setPasswordRequiresNumber(mOrigNumbers);
        configData.setPasswordRequiresNonAlphaNum(mOrigNonAlphaNumeric);
        configData.setMinimumPasswordLength(mOrigMinLength);
        configData.setPasswordHistoryAge(mOrigPasswordHistoryAge);
        configData.setAllowUsernameInPassword(mOrigUsernameInPassword);

        testSupport.setConfiguration(configData, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
    }

    /**
     * Enables hosted mode in db by way of TestSupport service call
     */
    protected void enableHostedMode() {

        // Get the configurationData for the current server and put in the data
        ConfigurationDO configData = HttpTestUtil.getTestSupportService().getServerConfiguration();
        mOrigHostedMode = configData.getIsHostedMode();
        configData.setIsHostedMode(true);

        HttpTestUtil.getTestSupportService().setConfiguration(configData, new UserSessionKey[] {HttpTestUtil.getSessionKey()});

    }

    /**
     * Resets hosted mode in db by way of TestSupport service call
     */
    protected void resetHostedMode() {
        // Get the configurationData for the current server and put in the data
        ConfigurationDO configData = HttpTestUtil.getTestSupportService().getServerConfiguration();
        configData.setIsHostedMode(mOrigHostedMode);

        // Put in the new configuration
        HttpTestUtil.getTestSupportService().setConfiguration(configData, new UserSessionKey[] {HttpTestUtil.getSessionKey()});
    }

    /**
     * Enables home page config mode
     */
    protected void enableConfigMode(PageKey pageKey) {
        // The page must already show the config link before the toggle URL is loaded.
        assertTextPresent("EnableProjectPageConfigLink");
        goToPage("go/" + pageKey.getGuid() + "?toggle_pages_config=true");
    }

    /**
     * Disables home page config mode
     */
    protected void disableConfigMode(PageKey pageKey) {
        assertTextPresent("EnableProjectPageConfigLink");
        goToPage("go/" + pageKey.getGuid() + "?toggle_pages_config=false");
    }

    /**
     * Enables monitoring cc self. Assumes we are logged in
     */
    protected void enableMonitoringCcSelf() {
        clickLinkWithText(MY_SETTINGS);
        checkCheckbox(MONITORING_CC_SELF);
        clickLinkWithText(CommonResource.BUTTON_SAVE);
        assertCheckboxSelected(MONITORING_CC_SELF);
    }

    protected CoreService getCoreService() {
        return HttpTestUtil.getCoreService();
    }

    protected AuthenticationService getAuthenticationService() {
        return HttpTestUtil.getAuthenticationService();
    }

    protected static UserService getUserService() {
        return HttpTestUtil.getUserService();
    }

    protected static AccessControlService getAccessControlService() {
        return HttpTestUtil.getAccessControlService();
    }

}
