/*
 * Fills the request attributes the login tile reads: the forgot-password and create-account links,
 * the password autocomplete flag and the identity-provider flags. It depends on the username and
 * fromDirectLogin request attributes, which LoginAction sets.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Sets the request attributes used by the login tile
 */
public class LoginController implements Controller {
    private static final String LINK_ATTRIBUTE = "forgotPasswordLink";
    private static final String CREATE_ACCOUNT_LINK_ATTRIBUTE = "createAccountLink";
    private static final String PASSWORD_AUTOCOMPLETE_FLAG = "passwordAutoCompleteFlag";

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
                        ServletContext servletContext) throws ServletException, IOException {
    	UserSessionKey session = SessionManager.getUserSessionKey(request);
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        // Under external authentication, the forgot-password link points to the admin reset page
        // and appears only when the username attribute is "admin". Otherwise every visitor gets
        // the regular link.
        if (sfConfig.getIsUsingExternalUserAuthentication()) {
            String username = (String) request.getAttribute("username");
            // only show the admin link if the user entered "admin"
            if ("admin".equals(username)) {
                request.setAttribute(LINK_ATTRIBUTE, "/do/forgotAdminPassword");
            }
        }
        else {
            // link to the forgot password page - this does not depend on any user being logged in
            request.setAttribute(LINK_ATTRIBUTE, "/do/forgotPassword");
        }
        if (!sfConfig.getUseBrowserCachePassword()) {
        	request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "off");
        } else {
        	request.setAttribute(PASSWORD_AUTOCOMPLETE_FLAG, "on");
        }
        // The create-account link needs both internal authentication and self-creation being
        // allowed.
        if (!sfConfig.getIsUsingExternalUserAuthentication() && !sfConfig.getDisableUserSelfCreation()) {
            request.setAttribute(CREATE_ACCOUNT_LINK_ATTRIBUTE, "/do/createUser");
        }
        
        // The identity-provider flags are looked up only when fromDirectLogin is absent or false.
        // They use the same names as LoginAction's constants, at most one is set, and TeamForge
        // wins. When neither provider applies, the attributes are left as they are instead of
        // being set to false.
        Object fromDirectLogin = request.getAttribute("fromDirectLogin");
        if(fromDirectLogin == null || !(Boolean)fromDirectLogin){
            OAuthIDP oauthIDP = ServiceUtil.getOAuthConfigService().getFederatedLoginEnabledIDP(new String[]{session.getGuid()});       
            if(null != oauthIDP && "TeamForge".equals(oauthIDP.getName())) {
                request.setAttribute("isTeamforgeIDPEnabled", true);
            }
            else if(null != oauthIDP && "SAML".equals(oauthIDP.getName())) {
                request.setAttribute("isSamlIDPEnabled", true);
            }
        }
    }
}
