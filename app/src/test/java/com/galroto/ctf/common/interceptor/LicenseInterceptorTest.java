/*
 * Checks LicenseInterceptor.checkLicense against stub services whose methods or class carry
 * RequiredLicenseTypes. Each case builds a fresh interceptor, sets a proxied authentication
 * service that returns the given user or reports no session, and runs checkLicense on a
 * TestInvocationContext for the named method. A pass means the body ran exactly once and its
 * result came back; a refusal means an SfSystemException before the body ran. Users are proxies
 * that answer only their username and licence list, so any other call on them fails the test.
 */
package com.galroto.ctf.common.interceptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.annotation.RequiredLicenseTypes;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.common.server.user.domain.User;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * The licence-type rule of {@link LicenseInterceptor}: a call passes when the current user holds
 * one of the licence types the method or its class requires.
 */
public class LicenseInterceptorTest {

    /** A service whose methods require licences, and one that requires none. */
    public static class Service {

        /**
         * Either licence type suffices: holding ALM or TRACKERS lets track through.
         */
        @RequiredLicenseTypes({ LicenseType.ALM, LicenseType.TRACKERS })
        public String track() {
            return "tracked";
        }

        /**
         * No annotation here or on the class, so the call needs no licence.
         */
        public String free() {
            return "free";
        }
    }

    /** A service whose class requires a licence for every method. */
    @RequiredLicenseTypes(LicenseType.DEVOPS)
    public static class DevOpsService {

        public String deploy() {
            return "deployed";
        }
    }

    @Test
    public void userHoldingOneOfTheLicenseTypesPasses() throws Exception {
        assertEquals("tracked", call(new Service(), "track", user("jsmith", "TRACKERS")));
    }

    @Test
    public void userHoldingNoneOfTheLicenseTypesIsRefused() throws Exception {
        assertRefused(new Service(), "track", user("jsmith", "SCM", "COLLABORATION"));
    }

    @Test
    public void userWithoutLicensesIsRefused() throws Exception {
        assertRefused(new Service(), "track", user("jsmith"));
    }

    @Test
    public void systemUsersPass() throws Exception {
        // These names pass with no licences at all, so they are exempt from the check.
        for (String username : Arrays.asList("system", "nobody", "guest", "scmadmin", "scmviewer")) {
            assertEquals("tracked", call(new Service(), "track", user(username)));
        }
    }

    @Test
    public void namesOnlyStartingLikeASystemUserAreChecked() throws Exception {
        // The exemption needs the exact name: a longer name or another letter case is checked like
        // any other user.
        assertRefused(new Service(), "track", user("systemx"));
        assertRefused(new Service(), "track", user("Guest"));
    }

    @Test
    public void callWithoutCurrentUserIsRefused() throws Exception {
        // With no current user the proxy reports no active session, and the call is refused rather
        // than let through.
        assertRefused(new Service(), "track", null);
    }

    @Test
    public void methodWithoutRequiredLicensesPasses() throws Exception {
        // Without required licence types the call goes through even with no current user.
        assertEquals("free", call(new Service(), "free", null));
    }

    @Test
    public void licenseTypesOfTheClassApplyToItsMethods() throws Exception {
        // The DEVOPS requirement on the class covers deploy, which has no annotation of its own.
        assertEquals("deployed", call(new DevOpsService(), "deploy", user("jsmith", "DEVOPS")));
        assertRefused(new DevOpsService(), "deploy", user("jsmith", "ALM"));
    }

    private static void assertRefused(Object service, String methodName, User currentUser) throws Exception {
        LicenseInterceptor interceptor = new LicenseInterceptor();
        // The field is set directly, in place of container injection.
        interceptor.authenticationService = authentication(currentUser);
        TestInvocationContext invocation = invocation(service, methodName);
        try {
            interceptor.checkLicense(invocation);
            fail("The call was not refused");
        } catch (SfSystemException e) {
            // A refusal must come before the body runs, so the proceed count stays at 0.
            assertEquals(0, invocation.getProceedCount());
        }
    }

    private static Object call(Object service, String methodName, User currentUser) throws Exception {
        LicenseInterceptor interceptor = new LicenseInterceptor();
        interceptor.authenticationService = authentication(currentUser);
        TestInvocationContext invocation = invocation(service, methodName);
        Object result = interceptor.checkLicense(invocation);
        // Exactly one proceed shows the method ran once and the result returned is its own.
        assertEquals(1, invocation.getProceedCount());
        return result;
    }

    private static TestInvocationContext invocation(final Object service, String methodName) throws Exception {
        // Looked up with no parameter types, which fits every stub method here.
        final Method method = service.getClass().getMethod(methodName);
        // The body invokes the real method reflectively, so proceed returns what the service
        // method returns.
        return new TestInvocationContext(service, method, new Object[0], () -> method.invoke(service));
    }

    /**
     * @return an authentication service whose current user is the given one; none for null
     */
    private static AuthenticationService authentication(final User currentUser) {
        // Only isActiveSession and getCurrentUserPOJO are answered; any other method the
        // interceptor calls throws UnsupportedOperationException, which neither helper catches, so
        // the test fails.
        return (AuthenticationService) Proxy.newProxyInstance(LicenseInterceptorTest.class.getClassLoader(),
                new Class<?>[] { AuthenticationService.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "isActiveSession":
                        return currentUser != null;
                    case "getCurrentUserPOJO":
                        if (currentUser == null) {
                            // A missing session is signalled by throwing rather than by returning
                            // null.
                            throw new IllegalStateException("no active session");
                        }
                        return currentUser;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static User user(final String username, String... licenseTypes) {
        // With no licence types given this is an empty list, not null.
        final List<String> licenses = Arrays.asList(licenseTypes);
        return (User) Proxy.newProxyInstance(LicenseInterceptorTest.class.getClassLoader(),
                new Class<?>[] { User.class }, (proxy, method, args) -> {
                    switch (method.getName()) {
                    case "getUsername":
                        return username;
                    case "getUserLicenseList":
                        return licenses;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
