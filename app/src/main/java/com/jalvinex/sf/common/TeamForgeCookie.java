package com.jalvinex.sf.common;

import com.jalvinex.sf.common.configuration.SfConfiguration;

import javax.servlet.http.Cookie;

/**
 * A cookie of the application. It is marked secure (sent over HTTPS only) when the site is
 * served over HTTPS, that is when the configured root URL starts with "https:".
 */
public class TeamForgeCookie extends Cookie {

    private static final long serialVersionUID = 1L;

    /**
     * @param name the cookie name
     * @param value the cookie value
     */
    public TeamForgeCookie(String name, String value) {
        super(name, value);
        String rootUrl = SfConfiguration.getConfiguration().getRootUrl();
        setSecure(rootUrl != null && rootUrl.toLowerCase().startsWith("https:"));
    }
}
