/*
 * Redirects the browser to an integrated application linked to a project, once the user is shown
 * to have view permission on that project. The link id comes from a "goUrl" request attribute,
 * which is redirected to with a one-time login token and session flags added. Otherwise it comes
 * from the path info or the "linkid" parameter, and the app's base URL is looked up. A base URL
 * holding "%p" gets the project name substituted; otherwise the token, project name, session flags
 * and the original query are appended.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewPluggableComponentAction extends AbstractAction {

  /**
   * Placeholder in an app's base URL that is replaced by the project name; it is also compiled as
   * a regular expression, where it matches literally.
   */
  public static final String PROJECT_PLACEHOLDER = "%p";

  @Override
  public ActionForward protectedExecute(ActionMapping actionMapping,
                                           ActionForm actionForm,
                                           HttpServletRequest request,
                                           HttpServletResponse response)
    throws RBACPermissionDeniedException, NoSuchObjectException, IOException {
    // Login is enforced only when the request carries dapCheckedPassed=false; otherwise anonymous
    // access continues.
    if(request.getParameter("dapCheckedPassed") != null
                                             && request.getParameter("dapCheckedPassed").equals("false"))
      requireUserLoggedIn();
    //	store session id for Anonymous users.
    String jSessionId = null;
    // For anonymous users, the container session id is kept for the redirect and the session is
    // flagged as not logged in.
    if(!isLoggedIn()) {
      jSessionId = request.getSession().getId();
      request.getSession().setAttribute("isLoggedIn", "false");
    }
    PluggableService plugcomponents = ServiceUtil.getPluggableService();
    UserSessionKey session = getSessionKey();

    //This pattern finds the 'linkid' in the URL.
    Pattern linkIdPattern = Pattern.compile(".*(prpl[0-9]{4,})");
    // The greedy prefix makes the pattern capture the last "prpl" id in the string. For example,
    // "/go/prpl1001/x/prpl20045" yields "prpl20045", while "prpl123" has too few digits and does
    // not match.
    if(request.getAttribute("goUrl") != null) {
      String redirectUrl = (String)request.getAttribute("goUrl");
      Matcher linkIdMatcher = linkIdPattern.matcher(redirectUrl);
      if(!linkIdMatcher.find()) {
        throw new InvalidUrlException("Unable to find 'linkid' in the requested URL :"+redirectUrl);
      }
      String linkId = linkIdMatcher.group(1);
      // The link id resolves to its project, whose path is then checked for view permission,
      // ignoring the license.
      String projectId = plugcomponents.getProjectIdByLinkId(linkId, new UserSessionKey[]{session});
      //check project view permission
      ProjectPath projectPath = getCoreService().getProjectPath(new ProjectKey(projectId),
        new UserSessionKey[]{session});
      if(!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                                                            ProjectType.CATEGORY_VIEW.VIEW,
                                                            projectPath)) {
        // A denied view is raised as a missing object, not as a permission error.
        throw new NoSuchObjectException("No permission to view project: "+projectId);
      }
      String oneTimeToken = null;
      try {
        oneTimeToken = getAuthenticationService().getOneTimeToken(new UserSessionKey[]{session});
      } catch(InvalidSessionKeyException ikue) {
        throw new InvalidUserSessionException();
      }

      // If anchor exists then insert sfLoginToken before anchor not after anchor.
      String fragment = "";
      int fragStart;
      // Any fragment is cut off and re-added last so that the new parameters land in the query.
      // For example, "a?x=1#top" becomes "a?x=1", then the parameters, then "#top".
      if ( (fragStart = redirectUrl.indexOf("#")) != -1) {
        fragment = redirectUrl.substring(fragStart, redirectUrl.length());
        redirectUrl = redirectUrl.substring(0, fragStart);

      }
      StringBuffer finalUrl = new StringBuffer(redirectUrl);
      // Parameters are joined with "&", so they extend the query that the goUrl already carries.
      finalUrl.append("&sfLoginToken=");
      finalUrl.append(oneTimeToken);

      if(jSessionId != null) {
        finalUrl.append("&jSessionId=");
        finalUrl.append(jSessionId);
      }
      if(!isLoggedIn()) {
        finalUrl.append("&isLoggedIn=");
        finalUrl.append("false");
      } else {
        finalUrl.append("&isLoggedIn=");
        finalUrl.append("true");
      }
      finalUrl.append(fragment);
      response.sendRedirect(response.encodeRedirectURL(finalUrl.toString()));
    } else {
      String linkId = null;
      String pathInfo = request.getPathInfo();
      boolean includePathInfo = false;
      // When a link id appears in the path or the parameters, the path info is cut to what follows
      // "/viewPluggableComponent". For example, "/viewPluggableComponent/prpl1001/docs" becomes
      // "/prpl1001/docs", which may later be appended to the base URL.
      if (pathInfo.indexOf("linkid") != -1 || request.getParameter("linkid") != null) {
        includePathInfo = true;
        String s = "/viewPluggableComponent";
        int i = pathInfo.indexOf(s);
        if (i != -1) {
          pathInfo = pathInfo.substring(i+s.length());
        }
      }
      // toIAHome=true keeps the link id lookup but drops the path from the final URL, sending the
      // user to the app's base page.
      if (request.getParameter("toIAHome") != null && request.getParameter("toIAHome").equals("true")) {
        includePathInfo = false;
      }
      Matcher linkIdMatcher = linkIdPattern.matcher(pathInfo);
      // The path takes precedence; the "linkid" parameter is used only when the path has no match.
      if(linkIdMatcher.find()) {
        linkId = linkIdMatcher.group(1);
      } else {
        if(request.getParameter("linkid") == null) {
          throw new InvalidUrlException("Unable to find 'linkid' in the requested URL : "+request.getRequestURL());
        } else {
          linkId = request.getParameter("linkid");
        }
      }

      // Get project id and path from link id.
      String projectId = plugcomponents.getProjectIdByLinkId(linkId, new UserSessionKey[]{session});
      //check project view permission
      ProjectPath projectPath = getCoreService().getProjectPath(new ProjectKey(projectId),
        new UserSessionKey[]{session});
      if(!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                                                            ProjectType.CATEGORY_VIEW.VIEW,
                                                            projectPath)) {
        throw new NoSuchObjectException("No permission to view project: "+projectId);
      }
      // Drops everything up to the first dot of the project path. For example, "projects.alpha"
      // gives "alpha", while a path without a dot is kept whole because indexOf returns -1.
      int i = projectPath.getProjectPathString().indexOf(".");
      String projectPathStr = projectPath.getProjectPathString().substring(i + 1);
      //Redirect to the integrated app page with the project name (use %p) in the URL.
      String iaBaseURL = plugcomponents.getBaseUrlByLinkId(linkId, new UserSessionKey[]{getSessionKey()});
      //Check if the base URL contains %p place holder
      Pattern pattern = Pattern.compile(PROJECT_PLACEHOLDER);
      Matcher matcher = pattern.matcher(iaBaseURL);
      // With a placeholder, the redirect goes out without a login token or session parameters.
      if(matcher.find()) {
          //The URL contains %p, so replace with project name and redirect
          iaBaseURL = matcher.replaceAll(projectPathStr);
          response.sendRedirect(response.encodeRedirectURL(iaBaseURL));
      } else {
        //No %p in the URL, so append the one-time token, project name and session info.
          StringBuffer baseUrl = new StringBuffer(iaBaseURL);
          // Avoids a double slash when joining: a base ending in "/app/" plus "/prpl1001/docs"
          // gives ".../app/prpl1001/docs".
          if(iaBaseURL != null && iaBaseURL.endsWith("/")){
          	if(pathInfo != null && pathInfo.startsWith("/"))
          		pathInfo = pathInfo.substring(1);
          }
          String oneTimeToken = null;
          try {
            oneTimeToken = getAuthenticationService().getOneTimeToken(new UserSessionKey[]{getSessionKey()});
          } catch(InvalidSessionKeyException ikue) {
            throw new InvalidUserSessionException();
          }
          String queryStr = request.getQueryString();
          // The path goes before "?" so that the token starts the query, and the original query
          // string follows at the end after "&".
          baseUrl.append(includePathInfo ? pathInfo: "");
          baseUrl.append("?sfLoginToken=").append(oneTimeToken);
          baseUrl.append("&sfProj=").append(projectPathStr.trim());
          if(jSessionId != null) {
            baseUrl.append("&jSessionId=");
            baseUrl.append(jSessionId);
          }
          if(!isLoggedIn()) {
            baseUrl.append("&isLoggedIn=");
            baseUrl.append("false");
          } else {
            baseUrl.append("&isLoggedIn=");
            baseUrl.append("true");
          }
          baseUrl.append(queryStr != null ? "&"+queryStr : "");

          try {
            response.sendRedirect(response.encodeRedirectURL(baseUrl.toString()));
          } catch (IOException e) {
            // Here a failed redirect is rethrown as a system error, while the other redirects let
            // their IOException pass out of the method.
            throw new SfSystemException(e);
          }
      }
    }
    // Null tells Struts that no forward is needed because the response has already been
    // redirected.
    return null;

  }
}
