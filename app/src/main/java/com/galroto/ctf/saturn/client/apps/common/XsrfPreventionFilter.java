/*
 * Guards logged-in requests on the listed paths, while anonymous requests pass straight to the
 * chain. For a logged-in request carrying an Origin, a matching XSRF cookie and X-XSRF-TOKEN
 * header accepts the origin outright; otherwise the origin must pass isValidRequest. POST requests
 * then have their Referer checked by the same rule unless request and referrer are both on
 * localhost, while other methods skip the Referer check. Any rejection writes an error response
 * and returns without calling the chain.
 */
package com.galroto.ctf.saturn.client.apps.common;

import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Set;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.annotation.WebFilter;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

/**
 * Filter that guards logged-in requests against Cross-Site Request Forgery (CSRF).
 * <p/>
 * A request with an Origin header is accepted when its XSRF token header matches the XSRF cookie, or when the origin
 * matches the root url, the public FQDN or a white-listed url. The Referer of POST requests is checked the same way,
 * except when both the request and the referrer are on localhost.
 */
@SuppressWarnings("deprecation")
@WebFilter(urlPatterns = {"/ctf-api/*", "/global/do/*", "/sfmain/do/*", "/scm/do/*", "/frs/do/*", "/linkedapplication/do/*",
                          "/tracker/do/*", "/teams/do/*", "/planning/do/*", "/wiki/do/*", "/page/do/*", "/taskmgr/do/*",
                          "/discussion/do/*", "/docman/do/*", "/rss_1.0/*", "/rss_2.0/*", "/atom_0.3/*", "/atom_1.0/*"})
public class XsrfPreventionFilter extends AbstractCtfFilter {

    private final static String XSRF_TOKEN_HEADER = "X-XSRF-TOKEN";

    private static final Logger smLogger = Logger.getLogger(XsrfPreventionFilter.class);

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        String referrer = null;


        // is a logged in request -- this filter should not be stopping non logged-in requests from
        // coming in..
        if (SessionManager.isLoggedIn(httpRequest.getSession())) {
            String origin = httpRequest.getHeader(HEADER_ORIGIN);
            // A missing Origin header means no origin check at all; the token comparison only
            // exempts the Origin check, not the Referer check below.
            if (origin != null) {
                if (!isSameOriginRequest(httpRequest)) {
                    if (!isValidRequest(httpRequest, response, "origin", origin)) {
                        return;
                    }
                }
            }

            referrer = httpRequest.getHeader(HEADER_REFERER);
            boolean validateReferrer = true;

            if ("POST".equals(httpRequest.getMethod())) {
                // A missing or empty Referer on a POST skips the localhost test and keeps
                // validation on, and then isValidRequest answers 403.
                if (StringUtils.isNotEmpty(referrer)) {
                    URI uri;
                    try {
                        // An unparsable request URL or Referer answers 400 here, unlike the 403
                        // that isValidRequest sends for a bad header.
                        uri = new URI(httpRequest.getRequestURL().toString());
                        URI refererURI = new URI(referrer);
                        // Both hosts must be localhost, compared without case; a localhost request
                        // with a remote referrer is still validated.
                        if ("localhost".equalsIgnoreCase(uri.getHost()) && "localhost".equalsIgnoreCase(refererURI.getHost())) {
                            smLogger.debug("Ignoring referrer check since its localhost");
                            validateReferrer = false;
                        }
                    } catch (URISyntaxException e) {
                        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_BAD_REQUEST);
                        return;
                    }
                }
            } else {
                // the referrer is only validated for POST requests
                validateReferrer = false;
            }

            if (validateReferrer) {
                if (!isValidRequest(httpRequest, response, "referrer", referrer)) {
                    return;
                }
            }

        }


        // Reached by anonymous requests and by logged-in ones that passed every check.
        chain.doFilter(request, response);
    }


    private boolean isHeaderWhiteListed(HttpServletRequest httpRequest, String headerValue) {
        Set<String> whiteList = loadWhiteListedOrigins(httpRequest);

        smLogger.debug("whiteListed urls= " + whiteList.toString());
        if (!whiteList.contains(headerValue)) {
            return false;
        }

        return true;
    }

    private void sendForbiddenError(ServletResponse response) throws IOException {
        HttpServletResponse httpResponse = (HttpServletResponse) response;
        httpResponse.sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    /**
     * Compares the XSRF cookie value to the XSRF token header value. If they are equal the request comes from the same
     * origin.
     * 
     * @param request
     * @return
     */
    private boolean isSameOriginRequest(HttpServletRequest request) {
        // A missing cookie never matches, even when the header is also missing.
        String xsrfCookieValue = AuthCookie.getCookieValue(request.getCookies(), "XSRF-TOKEN");
        String xsrfTokenHdr = request.getHeader(XSRF_TOKEN_HEADER);
        if (xsrfCookieValue != null && xsrfCookieValue.equals(xsrfTokenHdr)) {
            smLogger.debug("Is a Same OriginRequest");
            return true;
        }
        smLogger.debug("Is Not a Same OriginRequest");
        return false;
    }

    // Accepts when the header's scheme and host match the root URL, when its host equals the
    // public FQDN, or when the raw value is white-listed, tried in that order. A null value, an
    // unparsable one or a miss on all three sends 403 and returns false so the caller stops the
    // chain.
    private boolean isValidRequest(HttpServletRequest httpRequest, ServletResponse response, String headerName, String headerValue) throws IOException {
        if (headerValue == null) {
            smLogger.error("Request forbidden for url - " + httpRequest.getRequestURL() + " without " + headerName);
            sendForbiddenError(response);
            return false;
        }

        try {
            URI uri = new URI(headerValue);
            // Built only for the debug line below; the checks use the parsed URI directly.
            String domainName = new StringBuilder().append(uri.getScheme()).append(URL_PATH_SEPARATOR).append(uri.getHost()).toString();
            String publicFQDN = SfConfiguration.getConfiguration().getPublicFqdn();
            String rootUrl = SfConfiguration.getConfiguration().getRootUrl();
            smLogger.debug(new StringBuffer().append("domainName= ").append(domainName).append(" rootUrl= ").append(rootUrl).append(" publicFQDN= ").append(publicFQDN).toString());

            if (rootUrl != null && hasSameSchemeAndHost(uri, rootUrl)) {
                smLogger.debug("domainName is same as rootUrl");
                return true;
            }

            if (publicFQDN != null && uri.getHost() != null && uri.getHost().equalsIgnoreCase(publicFQDN)) {
                smLogger.debug("domainName is same as publicFQDN");
                return true;
            }

            if (isHeaderWhiteListed(httpRequest, headerValue)) {
                return true;
            }

            smLogger.error("Request forbidden for url - " + httpRequest.getRequestURL() + " with " + headerName + " - " + headerValue);
            sendForbiddenError(response);
            return false; // Bad Origin!

        } catch (URISyntaxException e) {
            sendForbiddenError(response);
            return false;
        }
    }

    private static boolean hasSameSchemeAndHost(URI uri, String url) {
        try {
            URI other = new URI(url);
            return uri.getScheme() != null && uri.getScheme().equalsIgnoreCase(other.getScheme())
                    && uri.getHost() != null && uri.getHost().equalsIgnoreCase(other.getHost());
        } catch (URISyntaxException e) {
            return false;
        }
    }

}
