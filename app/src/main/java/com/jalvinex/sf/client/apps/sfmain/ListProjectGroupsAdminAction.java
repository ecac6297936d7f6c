/*
 * Lists project groups and deletes the ones selected. Every request needs a logged-in user and
 * site-wide list permission on project groups. A delete submit with at least one selected id also
 * needs site-wide delete permission. Each selected id is then deleted in turn through the core
 * service, with one session message per group, and the user is redirected to the submitting page.
 * Any other request forwards either to the user's own project groups or to the general group
 * listing, chosen by "from".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * action to list and delete project groups.
 * 
 */
public class ListProjectGroupsAdminAction extends AbstractAction {

  /**
   * Use this key to store the listing of project groups in the scope.
   */
  public static final String PROJECT_GROUP_LIST = "projectGroupList" ;

  /**
   * submitValue.equals(DELETE) matches when the submitted string equals "delete"; the Object type
   * of the constant does not change that.
   */
  public static final Object DELETE = "delete";

  /**
   * {@inheritDoc}
   */
  public ActionForward protectedExecute(ActionMapping actionMapping,
      ActionForm actionForm,
      HttpServletRequest request,
      HttpServletResponse response)
      throws RBACPermissionDeniedException {
    requireUserLoggedIn();

    // Check if the user has the list privileges on the project group object  
    checkGeneralSiteWidePermission(ProjectGroupType.CATEGORY_VIEW.LIST);
    
    UserSessionKey sessionKey = getSessionKey();
    
    if (isSubmitted()) {
      
      String submitValue = getSubmittedValue();
      
      String[] selectList = ListSelectUtil.getSelectedItems(request);
      
      // Deletion runs only for the delete value with a non-empty selection; anything else drops
      // through to the listing forwards below.
      if (submitValue.equals(DELETE) && selectList != null && selectList.length > 0) {
        
          // Without delete permission no group is touched: a single failure message is queued and
          // the user returns to the submitting page.
          if (!hasGeneralSiteWidePermission(ProjectGroupType.CATEGORY_DELETE.DELETE)) {
            SessionMessages.addSessionMessage(request,"sfmain","error.delete.projectGroup.message.failure") ;  
            return findURL(ListSelectUtil.getSubmitterURL(request));    
          }
      
          // Each id is handled on its own, so a failure on one group adds a message and the loop
          // moves on; with three selected where the second has child projects, the first and third
          // are still deleted.
          for (int i = 0; i < selectList.length; i++) {
            
            String projectGroupIdString = selectList[i];
            
            ProjectKey projectGroupId = new ProjectKey(projectGroupIdString);
            
            ProjectDO projectGroupDO = null;
            
            try {
              
              // The path is read to spot the reserved look project, and the data is read to name
              // the group in messages.
              ProjectPath path =  getCoreService().getProjectPath(projectGroupId,new UserSessionKey[] {sessionKey});

              projectGroupDO =  getCoreService().getProjectData(projectGroupId, new UserSessionKey[] {sessionKey});
              
              // The reserved look project is never passed to deleteProjectGroup; it only gets a
              // failure message with its title.
              if (path.equals(ProjectPath.LOOK_PROJECT_PATH)) {
                // Cannot delete this reserved project
                SessionMessages.addSessionMessage(request, "sfmain",
                "error.delete.reserved.project.message.failure",projectGroupDO.getTitle());
            }
            else {
                
              getCoreService().deleteProjectGroup(projectGroupId ,true, new UserSessionKey[] {getSessionKey()});           
                  
              // The success message is added only once deleteProjectGroup has returned without an
              // exception.
              SessionMessages.addSessionMessage(request,"sfmain",
                      "delete.projectGroup.message.success",
                      projectGroupDO.getTitle());
              } 
              }
              
            catch (NoSuchObjectException e) {
              // The guid is used instead of a title because the group data may never have been
              // loaded when the lookup fails.
              SessionMessages.addSessionMessage(request,"sfmain","error.delete.projectGroup.message.failure",projectGroupId.getGuid()) ;  
            }
            catch(ChildProjectsFoundException e) {
              // Groups with child projects, or whose parent roles are used in child projects, are
              // skipped with a failure message.
              SessionMessages.addSessionMessage(request,"sfmain","error.delete.projectGroup.message.failure",projectGroupDO.getTitle()) ;
              }
            catch(ParentRoleUsedInChildProjectsException e) {
              // A group whose parent roles are used in child projects gets the same failure
              // message as one with child projects.
              SessionMessages.addSessionMessage(request,"sfmain","error.delete.projectGroup.message.failure",projectGroupDO.getTitle()) ;
            }
          }
            // After the whole batch the user is sent back to the URL of the page that submitted
            // the form.
            return findURL(ListSelectUtil.getSubmitterURL(request));

          }
      } 

    // "from" is read from the request parameter first, with a request attribute as the fallback.
    String fromPage = request.getParameter("from");
    if (fromPage == null) {
      fromPage  = (String)request.getAttribute("from");
    }
    // The value is set again as an attribute so that the myProjectGroups view gets it even when it
    // arrived only as a parameter.
    if ("myProjectGroup".equals(fromPage)) {
      request.setAttribute("from", fromPage);
      return findForward(actionMapping, "myProjectGroups");
  }
    // Any other or missing "from" value falls back to the general project group listing.
    return findForward(actionMapping, "listProjectGroups");
}
  }
