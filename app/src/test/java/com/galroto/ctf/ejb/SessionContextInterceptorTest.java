package com.galroto.ctf.ejb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/**
 * The session key a call runs under is the last guid of its trailing keys: ProcessLoginServlet passes the user name
 * before the system key when it stores an authorization code.
 */
public class SessionContextInterceptorTest {

    @Test
    public void theLastGuidIsTheSessionKey() {
        Object[] call = {"client", "code", new String[] {"scmadmin", "system-guid"}};
        assertEquals("system-guid", SessionContextInterceptor.getSessionKey(call).getGuid());
        assertNull(SessionContextInterceptor.getSessionKey(new Object[] {"x", new String[] {"", null}}));
    }
}
