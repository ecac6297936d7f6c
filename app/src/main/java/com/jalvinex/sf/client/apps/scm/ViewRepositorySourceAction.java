/*
 * Builds the SCM viewer URL for a file in the repository at the current folder path and sends the
 * browser there. The file name is URL-encoded segment by segment; a "replicaId" parameter selects
 * the replica viewer URL, otherwise the main viewer URL is used with an optional diff. Absolute
 * URLs are externalized, and for managed repositories they first get the system guid, repository
 * root, project path and session parameters appended. After recording recent access, the URL is
 * either shown in a frame page or used for a direct redirect.
 */
package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.scm.RepositoryDO;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewRepositorySourceAction extends AbstractAction
{
   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request, HttpServletResponse response) throws InvalidPathException,
         NoSuchObjectException
   {
      ScmService scm = ServiceUtil.getScmService();

      // URL-encode each path segment of the file name
      String filename = request.getParameter("filename");
      if (filename != null)
      {
         // Checked once for the whole name, so when any segment holds a multibyte character every
         // segment is re-decoded.
         boolean isMultibyte = StringUtil.hasMultibyteCharacter(filename);
         StringBuffer sb = new StringBuffer();
         // Returning delimiters keeps each "/" as its own token, which is appended unchanged, so
         // leading, trailing and doubled slashes survive; for example "src/my file.txt" becomes
         // "src/my%20file.txt".
         StringTokenizer st = new StringTokenizer(filename, "/", true);
         while (st.hasMoreTokens())
         {
            String token = st.nextToken();
            if (token != null && (!token.equals("/")))
            {
               try
               {
                  if (isMultibyte)
                     // Convert input to UTF-8.
                     token = new String(token.getBytes("iso-8859-1"), "UTF-8");
                  token = URLEncoder.encode(token, "UTF-8");
                  // URLEncoder writes a space as "+", which is not a space in a URL path, so it is
                  // rewritten to "%20".
                  token = token.replaceAll("\\+", "%20");
                  token = token.replaceAll("%2F", "%252F");
               }
               catch (UnsupportedEncodingException e)
               {
                  throw new SfSystemException(e);
               }
            }
            sb.append(token);
         }
         filename = sb.toString();
      }
      String version = request.getParameter("version");
      String replicaId = request.getParameter("replicaId");
      String url;
      // With a replica id the showDiff parameter is not consulted at all.
      if(null != replicaId)
         url = scm.getScmReplicaViewerUrl(getFolderPath(), filename, version, new ReplicaServerKey(replicaId), new UserSessionKey[] { getSessionKey() });
      else
      {
         // Any presence of the parameter turns the diff on, even with an empty value.
         boolean showDiff = request.getParameter("showDiff") != null;
         url = scm.getScmViewerUrl(getFolderPath(), filename, version, showDiff, new UserSessionKey[] { getSessionKey() });
      }
      RepositoryDO repositoryDO = scm.getRepositoryData(getFolderPath(), new UserSessionKey[] { getSessionKey() });
      // A URL starting with "/" is left exactly as returned: no extra parameters and no
      // externalizing.
      if (!url.startsWith("/"))
      {
         Boolean managedScmRepository = scm.isManagedScmRepository(getFolderPath(), new UserSessionKey[]{getSessionKey()});
         // managed repositories get the system, the root and the credentials passed along
         if (url != null && managedScmRepository)
         {
            // Picks the separator so the appended parameters extend an existing query instead of
            // starting a second one.
            if (url.indexOf('?') == -1)
               url = url + "?";
            else
               url = url + "&";
            // inject system guid
            url = url + "system=" + repositoryDO.getSystemId().getGuid();
            // The root is only added when the viewer URL does not already carry one; it is the
            // last segment of the repository path, so "/svnroot/proj" gives "proj".
            if (url.indexOf("&root=") < 0)
            {
               String repoDir = repositoryDO.getRepositoryPath();
               int i = repoDir.lastIndexOf('/');
               if (i != -1)
                  repoDir = repoDir.substring(i + 1);
               url = url + "&root=" + repoDir;
            }
            url = url + "&projectPath=" + getProjectPath();
            // inject auth cookies
            String userSession = SessionManager.getUserSessionKey(request).getGuid();
            String jSession = SessionManager.getSession(request).getId();
            // These session values let the viewer side send the user back with the same session,
            // which ViewRepositoryErrorAction compares against the current one.
            url = url + "&" + AuthCookie.makeQueryParams(userSession, jSession);
         }
         // Runs for every absolute URL, managed or not, after all parameters have been appended.
         url = NetworkUtil.externalizeIntegrationsUrl(url);
      }
      // Recorded before the response is chosen, so it happens for both the frame page and the
      // redirect.
      updateRecentAccess(repositoryDO.getId());

      Boolean newWindow = scm.scmViewerInNewWindow(getFolderPath(), new UserSessionKey[] { getSessionKey() });
      if (newWindow)
      {
         // The frame page gets the finished URL, including any appended session parameters.
         request.setAttribute("frameContentUrl", url);
         request.setAttribute("contentInNewWindow", newWindow);
         return actionMapping.findForward("thirdPartyFrames");
      }

      try
      {
         // Returning null after the redirect tells Struts the response is already complete.
         response.sendRedirect(url);
         return null;
      }
      catch (IOException e)
      {
         throw new SfSystemException(e);
      }
   }
}
