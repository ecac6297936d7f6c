package com.jalvinex.sf.client.util;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This class filters requests be re-writing the pathInfo so that Struts can
 * properly forward the request to the appropriate action.
 */
public class GoServlet extends BasicAuthServlet {

    private static final long serialVersionUID = -6934844948285646569L;

    protected boolean doRealLogin() {
        return true;
    }

    /**
     * To avoid broken forward chains for those filters not using response - we
     * are doing only a basic auth check and if it fails wer go on like guest
     * user
     */
    protected boolean ignoreFailedBasicAuth() {
        return true;
    }

    protected void doGet(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {

        // initialize the request. Set returnUrl if not already set.
        initializeRequest(request);

        // get path info. It should look like one of
        // "projects/{projectName}/path/to/personaName"
        // "go/{dataType}/{dataType-specific-stuff}"
        // "api/{xml-something}"
        String requestUri = request.getRequestURI();
        // The leading "/" yields an empty first element, so "/xy/go/abc" splits to ["", "xy",
        // "go", "abc"]. Fewer than three segments throws ArrayIndexOutOfBoundsException.
        String[] urlSplit = requestUri.split("/");
        String targetUri;
        String goType = urlSplit[2];

        if ("projects".equals(goType)) {
            // Only the project name segment is kept; any further path is dropped.
            String projectName = urlSplit[3];
            targetUri = "/sfmain/do/viewProject/projects." + projectName;
        } else if ("go".equals(goType)) {
            // The search starts at index 4, so for "/xy/go/abc/1" it finds the slash after "go"
            // and keeps "abc/1".
            String urlRemainder = requestUri
                    .substring(requestUri.indexOf("/", 4) + 1);
            targetUri = "/sfmain/do/go/" + urlRemainder;
        } else if ("api".equals(goType)) {
            String urlRemainder = requestUri
                    .substring(requestUri.indexOf("/", 4) + 1);
            targetUri = "/sfmain/do/api/" + urlRemainder;
        } else {
            // Any other second segment fails the request.
            throw new ServletException("GoServlet: unexpected go type: "
                    + goType);
        }

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Forwarding " + requestUri + " to " + targetUri);
        }

        RequestDispatcher dispatcher = getServletContext()
                .getRequestDispatcher(targetUri);

        // Forwarding reuses this request, so the attributes set in initializeRequest reach the
        // target.
        dispatcher.forward(request, response);
    }

    protected void doPost(HttpServletRequest request,
            HttpServletResponse response) throws ServletException, IOException {
        // POST is handled the same as GET.
        doGet(request, response);
    }

    /**
     * Initializes the request by storing the original URL and "good" return
     * URL's. Some URLs may not be acceptable as a return URL (ie. URL's for
     * edit pages without any query string parameters).
     * 
     * @param request
     */
    private void initializeRequest(HttpServletRequest request) {

        // a returnUrl nor the originalRequestUrl has already been set - fill
        // them in
        if (request.getAttribute("_originalRequestUrl") == null) {
            // Only _originalRequestUrl is checked, and all five attributes are written together,
            // so they stay in step and the first values are kept.
            if (request.getQueryString() != null) {
                // _returnUrl is the absolute URL, while _returnUri below is the path only; both
                // get "?query" when a query exists.
                request.setAttribute("_returnUrl", request
                        .getRequestURL().append("?").append(
                                request.getQueryString()).toString());
            } else {
                request.setAttribute("_returnUrl", request
                        .getRequestURL().toString());
            }

            if (request.getQueryString() != null) {
                request.setAttribute("_returnUri", request
                        .getRequestURI()
                        + "?" + request.getQueryString());
            } else {
                request.setAttribute("_returnUri", request
                        .getRequestURI());
            }

            request.setAttribute("_originalRequestUrl", request
                    .getRequestURL().toString());
            request.setAttribute("_originalRequestUri", request
                    .getRequestURI());
            // Stored as null when the request has no query string.
            request.setAttribute("_originalRequestQueryString", request
                    .getQueryString());
        }
    }

}
