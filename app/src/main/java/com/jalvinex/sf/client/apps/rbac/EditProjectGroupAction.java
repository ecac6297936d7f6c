/*
 * Edits a project group's title, description and administrator list, or prepares the data its edit
 * page shows. Each request first checks group admin permission, then loads the group named in the
 * request and its current administrators as a set of user GUIDs. A submit saves title and
 * description, then compares that set with the comma-separated ids from the form: ids not yet
 * present are granted admin, and ids left in the set afterwards lose it. A plain view fills the
 * form and places the administrator list, a GUID-to-full-name map, the admin keys and a joined id
 * string into request attributes.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.access.rbac.RoleUserRow;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action jsp for editing Project Group's data
 * 
 * 
 */
public class EditProjectGroupAction extends AbstractAction {

    /**
     * Request attribute name under which the group's administrator list is stored for the edit
     * page.
     */
    public static final String PROJECT_GROUP_ADMINISTRATORS = "projectGroupAdmins";

    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, InvalidUsernameException,
            VersionMismatchException, NoSuchObjectException {

        checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);

        EditProjectGroupForm form = (EditProjectGroupForm)actionForm;
        ProjectKey projectGroupKey;
        projectGroupKey = RequestUtil.getProjectKey(request);
        ProjectDO projectGroupData = getCoreService().getProjectData(
                projectGroupKey, new UserSessionKey[] {getSessionKey()});
        // The administrator list is fetched before the branch because the submit path diffs
        // against it and the view path renders it.
        RoleUserList<RoleUserRow> roleUserList = getAccessControlService().getProjectGroupAdmins(
                projectGroupData, new UserSessionKey[] {getSessionKey()});
        // Holds GUIDs, not usernames, so it can be compared directly with the ids sent in the
        // form.
        Set<String> currentPGAdmins = new HashSet<String>();
        for (RoleUserRow roleUser : roleUserList) {
            currentPGAdmins.add(roleUser.getId().getGuid());
        }

        if (isSubmitted()) {
            /*
             * save changes and redirect to the main page
             */
            projectGroupData.setTitle(form.getTitle());
            projectGroupData.setDescription(form.getDescription());
            // Title and description are saved before any administrator change, so they stay saved
            // if a later admin grant or removal throws.
            getCoreService().setProjectData(projectGroupData,
                    new UserSessionKey[] {getSessionKey()});

            // convert comma-delimited String to String[]
            String projectGroupAdminsString = form.getProjectGroupAdmins();
            // An empty or blank field means no administrators were selected. Ids are compared
            // exactly as split, with no trimming.
            String[] projectGroupAdmins = StringUtil
                    .isEmptyContents(projectGroupAdminsString) ? new String[]{}
                    : projectGroupAdminsString.split(",");
            for (String userId : projectGroupAdmins) {
                // Example: current {a, b} and submitted "b,c" grants c; after the loop the set
                // holds {a}, and a is removed below. A duplicated id is granted again on its
                // second occurrence because the first removed it from the set, and the resulting
                // ObjectAlreadyExistsException is ignored.
                if (!currentPGAdmins.contains(userId)) {
                    UserDO userDO = getUserService().getUserData(new UserKey(userId),
                            new UserSessionKey[] {getSessionKey()});
                    try {
                        // Admin rights are granted and removed by username and group path, so the
                        // user record is loaded first to turn the GUID into a username.
                        getAccessControlService().makeProjectGroupAdmin(
                                userDO.getUsername(),
                                projectGroupData.getPath(),
                                new UserSessionKey[] {getSessionKey()});
                    }
                    catch (ObjectAlreadyExistsException e) {
                        // already an administrator; nothing to do
                    }
                }
                // Removing every submitted id, whether new or already present, leaves only the
                // deselected administrators in the set.
                currentPGAdmins.remove(userId);
            }

            // Whatever is left in currentPGAdmins is no longer selected
            // and needs to be removed.
            for (String userId : currentPGAdmins) {
                // Each remaining GUID is an administrator missing from the submission and is
                // removed from the group's admins.
                UserDO userDO = getUserService().getUserData(
                        new UserKey(userId),
                        new UserSessionKey[] {getSessionKey()});
                getAccessControlService().removeProjectGroupAdmin(
                        userDO.getUsername(), projectGroupData.getPath(),
                        new UserSessionKey[] {getSessionKey()});
            }

            return findForward(actionMapping, "success");
        }
        else {
            // Add pGroupName to the request for use in Bread Crumbs display in
            // JSP header
            request.setAttribute("pGroupName", projectGroupData.getTitle());
          
            // store project group data for use in JSP
            request.setAttribute("projectGroupData", projectGroupData); 
            
            // set field values from local var and data objects for use
            // in JSP
            form.setTitle(projectGroupData.getTitle());
            form.setDescription(projectGroupData.getDescription());

            // enable filtering of the user list
            FilterManager.enableFiltering(request);

            // set up data for Project Group Administrator table in JSP
            request.setAttribute(PROJECT_GROUP_ADMINISTRATORS, roleUserList);

            // The arrays are sized from the row count, and i indexes both of them in step with the
            // loop below.
            String[] pgAdmins = new String[roleUserList.getRowCount()];
            UserKey[] pgAdminKeys = new UserKey[roleUserList.getRowCount()];
            StringBuilder userIds = new StringBuilder();
            int i = 0;
            // creating a map of user id and full name
            Map<String, String> projectGroupAdminsUserIdFullNameMap = new HashMap<String, String>();
            for (RoleUserRow roleUser : roleUserList) {
                projectGroupAdminsUserIdFullNameMap.put(roleUser.getId().getGuid(), roleUser.getFullName());
                pgAdmins[i] = roleUser.getId().getGuid();
                pgAdminKeys[i++] = roleUser.getId();
                userIds.append(roleUser.getId().getGuid());
                userIds.append(",");
            }
            // Drops the trailing comma, so a and b give "a,b" and an empty list gives "". This is
            // the same comma-separated form the submit branch splits.
            String pgAdminIds = userIds.length() > 0 ? userIds.substring(0,
                    userIds.length() - 1) : "";

            request.setAttribute("projectGroupAdminsUserIdFullNameMap", projectGroupAdminsUserIdFullNameMap);
            request.setAttribute("pgAdminKeys", pgAdminKeys);
            request.setAttribute("pgViewOperationScope",
                    ProjectGroupType.CATEGORY_VIEW.VIEW);
            request.setAttribute("pgAdminIds", pgAdminIds);
            return findForward(actionMapping, "edit");
        }
    } // end protectedExecute
} // end EditProjectGroupAction Class
