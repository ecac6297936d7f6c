/*
 * Lists the integrated applications of one category tab for the admin page and decides, per
 * application, whether the current user may administer it. protectedExecute checks login and view
 * rights, asks the pluggable service for the category counts, and fetches rows only for a tab with
 * a positive count. It then publishes the results as request attributes and preselects the first
 * row's id in the form. The static hasAdminPermission is also called by IntegratedAppAdminAction
 * before it loads an application; it grants super users at once and otherwise matches the
 * application against permission names evaluated on the root project.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.uiframework.ButtonBar;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This action is used to display the admin view of the Integrated Applications for the user.
 */
public class IntegratedAppAdminListAction extends AbstractAction {
   /**
    * 
    * {@inheritDoc}
    */
   public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
         HttpServletRequest request,
         HttpServletResponse response) throws SfSystemException, RBACPermissionDeniedException {

      // Starts true and is turned off only for a super user. The same flag goes to both service
      // calls below, so the category counts and the listed rows are computed the same way.
      boolean hasIafAdminPermission=true;  
      boolean isSiteAdmin = isSuperUser(); 
	  //empty component list, used when the selected category has no entries
      PluggableComponentList permittedPlugCompList = new PluggableComponentList();
      // Login is checked first, and a user without integrated app admin rights must instead hold
      // global view permission.
      requireUserLoggedIn();
      if (!ButtonBar.hasIntegratedAppAdminPermission(getSessionKey())) {
         requireGlobalViewPerm();
      }
      
      // A missing or empty tab parameter selects the "generic" category.
      String selectedCategory = request.getParameter("selectedTab");
      if( selectedCategory == null || selectedCategory.isEmpty()) {
         selectedCategory="generic"; 
      }
      PluggableService pluggableComponent = ServiceUtil.getPluggableService();
      if(isSiteAdmin){hasIafAdminPermission=false;}
      UserSessionKey userSessionKey = getSessionKey();     
      Map<String, Integer> categoryMap = pluggableComponent.getCategoryAndPageSizeMap(hasIafAdminPermission, new UserSessionKey[] {userSessionKey} );

      // A selected tab that is not a key of categoryMap keeps the empty list. Only a
      // positive count triggers the listing; otherwise the empty list is kept.
      Integer categoryCount = categoryMap.get(selectedCategory);
      if( categoryCount != null && categoryCount > 0 ) {
         permittedPlugCompList = pluggableComponent.listPluggableComponents(selectedCategory, hasIafAdminPermission, new UserSessionKey[] {userSessionKey} );
      }
      request.setAttribute("categoryMap", categoryMap );
      request.setAttribute("plugCompList", permittedPlugCompList);
      request.setAttribute("isSiteAdmin", isSiteAdmin);
      // The same list is registered for data-list rendering under the "pluggablecomponent" name,
      // and filtering is then switched off for this page.
      DataListUtil.prepareDataList(request, "pluggablecomponent", "plugCompList", permittedPlugCompList);
      FilterManager.disableFiltering(request);
      // Id of the first application, if one exists
      String selectedPlugApp = "";
      // Only the first row is read, and with no rows the form gets an empty string rather than
      // null. The form must be a DynaActionForm with a PlugAppId property, as the cast below
      // requires.
      Iterator it = permittedPlugCompList.iterator();
      if (it.hasNext()) {
         PluggableComponentRow row = (PluggableComponentRow) it.next();
         selectedPlugApp = row.getId().getGuid();
      }
      ((DynaActionForm) actionForm).set("PlugAppId", selectedPlugApp);
      return findForward(actionMapping, "list");
   }
   /**
    * Checks whether the logged in user can access the admin page of selected integrated application to perform the
    * administration activity.
    * @param request {@link HttpServletRequest}   
    * @param intAppId integratedApp id
    * @return boolean
    * 
    */
     
   public static boolean hasAdminPermission(HttpServletRequest request, String intAppId) {
      PluggableService pluggableComponents = ServiceUtil.getPluggableService();
      UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);

      // Super users are granted at once, before any service call.
      if (AbstractAction.isSuperUser()) {
         return true;
      }
      // Get all Integrated App
      PluggableComponentList linkPlugComponents = null;
      // The full component list for this session supplies the ids, and a permission denial while
      // listing is wrapped in SfSystemException.
      try {
         linkPlugComponents = pluggableComponents
               .listPluggableComponents(new UserSessionKey[] { sessionKey });
      } catch (RBACPermissionDeniedException e) {
         throw new SfSystemException(e);
      }

      // Populate all integrated app
      HashMap plugList = new HashMap();
      // Each guid goes into the map as both key and value, which is the shape the permission query
      // below takes.
      List dataList = linkPlugComponents.getColumnList("id");
      for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
         PluggableComponentKey plugRow = (PluggableComponentKey) iterator.next();
         plugList.put(plugRow.getGuid(), plugRow.getGuid());
      }

      // The result maps an application id to a list of maps whose values are permission names.
      Map adminIntegratedAppList = pluggableComponents.getAdminPluggablePermission(plugList,
            new UserSessionKey[] { sessionKey });
      Iterator it = adminIntegratedAppList.entrySet().iterator();
      PluggableLinkType pluggableLinkType = new PluggableLinkType();
      while (it.hasNext()) {
         Map.Entry plugPermEntry = (Map.Entry) it.next();
         String plugId = (String) plugPermEntry.getKey();
         String prplId = null;
         try {
            // The root project link id is looked up for every entry, including entries whose id
            // differs from intAppId, and any failure is wrapped in SfSystemException.
            prplId = pluggableComponents.getLinkIdByProjectAndPlugId(getCoreService().getProjectKey(
                  ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[] { getSessionKey() }).getGuid(),
                  plugId, new UserSessionKey[] { sessionKey });
         } catch (Exception e) {
            throw new SfSystemException(e);
         }
         ArrayList perList = (ArrayList) plugPermEntry.getValue();
         Iterator itt = perList.iterator();
         while (itt.hasNext()) {
            Map permMap = (Map) itt.next();
            if (!permMap.isEmpty()) {
               Iterator itPerm = permMap.entrySet().iterator();
               while (itPerm.hasNext()) {
                  Map.Entry ent = (Map.Entry) itPerm.next();
                  String perm = (String) ent.getValue();
                  // The operation name repeats the permission name, so application "p1" with
                  // permission "admin" looks up "p1.admin.admin".
                  Operation op = pluggableLinkType.findOperationByName(plugId + "." + perm + "." + perm);
                  FolderPath folderPath = new FolderPath(ProjectPath.ROOT_PROJECT_PATH, prplId);
                  // Only an entry for the requested id counts. The first operation that the access
                  // control service grants on the application's folder in the root project returns
                  // true.
                  if (plugId.equals(intAppId)
                        && getAccessControlService().hasGeneralPermission(ProjectPath.ROOT_PROJECT_PATH, op, folderPath,
                              new UserSessionKey[] { sessionKey })) {
                     return true;
                  }
               }
            }

         }
      }
      // A missing entry, empty permission maps or no granted operation all end in false.
      return false;
   }
   
}
