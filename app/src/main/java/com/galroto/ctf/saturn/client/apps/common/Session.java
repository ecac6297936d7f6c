package com.galroto.ctf.saturn.client.apps.common;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Access to request and session attributes and to the underlying HTTP
 * request and response
 *
 */
public interface Session {

    /**
     * type chooses between attributes of the current request and attributes of the logged-in
     * user's session.
     */
    Object getAttribute(String name, StoreType type);

    void addAttribute(String name, Object attribute, StoreType type);

    HttpServletRequest getHttpServletRequest();

    HttpServletResponse getHttpServletResponse();

}
