package com.jalvinex.sf.client.util;

import java.security.SecureRandom;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.struts.util.RequestUtils;

/**
 * Request helpers for the Struts pages: action URLs within a given module and random request
 * ids.
 */
public final class SfRequestUtils {

    /** The characters of generated random strings. */
    private static final char[] RANDOM_CHARACTERS =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789".toCharArray();

    private static final SecureRandom smRandom = new SecureRandom();

    private SfRequestUtils() {
    }

    /**
     * Builds the context-relative URL of an action of a module. Each module's action servlet is
     * mapped to "/&lt;module&gt;/do/*", so the URL is the context path, the module prefix, "/do"
     * and the action path. For example action "saveSearch" in module "/tracker" under context
     * "/sf" gives "/sf/tracker/do/saveSearch"; a query in the action is kept.
     *
     * @param action the action path or name, with or without a leading "/" or a ".do" extension
     * @param pageContext the page being rendered
     * @param modulePrefix the module prefix, "" or starting with "/"
     * @return the URL of the action
     */
    public static String getActionMappingURL(String action, PageContext pageContext, String modulePrefix) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        String query = null;
        String path = action;
        int question = path.indexOf('?');
        if (question >= 0) {
            query = path.substring(question);
            path = path.substring(0, question);
        }
        StringBuilder url = new StringBuilder(request.getContextPath());
        if (modulePrefix != null) {
            url.append(modulePrefix);
        }
        url.append("/do");
        url.append(RequestUtils.getActionMappingName(path));
        if (query != null) {
            url.append(query);
        }
        return url.toString();
    }

    /**
     * @param length the number of characters
     * @return a random string of letters and digits from a secure random source
     */
    public static String generateRandomString(int length) {
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++) {
            result.append(RANDOM_CHARACTERS[smRandom.nextInt(RANDOM_CHARACTERS.length)]);
        }
        return result.toString();
    }
}
