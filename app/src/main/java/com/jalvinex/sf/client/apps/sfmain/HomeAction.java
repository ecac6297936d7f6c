/*
 * Builds the landing page. It fills a HomeData bean from the site configuration and, when allowed,
 * points the bean at a custom domain home page. It stores integrated app prefixes and federated
 * login flags as request attributes. It then registers the bean with a template under the home
 * widget name and forwards. The domain home page is taken from the URL path after the home action
 * path when that path stays inside the html folder. Otherwise a fixed file is used if it exists in
 * the overrides directory. Hosted mode picks a different template and forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.uiframework.TemplatedWidget;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * SourceForge (Enterprise)'s landing page
 *
 */
public class HomeAction extends AbstractAction {

    public static final String HOME = "home";
    public static final String HOME_TEMPLATE_PATH = "sfmain/home.vm";
    public static final String HOSTED_HOME_TEMPLATE_PATH = "sfmain/hosted_home.vm";
    public static final String HOME_ACTION_PATH = "/sfmain/do/home/";
    /**
     * Resolved against the configured overrides directory, not the web root.
     */
    private static final String DOMAIN_HOME_FILE_CTF = "html/domain_home.html";
    private static final String HTML = "html";


    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
                                          HttpServletResponse response) {
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        HomeData homeData = new HomeData();

        // Both flags come from the same setting, so disabling the activity graph also hides the
        // SourceForge links.
        homeData.setDisplayActivityGraph(!sfConfig.getIsActivityGraphDisabled());
        homeData.setDisplaySourceForgeLinks(!sfConfig.getIsActivityGraphDisabled());

        if (isDomainHomePageVisible()) {
            String requestUrl = request.getRequestURL().toString();
            // The platform separator joins the template path, so on Windows the path becomes
            // "html\" plus the remainder.
            String delimeter = File.separator;

            int index = requestUrl.indexOf(HOME_ACTION_PATH);
            String templatePath = null;
            if (index > 0) {
                String projectHome = requestUrl.substring(index + HOME_ACTION_PATH.length());

                // An empty remainder, from a URL ending at the home path, passes this check and
                // still marks the page present.
                if (isWithinBaseFolder(projectHome)) {
                    templatePath = HTML + delimeter + projectHome;
                    homeData.setDomainHomePage(templatePath);
                    homeData.setDomainHomePagePresent(true);
                }
            }
            else {
                // home page is not in the URL, however it can still exist in the overrides directory.
                if (new File(SfConfiguration.getConfiguration().getOverridesDir(), DOMAIN_HOME_FILE_CTF).exists()) {
                    homeData.setDomainHomePagePresent(true);
                    homeData.setDomainHomePage(DOMAIN_HOME_FILE_CTF);
                }
            }
        }
        ArrayList<String> prefixes = PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
        StringBuffer prefixBuffer = new StringBuffer();

        // Joins the prefixes with "|" and then drops the trailing bar. For example, ["a","b"]
        // gives "a|b|" and then "a|b"; an empty list stays "".
        Iterator<String> prefixIter = prefixes.iterator();
        while (prefixIter.hasNext()) {
            String pref =  prefixIter.next();
            prefixBuffer.append(pref);
            prefixBuffer.append("|");
        }
        String prefixIA = prefixBuffer.toString();
        if(prefixIA.length() > 0) {
             prefixIA = prefixIA.substring(0, prefixIA.length() -1);
        }

        request.setAttribute("integratedAppPrefixes", prefixIA);
        // Both flags default to false before the lookup, so the template always finds them set.
        request.setAttribute("isTeamforgeIDPEnabled", false);
        request.setAttribute("isSamlIDPEnabled", false);
        // The enabled identity provider is queried under the system session key, not the visitor's
        // session.
        OAuthIDP oauthIDP = ServiceUtil.getOAuthConfigService().getFederatedLoginEnabledIDP (new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
        // At most one flag becomes true, chosen by an exact name match; any other provider name
        // leaves both false.
        if (oauthIDP != null && "TeamForge".equals(oauthIDP.getName())) {
        	request.setAttribute("isTeamforgeIDPEnabled", true);
        }else if (oauthIDP != null && "SAML".equals(oauthIDP.getName())) {
        	request.setAttribute("isSamlIDPEnabled", true);
        }
        // The bean is registered under the same widget name in both modes; only the template and
        // the forward differ.
        if (sfConfig.getIsHostedMode()) {
            TemplatedWidget.makeTemplatedWidget(HOME, homeData, HOSTED_HOME_TEMPLATE_PATH);
            return findForward(actionMapping, "hostedHome");
        }
        else {
            TemplatedWidget.makeTemplatedWidget(HOME, homeData, HOME_TEMPLATE_PATH);
            return findForward(actionMapping, HOME);
        }
    }

    /**
     * @param relativePath a path relative to the html folder
     * @return True if the path does not lead outside the html folder.
     */
    private static boolean isWithinBaseFolder(String relativePath) {
        // Splits on both slash and backslash and tracks depth. A ".." that would drop below the
        // starting folder fails at once. Empty and "." segments are ignored. For example,
        // "a/../../b" goes 1, 0, -1 and is rejected, while "a/./b/.." goes 1, 2, 1 and passes.
        int depth = 0;
        for (String segment : relativePath.split("[/\\\\]")) {
            if ("..".equals(segment)) {
                if (--depth < 0) {
                    return false;
                }
            }
            else if (segment.length() > 0 && !".".equals(segment)) {
                depth++;
            }
        }
        return true;
    }

    /**
     * @return True if anonymous access to the domain home page is allowed or the user is logged in.
     */
    private boolean isDomainHomePageVisible() {
        // Anonymous visitors see a domain home page only when the configuration allows it;
        // logged-in users always qualify.
        return (SfConfiguration.getConfiguration().getAllowAnonymousAccessToDomainHome()
                || isLoggedIn());
    }
}
