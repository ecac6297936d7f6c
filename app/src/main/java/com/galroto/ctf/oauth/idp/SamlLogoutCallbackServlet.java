/*
 * Receives the identity provider's single-logout callback on GET at /saml/logout/callback.
 * processSLO handles the logout message. When it reports errors or throws, the failure is logged
 * and the request is forwarded to the login page with invalid_saml_logout=true and a URL-encoded
 * error_description. Otherwise the request is forwarded to the home page. POST answers 405.
 */
package com.galroto.ctf.oauth.idp;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.idp.SamlAuthUtil;
import com.onelogin.saml2.Auth;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/saml/logout/callback")
public class SamlLogoutCallbackServlet extends HttpServlet {
    private static final long serialVersionUID = 2240776725664887953L;

    private Logger smLogger = Logger.getLogger(SamlLogoutCallbackServlet.class);
    public static final String LOGIN_URI = "/sfmain/do/login";
    public static final String HOME_URI = "/sfmain/do/home";

    public void init() throws ServletException {
    }

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        try {
            // SAML call back to process logout
            Auth auth = SamlAuthUtil.getSamlAuth(request, response);
            auth.processSLO();

            List<String> errors = auth.getErrors();
            if (!errors.isEmpty()) {
                smLogger.error("Unable to process SAML IDP logout");
                // Each failure path returns right after forwarding, so the home-page forward at
                // the end runs only on success.
                request.getRequestDispatcher(LOGIN_URI + "?invalid_saml_logout=true&error_description=" + URLEncoder.encode(String.valueOf(auth.getLastErrorReason()), "UTF-8")).forward(
                        request,
                        response);
                return;
            }
            else {
                smLogger.info("IDP Logout callback processed successfully");
            }
        } catch(Exception e) {
            smLogger.error("Unable to process SAML logout callback", e);
            // Only the exception message is URL-encoded, after the fixed prefix. A null message
            // becomes the text null.
            request.getRequestDispatcher(LOGIN_URI + "?invalid_saml_logout=true&error_description=Error processing IDP Logout response:" + URLEncoder.encode(String.valueOf(e.getMessage()), "UTF-8")).forward(request, response);
            return;
        }
        // forward the user to Home page
        request.getRequestDispatcher(HOME_URI).forward(request, response);
    }

    @Override
    protected void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
    }
}
