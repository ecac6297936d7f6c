/*
 * Implements Session by routing attribute reads and writes either to the HTTP session or to the
 * request, and hands back the wrapped request and response.
 */
package com.galroto.ctf.saturn.client.apps.common;

import javax.enterprise.context.Dependent;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Dependent
public class SessionImpl implements Session {

    private HttpServletRequest mRequest;
    private HttpServletResponse mResponse;

    public SessionImpl(HttpServletRequest req, HttpServletResponse resp) {
        mRequest = req;
        mResponse = resp;
    }

    public Object getAttribute(String name, StoreType type) {
        // Any type other than SESSION falls through to request attributes. getSession() creates an
        // HTTP session if none exists, and a null type fails on the equals call.
        if (type.equals(StoreType.SESSION)) {
            return mRequest.getSession().getAttribute(name);
        } else {
            return mRequest.getAttribute(name);
        }
    }

    public void addAttribute(String name, Object attribute, StoreType type) {
        if (type.equals(StoreType.SESSION)) {
            mRequest.getSession().setAttribute(name, attribute);
        } else {
            mRequest.setAttribute(name, attribute);
        }

    }

    public HttpServletRequest getHttpServletRequest() {
        return mRequest;
    }

    public HttpServletResponse getHttpServletResponse() {
        return mResponse;
    }



}
