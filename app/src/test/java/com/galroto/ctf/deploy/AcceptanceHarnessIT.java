package com.galroto.ctf.deploy;

import com.jalvinex.sf.httptest.CommonResource;
import com.jalvinex.sf.httptest.HttpTestCase;
import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.spi.InitialContextFactory;

/**
 * The HTTP acceptance-test harness (HttpTestCase, jWebUnit/HttpUnit) against the started server. The harness calls
 * the services by their java:global names; from this JVM {@link RemoteServices} looks them up as remote EJBs over the
 * server's HTTP port (jboss-client.jar of the unpacked WildFly). The harness signs in as "admin", whose password the
 * test first sets through the password reset by mail.
 */
public class AcceptanceHarnessIT extends HttpTestCase {

    private static final String BASE = "http://localhost:" + (8080 + JobsIT.OFFSET);

    private static final String ADMIN_PASSWORD = "Harness123x";

    private static boolean smPrepared;

    private String mProjectTitle;

    private String mProject;

    public AcceptanceHarnessIT(String name) throws Exception {
        super(name);
        prepare();
    }

    /** Lets this thread look the services up as remote EJBs ({@link RemoteServices}). */
    static void useRemoteServices() throws Exception {
        File client = new File(System.getProperty("wildfly.home"), "bin/client/jboss-client.jar");
        // The client's own marshalling (with its River provider) before the bare jboss-marshalling of the class path.
        Thread.currentThread().setContextClassLoader(new URLClassLoader(new URL[] {client.toURI().toURL()},
            AcceptanceHarnessIT.class.getClassLoader()) {
            @Override
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.startsWith("org.jboss.marshalling.")) {
                    return super.loadClass(name, resolve);
                }
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return (loaded != null) ? loaded : findClass(name);
                }
            }
        });
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, RemoteServices.class.getName());
    }

    private static synchronized void prepare() throws Exception {
        useRemoteServices();
        if (smPrepared) {
            return;
        }
        System.setProperty("httptest.baseUrl", BASE + "/sf");
        System.setProperty("httptest.adminPassword", ADMIN_PASSWORD);
        SfmainAccountsUiIT.resetPasswordByMail("admin", "admin@localhost", ADMIN_PASSWORD);
        smPrepared = true;
    }

    @Override
    protected void doSetUp() throws Exception {
        super.doSetUp();
        mProjectTitle = HttpTestUtil.createInputString("Harness");
        mProject = getCoreService().createProject("harness" + System.currentTimeMillis() % 100000000L, mProjectTitle, "d",
            new UserSessionKey[] {HttpTestUtil.getSessionKey()}).getPath().getProjectPathString();
        addTestUser("admin", SUCCESS);
    }

    public void testAdminLogsInAndWalksToAProject() throws Exception {
        executeTestForEachUser();
    }

    /** A wrong password is refused with the code's message; then the user signs in, opens My projects and the project's page. */
    @Override
    public int executeTest(String userName) throws Exception {
        // twice, so that the session rides on its cookie: the form of a first visit posts to ".../login;jsessionid=...",
        // and the login page shown again after an error finds no action of that name
        beginAt("/sfmain/do/login");
        beginAt("/sfmain/do/login");
        setWorkingForm("localLogin");
        setFormElement("username", userName);
        setFormElement("password", "wrong");
        submit("sfsubmit");
        assertTextPresent(getResource("sfmain", "error.invalid-login"));
        login(userName, CommonResource.TITLE_HOME_PAGE);
        goToMyProjectsPage(userName);
        goToProjectHomePage(mProject);
        assertTextPresent(mProjectTitle);
        return SUCCESS;
    }

    /** The program's pages are titled without the product name that the harness's titles begin with. */
    @Override
    public void assertTitleEquals(String title) {
        assertTitleEquals(title, false);
    }

    /** The program's login form posts with its button, where the harness clicks a link. */
    @Override
    protected void loginBasic(String username, String password) {
        setWorkingForm("localLogin");
        setFormElement("username", username);
        setFormElement("password", getPassword(username));
        submit("sfsubmit");
    }

    /** java:global/&lt;app&gt;/&lt;module&gt;/&lt;bean&gt;!&lt;interface&gt; is looked up as ejb:... with the bean's remote view. */
    public static class RemoteServices implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws NamingException {
            Hashtable<Object, Object> env = new Hashtable<Object, Object>(environment);
            env.put(Context.PROVIDER_URL, "remote+http://localhost:" + (8080 + JobsIT.OFFSET));
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            final Context remote;
            try {
                remote = ((InitialContextFactory) Class.forName("org.wildfly.naming.client.WildFlyInitialContextFactory",
                    true, loader).getDeclaredConstructor().newInstance()).getInitialContext(env);
            } catch (ReflectiveOperationException e) {
                throw (NamingException) new NamingException(e.toString()).initCause(e);
            }
            return (Context) Proxy.newProxyInstance(loader, new Class<?>[] {Context.class}, (proxy, method, args) -> {
                if ("lookup".equals(method.getName()) && args[0] instanceof String) {
                    String name = ((String) args[0]).replaceFirst("^java:global/", "ejb:");
                    try {
                        Class.forName(name.substring(name.indexOf('!') + 1) + "Remote", false, loader);
                        name += "Remote";
                    } catch (ClassNotFoundException e) {
                        // the bean's only view is remote
                    }
                    args[0] = name;
                }
                try {
                    return method.invoke(remote, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            });
        }
    }

    /**
     * A label tag that the page lacks fails the check for it: the login page labels its fields without "for", as a
     * match on any part of its lines shows.
     */
    public void testALabelTagMissingFromThePageFailsItsCheck() throws Exception {
        beginAt("/sfmain/do/login");
        assertRegexMatch("<label>Username <input [^>]*name=\"username\"");
        try {
            assertLabelTagPresentWithAdditionalAttributes("username");
        } catch (junit.framework.AssertionFailedError e) {
            return;
        }
        fail("no label for username on the login page, yet the check passed");
    }
}
