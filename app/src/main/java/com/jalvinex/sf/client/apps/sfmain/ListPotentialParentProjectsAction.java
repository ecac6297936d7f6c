/*
 * Shows the parent-selection page for a project and, on an edit submit, sets the chosen project as
 * its parent. A logged-in user and project-admin view permission are required before anything is
 * shown. The look project skips everything and goes straight to "success". On a submit with the
 * EDIT value, project-admin edit permission is also needed. The first selected id becomes the new
 * parent once admin permission on that parent is confirmed. The parent is then added through the
 * core service, a success message naming the parent is queued, and the request forwards to
 * "success".
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.ChangeParentNotAllowedException;
import com.jalvinex.sf.common.InvalidParentProjectException;
import com.jalvinex.sf.common.InvalidParentProjectIdException;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.ParentProjectPermissionDeniedException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.SelfParentException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * 
 * This action is used to list potential parent projects for a project
 * 
 * 
 */

public class ListPotentialParentProjectsAction extends AbstractAction {

  /**
   * Use this key to know which submit button was pressed
   */
  public static final String EDIT = "edit";  
  
  /**
   * {@inheritDoc}
   */

  public ActionForward protectedExecute(ActionMapping actionMapping,
      ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) 
  throws SelfParentException, NoSuchObjectException, 
  InvalidParentProjectException, ParentProjectPermissionDeniedException, 
  InvalidProjectIdException, InvalidParentProjectIdException, 
  RBACPermissionDeniedException, ChangeParentNotAllowedException,
  ParentRoleUsedInChildProjectsException {

    requireUserLoggedIn();
    
     //Get the project key
    ProjectKey pkey = getProjectKey();

    // A missing project key stops the request with InvalidProjectIdException before any service
    // call is made.
    if (pkey == null) {
      throw new InvalidProjectIdException("Project ID is invalid.");
    }

    // The guid string is kept because addProjectParent takes the child project as a plain id, not
    // as a ProjectKey.
    String projectId = pkey.getGuid();

    UserSessionKey sessionKey = getSessionKey();

    // The project data is fetched once, and its path drives both permission checks and the
    // look-project comparison below.
    ProjectDO projectDO = getCoreService().getProjectData(getProjectKey(),new UserSessionKey[] {sessionKey});
    
    ProjectPath projectPath = projectDO.getPath();
    
    // check for the project.admin view privilege.
    requireProjectAdminViewPermission(projectPath);
    
    // Check if the currently displayed project is Look project
    if (ProjectPath.LOOK_PROJECT_PATH.equals(projectDO.getPath())) {
        // The look project returns before projectDO and isProjectAdmin are set, so the success
        // view gets neither attribute in this case.
        return findForward(actionMapping, "success");
    }

    // projectDO and isProjectAdmin are set for both the selection page and the submit path.
    request.setAttribute("projectDO", projectDO);

    request.setAttribute("isProjectAdmin", isProjectAdmin(projectDO));

    // Check if the form is submitted 
    if (isSubmitted()) {
      
      // The submitted value tells which button was used; only EDIT acts, and any other value falls
      // through to the selection page.
      String submitValue = getSubmittedValue();
      
      // check for the project.admin edit privilege.
      requireProjectAdminEditPermission(projectPath);
      
      // Calling equals on the constant means a null submitted value simply fails the test.
      if (ListPotentialParentProjectsAction.EDIT.equals(submitValue)) {
        
        ActionErrors errors = new ActionErrors();
        
        // The ids come from the list's checkboxes; none selected, or no list at all, leads to the
        // no-parent error below.
        String [] selectList =  ListSelectUtil.getSelectedItems(request);
        
        // Error if user doesn't choose the parent project...
        if (selectList == null || selectList.length == 0) {
          errors.add("parentProjectId", new ActionMessage(
          "error.no_parent_project_selected"));
          
          if(!errors.isEmpty()) {
            clearSubmitted();
            saveErrors(request,errors);
            // With no selection the user goes back to the selection page with the error saved, and
            // nothing is changed.
            return findForward(actionMapping, "selectParent");
        }
        }
        
        //Get the parent project details
        ProjectKey newParentProjectKey = new ProjectKey(selectList[0]) ;
        
        // Only selectList[0] is used, so selecting ids "p1" and "p2" makes p1 the parent and
        // ignores p2.
        ProjectDO newParentProjectDO = getCoreService().getProjectData(newParentProjectKey,new UserSessionKey[] {sessionKey});      
        // The permission check uses the parent's path, so the user needs admin rights on the new
        // parent, not only on the child.
        ProjectPath newParentProjectPath = newParentProjectDO.getPath();
        
        //Check if the user is authorized to save the parent
        checkPermissionBasedOnProjectOrSiteWide(request,  
            newParentProjectPath, ProjectType.CATEGORY_ADMIN.ADMIN ,
            newParentProjectKey) ;  

        if (newParentProjectKey == null) {
          request.setAttribute("project_id",projectId);
          return findForward(actionMapping, "selectParent");
        }       
       
        //Add the parent project to the project
        getCoreService().addProjectParent(projectId, newParentProjectKey.getGuid(), new UserSessionKey[] {sessionKey});        
        
        // The parent's data is read again after addProjectParent so that the success message can
        // show its title.
        ProjectDO parentProjectDO = getCoreService().getProjectData(newParentProjectKey,
            new UserSessionKey[] {sessionKey});
        // Set the text of the message to be displayed 
        SessionMessages.addSessionMessage(request, "sfmain",
            "parent.project.edit.message.success",
            new Object[] {
            parentProjectDO.getTitle()
            });

        // The submitted state is cleared before forwarding, so the success target does not see
        // this request as a pending submit.
        clearSubmitted() ;
        return findForward(actionMapping, "success");
      }
    }
     
   // Reached on a first visit, or when the form was submitted with a value other than EDIT.
   return findForward(actionMapping, "selectParent");
  }
}
