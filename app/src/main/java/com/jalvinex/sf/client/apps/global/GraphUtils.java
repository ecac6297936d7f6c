package com.jalvinex.sf.client.apps.global;

import java.util.Locale;

import javax.servlet.http.HttpServletRequest;

/**
 * A utility class for passing the graph locale through the session
 * 
 */
public abstract class GraphUtils {

    /**
     * Get the graph-locale from the current session
     * 
     * NOTE: when fetching the locale it gets removed from the session
     * 
     * @param request
     *            the current http request
     * @return the graph-locale if it exists, null otherwise
     */
    public static Locale getGraphLocale(
        HttpServletRequest request) {
        // This is a one-shot read. The attribute is removed once found, so a second call in the
        // same session returns null until it is set again.
        Locale graphLocale =
            (Locale) request.getSession().getAttribute("graphLocale");
        
        // reset
        if (graphLocale != null) {
            request.getSession().removeAttribute("graphLocale");
        }
        
        return graphLocale;
    }

    /**
     * Set the desired graph-locale in the current session
     * 
     * @param request
     *            the current http request
     * @param locale
     *            the locale of interest
     */
    public static void setGraphLocale(HttpServletRequest request,
        Locale locale) {
        // Passing null has the same effect as removing the attribute, as the Servlet API
        // specifies.
        request.getSession().setAttribute("graphLocale", locale);
    }
    
}
