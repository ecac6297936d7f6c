/*
 * Handles submits from a list where the user selects projects or templates, choosing an action
 * from the submitted button value. The actions are join, Leave, delete, deleteTemplate,
 * disableTemplate or enableTemplate, and createProject. Selected item values are read as project
 * keys. Join and leave act on the first selection only, while the delete and status actions loop
 * over all of them, adding one session message per item before redirecting back to the submitting
 * page. Site-wide permission for a bulk action is checked once, before its loop. When nothing is
 * submitted, or a branch returns nothing (for example on an empty selection or an unknown value),
 * the "selectedTab" parameter picks the pendingProjects, templates or default list forward.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.template.service.TemplateService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.ChildProjectsFoundException;
import com.jalvinex.sf.common.ParentRoleUsedInChildProjectsException;
import com.jalvinex.sf.common.wiki.parser.TextParserUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.core.ProjectStatus;
import com.jalvinex.sf.server.services.core.RemoveOnlyProjectAdminException;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectProjectsAction extends AbstractAction {

      
   public static final String SUBMIT_JOIN = "join";
   /**
    * Declared as Object, but it holds a String, so submitValue.equals(DELETE) matches the literal
    * "delete".
    */
   public static final Object DELETE = "delete";
   /**
    * The key under which the selected ids are passed along with the createProject forward.
    */
   public static final String ITEM_SELECT_KEY = "_listItem";

   public ActionForward protectedExecute(
         ActionMapping mapping,
         ActionForm form,
         HttpServletRequest request,
         HttpServletResponse response)
         throws NoSuchObjectException, RBACPermissionDeniedException,
		 ParentRoleUsedInChildProjectsException {
      // Login is required before the session key is read, since every service call below passes
      // it.
      requireUserLoggedIn();
      UserSessionKey sessionKey = getSessionKey();

      if (isSubmitted()) {

         String submitValue = getSubmittedValue();
         // Each selected value is a project or template id as a string.
         String[] selectList = ListSelectUtil.getSelectedItems(request);

         // Join a project.
         if (submitValue.equals(SUBMIT_JOIN)) {
            if (selectList.length > 0) {

               // Only the first selected project is joined.
               String projectIdString = selectList[0];
               ProjectKey projectId = new ProjectKey(projectIdString);              

               Map parameters = new HashMap();
               parameters.put("selectedTab", "all");

               // Check to see if the user is already a member of this project.
               ProjectList projectList = RequestUtils.getUserProjectList();
               // Scans the user's own project list; if the chosen project is already there, the
               // user is sent back to the submitting page with an error instead of reaching the
               // join forward.
               for (Iterator i = projectList.iterator(); i.hasNext(); ) {
                  ProjectRow projectRow = (ProjectRow) i.next();
                  if (projectRow.getId().equals(projectId)) {
                     SessionMessages.addSessionMessage(
                           request, "sfmain", "error.already-a-member");
                     return findURL(ListSelectUtil.getSubmitterURL(request));
                  }
               }
               // The project's path is resolved so the "join" forward is looked up relative to
               // that project.
               ProjectPath path =
                     getCoreService().getProjectPath(projectId, new UserSessionKey[] {sessionKey});
               return findForward(mapping, path, "join");
            }
         }

         // Leave this project
         else if (submitValue.equals("Leave")) {
            if (selectList.length > 0) {
               String projectIdString = selectList[0];
               ProjectKey projectId = new ProjectKey(projectIdString);
               ProjectPath path = getCoreService().getProjectPath(projectId, new UserSessionKey[] {sessionKey});
               try {
                  // The member is removed only when the user holds the project admin permission on
                  // that project's path; otherwise nothing is removed and control goes to that
                  // project's "leave" forward below.
                  if (AccessControl.hasPermission(request, ProjectType.CATEGORY_ADMIN.ADMIN, path)) {
                     getCoreService().removeProjectMember(
                           projectId, getUserName(), new UserSessionKey[]
                              {sessionKey});
                     SessionMessages.addSessionMessage(request, "success.my_projects.self-removal");
                     return findURL(ListSelectUtil.getSubmitterURL(request));
                  }
               }
               catch (RemoveOnlyProjectAdminException e) {
                  // Removing the last project admin is refused by the service; the user gets an
                  // error message and is sent back.
                  SessionMessages.addSessionMessage(request, "error.cannot-remove-last-admin");
                  return findURL(ListSelectUtil.getSubmitterURL(request));
               } catch (InvalidUsernameException e) {
                  // An invalid name for the current user's own account is treated as a system
                  // failure and rethrown unchecked.
                  throw new SfSystemException(e);
               }
               return findForward(mapping, path, "leave");
            }
         }
         
         else if (submitValue.equals(DELETE))   {
           if ((selectList != null) && (selectList.length > 0)) {

              // Without site-wide project-delete permission nothing is deleted, and one failure
              // message is added for the whole selection.
              if (hasGeneralSiteWidePermission(ProjectType.CATEGORY_DELETE.DELETE_PROJECT) == false) {
                 SessionMessages.addSessionMessage(request, "sfmain", "error.delete.project.message.failure.superuser");
                 return findURL(ListSelectUtil.getSubmitterURL(request));
              }

              // Each project is handled on its own; a failure adds a message for that project and
              // the loop continues. A ChildProjectsFoundException is reported as a failed delete
              // for that project.
              for (int i = 0; i < selectList.length; i++) {

                 // Delete the project.
                 String projectIdString = selectList[i];
                 ProjectKey projectId = new ProjectKey(projectIdString);
                 ProjectDO projectDO = null;
                 String projectTitle = null;
                 try {
					// The path and data are fetched before deleting, so the title is known for the
					// success or child-projects messages.
					ProjectPath path = getCoreService().getProjectPath(projectId, new UserSessionKey[] {sessionKey});
					 projectDO = getCoreService().getProjectData(projectId, new UserSessionKey[] {sessionKey});
					 projectTitle = projectDO.getTitle();
					 // The reserved project at LOOK_PROJECT_PATH is never deleted; it only gets a
					 // failure message naming it.
					 if(path.equals(ProjectPath.LOOK_PROJECT_PATH))
					 {
						 SessionMessages.addSessionMessage(request, "sfmain", "error.delete.reserved.project.message.failure", projectDO.getTitle());
					 }
					 else {
						 getCoreService().deleteProject(
								 projectId, false, true,
								 new UserSessionKey[] {getSessionKey()});
						 SessionMessages.addSessionMessage(request, "sfmain", "delete.project.message.success", projectTitle);
					 }
                 }
                 catch (NoSuchObjectException e) {
                    // The title may not have been read yet, so the message names the project by
                    // its guid.
                    SessionMessages.addSessionMessage(request, "sfmain", "error.delete.project.message.failure", projectId.getGuid());
                 }
                 catch (ChildProjectsFoundException e) {
                    // The title was read before the delete call, so this message carries it.
                    SessionMessages.addSessionMessage(request, "sfmain", "error.delete.project.message.failure", projectTitle);
                 }
                 catch (ParentRoleUsedInChildProjectsException e) {
                 // A parent role still in use in child projects blocks this delete only; the loop
                 // goes on with the next selection.
                 SessionMessages.addSessionMessage(request, "sfmain", "error.PARENT_ROLE_USED_IN_CHILD", projectTitle);
				 }

              }
              // Render success message.
              return findURL(ListSelectUtil.getSubmitterURL(request));
           }
         }
		 else if (submitValue.equals("deleteTemplate"))   {
			 if ((selectList != null) && (selectList.length > 0)) {
				 TemplateService template = ServiceUtil.getTemplateService();	


				 // Template deletion is gated by the same site-wide project-delete permission as
				 // project deletion.
				 if (hasGeneralSiteWidePermission(ProjectType.CATEGORY_DELETE.DELETE_PROJECT) == false) {
					 SessionMessages.addSessionMessage(request, "sfmain", "error.delete.template.message.failure.superuser");
					 return findURL(ListSelectUtil.getSubmitterURL(request));
				 }

				 for (int i = 0; i < selectList.length; i++) {

					 // Delete the template.
					 String templateIdString = selectList[i];
					 ProjectKey templateId = new ProjectKey(templateIdString);
					 String projectTitle = null;
					 try {
						 ProjectDO projectDO = getCoreService().getProjectData(templateId, new UserSessionKey[] {sessionKey});
						 // The title is escaped twice, with escapeXml and then escapeXmlMinimal on
						 // that result, before it goes into the message.
						 projectTitle = TextParserUtil.escapeXml(projectDO.getTitle());
						 projectTitle =  TextParserUtil.escapeXmlMinimal(projectTitle);
						 template.deleteTemplate(templateId,
								 new UserSessionKey[] {getSessionKey()});
						 SessionMessages.addSessionMessage(request, "sfmain", "delete.template.message.success", projectTitle);
					 }
					 catch (NoSuchObjectException e) {
						 // Templates that no longer exist are reported by guid, and the loop
						 // continues with the next one.
						 SessionMessages.addSessionMessage(request, "sfmain", "error.delete.template.message.failure", templateId.getGuid());
					 }
					 catch (ChildProjectsFoundException e) {
						 SessionMessages.addSessionMessage(request, "sfmain", "error.delete.template.message.failure", projectTitle);
					 }

				 }
				 // Render success message.
				 return findURL(ListSelectUtil.getSubmitterURL(request));
			 }
		 } else if (submitValue.equals("disableTemplate") || submitValue.equals("enableTemplate")) {
				// Both status actions go to the helper, which returns its own redirect even when
				// nothing is selected.
				return changeTemplatesStatus(request, submitValue, selectList );
		 }
		 else if (submitValue.equals("createProject")) {
			 HashMap paramMap = new HashMap();
			 // A selection is optional here; the createProject forward receives the ids only when
			 // at least one item is selected.
			 if ((selectList != null) && (selectList.length > 0)) {
				 paramMap.put(ITEM_SELECT_KEY, selectList);
			 }
			 return findForward(mapping, "createProject", paramMap);
         }
      }

      // These tab checks also run when a submit branch above returned nothing, such as join with
      // no selection.
      if ("pendingProjects".equals(request.getParameter("selectedTab"))) {
         return findForward(mapping, "pendingProjects");
      }
	   if ("templates".equals(request.getParameter("selectedTab"))) {
		   return findForward(mapping, "templates");
	   }

      // Display a list of projects.
      return findForward(mapping, "list");
   }


    /**
     * Maps the submit value to a message prefix and a target status. For example,
     * "disableTemplate" gives "disable" and TEMPLATE_DISABLED, so success is reported under
     * "disable.template.message.success". Any other value gives "enable" and ACTIVE.
     */
    private ActionForward changeTemplatesStatus(HttpServletRequest request, String  submitValue, String [] selectList)
	{
		 UserSessionKey sessionKey = getSessionKey();
		 String message_start, templateStatus;
		 if (submitValue.equals("disableTemplate")) {
			 message_start = "disable";
			 templateStatus = ProjectStatus.TEMPLATE_DISABLED.toString();
		 } else {
			 message_start = "enable";
			 templateStatus = ProjectStatus.ACTIVE.toString();
		 } 

		 if ((selectList != null) && (selectList.length > 0)) {

			 // Changing template status requires site-wide project admin permission, which differs
			 // from the delete-project permission used for deletions.
			 if (hasGeneralSiteWidePermission(ProjectType.CATEGORY_ADMIN.SITE_WIDE_PROJECT_ADMIN) == false) {
				 SessionMessages.addSessionMessage(request, "sfmain", "error." + message_start + ".template.message.failure.superuser");
				 return findURL(ListSelectUtil.getSubmitterURL(request));
			 }

			 for (int i = 0; i < selectList.length; i++) {
				 String templateIdString = selectList[i];
				 ProjectKey templateId = new ProjectKey(templateIdString);
				 ProjectDO projectDO = null;
				 String projectTitle = null;								
				 try {
					 projectDO = getCoreService().getProjectData(templateId, new UserSessionKey[] {sessionKey});
					 projectTitle = TextParserUtil.escapeXml(projectDO.getTitle());
					 projectTitle =  TextParserUtil.escapeXmlMinimal(projectTitle);					

					 // A template already in the requested status is not written; it gets a
					 // "template.message.already.<prefix>" message instead.
					 if (templateStatus.equals(projectDO.getStatus())) {
						 // Template already has the requested status.
						 SessionMessages.addSessionMessage(request, "sfmain", "template.message.already." + message_start, projectTitle);
					 }
					 else {
						 // The status is changed on the fetched data object and then written back
						 // in full through setProjectData.
						 projectDO.setStatus(templateStatus);
						 getCoreService().setProjectData(projectDO, new UserSessionKey[] {getSessionKey()});						 						   
						 SessionMessages.addSessionMessage(request, "sfmain", message_start + ".template.message.success", projectTitle);
					 }
				 }
				 catch (VersionMismatchException e) {
					 // A version mismatch from the write is reported for that template alone, and
					 // the remaining templates are still processed.
					 SessionMessages.addSessionMessage(request, "sfmain", "error." + message_start + ".template.message.version.mismatch", projectTitle);
				 }
				 catch (NoSuchObjectException e) {
					 // A template missing at lookup or write time is reported by guid under the
					 // "deleted" message key.
					 SessionMessages.addSessionMessage(request, "sfmain", "error." + message_start + ".template.message.deleted", templateId.getGuid());
				 }
			 }
		 }
		 // Render success message.
		 return findURL(ListSelectUtil.getSubmitterURL(request));
	}

}
