/*
 * Handles the administration page for one integrated application, dispatching on the submitted
 * button value, which is compared without regard to case. With no submitted value it loads the
 * application and picks a resource bundle for the view. AddNew and Edit only forward, and
 * ForceDelete deletes by the request id and name without loading the application first. Every
 * other value first clears the application cache through the pluggable service, then loads the
 * application through getPluggableComponentDO, whose permission check lives in
 * IntegratedAppAdminListAction.hasAdminPermission, and then configures, deletes, disables or
 * enables it. Loading failures become session messages and send the user back to the list forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.apps.search.SearchConstants;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.services.pluggable.IntegratedAppResourceBundleDO;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentDO;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Locale;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class IntegratedAppAdminAction extends AbstractAction {
   /**
    * The name of the request attributes that hold the PluggableComponentDO,
    * and the ResourceBundle as a HashMap: name->value
    */
   private static final String DATA_OBJECT = "pluggableComponentDO";
   private static final String RESOURCE_BUNDLE = "resourceBundle";
   /**
    * Request attribute that only the view branch sets, to the string "true".
    */
   private static final String VIEW = "isView";

   /**
    * Pluggable service looked up once when the action object is built and shared by both methods
    * of this class.
    */
   private PluggableService mPluggableComponent = ServiceUtil.getPluggableService();
   /**
    * {@inheritDoc}
    */
   public ActionForward protectedExecute(ActionMapping actionMapping,
         ActionForm actionForm,
         HttpServletRequest request,
         HttpServletResponse response) throws SfSystemException, RBACPermissionDeniedException {
      // Both parameters may be null. The view branch and ForceDelete test them for emptiness,
      // while the later branches rely on getPluggableComponentDO rejecting a null id.
      String plugId           = request.getParameter("PlugAppId");
      String plugAppName      = request.getParameter("selectedPlugAppName");

      // No submitted value means a plain view request, and a missing or empty id falls back to the
      // list instead of failing.
      if(getSubmittedValue() == null) { // View
         if(StringUtil.isEmpty(plugId)) {
            return findForward(actionMapping, "list");
         }
         
         PluggableComponentDO plugDO = null;
         
         // A null id or an unknown application surfaces as SfSystemException and becomes a session
         // message. A permission denial is not caught here and propagates out of the action.
         try {
         plugDO = getPluggableComponentDO(request, plugId);
         } catch(SfSystemException e) {
            SessionMessages.addSessionMessage(request, "pluggable",
                      "error.system.message", e.getMessage());
            return findForward(actionMapping, "list");
         }
         
         Locale userLocale = request.getLocale();
         IntegratedAppResourceBundleDO[] bundles = plugDO.getResourceBundles();
         
         /* Get the resource bundle for the current locale */
         HashMap resourceBundleMap = null;
         // Bundle locales are matched against the language code only, ignoring case, so a bundle
         // tagged "EN" serves a user whose locale is en_US. The first match wins.
         for(IntegratedAppResourceBundleDO b : bundles) {
            if(b.getLocale().equalsIgnoreCase(userLocale.getLanguage())) {
               resourceBundleMap = (HashMap)b.getResources();
               break;
            }
         }
         
         /* If we couldn't find a bundle for the locale, get the first bundle */
         if(resourceBundleMap == null && bundles.length > 0) {
            resourceBundleMap = (HashMap)bundles[0].getResources();
         }
         
         request.setAttribute(DATA_OBJECT, plugDO);
         request.setAttribute(RESOURCE_BUNDLE, resourceBundleMap);
         request.setAttribute(VIEW, "true");
         return findForward(actionMapping, "view");
      } else if(getSubmittedValue().equalsIgnoreCase("AddNew")) {
         return findForward(actionMapping, "addnew");
             
      } else if(getSubmittedValue().equalsIgnoreCase("Edit")) {
         // This only passes the id on; no lookup or permission check happens before the edit
         // forward.
         request.setAttribute("PlugAppId", plugId);
         return findForward(actionMapping, "edit");
      } else if(getSubmittedValue().equalsIgnoreCase("ForceDelete")) {

         // The id drives the deletion, and the name is used in the success message and as the key
         // into the searchable applications map.
         if (StringUtil.isEmpty(plugId) || StringUtil.isEmpty(plugAppName) ) {
            SessionMessages.addSessionMessage(request, "pluggable",
               "error.application.not.selected");
            return findForward(actionMapping, "list");
         }
         else {
            try {
               
               // The true flag selects the forced variant, which is called with the raw request id
               // rather than the key of a loaded object.
               mPluggableComponent.deleteIntegratedApplication(plugId, true, new UserSessionKey[]{getSessionKey()});
               SessionMessages.addSessionMessage(request, "pluggable",
                      "integrated_app_admin_list.message.forcedelete.success", plugAppName);
               // The application name is dropped from the static searchable applications map, so
               // the change is seen by all requests.
               if(SearchConstants.SEARCHABLE_APPLICATIONS.containsKey(plugAppName)) {
                  SearchConstants.SEARCHABLE_APPLICATIONS.remove(plugAppName);
               }
               
            } catch (NoSuchObjectException e) {
               throw new SfSystemException("Cannot find Integrated App with key: " + plugId, e);
            }
            return findForward(actionMapping, "list");
         }
      }
      
      //clear application cache for deleting and configuring
      mPluggableComponent.clearIAFCache(new UserSessionKey[] {getSessionKey()});

      // Otherwise determine which button was clicked.
      
      PluggableComponentDO plugDO = null;
      // The cache was cleared just above, before this load, for every remaining button value,
      // including unknown ones that end in the final exception.
      try {
         plugDO = getPluggableComponentDO(request, plugId);
            
      } catch(SfSystemException e) {
         
         // For a failed Delete, the last two characters of the message are cut and " or use force
         // delete." is appended, so a 40-character message keeps its first 38.
         String errMsg = e.getMessage();
         if(getSubmittedValue().equalsIgnoreCase("Delete")) {
            errMsg = errMsg.substring(0, errMsg.length() - 2) + " or use force delete.";
         }       
         SessionMessages.addSessionMessage(request, "pluggable",
               "error.system.message", errMsg);
         return findForward(actionMapping, "list");
      }
      
      // Configure builds a link into the application's own admin page that carries a one-time
      // login token.
      if (getSubmittedValue().equalsIgnoreCase("Configure")) {
         
         String sfLoginToken = null;
         try {
            // An invalid session key while requesting the token is reported as an invalid user
            // session.
            sfLoginToken = getAuthenticationService().getOneTimeToken(new UserSessionKey[] { getSessionKey() });
         } catch (InvalidSessionKeyException e) {
            throw new InvalidUserSessionException();
         }
         String linkId = null;
         String projectId = null;
         try {
         // The project id and link id both come from the root project, so the admin page is always
         // opened in the root project's context.
         projectId = getCoreService().getProjectKey(ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[] { getSessionKey() }).getGuid();
         linkId = mPluggableComponent.getLinkIdByProjectAndPlugId(projectId, plugId, new UserSessionKey[] { getSessionKey() });
          } catch (NoSuchObjectException e) {
            throw new SfSystemException("Cannot find Integrated App with key: " + plugId); 
          }
         // The result has the form adminurl?sfLoginToken=T&sfId=L&sfProj=P&sfProjId=I, with each
         // value concatenated as it is.
         String url = plugDO.getAdminurl()+ "?sfLoginToken="+sfLoginToken+"&sfId="+ linkId + "&sfProj=" + ProjectPath.ROOT_PROJECT_PATH +"&sfProjId=" +projectId;
         request.setAttribute("adminurl", url);
         request.setAttribute("PlugAppName", plugDO.getName());
         return findForward(actionMapping, "showAdmin");
         
      } else if (getSubmittedValue().equalsIgnoreCase("Delete")) {

         try {
            // This deletes by the key of the loaded object, which already passed the admin
            // permission check, and uses the non-forced variant.
            mPluggableComponent.deleteIntegratedApplication(plugDO.key().getGuid(), new UserSessionKey[] {getSessionKey()});
         } catch (NoSuchObjectException e) {
            throw new SfSystemException("Cannot find Integrated App with key: " + plugId, e); 
         }
         
         
         // This is the same search map clean-up as in ForceDelete, keyed here by the stored name
         // rather than a request parameter.
         String appName = plugDO.getName();
         if(SearchConstants.SEARCHABLE_APPLICATIONS.containsKey(appName)) {
            SearchConstants.SEARCHABLE_APPLICATIONS.remove(appName);
         }
         

         SessionMessages.addSessionMessage(request, "pluggable",
               "integrated_app_admin_list.message.delete.success", plugDO.getName());
         return findForward(actionMapping, "list");

      } else if (getSubmittedValue().equalsIgnoreCase("Disable")) {
         
         // An application that is already disabled only gets a warning message, and no service
         // call is made.
         if(!plugDO.getEnabled()) {
            SessionMessages.addSessionMessage(request, "pluggable",
                  "error.application.already.disabled", plugDO.getName());
         } else {
            try {
               mPluggableComponent.enableOrDisableAnIntegratedApplication(plugDO.key().getGuid(), false, new UserSessionKey[] {getSessionKey()});
               SessionMessages.addSessionMessage(request, "pluggable",
                     "integrated_app_admin_list.message.disable.success", plugDO.getName());
            } catch (NoSuchObjectException e) {
               throw new SfSystemException("Cannot find Integrated App with key: " + plugId);
            }
         }
   
         return findForward(actionMapping, "list");

      } else if (getSubmittedValue().equalsIgnoreCase("Enable")) {

         // Enable has no matching already-enabled check and always calls the service.
         try {
            mPluggableComponent.enableOrDisableAnIntegratedApplication(plugDO.key().getGuid(), true, new UserSessionKey[] {getSessionKey()});
            SessionMessages.addSessionMessage(request, "pluggable",
                  "integrated_app_admin_list.message.enable.success", plugDO.getName());
         } catch (NoSuchObjectException e) {
            throw new SfSystemException("Cannot find Integrated App with key: " + plugId);
         }

         return findForward(actionMapping, "list");
      }
      
      // Unknown submitted value
      throw new SfSystemException();
   }
   
   /**
    * Loads one application after checking admin rights for it. A null id throws SfSystemException
    * with a message that callers show, but an empty string is not rejected here. The permission
    * check runs before the lookup, so a user without rights gets RBACPermissionDeniedException
    * even for an unknown id, while an unknown id with rights becomes SfSystemException.
    * SfSystemException is not in the throws clause, so it is unchecked.
    */
   private PluggableComponentDO getPluggableComponentDO(HttpServletRequest request, String plugId)
         throws RBACPermissionDeniedException {
      
      UserSessionKey userSessionKey = getSessionKey();
      if (null == plugId) {
         throw new SfSystemException("No Integrated Application has been selected");
      }
      PluggableComponentKey plugKey = new PluggableComponentKey(plugId);
      if (IntegratedAppAdminListAction.hasAdminPermission(request, plugKey.getGuid())) {
         PluggableComponentDO plugDO = null;
         try {
            plugDO = mPluggableComponent.getPluggableAppData(plugKey, new UserSessionKey[] {
                  userSessionKey});
         } catch (NoSuchObjectException e) {
            throw new SfSystemException("Cannot find Integrated App with key: " + plugKey.getGuid());
         }
         return plugDO;
      } else {
         throw new RBACPermissionDeniedException();
      }
      
   }

}
