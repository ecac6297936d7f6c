/*
 * Runs the login page. A user who is already logged in is redirected to a return URL or sent to
 * the personal page. On a submitted form, the action either hands off to an enabled OAuth or SAML
 * identity provider or checks the username and password. On a plain visit, it reports
 * identity-provider errors passed as request parameters or shows the login page. Password logins
 * go through doLogin, which logs in via SessionManager, sets cookies and picks the forward through
 * findForward(String, ...), where isTrustedReturnUrl filters the return URL and
 * reconstructScmViewerReturnToURL rewrites integration URLs. The action shares the request
 * attributes fromDirectLogin, username, isTeamforgeIDPEnabled and isSamlIDPEnabled with
 * LoginController, which prepares the login tile.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.SiteModeUnsetException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.google.common.base.Joiner;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.InvalidSiteModeException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.UserDisabledLoginException;
import com.jalvinex.sf.server.services.authentication.UserEulaLoginException;
import com.jalvinex.sf.server.services.authentication.UserPendingLoginException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ScmSystemDO;
import com.jalvinex.sf.server.services.scm.NoSuchRepositoryException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Checks the login and password. If ok, forwards to the return URL or to my page.
 * Otherwise, forwards to login_invalid.
 */
public class LoginAction extends AbstractAction {
    private static Logger smLogger = Logger.getLogger(LoginAction.class);
    /**
     * Request attribute names for the identity-provider flags. LoginController sets the same names
     * from string literals, so a rename here must be matched there.
     */
    public static final String TEAM_FORGE_IDP_ENABLED= "isTeamforgeIDPEnabled";
    public static final String SAML_IDP_ENABLED= "isSamlIDPEnabled"; 

    /**
     * Returns null whenever a redirect has already been written to the response, which tells
     * Struts that no forward is needed. Every other path returns a named forward from
     * actionMapping. fromDirectLogin is always set to false here, and LoginController looks up the
     * identity provider only when that attribute is absent or false.
     */
    @Override
    public ActionForward protectedExecute(final ActionMapping actionMapping, ActionForm actionForm, final HttpServletRequest request,
                                          final HttpServletResponse response)
            throws RBACPermissionDeniedException, InvalidSiteModeException, IOException {
        ActionErrors errors = new ActionErrors();
        // This is to check for force password change only in case of direct login
        // Add this attribute to the request always so that it can be set in the session object
        request.setAttribute("fromDirectLogin", false);
        // did the user already log in?
        if (SessionManager.isLoggedIn(request.getSession())) {
            // A return URL is followed only if isTrustedReturnUrl accepts it. For example,
            // "/sf/projects/x" is followed, but "//h/x" goes to myPage, as does a missing
            // parameter.
            if (request.getParameter("returnToUrl") != null && isTrustedReturnUrl(request.getParameter("returnToUrl"), request)) {
                response.sendRedirect(request.getParameter("returnToUrl"));
                return null;
            } else {
                return findForward(actionMapping, "myPage");
            }
        }

        // The session key's guid is used for the identity-provider lookup, the username
        // availability check and the site mode change further down.
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        // add a flat to indicate to show the blank menu bar
        if (sfConfig.getIsHostedMode()) {
            request.setAttribute("showBlankMenuBar", Boolean.TRUE);
        }
        // Both flags default to false, so the equals(Boolean.TRUE) checks after a submit never
        // meet null. At most one flag is then set to true, and TeamForge is checked first.
        request.setAttribute(LoginAction.TEAM_FORGE_IDP_ENABLED, false);
        request.setAttribute(LoginAction.SAML_IDP_ENABLED, false);
        //check if IDP is enabled or not
        OAuthIDP oauthIDP = ServiceUtil.getOAuthConfigService().getFederatedLoginEnabledIDP(new String[]{sessionKey.getGuid()});

        if(null != oauthIDP && "TeamForge".equals(oauthIDP.getName())) {
    		request.setAttribute(LoginAction.TEAM_FORGE_IDP_ENABLED, true);
    	}
        else if(null != oauthIDP && "SAML".equals(oauthIDP.getName())) {
    		request.setAttribute(LoginAction.SAML_IDP_ENABLED, true);
    	}        	

        // On a submit, an enabled identity provider takes precedence over the password check. If
        // sendRedirect throws an IOException, the empty catch lets control fall through to the
        // next check and finally to the password login.
        if (isSubmitted()) {     
            //This executes if the TeamForge IDP is enabled 
            if(request.getAttribute(LoginAction.TEAM_FORGE_IDP_ENABLED).equals(Boolean.TRUE)){
                try{
                    String oauthIdpLoginURL = constructOAuthRedirectURL(request);
                    response.sendRedirect(oauthIdpLoginURL);
                    return null;
                } catch (IOException exception) {}
            }
            if(request.getAttribute(LoginAction.SAML_IDP_ENABLED).equals(Boolean.TRUE)){
                try{
                	response.sendRedirect("/oauth/dologin.jsp");
                    return null;
                } catch (IOException exception) {}
            }
            // Username, password and return URL are copied out before reset clears the form. The
            // return URL is HTML-unescaped, then script elements, tags holding "javascript:" and
            // tags with an attribute starting with "on" are removed together with their content,
            // ignoring case. For example, "/sf/x&lt;script&gt;a()&lt;/script&gt;" unescapes to
            // "/sf/x<script>a()</script>" and ends as "/sf/x".
            LoginForm loginForm = (LoginForm) actionForm;
            String username = loginForm.getUsername();
            String password = loginForm.getPassword();

            // TODO : use shared script filter for this
            // unescape returnToUrl before removing script content
            String returnUrl = loginForm.getReturnToUrl() == null ? null :
                StringEscapeUtils.unescapeHtml(loginForm.getReturnToUrl()).replaceAll("(?i)<script.*?>.*?</script.*?>","")
                                                                          .replaceAll("(?i)<.*?javascript:.*?>.*?</.*?>","")
                                                                          .replaceAll("(?i)<.*?\\s+on.*?>.*?</.*?>","");
            // reset form fields with sensitive data
            loginForm.reset(actionMapping,request);
            // doLogin signals every outcome other than plain success with an exception. Each catch
            // below turns its case into a forward, messages or session attributes, and only the
            // SiteModeUnsetException case tries the login again.
            try {
                return doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl, false, false);
            }
            catch (UserEulaLoginException e) {
                // getSession(true) creates a session if none exists. Username, password and the
                // cleaned return URL are stored under the eula_* keys before forwarding to
                // accept_eula.
                HttpSession session = request.getSession(true);
                session.setAttribute("eula_username", username);
                session.setAttribute("eula_password", password);
                // store return url in session too so avoid string appending going wrong
                session.setAttribute("eula_returnurl", returnUrl);
                return findForward(actionMapping, "accept_eula");
            }
            catch (PasswordExpiredException e) {
                // Same pattern as the EULA case, but under the admin_* keys, before forwarding to
                // force_password_change.
                HttpSession session = request.getSession(true);
                session.setAttribute("admin_username", username);
                session.setAttribute("admin_password", password);
                // store return url in session too so avoid string appending going wrong
                session.setAttribute("admin_returnurl", returnUrl);
                return findForward(actionMapping, "force_password_change");
            }
            catch (SiteModeUnsetException e) {
                // The retry keeps the EULA and password-expiry checks on. It ends on myPage rather
                // than the return URL.
                return setSiteModeAndForwardToMyPage(request, response, sessionKey, actionMapping, username, password,
                    returnUrl, false, false);
            }
            catch (UserLoginException e) {
                // bad password
                if (e instanceof UserDisabledLoginException) {
                    // Disabled and pending accounts get their own messages. Every other
                    // UserLoginException, including a wrong password, gets error.invalid-login.
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.disabledLogin"));
                }
                else if (e instanceof UserPendingLoginException) {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.pendingLogin"));
                }
                else {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage(
                        "error.invalid-login"));
                }
                // need to add errors here, since we don't return back to the regular LoginForm
                saveErrors(request, errors);
                // add the username attribute so that we can set it as the correct one in a pending user, e.g.
                request.setAttribute("username", username);
                // allow the pending user to resend their hash
                if (e instanceof UserPendingLoginException) {
                    request.setAttribute("showSendHashLink", Boolean.TRUE);
                }
                // keep the return URL so it is not lost when the login page is shown again
                request.setAttribute("globalLoginReturnToURL", returnUrl);
                // reset form fields with sensitive data
                loginForm.reset(actionMapping,request);
                // The username attribute set above is also read by LoginController, which offers
                // the admin forgot-password link only for "admin".
                request.setAttribute("login_invalid", Boolean.TRUE);
                return findForward(actionMapping, "login_invalid");
            }
            catch (ValidCredentialsUnknownUserException e) {
                // was user deleted?
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.user.account.deleted"));
                // need to add errors here, since we don't return back to the regular LoginForm
                saveErrors(request, errors);
                // Unlike the bad-password case, this forward keeps neither the username nor the
                // return URL in the request.
                return findForward(actionMapping, "login_invalid");
            }
            catch (ValidCredentialsNoDBException e) {
                // check whether the username is available for use
                boolean userNameAvailability = getUserService().usernameAvailable(username, sessionKey);
                // For this exception, an available username leads to the unknownUser forward with
                // the name passed as unknownUsername. A name that is already taken is reported as
                // a pending user on login_invalid.
                if (userNameAvailability) {
                    // display the createUserFromLdap form, if the username is available
                    HashMap<String, String> parameters = new HashMap<String,String>();
                    parameters.put("unknownUsername", username);
                    return findForward(actionMapping, "unknownUser", parameters);
                }
                else {
                    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.user.status.pending"));
                    // need to add errors here, since we don't return back to the regular LoginForm
                    saveErrors(request, errors);
                    return findForward(actionMapping, "login_invalid");
                }
            }
        } else {
        	
            // Without a submit, the error parameters are checked in this order and the first one
            // present wins. invalid_auth_code and error_description forward to invalid_oidc, while
            // the three invalid_saml_* parameters forward to invalid_saml and take
            // error_description as their message argument.
            if (request.getParameter("invalid_auth_code") != null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-auth-code"));
                saveErrors(request, errors);
                return findForward(actionMapping, "invalid_oidc");
            }
            if (request.getParameter("error_description") != null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid.error_description",request.getParameter("error_description")));
                saveErrors(request, errors);
                return findForward(actionMapping, "invalid_oidc");
            }
            if (request.getParameter("invalid_saml_auth") != null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-saml-auth",request.getParameter("error_description")));
                saveErrors(request, errors);
                return findForward(actionMapping, "invalid_saml");
            }
            if (request.getParameter("invalid_saml_user") != null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid-saml-user",request.getParameter("error_description")));
                saveErrors(request, errors);
                return findForward(actionMapping, "invalid_saml");
            }
            if (request.getParameter("invalid_saml_logout") != null) {
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionMessage("error.invalid_saml_logout",request.getParameter("error_description")));
                saveErrors(request, errors);
                return findForward(actionMapping, "invalid_saml");
            }
        	
        	
            String requestUrl = null;
            try {
                requestUrl = RequestUtil.getRequestUrl(request);
                String toFind = "/sf/sfmain/do/login/projects.";
                int ind = requestUrl.indexOf(toFind);
                if(ind == -1) {
                    toFind = "/sf/sfmain/do/login/projects/";
                    ind = requestUrl.indexOf(toFind);
                }                     
                if(requestUrl != null && ind != -1) {
                    String tmpUrl = requestUrl.substring(0, ind);
                    String project = requestUrl.substring((ind+toFind.length()));
                    requestUrl = tmpUrl + "/sf/projects/"+project;
                    response.sendRedirect(requestUrl);
                    return null;
                }           
            }
            catch (Exception e) {
                smLogger.debug("Error during login redirection : "+e.getMessage(), e);
            }
            // Redirect part is over
            return findForward(actionMapping, "login");
        }
    }
    
    private String constructOAuthRedirectURL(HttpServletRequest request){
        String oauthIdpLoginURL = null;
        try {
            OAuthClient oauthClient = ServiceUtil.getOAuthConfigService().getClientByClientId("ctfweb", new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
            StringBuilder sb = new StringBuilder();
            sb.append("/oauth/oidc/authorize");
            sb.append("?");
            Map<String,String> values = new HashMap<String, String>();
            values.put("client_id", oauthClient.getClientId());
            String redirect_uri = NetworkUtil.getAppServerRootUrl() + "/sf/auth/callback";
            values.put("redirect_uri", URLEncoder.encode(redirect_uri, "UTF-8").toString());
            values.put("response_type", "code");
            // returnTo comes from the request parameter as sent, not from the filtered form value.
            if(request.getParameter("returnToUrl") != null){    
                values.put("returnTo", URLEncoder.encode(request.getParameter("returnToUrl"), "UTF-8"));
            }
            values.put("scope","openid");
                    
            String queryString = Joiner.on("&").withKeyValueSeparator("=").join(values);
            sb.append(queryString);
            oauthIdpLoginURL = sb.toString();
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        } catch (UnsupportedEncodingException e) {
            throw new SfSystemException(e);
        }
        return oauthIdpLoginURL;
    }

    /**
     * Sets the site mode to "ALM" and then repeats the login with the given flags. The forward
     * returned by doLogin is discarded. After the retry succeeds, the submitted flag is cleared,
     * the current user is reloaded, cookies are set again and myPage is returned whatever
     * returnUrl holds. Login exceptions from the retry, and an InvalidUsernameException from the
     * refresh, are rethrown as SfSystemException.
     */
    protected ActionForward setSiteModeAndForwardToMyPage(HttpServletRequest request, HttpServletResponse response,
        UserSessionKey sessionKey, ActionMapping actionMapping, String username, String password, String returnUrl,
        boolean ignoreEula, boolean ignorePasswordExpiry)
        throws RBACPermissionDeniedException, InvalidSiteModeException {
        // Must set site mode with ALM before logging in
        getAccessControlService().setSiteMode("ALM", sessionKey);
        try {
            doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl, ignoreEula, ignorePasswordExpiry);
        }
        catch (UserLoginException e) {
            throw new SfSystemException(e);
        }
        catch (ValidCredentialsUnknownUserException e) {
            throw new SfSystemException(e);
        }
        catch (ValidCredentialsNoDBException e) {
            throw new SfSystemException(e);
        }
        clearSubmitted(); // don't want to loop over this fallout in repeated calls to isSubmitted
        try {
            SessionManager.refreshCurrentUser(request, sessionKey);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // get the new auth cookie
        setCookies(request, response);
        // send the user to my page after the mode has been set
        return findForward(actionMapping, "myPage");
    }

    /**
     * SessionManager.login must succeed before anything else happens. If it throws, no message,
     * cookie or forward is produced and the exception reaches the caller. A non-null message is
     * stored as a session message under "sfmain".
     */
    protected ActionForward doLogin(HttpServletRequest request, HttpServletResponse response, UserSessionKey sessionKey,
            ActionMapping actionMapping, String username, String password, String returnUrl, boolean ignoreEula,
            boolean ignorePasswordExpiry, String message)
            throws ValidCredentialsUnknownUserException, UserLoginException, ValidCredentialsNoDBException {
        SessionManager.login(request, username, password, ignoreEula, ignorePasswordExpiry);
        if (message != null) {
            SessionMessages.addSessionMessage(request, "sfmain", message);
        }
        setCookies(request, response);
        return findForward(returnUrl, request, actionMapping);
    }

    /**
     * Same as the overload above, with no session message.
     */
    protected ActionForward doLogin(HttpServletRequest request, HttpServletResponse response, UserSessionKey sessionKey,
            ActionMapping actionMapping, String username, String password, String returnUrl, boolean ignoreEula,
            boolean ignorePasswordExpiry)
            throws ValidCredentialsUnknownUserException, UserLoginException, ValidCredentialsNoDBException {
        return doLogin(request, response, sessionKey, actionMapping, username, password, returnUrl, ignoreEula,
            ignorePasswordExpiry, null);
    }

    /**
     * A return URL is followed only if it is non-empty, passes isTrustedReturnUrl and contains
     * none of the home, index.jsp or logout paths; lastIndexOf returns -1 when a path is absent.
     * Otherwise the user goes to myPage. Integration URLs are rewritten first, and any lookup or
     * URL failure during that rewrite also falls back to myPage. The result is a redirecting
     * ActionForward passed to findForwardWithoutContext.
     */
    protected ActionForward findForward(String returnUrl, HttpServletRequest request, ActionMapping actionMapping) {
        if (returnUrl != null && returnUrl.length() > 0 && isTrustedReturnUrl(returnUrl, request) &&
                returnUrl.lastIndexOf("/sf/sfmain/do/home/?") <= -1 &&
                returnUrl.lastIndexOf("/sf/index.jsp?") <= -1 &&
                returnUrl.lastIndexOf("/sf/sfmain/do/logout/?") <= -1) {
            if(isIntegrationPage(returnUrl)) {
                try {
                    returnUrl = reconstructScmViewerReturnToURL(returnUrl, request);
                }
                catch (NoSuchObjectException e) {
                    smLogger.warn("Cannot reconstruct SCM viewer URL, ext. system not found", e);
                    return findForward(actionMapping, "myPage");
                }
                catch (NoSuchRepositoryException e) {
                    smLogger.warn("Cannot reconstruct SCM viewer URL, repository not found", e);
                    return findForward(actionMapping, "myPage");
                }
                catch (MalformedURLException e) {
                    smLogger.warn("Cannot reconstruct SCM viewer URL, URL format problem", e);
                    return findForward(actionMapping, "myPage");
                }
            }
            // returnUrl is external - build ForwardConfig so we get session and context
            ActionForward actionForward = new ActionForward(returnUrl, true);
            return findForwardWithoutContext(actionForward, null);
        }
        else {
            return findForward(actionMapping, "myPage");
        }
    }

    /**
     * Replaces localhost:PORT with the real SCM viewer host
     */
    private String reconstructScmViewerReturnToURL(String returnUrl, HttpServletRequest request)
        throws MalformedURLException, NoSuchRepositoryException, NoSuchObjectException {
        smLogger.info("Preconstructed SCM Viewer URL: " + returnUrl);
        URL returnUrlUrl = new URL(returnUrl);
        if("localhost".equals(returnUrlUrl.getHost())) {
            Pattern cvsrootPattern = Pattern.compile("root=([a-z][a-z0-9_\\-]+)");
            Pattern systemPattern = Pattern.compile("system=([a-zA-Z0-9]+)");
            Matcher cvsrootMatch = cvsrootPattern.matcher(returnUrl);
            Matcher systemMatch = systemPattern.matcher(returnUrl);
            String cvsroot = cvsrootMatch.find() ? cvsrootMatch.group(1) : null;
            String system = systemMatch.find() ? systemMatch.group(1) : null;
            if(cvsroot != null && system != null) {     
                String scmViewerUrl = null;
                scmViewerUrl = getScmViewerUrlBySystemAndRepo(system, cvsroot);
                URL scmViewerUrlUrl = new URL(scmViewerUrl);
                returnUrl = scmViewerUrlUrl.getProtocol() + "://" + scmViewerUrlUrl.getHost();
                if(scmViewerUrlUrl.getPort() != -1) {
                    returnUrl += ":" + scmViewerUrlUrl.getPort();
                }
                returnUrl += returnUrlUrl.getPath();
                if(returnUrlUrl.getQuery() != null) {
                    returnUrl += "?" + returnUrlUrl.getQuery();
                }
            }
        }
        // Every integration URL, localhost or not, is passed through externalizeIntegrationsUrl.
        // It then gets the user session guid and the servlet session id appended via
        // AuthCookie.makeQueryParams, joined with "?" or "&" depending on whether a query already
        // exists.
        returnUrl = NetworkUtil.externalizeIntegrationsUrl(returnUrl);
        smLogger.info("Reconstructed SCM Viewer URL: " + returnUrl);
        if(returnUrl.indexOf('?') == -1) {
            returnUrl += "?";
        }
        else {
            returnUrl += "&";
        }
        String userSession = SessionManager.getUserSessionKey(request).getGuid();
        String jSession = SessionManager.getSession(request).getId();
        returnUrl += AuthCookie.makeQueryParams(userSession, jSession);
        return returnUrl;
    }
    

    /**
     * Paths starting with "/" are accepted unless they start with "//" or "/\"; for example,
     * "/sf/x" passes and "//h/x" does not. Any other string must parse as a URL whose host
     * matches, ignoring case, one of: the request's server name, "localhost", the host of the app
     * server root URL, the configured application host or the public hostname. A string without a
     * protocol, such as "sf/x", throws MalformedURLException and is rejected.
     */
    private boolean isTrustedReturnUrl(String url, HttpServletRequest request) {
        if (url.startsWith("/")) {
            return !url.startsWith("//") && !url.startsWith("/\\");
        }
        try {
            String host = new URL(url).getHost();
            return host.equalsIgnoreCase(request.getServerName()) || "localhost".equalsIgnoreCase(host)
                || host.equalsIgnoreCase(new URL(NetworkUtil.getAppServerRootUrl() + "/").getHost())
                || host.equalsIgnoreCase(SfConfiguration.getConfiguration().getApplicationHost())
                || host.equalsIgnoreCase(NetworkUtil.publicHostname());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    private boolean isIntegrationPage(String url) {
        return url.matches(".+?://.+?/integration/.+");
    }

    /**
     * Returns SCM repositories SCM viewer url based on system id and repository directory
     */
    private String getScmViewerUrlBySystemAndRepo(String systemIdString, String repositoryDir)
        throws NoSuchObjectException, NoSuchRepositoryException {
        // The system id from the URL becomes an ExternalSystemKey. A system that is not an
        // ScmSystemDO is reported as NoSuchRepositoryException, which findForward turns into
        // myPage. The repository path joins the root path and the directory, so root "/cvsroot"
        // and directory "repo1" give "/cvsroot/repo1".
        ExternalSystemKey systemId = new ExternalSystemKey(systemIdString);
        ExternalSystemDO systemData = ServiceUtil.getIntegrationService().
            getExternalSystemData(systemId, getSessionKey());

        if(!(systemData instanceof ScmSystemDO)) {
            throw new NoSuchRepositoryException(systemId, repositoryDir);
        }

        ScmSystemDO scmSystemData = (ScmSystemDO) systemData;
        RepositoryDO repository = ServiceUtil.getScmService().getRepositoryData(systemId,
            scmSystemData.getRepositoryRootPath() + "/" + repositoryDir, getSessionKey());
        return repository.getScmViewerUrl();
    }
}
