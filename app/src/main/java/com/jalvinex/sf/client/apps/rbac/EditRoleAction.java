package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.jalvinex.sf.client.apps.page.PceActionUtil;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.WidgetParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SimpleFolderTreeHelper;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.InvalidProjectIdException;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RolePathList;
import com.jalvinex.sf.server.services.access.rbac.RolePathRow;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumRow;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentRow;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessages;

public class EditRoleAction extends AbstractAction
{
    /**
     * Key used to refer to the role id HTML parameter
     */
    protected static final String ROLE_ID_PARAM = "roleid";

    /**
     * Returns the appropriate action to use based upon the submitted button.
     */
    public static final String FORM_EDIT = "Edit";

    /**
     * Key used to refer to the list of entities to own the role.
     */
    protected static final String ASSIGN_LIST = "assignList";

    private static final String ROOT_ROLE_PATH = "/";
    private static final String ROLE_PLUGGABLE = "pluggable_";
    private static final Object ROLE_TYPE = "inherited";

    private static final String MEMBERS_TAB = "members";

    protected static final Logger smLogger = Logger.getLogger(EditRoleAction.class);

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RoleNotFoundException, ObjectAlreadyExistsException, InvalidResourceException,
            RBACPermissionDeniedException, NoSuchOperationClusterException, NoSuchObjectException
    {
        RBACService rbac = ServiceUtil.getRBACService();
        PluggableService plugComp = ServiceUtil.getPluggableService();




        //Copies the parameters into request attributes unless the attributes are already set, with a default.
        getOrSetFromRequest(request, ASSIGN_LIST, "direct");
        getOrSetFromRequest(request, "groupSelect", "direct");

        RoleUsersForm form = (RoleUsersForm) actionForm;
        WidgetParams.registerParameter(request, ROLE_ID_PARAM);
        // The assign list is registered as a widget parameter only when the members tab is
        // selected.
        if (request.getParameterMap()!=null && request.getParameterMap().get("selectedTab") != null)
        {
            String[] tabNames = request.getParameterMap().get("selectedTab");
            if (MEMBERS_TAB.equals(tabNames[0]))
            {
                WidgetParams.registerParameter(request, ASSIGN_LIST);
            }

        }
        
        
        

        /* use the role id from the request parameter, falling back to the form */
        String roleId = request.getParameter(ROLE_ID_PARAM);
        // A non-empty request parameter wins over the form's role id.
        roleId = StringUtil.isEmpty(roleId) ? form.getRoleid() : roleId;

        /* verify the roleId is valid */
        RoleDO roleData = rbac.getRole(new RoleKey(roleId), new UserSessionKey [] {getSessionKey()});
        // Besides the returned flag, this stores "permissionList" and "adminPermissionList" on the
        // request. parsePluggablePermission reads them later in the same request, so this call
        // must stay ahead of submission handling.
        if (permissionForPlugApp(request, plugComp, getCurrentProject(request, roleData)))
        {
            request.setAttribute("plugAdminPermission", "true");
        }
        request.setAttribute("role", roleData);

        //Set role auto grant
        request.setAttribute("roleAutoGrant", rbac.isRoleAutoGranted(roleId, getProjectKey(), new UserSessionKey[]{getSessionKey()}));

        //Save current role clusters
        Map currentClusters = rbac.listClusters(roleData.getId(), new UserSessionKey [] {getSessionKey()});
        // Also puts one request attribute per cluster for the JSP. Returned entries look like
        // "c__folder__f1", or "c__wildcard__wildcard" for a wildcard resource.
        ArrayList<String> currentClusterList = getCurrentClusters(currentClusters, request);
        // Keeps the raw cluster map in the document tree cache group for this request's user.
        CacheManager.storeObject(CacheGroup.DOC_TREE , request, "documentFolderCurrentPermissionCluster", currentClusters);


        //Check whether it is a project group
        boolean isProjectGroup = RequestUtil.isProjectGroup(request);
        request.setAttribute("isProjectGroup", isProjectGroup);

        //Check if it is a site-wide or global role
        boolean inheritedRole;
        request.setAttribute("roleType", roleData.getRoleType());
        if (isSiteWideOrGlobalRole(roleData))
        {
            AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_EDIT.EDIT);
            AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_EDIT.ADD_USER);
            AccessControl.populatePermissionMapWithSiteWideCluster(request, RoleType.CATEGORY_EDIT.REMOVE_USER);


            // Only the exact type "Site" is shown as lowercase "site". Other types ending in
            // "Site" keep their raw value.
            if (roleData.getRoleType().equals("Site"))
            {
                request.setAttribute("roleType", "site");
            }

            // A site-wide or global role can be edited only from the projects branch. Viewed from
            // any other path it is treated as inherited.
            inheritedRole = !ProjectPath.PROJECTS_BRANCH.equals(getProjectPath());
        }
        else
        {
            // A project role is inherited when it was created in a different project than the one
            // being viewed.
            inheritedRole = !roleData.getCreatedInProject().equals(getProjectPath());
        }
        request.setAttribute("canEditRole", !inheritedRole);

        //Whether the auto grant status is shown
        boolean showAutoGrant = !inheritedRole || roleData.getRequestable()&& !isProjectGroup ;
        request.setAttribute("showAutoGrant", showAutoGrant);

        //Set the root project status
        setRootProjectStatus(request);

        ProjectPath projectPath = getProjectPath();
        Operation roleViewOperation = RoleType.CATEGORY_VIEW.VIEW;


        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();

        // Each of the six license types must be in the map; a missing key makes the Boolean
        // unboxing throw NullPointerException.
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isVcMode = licenseMap.get(LicenseType.VC);
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION);
        boolean isTrackersMode = licenseMap.get(LicenseType.TRACKERS);

        // putApplicationFoldersOnRequest casts these attributes back to Boolean, so they must be
        // set before it runs.
        request.setAttribute("almMode",isAlmMode);
        request.setAttribute("scmMode",isScmMode);
        request.setAttribute("devOpsMode",isDevOpsMode);
        request.setAttribute("vcMode",isVcMode);
        request.setAttribute("collaborationMode",isCollaborationMode);
        request.setAttribute("trackersMode",isTrackersMode);


        //An inherited role is only displayed; its permissions are not processed here.
        if (inheritedRole)
        {
            // Viewing an inherited role is checked against the project that created it, not the
            // current one.
            projectPath = roleData.getCreatedInProject();
            checkPermission(request, projectPath, roleViewOperation, roleData.key());

            Map params = new HashMap();
            params.put("selectedTab", "roles");
            // ROLE_TYPE is the key "inherited", so the forward carries inherited=inherited.
            params.put(ROLE_TYPE, "inherited");
            request.setAttribute("inheritProject", projectPath.getProjectName());
            // When recursion is blocked, the inherited role is still viewable by anyone whose
            // project access level is not the default member class.
            if (!roleData.getBlockRecurse())
            {
                request.setAttribute("viewInherit", "view");
            }
            else
            {
                int projectAccess = getAccessControlService().getProjectAccessLevel(getProjectKey(), new UserSessionKey[]{getSessionKey()});
                if (projectAccess != RBACConstants.DEFAULT_USER_CLASS_MEMBER.intValue())
                {
                    request.setAttribute("viewInherit", "view");
                }
            }

            // The edit button also needs showAutoGrant, so an inherited role that is not
            // requestable, or one viewed in a project group, never shows it.
            request.setAttribute("showEditButton", showAutoGrant && canEditRoleInfo(request, roleData, inheritedRole));
            
            String errorMsg;
            // getRoleEditErrorMessage clears the session flag, so the error appears on one page
            // load only.
            if ((errorMsg = getRoleEditErrorMessage(request)) != null)
            {
                ActionErrors errors = new ActionErrors();
                errors.add(ActionMessages.GLOBAL_MESSAGE, new BundledActionMessage(errorMsg, "rbac"));
                saveErrors(request, errors);

            }

            // Inherited roles return here, before any submission handling, so their permissions
            // are never changed by this action.
            return findForward(actionMapping, "edit", params);
        }

        checkPermission(request, projectPath, roleViewOperation, roleData.key());

        request.setAttribute("showEditButton", showAutoGrant && canEditRoleInfo(request, roleData, inheritedRole));

        putApplicationFoldersOnRequest(request, roleData.key());
        putInstructionLabelsOnRequest(request);


        /* Check if submission and run applicable action */
        if (isSubmitted())
        {
            // Saving needs EDIT on the role in addition to the VIEW checked above.
            checkPermission(request, projectPath, RoleType.CATEGORY_EDIT.EDIT, roleData.key());
            // Any other submitted value falls through and just redisplays the edit page.
            if (getSubmittedValue().equals(EditRoleAction.FORM_EDIT))
            {
                // currentClusterList contains all clusters on DB before editing.
                List clusterList = (List) currentClusterList.clone();
                //Add and delete SCM repository permission.
                processRepositoryPermissions(request, rbac, roleData, clusterList);

                //Add and delete other permission.
                String checkedBoxes[] = null;
                // For project roles, docman clusters left on clusterList are kept unless listed
                // here, so an unchecked document folder is removed only when it appears in this
                // list.
                List<String> removeDocumentClusters = new ArrayList<>();
                // Site-wide and global roles submit the full selection; project roles submit only
                // changes, which validateDeltaChanges merges with the current clusters.
                if (isSiteWideOrGlobalRole(roleData))
                {
                    checkedBoxes = ListSelectUtil.getSelectedItems(request);
                }
                else
                {
                    //The delta of the checkboxes tells which of the current permissions were unchecked
                    checkedBoxes = validateDeltaChanges(request,clusterList, plugComp);

                    //Collect the document folder clusters unchecked by the user, so that they get removed
                    String[] checkedBoxesDelta = ListSelectUtil.getDeltaSelectedItems(request);

                    String value;
                    boolean actionAdd;
                    for (String cluster : checkedBoxesDelta)
                    {
                        // Each delta item is a cluster value plus "__true" or "__false", split at
                        // the last "__". For example "c__folder__f1__false" gives "c__folder__f1"
                        // and false. Boolean.valueOf treats anything other than "true" (ignoring
                        // case) as false.
                        value = cluster.substring(0, cluster.lastIndexOf("__"));
                        actionAdd = Boolean.valueOf(cluster.substring((cluster.lastIndexOf("__") + 2), cluster.length()));
                        if (!actionAdd && value != null && value.contains("docman"))
                        {
                            removeDocumentClusters.add(value);
                        }
                    }
                }




                String checkedBox;
                // A checked value already on the role is taken off clusterList so it survives
                // removeCluster. Any other checked value is added to the role now.
                for (int i = 0; i < checkedBoxes.length; i++)
                {
                    checkedBox = checkedBoxes[i];
                    /* check if the added permission is a pluggable */
                    if (checkedBox.startsWith((ROLE_PLUGGABLE)))
                    {
                        // A pluggable checkbox ends with the plug id, but the stored cluster ends
                        // with the project link id, so the value is rebuilt before comparing. For
                        // example "pluggable_x__folder__P1" with link id L1 becomes
                        // "pluggable_x__folder__L1".
                        Map<String, String> params = getProjectPluggableParams(checkedBox, plugComp, request, getCurrentProject(request, roleData).getGuid());
                        String prplId = params.get("prplId");
                        String modifCheckBox = checkedBox.substring(0, checkedBox.lastIndexOf("__") + 2) + prplId;
                        // check if the old permission contains the pluggable
                        if (clusterList.contains(modifCheckBox))
                        {
                            clusterList.remove(modifCheckBox);
                        }
                        else
                        {
                            parsePluggablePermission(checkedBox, rbac, plugComp, request, roleData, getCurrentProject(request, roleData).getGuid());
                        }
                    }
                    else
                    {
                        //A permission the role already has is kept and taken off the list,
                        //any other checked permission is added

                        if (clusterList.contains(checkedBox))
                        {
                            clusterList.remove(checkedBox);
                        }
                        else
                        {
                            // The cluster name runs up to the first "__", so a cluster name cannot
                            // itself contain "__".
                            String cluster = checkedBox.substring(0, checkedBox.indexOf("__"));
                            Resource resource = parseResource(checkedBox);
                            rbac.addCluster(roleData.getId(), cluster, resource, new UserSessionKey[] {getSessionKey()});

                        }
                    }
                }

                //All the checked permissions were removed from the list, the remaining permissions on clusterList
                //were unchecked by the user and are removed from the role.
                removeCluster(clusterList, removeDocumentClusters, rbac, roleData);

                // Records the edited role id as this request's session result.
                SessionMessages.addSessionResult(request, roleData.getId());

                Map params = getSuccessParams(roleData.getRoleType(), request);
                return findForward(actionMapping, "success", params);
            }
        }
        

        String selectedTab = form.getSelectedTab();
        // An empty tab or a site-wide tab name always returns to the "roles" tab.
        if (StringUtil.isEmpty(selectedTab) || selectedTab.contains("siteWideRoles"))
        {
            selectedTab = "roles";
        }
        Map params = new HashMap();
        params.put("selectedTab", selectedTab);
        return findForward(actionMapping, "edit", params);
    }

    /**
     * Removes the remaining clusters from the role. Document clusters of a project role are only removed when the user
     * unchecked them.
     *
     * @param clusterList         List of Strings with cluster removal values in the form [clusterName]__[resourceName]__[resourceId]
     * @param removeDocumentClusters List with Document-related cluster values unchecked by the user, which are to be removed
     * @param rbac             The RBACService to use
     * @param roleData             The RoleData for the cluster operation
     */
    private void removeCluster(List clusterList, List removeDocumentClusters, RBACService rbac, RoleDO roleData) throws RoleNotFoundException, NoSuchOperationClusterException
    {
        Iterator i = clusterList.iterator();
        while (i.hasNext())
        {
            String removeCluster = (String) i.next();
            // For project roles a docman cluster is kept unless the user unchecked it in this
            // request. Site-wide and global roles lose every cluster left on the list.
            if (removeCluster.contains("docman") && !removeDocumentClusters.contains(removeCluster) && !isSiteWideOrGlobalRole(roleData))
            {
                continue;
            }
            String cluster = removeCluster.substring(0, removeCluster.indexOf("__"));
            Resource resource = parseResource(removeCluster);
            try
            {
                rbac.removeCluster(roleData.getId(), cluster, resource, new UserSessionKey[] {getSessionKey()});
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
    }

    private boolean isSiteWideOrGlobalRole(RoleDO roleData)
    {
        // Uses endsWith, so any role type ending in "Site" or "Global" counts, not only the exact
        // names.
        return (roleData.getRoleType().endsWith("Site") || roleData.getRoleType().endsWith("Global"));
    }


    /**
     * The value comes from the parameter first, then the attribute, then the default. An attribute
     * that is already set is never overwritten, even when a parameter differs.
     */
    private void getOrSetFromRequest(HttpServletRequest request, String searchedKey, String alternativeValue)
    {
        String expectedParameter = request.getParameter(searchedKey);
        if (expectedParameter == null)
        {
            expectedParameter = (String) request.getAttribute(searchedKey);
        }
        if (expectedParameter == null)
        {
            expectedParameter = alternativeValue;
        }
        if (request.getAttribute(searchedKey) == null)
        {
            request.setAttribute(searchedKey, expectedParameter);
        }
    }


    /**
     * Builds the effective checked set for a project role from the delta. It holds every delta
     * entry marked true plus every current cluster without a false entry. With no delta entries it
     * falls back to the plain selected items.
     */
    @SuppressWarnings({"unchecked"})
    private String[] validateDeltaChanges(HttpServletRequest request, List<String> clusterList, PluggableService plugComp) throws NoSuchObjectException
    {
        //Returns the checked permissions together with the current ones that were not unchecked

        //Get the delta parameters that contain how the previous checkboxes were handled
        String[] checkedBoxesDelta = ListSelectUtil.getDeltaSelectedItems(request);
        Map<String, Boolean> permissionToRemove = new HashMap<>();
        ArrayList<String> permissionToAdd = new ArrayList<>();

        //We started from a clean state
        if (checkedBoxesDelta.length == 0)
        {
            return ListSelectUtil.getSelectedItems(request);
        }

        String value;
        boolean actionAdd;
        for (String s : checkedBoxesDelta)
        {
            value = s.substring(0, s.lastIndexOf("__"));
            actionAdd = Boolean.valueOf(s.substring((s.lastIndexOf("__") + 2), s.length()));
            if (actionAdd)
            {
                permissionToAdd.add(value);
            }
            else
            {
                permissionToRemove.put(value, true);
            }
        }

        String prplId;
        String plugId;
        for (String s : clusterList)
        {
            if (s.startsWith(ROLE_PLUGGABLE))
            {
                prplId = s.substring(s.lastIndexOf("__") + 2);
                // Stored pluggable clusters end with the link id, while checkboxes end with the
                // plug id. Rewriting here lets the delta entries match, and the returned array
                // carries plug ids as protectedExecute expects.
                plugId = plugComp.getPlugIdByLinkId(prplId, new UserSessionKey[]{getSessionKey()});
                // this is to adjust the prplId to the plugId since the permissions use the plugId , not the prplId
                s = s.substring(0, s.lastIndexOf("__") + 2) + plugId;
            }

            if (permissionToRemove.get(s) == null)
            {
                permissionToAdd.add(s);
            }
        }
        String[] result = new String[permissionToAdd.size()];
        result = permissionToAdd.toArray(result);
        return result;
    }


    /**
     * Sets IS_ROOT_PROJECT to true when the current project has no parent project and belongs to no project group,
     * else to false.
     * @param request The http request where the attribute is set
     */
    private void setRootProjectStatus(HttpServletRequest request)
    {
        // A project with a parent is never root. One without a parent is root only if it belongs
        // to no project group.
        if (getProjectData(true, false).getParentProjectId() == null)
        {
            try
            {
                DetailedProjectList projectGroups = getCoreService().getProjectGroupsForProject(getProjectData().getId().getGuid(), new UserSessionKey[]{getSessionKey()});
                if (projectGroups.size() > 0)
                {
                    request.setAttribute("IS_ROOT_PROJECT", "false");
                }
                else
                {
                    request.setAttribute("IS_ROOT_PROJECT", "true");
                }
            }
            catch (InvalidProjectIdException e)
            {
                throw new SfSystemException(e);
            }

        }
        else
        {
            request.setAttribute("IS_ROOT_PROJECT", "false");
        }
    }

    /**
     * Returns the projectKey for current role. If the role was created in the root project, the key of the root project
     * is returned, otherwise the key of the current project.
     *
     * @param request The HttpServletRequest calling this method
     * @param roleData   A RoleDO with data about the specific role from the server
     * @return The ProjectKey for the current role's project context
     */
    private ProjectKey getCurrentProject(HttpServletRequest request, RoleDO roleData)
    {
        ProjectKey currentProj;
        // Roles created in the root project use the root project's key; all others use the current
        // project.
        if (roleData.getCreatedInProject().getPathString().equals(ProjectPath.ROOT_PROJECT_PATH.getPathString()))
        {
            currentProj = getCoreService().getProjectKey(ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[]{getSessionKey()});
        }
        else
        {
            currentProj = getProjectKey();
        }
        return currentProj;
    }

    /**
     * Checks the user is permitted to perform the given operation on the role. Project administrators are always
     * permitted.
     */
    protected void checkPermission(HttpServletRequest request, ProjectPath projectPath,
            Operation operation, RoleKey roleId) throws RBACPermissionDeniedException
    {
        //If we are viewing auto grant/template for a group we need different code path
        if (RequestUtil.isProjectGroup(request))
        {
            //If the admin can get to manage it they can view it!
            checkGeneralPermission(getProjectPath(), ProjectGroupType.CATEGORY_ADMIN.ADMIN);
        }
        else
        {
            try
            {
                checkPermissionBasedOnProjectOrSiteWide(request, projectPath, operation, roleId);
            }
            catch (RBACPermissionDeniedException e)
            {
                if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN, getProjectPath()))
                {
                    throw new RBACPermissionDeniedException();
                }
            }
        }

    }

    /**
     * Manages cluster operations for permissions for SCM repositories associated with a given role. Will: -- Add permissions for new repositories
     * for current role -- Remove permissions for deleted repositories from current role -- Set read-only or read-write permissions for FGP
     * settings
     * <p/>
     * Called from <code>protectedExecute()</code>
     *  @param request     The HttpServletRequest to be associated with this session
     * @param rbac         The RBACService to use
     * @param roleData         A RoleDO with information about the requested role retrieved from the server
     * @param clusterList     The List with a listing of clusters for the role. Clusters found on the request are taken off this list
     */
    private void processRepositoryPermissions(HttpServletRequest request,
            RBACService rbac,
            RoleDO roleData,
            List clusterList)
            throws InvalidResourceException,
            RoleNotFoundException,
            ObjectAlreadyExistsException,
            NoSuchOperationClusterException
    {
        // Runs before the generic checkbox loop. Repository clusters it keeps are removed from
        // clusterList, so removeCluster does not drop them.
        Map<String, RolePathList<RolePathRow>> repIdToRolePathListMap = new HashMap<>();
        RepositoryList repositoryList = getRepositoryList();
        Map paramMap = request.getParameterMap();

        for (Object aRepositoryList : repositoryList)
        {
            RepositoryRow repositoryRow = (RepositoryRow) aRepositoryList;
            String repoIdString = repositoryRow.getId().getGuid();
            boolean usingPBP = false;


            // Display and handle SCM Access Control section as needed
            String paramName = "scm_folder_" + repositoryRow.getPath().getFolderPathString();
            String[] value = (String[]) paramMap.get(paramName);
            if (value != null)
            {
                String clusterValue = value[0].trim();
                if (clusterValue.length() != 0)
                {
                    // Handle add and remove cluster operations
                    String clusterName = clusterValue.substring(0, clusterValue.indexOf("__"));
                    if (clusterList.contains(clusterValue))
                    {
                        // cluster value exists
                        clusterList.remove(clusterValue);
                    }
                    else
                    {
                        // need to add cluster
                        Resource resource = parseResource(clusterValue);
                        rbac.addCluster(roleData.getId(), clusterName, resource,
                                new UserSessionKey[] {getSessionKey()});
                    }

                    // Only repositories given "scm_fgp" in this request get a path list. Only
                    // those have setRolePaths called below.
                    if ("scm_fgp".equals(clusterName))
                    {
                        usingPBP = true;
                    }
                }
            }

            if (usingPBP)
            {
                RolePathList<RolePathRow> settingList = new RolePathList<>();
                // This parameter is optional, so might not show up on the request
                String[] param = (String[]) paramMap.get("fgpRootPath_" + repoIdString);

                if (param != null && param.length > 0)
                {
                    RolePathRow settingRow = new RolePathRow();
                    settingRow.setType(param[0].trim());
                    settingRow.setValue(ROOT_ROLE_PATH);
                    settingList.add(settingRow);
                }

                // A list is stored even when no root-path parameter came in, so setRolePaths is
                // then called with an empty list.
                repIdToRolePathListMap.put(repoIdString, settingList);
            }
        }

        //Handle the wildcard repository permission
        String[] value = (String[]) paramMap.get("scm_wildcard");

        if (value != null)
        {
            String clusterValue = value[0].trim();
            // A value equal to an existing cluster is kept by taking it off the list. An empty
            // value adds nothing.
            if (clusterList.contains(clusterValue))
            {
                // cluster value exists
                clusterList.remove(clusterValue);
            }
            else if (clusterValue.length() != 0)
            {
                // need to add cluster
                String cluster = clusterValue.substring(0, clusterValue.indexOf("__"));
                Resource resource = parseResource(clusterValue);
                rbac.addCluster(roleData.getId(), cluster, resource, new UserSessionKey[] {getSessionKey()});
            }
        }

        // Set up parameters for FGP Settings
        int fgpSettingMaxIndex = Integer.valueOf(request.getParameter("fgpSettingMaxIndex"));
        for (int i = 0; i <= fgpSettingMaxIndex; ++i)
        {
            if (paramMap.containsKey("fgpSetting["+i+"][perm]"))
            {
                // When the "[perm]" key exists, the matching "[path]" key must exist as well.
                String settingPath = ((String[])paramMap.get("fgpSetting["+i+"][path]"))[0].trim();
                
                //the root path is handled through the fgpRootPath_ parameters
                if (ROOT_ROLE_PATH.equals(settingPath))
                {
                    // Root path rows come only from the fgpRootPath_ parameters, so a "/" row here
                    // would duplicate them.
                    continue;
                }

                String settingPerm = ((String[])paramMap.get("fgpSetting["+i+"][perm]"))[0].trim();
                // The perm value is <type>__<repositoryId>, split at the first "__". For example
                // "T__R1" gives type "T" and repository "R1".
                int delimIndex = settingPerm.indexOf("__");
                String type = settingPerm.substring(0, delimIndex);
                String repositoryId = settingPerm.substring(delimIndex + 2);

                // Place in the path list of this repository
                RolePathList<RolePathRow> settingList = repIdToRolePathListMap.get(repositoryId);
                RolePathRow settingRow = new RolePathRow();
                settingRow.setType(type);
                settingRow.setValue(settingPath);
                settingList.add(settingRow);
            }
        }

        for (Map.Entry<String, RolePathList<RolePathRow>> entry : repIdToRolePathListMap.entrySet())
        {
            RepositoryKey repKey = new RepositoryKey(entry.getKey());
            rbac.setRolePaths(roleData.key(), repKey,
                    entry.getValue(), new UserSessionKey[] {getSessionKey()});
        }
    }

    /**
     * This method returns a list of cluster addition values of the form <cluster name>__<resource name>__<resource value> while setting resource
     * name and resource value(s) into <cluster name>: Map(<resource name>: Map<resource value>: true) structure stored on request attribute
     * scope. This structure of storing resources into this Map structure is needed for accessing them in a Struts JSP. Example: folder id added to
     * cluster workbench: workbench: Map(folder: Map(f_id: true))
     *
     * @param currentClusters The Map from the server with a list of stored clusters
     * @param request         The HttpServletRequest with the request to set the attribute globals on it
     * @return Returns an ArrayList of Strings with the format <cluster name>__<resource name>__<resource value>
     */
    protected ArrayList<String> getCurrentClusters(Map currentClusters, HttpServletRequest request)
    {
        // Pluggable clusters are not stored under their own name. Their permission part goes into
        // the shared "pluggablePerm" map, which accumulates across clusters.
        ArrayList<String> currentClusterList = new ArrayList<>();
        Set currentSet = currentClusters.entrySet();
        Iterator i = currentSet.iterator();
        while (i.hasNext())
        {
            Map.Entry entry = (Map.Entry) i.next();
            String cluster = (String) entry.getKey();
            Set resourceSet = (Set) entry.getValue();
            Map resourceMap = new HashMap();
            Iterator j = resourceSet.iterator();
            while (j.hasNext())
            {
                Resource resource = (Resource) j.next();
                String resourceValue;
                String resourceName;
                if (resource.equals(Resource.WILDCARD))
                {
                    resourceValue = "wildcard";
                    resourceName = "wildcard";
                    // A wildcard resource is a flat TRUE under "wildcard", while named resources
                    // get a nested map keyed by resource value.
                    resourceMap.put(resourceName, Boolean.TRUE);
                }
                else
                {
                    resourceName = resource.getResourceName();
                    resourceValue = resource.getResourceValue();
                    //special case here, the object can be null here so we need some processing
                    HashMap insideMap = (HashMap) resourceMap.get(resourceName);
                    if (insideMap == null)
                    {
                        insideMap = new HashMap();
                    }
                    insideMap.put(resourceValue, Boolean.TRUE);
                    resourceMap.put(resourceName, insideMap);
                    
                }
                currentClusterList.add(cluster + "__" + resourceName +
                        "__" + resourceValue);
            }

            // Pluggable permissions are collected in a single "pluggablePerm" map.
            if (cluster.startsWith("pluggable_"))
            {
                String permission = cluster.substring("pluggable_".length());
                cluster = "pluggablePerm";
                resourceMap = (Map) request.getAttribute(cluster);
                if (resourceMap == null)
                {
                    resourceMap = new HashMap();
                }
                resourceMap.put(permission, Boolean.TRUE);
            }

            request.setAttribute(cluster, resourceMap);
        }

        return currentClusterList;
    }



    private Map<String, String> getProjectPluggableParams(String checkedBox, PluggableService plugComp, HttpServletRequest request, String projectId) throws NoSuchObjectException
    {
        // For "pluggable_x__folder__P1" the permission id is "x", the text between the first '_'
        // and the first "__". The plug id is "P1", the text after the last "__".
        String permId = checkedBox.substring(checkedBox.indexOf('_') + 1, checkedBox.indexOf("__"));
        String plugId = checkedBox.substring(checkedBox.lastIndexOf("__") + 2);
        String prplId = plugComp.getLinkIdByProjectAndPlugId(projectId, plugId, new UserSessionKey[]{getSessionKey()});
        Map<String, String> params = new HashMap<>();
        params.put("permId", permId);
        params.put("plugId", plugId);
        params.put("prplId", prplId);
        return params;
    }


    /**
     * Will add a new entry to the cluster list if added permissions for pluggable Applications are specified in the checkboxes
     */
    private void parsePluggablePermission(String checkedBox, RBACService rbac, PluggableService plugComp,
            HttpServletRequest request, RoleDO roleData, String projectId)
            throws NoSuchOperationClusterException,
            RoleNotFoundException,
            ObjectAlreadyExistsException,
            InvalidResourceException, NoSuchObjectException
    {


        Map<String, String> params = getProjectPluggableParams(checkedBox, plugComp, request, projectId);
        String permId = params.get("permId");
        String plugId = params.get("plugId");
        String prplId = params.get("prplId");


        // Merges plain and admin pluggable permissions into one set of entries. Each entry maps a
        // plug id to a list of maps keyed by permission id.
        Set permissionList = new HashSet();
        permissionList.addAll((Set) request.getAttribute("permissionList"));
        if (request.getAttribute("adminPermissionList") != null)
        {
            permissionList.addAll(((HashMap) request.getAttribute("adminPermissionList")).entrySet());
        }

        String permission = null;

        Iterator permListIterator = permissionList.iterator();
        while (permListIterator.hasNext())
        {
            Map.Entry thisPermEntry = (Map.Entry) permListIterator.next();
            String thisKey = (String) thisPermEntry.getKey();
            if (thisKey.equals(plugId))
            {
                List permissionsForPlugApp = (List) thisPermEntry.getValue();
                Iterator permIter = permissionsForPlugApp.iterator();
                while (permIter.hasNext())
                {
                    Map<String,String> thisPerm = (Map<String,String>) permIter.next();
                    if (thisPerm.containsKey(permId))
                    {
                        permission = permId;
                        break;
                    }
                }
            }
        }

        // When no entry for this plug id offers the permission, nothing is added and no error is
        // raised.
        if (permission != null)
        {
            // The pluggable cluster's resource is a "folder" keyed by the project link id, not by
            // the plug id.
            Resource resource = new Resource("folder", prplId);
            permission = "pluggable_" + permission;
            rbac.addCluster(roleData.getId(), permission, resource,
                    new UserSessionKey[] {getSessionKey()});
        }
    }


    /**
     * Parse a cluster value from form submission with format <cluster name>__<resource name>__<resource value>, return
     * a Resource instance for this value
     *
     * @param value A String with cluster information to parse
     * @return A Resource instance for the cluster
     */
    private Resource parseResource(String value)
    {
        // Expects <cluster>__<resource name>__<resource value>. For "c__folder__f1" this gives
        // name "folder" and value "f1". A wildcard name maps to Resource.WILDCARD, and its value
        // is ignored.
        String resourceName = value.substring(value.indexOf("__") + 2,
                value.lastIndexOf("__"));
        String resourceValue = value.substring(value.lastIndexOf("__") + 2);
        Resource resource;
        if ("wildcard".equals(resourceName))
        {
            resource = Resource.WILDCARD;
        }
        else
        {
            resource = new Resource(resourceName, resourceValue);
        }

        return resource;
    }

    /**
     * This method fills instruction labels on the request object. The labels come from the "rbac" resource bundle.
     *
     * @param request The http request where will be set the attribute
     */
    private void putInstructionLabelsOnRequest(HttpServletRequest request)
    {
        String adminForum = MessageUtil.renderString(request, "rbac", "edit_role.adminForum");
        request.setAttribute("adminForum", adminForum);

        String publicForum = MessageUtil.renderString(request, "rbac", "edit_role.allPublicForums");
        request.setAttribute("publicForum", publicForum);

        String privateForum = MessageUtil.renderString(request, "rbac", "edit_role.allPrivateForums");
        request.setAttribute("privateForum", privateForum);

        String adminFRS = MessageUtil.renderString(request, "rbac", "edit_role.adminFRS");
        request.setAttribute("adminFRS", adminFRS);

        String allPackages = MessageUtil.renderString(request, "rbac", "edit_role.allPackagesIncludingNew");
        request.setAttribute("allPackages", allPackages);

        String adminDocman = MessageUtil.renderString(request, "rbac", "edit_role.adminDocman");
        request.setAttribute("adminDocman", adminDocman);


        String allDocFolders = MessageUtil.renderString(request, "rbac", "edit_role.allRootDocmanFoldersIncludingNew");
        request.setAttribute("allDocFolders", allDocFolders);


        String adminTracker = MessageUtil.renderString(request, "rbac", "edit_role.adminTracker");
        request.setAttribute("adminTracker", adminTracker);


        String allTrackers = MessageUtil.renderString(request, "rbac", "edit_role.allTrackersIncludingNew");
        request.setAttribute("allTrackers", allTrackers);


        String pageAdmin = MessageUtil.renderString(request, "rbac", "edit_role.createPage");
        request.setAttribute("pageAdmin", pageAdmin);

        String allPages = MessageUtil.renderString(request, "rbac", "edit_role.viewPage.all");
        request.setAttribute("allPages", allPages);


        String adminTask = MessageUtil.renderString(request, "rbac", "edit_role.adminTask");
        request.setAttribute("adminTask", adminTask);

        String allTasks = MessageUtil.renderString(request, "rbac", "edit_role.AllTaskFolders");
        request.setAttribute("allTasks", allTasks);
    }

    /**
     * This method fills the lists on the request object in order to populate its respective lookup objects in the JSP.
     *
     * @param request The http request where will be set the attribute
     */
    private void putApplicationFoldersOnRequest(HttpServletRequest request, RoleKey roleKey)
            throws NoSuchObjectException
    {

        // Relies on protectedExecute having set all six mode attributes; a missing one fails the
        // unboxing.
        boolean isAlmMode =  (Boolean) request.getAttribute("almMode");
        boolean isScmMode = (Boolean)  request.getAttribute("scmMode");
        boolean isDevOpsMode = (Boolean) request.getAttribute("devOpsMode");
        boolean isVcMode = (Boolean) request.getAttribute("vcMode");
        boolean isCollaborationMode = (Boolean) request.getAttribute("collaborationMode");
        boolean isTrackersMode = (Boolean) request.getAttribute("trackersMode");


        HashMap applnList = new HashMap();
        // Applications are listed only in DevOps mode; otherwise the JSP gets an empty map.
        if(isDevOpsMode)
        {
            applnList =  setApplicationList();
        }


        request.setAttribute("applnList", applnList);

        RBACService rbac = ServiceUtil.getRBACService();
        PluggableService plug = ServiceUtil.getPluggableService();
        UserSessionKey sessionKey = getSessionKey();


        try
        {
            // A permission denial in any section below just leaves that section's attribute unset.
            if (isAlmMode)
            {
                TaskGroupList taskFolders = ServiceUtil.getTaskService().listTaskGroups(TaskMgrApplication.getApplicationFolder(getProjectPath()), new UserSessionKey[] { sessionKey });

                DataListUtil.sortFolderListByTitle((FolderList) taskFolders);
                request.setAttribute("taskFolders", taskFolders);
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }

        try
        {
            if(isAlmMode || isTrackersMode)
            {
                TrackerList trackerFolders = ServiceUtil.getTrackerService().listTrackers(getProjectKey(), new UserSessionKey[] { sessionKey });
                request.setAttribute("trackerFolders", trackerFolders);
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }

        try
        {
            if(isAlmMode || isCollaborationMode)
            {
                FolderPath rootFolder = new FolderPath(DocManApplication.getApplicationFolder(getProjectPath()), "root");
                DocumentFolderList documentFolders = ServiceUtil.getDocumentService().listDocumentFolders(rootFolder, null, false, new UserSessionKey[] { sessionKey });
                // Sorts by path depth, fewest dot-separated segments first. The sort is stable, so
                // folders of equal depth keep their listed order. getFolderOnTreeStructure relies
                // on the first row being a top-level folder.
                Collections.sort(documentFolders, new DisplayOrderComparator());
                List<SimpleFolderTreeHelper> documentFoldersTree = getFolderOnTreeStructure(documentFolders,request);
                // Flat tree list of the docman folders
                request.setAttribute("treeAsList", documentFoldersTree);
        
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }
        catch (PermissionDeniedException pde)
        {
            throw new SfSystemException(pde);
        } catch (SearchQuerySyntaxException sqse) {
            throw new SfSystemException(sqse);
        }

        
        // Pages are loaded in every license mode, without catching a permission denial.
        PageList pageFolders = ServiceUtil.getPageService().getProjectPages(getProjectKey(), new UserSessionKey[] { sessionKey });
        request.setAttribute("pceFolders", PceActionUtil.getProjectPageTabs(request, pageFolders, getProjectPath(), true, null));

        try
        {
            if(isAlmMode || isScmMode || isDevOpsMode || isVcMode || isTrackersMode)
            {
                PackageList frsFolders = ServiceUtil.getFrsService().listPackages(getProjectPath(), new UserSessionKey[] { sessionKey });
                DataListUtil.sortFolderListByTitle((FolderList) frsFolders);
                request.setAttribute("frsFolders", frsFolders);
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }
        catch (PermissionDeniedException pde)
        {
        }

        try
        {
            if( isAlmMode || isScmMode || isVcMode)
            {
                RepositoryList scmFolders = ServiceUtil.getScmService().listRepositories(getProjectPath(), new UserSessionKey[] { sessionKey });
                DataListUtil.sortFolderListByTitle((FolderList) scmFolders);
                request.setAttribute("scmFolders", scmFolders);

                Map<String, Boolean> fgpSupportMap = new HashMap<>();
                Map<String, Boolean> expSupportMap = new HashMap<>();

                List<ExternalSystem> externalSystemsList = ServiceUtil.getIntegrationService().listExternalSystems(null, new UserSessionKey[]{sessionKey});
                for (Object anExternalSystemsList : externalSystemsList)
                {
                    ExternalSystem systemRow = (ExternalSystem) anExternalSystemsList;
                    String adapterName = systemRow.getAdapterName();

                    final boolean isMock = "MOCK_SCM".equals(adapterName);
                    final boolean isSubversion = "Subversion".equals(adapterName);
                    final boolean isGit = "Git".equals(adapterName);

                    // Fine-grained path support is flagged for the mock and Subversion adapters.
                    // The other flag is set for the mock and Git adapters.
                    fgpSupportMap.put(systemRow.getId(), isMock || isSubversion);
                    expSupportMap.put(systemRow.getId(), isMock || isGit);
                }
                request.setAttribute("fgpSupport", fgpSupportMap);
                request.setAttribute("expSupport", expSupportMap);

                //Set up the FGP root paths
                Map<String, String> fgpRootPathsToTypeMap = new HashMap<>();
                RolePathList rootRolePathList = rbac.listRootRolePaths(roleKey, new UserSessionKey [] {sessionKey});

                // Constructing the table that matches repositoryId and type-of-fgp
                for (Object obj : rootRolePathList)
                {
                    RolePathRow row = (RolePathRow)obj;
                    // Keyed by repository id, so a later root path row for the same repository
                    // replaces the earlier type.
                    fgpRootPathsToTypeMap.put(row.getRepositoryId().getGuid(),row.getType());
                }
                //Set the FGP root-paths on the request
                request.setAttribute("fgpRootPath", fgpRootPathsToTypeMap);

                //Now set up the FGP path in a list for the repo rows
                Map<String, RolePathList> fgpRolePaths = new HashMap<>();
                for (Object obj : scmFolders)
                {
                    RepositoryRow row = (RepositoryRow) obj;
                    RepositoryKey repositoryKey = (RepositoryKey) row.getId();
                    RolePathList fgpList = rbac.listRolePaths(roleKey, repositoryKey, false, true, new UserSessionKey [] {sessionKey});

                    DataListComparator comparator = new ColumnComparator("value", DataListSortOrder.ASCENDING);
                    DataListSorter dataListSorter = new DataListSorter();
                    dataListSorter.addComparator(comparator);
                    // Each repository's path rows are ordered by the "value" column, ascending.
                    dataListSorter.sort(fgpList);

                    fgpRolePaths.put(row.getId().getGuid(), fgpList);
                }
                request.setAttribute("fgpSetting", fgpRolePaths);
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }

        try
        {
            if(isAlmMode || isScmMode || isCollaborationMode)
            {
                ForumList forumFolders = ServiceUtil.getDiscussionService().listForums(getProjectPath(), null, new UserSessionKey[] { sessionKey });
                DataListUtil.sortFolderListByTitle(forumFolders);

                ForumList<FolderRow> privateForums = new ForumList<>();
                ForumList<FolderRow> publicForums = new ForumList<>();

                ForumRow forum ;
                for (Iterator<FolderRow> forumListItr = forumFolders.iterator(); forumListItr.hasNext();)
                {
                    forum = (ForumRow)forumListItr.next();
                    if (forum.getPrivateForum())
                    {
                        privateForums.add(forum);
                    }
                    else
                    {
                        publicForums.add(forum);
                    }
                }

                request.setAttribute("publicForumFolders", publicForums);
                request.setAttribute("privateForumFolders", privateForums);
            }
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        // Pluggable folders
        try
        {
            PluggableService plugComp = ServiceUtil.getPluggableService();
            PluggableComponentList plugList = plug.listPluggableComponents(getProjectKey(), new UserSessionKey[]{sessionKey});
            FolderList flist = new FolderList();
            for (Iterator it = plugList.iterator(); it.hasNext();)
            {
                FolderRow frow = new FolderRow();
                PluggableComponentRow row = (PluggableComponentRow) it.next();
                // The folder id is the project link id of the component, not its plug id.
                frow.setId(new LinkPluggableComponentFolderKey(plugComp.getLinkIdByProjectAndPlugId(getProjectKey().getGuid(), row.getId().getGuid(), new UserSessionKey[]{sessionKey})));
                flist.add(frow);
            }
            DataListUtil.sortFolderListByTitle(flist); // for sorting pluggable folders list
            request.setAttribute("pluggableFolder", flist);
        }
        catch (com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException pde)
        {
        }

    }



    /*
    * Fetching all applications of the project for populating HashMap
    */
    private HashMap setApplicationList()
    {
        HashMap applnList = new HashMap();
        try
        {
            RelMgmtApplicationService applicationService = ServiceUtil.getApplicationService();

            List<ApplicationDO> listApplication = applicationService.getAllApplicationDetailsForProject(getProjectKey().getGuid(), new UserSessionKey[] { getSessionKey() });

            for(ApplicationDO applDetail : listApplication){
                String applFullPath = applDetail.getPath().getPathString();
                // Maps title to path minus its first segment. For example "a/b/c" becomes "b/c"; a
                // path with no '/' is kept whole.
                applnList.put(applDetail.getTitle() , applFullPath.substring(applFullPath.indexOf('/') + 1 ));
            }
        }
        catch (InvalidProjectException e)
        {
//          nothing to log
        }
        catch (PermissionDeniedException e)
        {
//          nothing to log
        } catch (NoSuchObjectException e) {
//          nothing to log
        }
        return applnList;
    }

    /**
     * Comparator class used to order document folders by the depth of their path
     */
    private static class DisplayOrderComparator implements Comparator
    {

        @Override
        public int compare(Object o1, Object o2)
        {
            DocumentFolderRow folderRow1 = (DocumentFolderRow) o1;
            DocumentFolderRow folderRow2 = (DocumentFolderRow) o2;

            String[] paths1 = folderRow1.getPathString().split("\\.");
            String[] paths2 = folderRow2.getPathString().split("\\.");

            // Ordering depends only on segment count: "a.b" and "c.d" compare equal, and "a" sorts
            // before "a.b".
            return paths1.length - paths2.length;
        }

    }

    /**
     * Builds a flat tree list of the document folders, marking the root-level folders and the last entry.
     *
     * @param documentFolders A list of document folders to make the tree
     * @return A List of SimpleFolderTreeHelper wrappers for display
     */
    private List<SimpleFolderTreeHelper> getFolderOnTreeStructure(DocumentFolderList documentFolders, HttpServletRequest request)
    {
        List<SimpleFolderTreeHelper> result = new ArrayList<>();
        // With no folders the tree attributes below are not set.
        if(documentFolders.size() == 0)
        {
            return result;
        }
        DocumentFolderRow firstFolder = (DocumentFolderRow)documentFolders.get(0);
        // The parent of the first, shallowest folder is taken as the root. Every folder with a
        // different parent is marked as a child.
        String rootId = firstFolder.getParentFolderId().getGuid();

        final ArrayList<SimpleFolderTreeHelper> treeAsList = new ArrayList<>();
        for (Object o : documentFolders)
        {
            DocumentFolderRow dfolder = (DocumentFolderRow) o;
            SimpleFolderTreeHelper leaf = new SimpleFolderTreeHelper();
            leaf.setFolder(dfolder);
            leaf.setParentId(dfolder.getParentFolderId().getGuid());
            leaf.setIsChild(!rootId.equals(leaf.getParentId()));
            // Only top-level folders get an explicit level of 0.
            if (!leaf.isChild())
            {
                leaf.setLevel(0);
            }
            treeAsList.add(leaf);
        }
        // Marks only the final entry; the list is non-empty here because of the early return.
        treeAsList.get(treeAsList.size()-1).setTheLastChild(true);
        request.setAttribute("projectPathForUrl", UiUtil.generateUrlForJavascript("", "", "", getProjectPath(), null));
        // When the planning folder does not exist
        request.setAttribute("undefinedErrorMessage", MessageUtil.renderString(request, "tracker", "list.artifacts.planningFolderUndefined"));
        request.setAttribute("serverError", MessageUtil.renderString(request, "tracker", "errors.field"));        
        return treeAsList;
    }

    /**
     * Returns false only when the project has no linked pluggable components. A swallowed
     * NoSuchObjectException or permission denial still returns true, with no lists set on the
     * request.
     */
    private boolean permissionForPlugApp(HttpServletRequest request, PluggableService plugComp, ProjectKey projectKey)
    {
        boolean hasPlugComponents = true;
        boolean ignorePermissionCheck = false;
        try
        {
            // In the root project, components are listed with the permission check skipped.
            if (projectKey.equals(getCoreService().getProjectKey(ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[]{getSessionKey()})))
            {
                ignorePermissionCheck = true;
            }

            PluggableComponentList linkPlugComponents = plugComp.listPluggableComponents(projectKey, ignorePermissionCheck, new UserSessionKey[]{SessionManager.getUserSessionKey(request)});
            int count = linkPlugComponents.getRowCount();
            if (count != 0)
            {
                request.setAttribute("linkPlugComponents", linkPlugComponents);
                HashMap plugList = new HashMap();
                List dataList = linkPlugComponents.getColumnList("id");
                for (Iterator iterator = dataList.iterator(); iterator.hasNext();)
                {
                    PluggableComponentKey plugRow = (PluggableComponentKey) iterator.next();
                    // Keyed and valued by the same plug guid.
                    plugList.put(plugRow.getGuid(), plugRow.getGuid());
                }
                Map permissionList = plugComp.getPluggablePermission(plugList, new UserSessionKey[]{getSessionKey()});
                // Stored as the entry set; parsePluggablePermission copies these entries next to
                // the admin map's entries.
                request.setAttribute("permissionList", permissionList.entrySet());
                Map adminPermissionList = plugComp.getAdminPluggablePermission(plugList, new UserSessionKey[]{getSessionKey()});
                if (adminPermissionList.isEmpty())
                {
                    request.setAttribute("displayAdminIAMenu", "false");
                }
                else
                {
                    request.setAttribute("displayAdminIAMenu", "true");
                    request.setAttribute("adminPermissionList", adminPermissionList);
                }
            }
            else
            {
                hasPlugComponents = false;
            }
        }
        catch (NoSuchObjectException e)
        {
        }
        catch (RBACPermissionDeniedException e)
        {
        }
        return hasPlugComponents;
    }


    /**
     * Attempt to list repositories for the current project. If the user lacks permission to list these, return an empty list; otherwise return the
     * permitted list.
     *
     * @return RepositoryList which is empty or populated as described above
     */
    public RepositoryList getRepositoryList()
    {
        RepositoryList repositoryList;
        try
        {
            repositoryList = ServiceUtil.getScmService().listRepositories(getProjectPath(), new UserSessionKey[] {getSessionKey()});
        }
        catch (RBACPermissionDeniedException e)
        {
            // user is unable to list repositories, return empty list
            repositoryList = new RepositoryList();
        }
        return repositoryList;
    }

    /**
     * Checks the session for an attribute stating that role edition was refused. If it finds this kind of attribute,
     * it is removed and a proper error message for a site-wide role is returned.
     * This method does not consider the project context.
     * @param request HttpServletRequest
     * @return error message
     */
    private String getRoleEditErrorMessage(HttpServletRequest request)
    {
        // The flag is removed whatever its value, but only "Site" yields a message; any other
        // value returns null.
        HttpSession session = request.getSession();
        Object canNotEditRoleStr = session.getAttribute("canNotEditRole");

        if (canNotEditRoleStr != null)
        {

            session.removeAttribute("canNotEditRole");

            if ("Site".equals(canNotEditRoleStr.toString()))
            {
                    return "errors.cannot_update_site_wide_role_within_project";
            }
           

        }
        return null;
    }

    private Map getSuccessParams(String roleType, HttpServletRequest request)
    {
        Map params = new HashMap();
        // Role types must match exactly; anything other than "Site" or "Global" returns to the
        // project roles tab.
        if (roleType.equals("Site"))
        {
            SessionMessages.addSessionMessage(request, "rbac", "site_wide_role.edited.success");
            params.put("selectedTab", "siteWideRoles");
        }
        else if (roleType.equals("Global"))
        {
            SessionMessages.addSessionMessage(request, "rbac", "global_role.edited.success");
            params.put("selectedTab", "globalRoles");
        }
        else
        {
            SessionMessages.addSessionMessage(request, "rbac", "role.edited.success");
            params.put("selectedTab", "roles");
            params.put("displayList", "direct");
        }        
        return params;
    }

    private boolean canEditRoleInfo(HttpServletRequest request, RoleDO roleData, boolean inheritedRole)
    {
        if (inheritedRole)
        {
            try
            {
                // An inherited role is checked against its creating project; on denial, project
                // admin on the current path still allows editing.
                checkPermission(request, roleData.getCreatedInProject(), RoleType.CATEGORY_EDIT.EDIT,
                        roleData.key());
            }
            catch (RBACPermissionDeniedException e)
            {
                if (!AccessControl.hasGeneralPermissionIgnoringLicense(request, ProjectType.CATEGORY_ADMIN.ADMIN,
                        getProjectPath()))
                {
                    // User cannot view or edit.
                    return false;
                }
            }
        }
        else
        {
            try
            {
                checkPermission(request, getProjectPath(), RoleType.CATEGORY_EDIT.EDIT, roleData.key());
            }
            catch (RBACPermissionDeniedException e)
            {
                // A non-inherited role gets no extra admin fallback here beyond what
                // checkPermission applies.
                return false;
            }

        }
        return true;
    }
}
