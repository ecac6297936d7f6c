/*
 * Checks two request helpers. getExtraPath returns the part of a request URI that follows the
 * action name after "/do/". sanitzeForwardUrl returns a plain forward URL unchanged and throws
 * SfSystemException when the URL carries a line break, either raw or percent-encoded.
 */
package com.jalvinex.sf.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.galroto.ctf.base.SfSystemException;

import java.lang.reflect.Proxy;

import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class RequestUtilTest {

    /**
     * @return a request with the URI and no attributes
     */
    private static HttpServletRequest request(final String uri) {
        // The handler returns the URI for getRequestURI and null for every other method, so any
        // other accessor RequestUtil calls sees null; a method with a primitive return type would
        // fail when null is unboxed.
        return (HttpServletRequest) Proxy.newProxyInstance(RequestUtilTest.class.getClassLoader(),
                new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> {
                    if ("getRequestURI".equals(method.getName())) {
                        return uri;
                    }
                    return null;
                });
    }

    @Test
    public void extraPathIsThePathAfterTheAction() {
        assertEquals("projects.p/tracker/artf1001",
                RequestUtil.getExtraPath(request("/sf/tracker/do/viewArtifact/projects.p/tracker/artf1001")));
        // The ;jsessionid path parameter is dropped, so only the segment after the action remains.
        assertEquals("projects.p", RequestUtil.getExtraPath(request("/sf/tracker/do/listTrackers/projects.p;jsessionid=1")));
        // An action with nothing after it gives an empty string, while a URI that ends at /do with
        // no action gives null, so callers must tell the two apart.
        assertEquals("", RequestUtil.getExtraPath(request("/sf/sfmain/do/myPage")));
        assertNull(RequestUtil.getExtraPath(request("/sf/sfmain/do")));
    }

    @Test
    public void forwardUrlWithLineBreakIsRefused() {
        assertEquals("/sf/go/artf1001", RequestUtil.sanitzeForwardUrl("/sf/go/artf1001"));
        // All three forms must be refused: a raw CR LF pair, the same pair percent-encoded in
        // lowercase hex, and a lone encoded line feed in uppercase hex. The check therefore covers
        // single characters as well as pairs, in either hex case.
        for (String url : new String[] { "/sf/go\r\nSet-Cookie: a=b", "/sf/go%0d%0aSet-Cookie: a=b", "/sf/go%0A" }) {
            try {
                RequestUtil.sanitzeForwardUrl(url);
                fail("accepted " + url);
            } catch (SfSystemException expected) {
                // refused
            }
        }
    }
}
