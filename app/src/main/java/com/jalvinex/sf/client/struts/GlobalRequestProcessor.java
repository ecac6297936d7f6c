package com.jalvinex.sf.client.struts;

import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.tiles.TilesRequestProcessor;

/**
 * Tiles request processor that publishes login state, hosted mode, timezone, module and action
 * names, and the URI segments after the action as request attributes before Struts handles the
 * request.
 */
public class GlobalRequestProcessor extends TilesRequestProcessor {

    /** Constant for the page-scope request attribute containing the path URL components. */
    public static final String URL_COMPONENTS = "urlComponents";

    /**
     * Indexes into the URI split on "/". For /a/mod/do/act/x/y the split is ["", "a", "mod", "do",
     * "act", "x", "y"], giving module "mod", action "act" and components ["x", "y"].
     */
    private static final int MODULE_INDEX = 2;
    private static final int ACTION_INDEX = 4;
    private static final int URL_COMPONENT_START_INDEX = 5;

    @Override
    protected boolean processPreprocess(HttpServletRequest request, HttpServletResponse response) {

        // Wrap the request for Servlet 2.3 compatibility
        request = new StrutsServlet23CompatabilityRequestWrapper(request);

        // Records the return URLs only once per request, so a forwarded request keeps its first
        // values.
        RequestProcessor.initializeRequest(request);

        // Expose configuration settings
        ConfigurationDO configuration = SfConfiguration.getConfiguration();
        request.setAttribute("isHostedMode", configuration.getIsHostedMode());

        // Get the information in the session
        boolean isLoggedIn = SessionManager.isLoggedIn(request.getSession());
        request.setAttribute("isLoggedIn", isLoggedIn);
        // Short-circuits so user data is only read for a logged-in session.
        boolean isSuperUser = isLoggedIn && SessionManager.getUserData(request).getIsSuperUser();
        request.setAttribute("isSuperUser", isSuperUser);

        // Initialize the display timezone
        request.setAttribute(RequestProcessor.DISPLAY_TIMEZONE, DateUtil.getDisplayTimezoneString(request));

        // Break url in to components
        String[] allUrlComponents = request.getRequestURI().split("/");

        // Get the number of components (the first one should be empty)
        int splitLength = allUrlComponents.length;

        // Get the module path
        request.setAttribute("modulePath", allUrlComponents[MODULE_INDEX]);

        // Get the action name
        if (splitLength > ACTION_INDEX) {
            request.setAttribute("inputAction",
                allUrlComponents[ACTION_INDEX]);
        }

        // Get the url itself (skipping first 5)
        if (splitLength >= URL_COMPONENT_START_INDEX) {
            // With exactly five segments (for example /a/mod/do/act/) this is an empty array, and
            // getExtraPath returns "". With fewer, the attribute is never set and getExtraPath
            // returns null.
            String[] urlComponents = new String[splitLength - URL_COMPONENT_START_INDEX];

            for (int i = 0; i < urlComponents.length; i++) {
                urlComponents[i] = allUrlComponents[i + URL_COMPONENT_START_INDEX];
            }

            request.setAttribute(URL_COMPONENTS, urlComponents);
        }

        // The superclass result is not used; this method always returns true, so processing always
        // continues.
        super.processPreprocess(request, response);

        return true;
    }

    /**
     * Replaces the components that getExtraPath and getUrlComponents see for the rest of the
     * request.
     */
    public static void setUrlComponents(HttpServletRequest request, String[] urlComponents) {
        request.setAttribute(URL_COMPONENTS, urlComponents);
    }

    public static String[] getUrlComponents(HttpServletRequest request) {
        return (String[]) request.getAttribute(URL_COMPONENTS);
    }

    /**
     * Joins the components with "/", so ["x", "y"] becomes "x/y". Returns null when no components
     * were stored.
     */
    public static String getExtraPath(HttpServletRequest request) {
        String[] urlComponents = getUrlComponents(request);

        if (urlComponents == null) {
            return null;
        }

        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < urlComponents.length; i++) {
            String urlComponent = urlComponents[i];

            if (i > 0) {
                buff.append("/");
            }

            buff.append(urlComponent);
        }

        return buff.toString();
    }

    /**
     * Returns only the first segment of the extra path info as the action path, so that the URL
     * components following the action name are not treated as part of the action path.
     */
    protected String processPath(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = null;

        // For an include request, look for the path attribute
        path = (String) request.getAttribute("javax.servlet.include.path_info");

        if (path == null) {
            path = request.getPathInfo();
        }

        if ((path != null) && (path.length()) > 0) {
            // The search starts at index 1 to skip the leading slash. "/act/x/y" gives "/act",
            // "/act" is returned as is, and "/" maps to "/home".
            int nextslash = path.indexOf("/", 1);

            if (nextslash > 0) {
                path = path.substring(0, nextslash);
            } else if (path.length() > 1) {
                return path;
            } else {
                // No action given: go to the home page instead of failing
                return "/home";
            }

            return (path);
        }

        // Otherwise, build the path from the servlet path and this extra info
        path = (String) request.getAttribute("javax.servlet.include.servlet_path");

        if (path == null) {
            path = request.getServletPath();
        }

        // Extension mapping: servlet path "/mod/act.do" with prefix "/mod" gives "/act". A period
        // is stripped only after the last slash.
        String prefix = moduleConfig.getPrefix();

        if (!path.startsWith(prefix)) {
            log.error(getInternal().getMessage("processPath", request.getRequestURI()));
            response.sendError(HttpServletResponse.SC_BAD_REQUEST, getInternal().getMessage("processPath",
                    request.getRequestURI()));

            // A null path makes Struts stop processing this request; the error response has
            // already been sent.
            return (null);
        }

        path = path.substring(prefix.length());

        int slash = path.lastIndexOf("/");
        int period = path.lastIndexOf(".");

        if ((period >= 0) && (period > slash)) {
            path = path.substring(0, period);
        }

        return (path);
    }


    // Clear the cancel flag so that validation is not skipped for cancelled submits
    @Override
    protected boolean processValidate(HttpServletRequest request, HttpServletResponse response, ActionForm form,
        ActionMapping mapping) throws IOException, ServletException {
        request.removeAttribute("org.apache.struts.action.CANCEL");
        return super.processValidate(request, response, form, mapping);
    }
}
