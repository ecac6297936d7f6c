package com.jalvinex.sf.client.apps.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchApplicationException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.scm.ReplicaServerDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewRepositoryErrorAction extends AbstractAction
{
   private static final Logger smLogger = Logger.getLogger(ViewRepositoryErrorAction.class);
   
   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request, HttpServletResponse response) throws InvalidPathException,
         RBACPermissionDeniedException
   {
      String code = request.getParameter("code");
      request.setAttribute("code", code);

      String rJID = request.getParameter("js");
      String sJID = SessionManager.getSession(request).getId();

      String rUID = request.getParameter("us");
      String sUID = SessionManager.getUserSessionKey(request).getGuid();

      StringBuffer returnTo;
      try
      {
         returnTo = new StringBuffer(URLDecoder.decode(request.getParameter("url") != null ? request.getParameter("url") : "", "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         returnTo = new StringBuffer(request.getParameter("url"));
      }
      String urlParam = returnTo.toString();
      
      //validate the given target Url with the models scm viewer url
      boolean isValidTargetUrl = validateTargetUrlHostnameWithSCMViewerUrl(urlParam);
      
      
      // if the sessions are the same or we don't have enough information to recover we show the error view
      if ((sJID.equals(rJID) && sUID.equals(rUID)) || (rJID == null) || (rUID == null) ||
          (urlParam.indexOf("system=") == -1) || (urlParam.indexOf("root=") == -1) || (!isValidTargetUrl))
      {
         if ("NoAuth".equals(code) || "PermDenied".equals(code) || "InvSession".equals(code)
               || (code != null && code.indexOf("InvalidSession") > -1))
         {
            if(isValidTargetUrl)
            {
               request.setAttribute("_returnUrl", urlParam);
            }
            throw new RBACPermissionDeniedException();
         }
         else if ("404".equals(code))
            SessionMessages.addSessionMessage(request, "common", "error.404.message");
         else
            SessionMessages.addSessionMessage(request, "errors.view_repository_source.error");
         return actionMapping.findForward("viewRepositoryError");
      }

      // The sessions differ: pass the credentials back as URL arguments.
      try
      {
         returnTo.append("&js=" + URLEncoder.encode(sJID, "UTF-8"));
         returnTo.append("&us=" + URLEncoder.encode(sUID, "UTF-8"));
      }
      catch (UnsupportedEncodingException e)
      {
         returnTo.append("&js=" + sJID);
         returnTo.append("&us=" + sUID);
      }

      try
      {
         if (smLogger.isDebugEnabled())
         {
            smLogger.debug("Redirecting back to ViewVC with credentials: " + urlParam);
         }
         response.sendRedirect(returnTo.toString());
         return null;
      }
      catch (IOException e)
      {
         throw new SfSystemException(e);
      }
   }
   
   /**
    * Validates the given target url against the scm viewer url of the system named in its "system"
    * parameter, or against the host names of that system's replicas. This validation is required to
    * avoid redirecting with session credentials to malicious sites.
    *
    * @param targetUrlString
    * @return true if the target url belongs to the scm viewer or one of its replicas
    */
   private boolean validateTargetUrlHostnameWithSCMViewerUrl(String targetUrlString)
   {
      boolean isValidTargetUrl = false;
      try
      {
         String system = null;
         //check with this system only, the request has to have "system" parameter
         if (targetUrlString.toString().indexOf("system=") != -1)
         {
            Pattern pattern = Pattern.compile("system=([a-zA-Z0-9]+)");
            Matcher matcher = pattern.matcher(targetUrlString);
            //get the system from the url and use this system to get the scmviewer url.
            if (matcher.find())
            {
               system = matcher.group(1);
               ExternalSystemDO externalSystemDO = ServiceUtil.getIntegrationService().getExternalSystemData(new ExternalSystemKey(system),
                     new UserSessionKey[]  { getSessionKey() });
               Map<String, String> adapterParams = externalSystemDO.getAdapterParams();
               String scmViewerUrl = adapterParams.get("ScmViewerUrl");
               //cut the url at its last '/'
               int lastIndex = scmViewerUrl.lastIndexOf('/');
               if (lastIndex > 0)
               {
                  scmViewerUrl = scmViewerUrl.substring(0, lastIndex);
               }
               //the target url has to start with the scm viewer url and point to the same host
               if (matchesViewerUrl(targetUrlString, NetworkUtil.externalizeIntegrationsUrl(scmViewerUrl)))
               {
                  isValidTargetUrl = true;
               }
               else
               {
                  ScmService scmService = ServiceUtil.getScmService();
                  Collection<ReplicaServerDO> replicaList = scmService.listReplicas(new ExternalSystemKey(system), true,
                        new UserSessionKey[]  { getSessionKey()});
                  URL targetUrl = new URL(targetUrlString);
                  if(replicaList != null && targetUrl.getUserInfo() == null)
                  {
                     String targetHostName = targetUrl.getHost();
                     for(ReplicaServerDO replicaServerDO : replicaList)
                     {
                        //matching with host name
                        if(targetHostName.equals(NetworkUtil.externalizeIntegrationsUrl(replicaServerDO.getHostname())))
                        {
                           isValidTargetUrl = true;
                           break;
                        }
                        
                     }
                  }
                           
               }
            }
         }
      }
      catch (IllegalArgumentException e)
      {
         smLogger.error("Specified target url is invalid or does not match with scm viewer url.", e);
      }
      catch (NoSuchApplicationException e)
      {
         smLogger.error("Specified target url is invalid or does not match with scm viewer url.", e);
      }
      catch (MalformedURLException e)
      {
         smLogger.error("Specified target url is invalid or does not match with scm viewer url.", e);
      }
      catch (NoSuchObjectException e)
      {
         smLogger.error("Specified target url is invalid or does not match with scm viewer url.", e);         
      }
      return isValidTargetUrl;
   }

   /**
    * Checks that the target url starts with the viewer url and, for an absolute viewer url, that both
    * have the same protocol, host and port and that the target carries no user info.
    */
   private static boolean matchesViewerUrl(String targetUrlString, String viewerUrlString)
   {
      if (viewerUrlString == null || !targetUrlString.startsWith(viewerUrlString))
      {
         return false;
      }
      URL viewerUrl;
      try
      {
         viewerUrl = new URL(viewerUrlString);
      }
      catch (MalformedURLException e)
      {
         return true;
      }
      try
      {
         URL targetUrl = new URL(targetUrlString);
         int targetPort = targetUrl.getPort() == -1 ? targetUrl.getDefaultPort() : targetUrl.getPort();
         int viewerPort = viewerUrl.getPort() == -1 ? viewerUrl.getDefaultPort() : viewerUrl.getPort();
         return targetUrl.getUserInfo() == null
               && targetUrl.getProtocol().equalsIgnoreCase(viewerUrl.getProtocol())
               && targetUrl.getHost().equalsIgnoreCase(viewerUrl.getHost())
               && targetPort == viewerPort;
      }
      catch (MalformedURLException e)
      {
         return false;
      }
   }
}
