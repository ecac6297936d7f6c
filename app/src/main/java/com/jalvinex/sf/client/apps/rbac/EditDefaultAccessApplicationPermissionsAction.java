package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.page.service.PageService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.releasemanagement.service.RelMgmtApplicationService;
import com.galroto.ctf.task.service.TaskService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.application.ApplicationDO;
import com.jalvinex.sf.server.services.core.FolderList;
import com.jalvinex.sf.server.services.core.FolderRow;
import com.jalvinex.sf.server.services.discussion.ForumList;
import com.jalvinex.sf.server.services.discussion.ForumRow;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.pluggable.PluggablePermissionDO;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupList;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TaskMgrApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Edit Default Access Application Permissions action.
 */
public class EditDefaultAccessApplicationPermissionsAction
    extends AbstractAction {

    /**
     * {@inheritDoc}
     */
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {

        // get the rbac service
        RBACService rbac = ServiceUtil.getRBACService();
        UserSessionKey usk = getSessionKey();
        Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
        // Each get is unboxed into a boolean, so the license map must hold an entry for all six
        // types; a missing entry throws NullPointerException.
        boolean isAlmMode = licenseMap.get(LicenseType.ALM);
        boolean isScmMode = licenseMap.get(LicenseType.SCM);
        boolean isDevOpsMode = licenseMap.get(LicenseType.DEVOPS);
        boolean isVcMode = licenseMap.get(LicenseType.VC);
        boolean isCollaborationMode = licenseMap.get(LicenseType.COLLABORATION);
        boolean isTrackersMode = licenseMap.get(LicenseType.TRACKERS);
        request.setAttribute("almMode", isAlmMode);
        request.setAttribute("scmMode", isScmMode);
        request.setAttribute("devOpsMode", isDevOpsMode);
        request.setAttribute("vcMode", isVcMode);
        request.setAttribute("collaborationMode", isCollaborationMode);
        request.setAttribute("trackersMode", isTrackersMode);

        // First make a map of folders with name+clusterName -> existing permission
        Map existingPermissionMap = new HashMap();
        if (isAlmMode) {
            addTaskMgrClustersToMap(request, existingPermissionMap);
        }
        if (isAlmMode || isTrackersMode) {
            addTrackerClustersToMap(request, existingPermissionMap);
        }
        if (isAlmMode || isCollaborationMode) {
            addDocmanClustersToMap(request, existingPermissionMap);
        }
        if (isAlmMode || isScmMode || isVcMode) {
            addScmClustersToMap(request, existingPermissionMap);
        }
        if (isAlmMode || isScmMode || isCollaborationMode) {
            addWikiClustersToMap(request, existingPermissionMap);
            // The private forum list comes from the public discussion pass, so that pass must run
            // first. If that pass was denied by RBAC, the list is empty and the private section
            // shows only the wildcard rows.
            ForumList privateForumList = addDiscussionClustersToMap(request, existingPermissionMap);
            addDiscussionPrivateForumClustersToMap(request, existingPermissionMap, privateForumList);
        }
        if (isAlmMode || isScmMode || isDevOpsMode || isVcMode || isTrackersMode) {
            addFrsClustersToMap(request, existingPermissionMap);
        }
        addProjectPageClustersToMap(request, existingPermissionMap);
        addProjectInfoClustersToMap(request, existingPermissionMap);
        addIntegratedApplicationClustersToMap(request, existingPermissionMap);
        if (isDevOpsMode) {
            addReleaseManagementClustersToMap(request, existingPermissionMap);
        }
        request.setAttribute("defaultAccessMap", existingPermissionMap);

        // Both option lists are built on every request, including submits.
        Map defaultValueOptions = getDefaultValueOptionMap(request, false);
        request.setAttribute("defaultValueOptions", defaultValueOptions);

        Map defaultValueOptionsCreate = getDefaultValueOptionMap(request, true);
        request.setAttribute("defaultValueOptionsCreate", defaultValueOptionsCreate);

        if (isSubmitted()) {
            Map parameterMap = request.getParameterMap();
            Iterator i = parameterMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                String key = (String) entry.getKey();
                // Only the first value of a repeated parameter is used.
                String value = ((String[]) entry.getValue())[0];

                // Only parameters with "__" after the first character are treated as permission
                // fields; any other request parameter is ignored. A key that starts with "__" is
                // skipped as well.
                if (key.indexOf("__") > 0) {
                    String cluster = getClusterFromUniqueName(key);
                    Resource resource = getResourceFromUniqueName(key);

                    // update the permission
                    try {
                        // if the value has not changed do not set it again
                        if (existingPermissionMap.containsKey(key) && existingPermissionMap.get(key).equals(new Integer(value))) {
                            continue;
                        }
                        // Writes the default-user-class level for this project, cluster and
                        // resource. A missing object or operation cluster is treated as a system
                        // error.
                        rbac.giveClusterToDefaultUserClass(getProjectData().key(), cluster, resource, new Integer(value), usk);
                    } catch (NoSuchObjectException noe) {
                        throw new SfSystemException(noe);
                    } catch (NoSuchOperationClusterException nocape) {
                        throw new SfSystemException(nocape);
                    }
                }
            }
            SessionMessages.addSessionMessage(request, "edit_default_access_application_permissions.success");
            // The success forward reopens the page on the default access tab.
            Map parameters = new HashMap();
            parameters.put("selectedTab", "defaultAccessPermissions");
            return (findForward(actionMapping, "success", parameters));
        } else {
            return (findForward(actionMapping, "edit"));
        }
    }

    private void addReleaseManagementClustersToMap(HttpServletRequest request, Map existingPermissionMap)
        throws RBACPermissionDeniedException {

        // get the Release Management application service
        RelMgmtApplicationService applicationService = ServiceUtil.getApplicationService();



        // get the clusters we are changing
        String viewCluster = "pkgmgmt_env_view";
        String adminCluster = "pkgmgmt_env_admin";
        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(adminCluster, existingPermissionMap);

        // get the clusters we are changing
        viewCluster = "pkgmgmt_pkg_view";
        adminCluster = "pkgmgmt_pkg_admin";
        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(adminCluster, existingPermissionMap);


        // add applications to the map
        List<ApplicationDO> applications = null;
        try {
            applications =
                applicationService.getAllApplicationDetailsForProject(getProjectKey().toString(), new UserSessionKey[]{getSessionKey()});
            request.setAttribute("applicationList", applications);

            boolean specifiedValue = addResourceRelMgmtToMap(applications,
                                                              viewCluster, adminCluster, "folder",
                                                              existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("applicationsSectionCollapse", Boolean.TRUE);
            }

        } catch (NoSuchObjectException noe) {
        } catch (InvalidProjectException nope) {
        } catch (PermissionDeniedException pde) {
            throw new RBACPermissionDeniedException(pde.getErrorMessage());
        }

    }




    /**
     * Returns display label -> level in insertion order. Because labels are the keys, two levels
     * that render the same label would collapse into one entry.
     */
    private Map getDefaultValueOptionMap(HttpServletRequest request, boolean createPermission) {

        // get the current access level of the current user
        int currentAccessLevel = getAccessControlService().getProjectAccessLevel(getProjectData().key(), new UserSessionKey[]{getSessionKey()});

        // populate the list of default value options
        Map defaultValueOptions = new LinkedHashMap();


        defaultValueOptions.put(MessageUtil.renderString(request, "RBAC", "defaultValueApplication_0"), new Integer("0"));
        // Level 0 is always listed first, followed by every level from the user's own project
        // access level up to 4. For example, a current level of 2 gives 0, 2, 3, 4. A current
        // level above 4 gives only 0. If the current level is 0, the second put reuses the same
        // label key, and LinkedHashMap keeps it in first place.
        for (int i = currentAccessLevel; i <= 4; i++) {

            // leave out the DEFAULT_USER_CLASS_ALL level for create permissions
            if (!(i == RBACConstants.DEFAULT_USER_CLASS_ALL.intValue() && createPermission)) {
                defaultValueOptions.put(MessageUtil.renderString(request, "RBAC", "defaultValueApplication_" + i), new Integer(i));
            }
        }
        return defaultValueOptions;
    }

    /**
     * Task groups get view entries only; no create cluster is passed.
     */
    private void addTaskMgrClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the TaskMgr service
        TaskService taskMgr = ServiceUtil.getTaskService();

        // get the cluster we are changing
        String viewCluster = "taskmgr_view";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);

        try {
            // add each TaskFolder to the map
            FolderPath rootFolder = TaskMgrApplication.getApplicationFolder(getProjectPath());
            TaskGroupList taskGroupList = taskMgr.listTaskGroups(rootFolder, new UserSessionKey[]{getSessionKey()});

            // Sort list
            DataListUtil.sortFolderListByTitle(taskGroupList);

            request.setAttribute("taskGroupList", taskGroupList);
            boolean specifiedValue = addResourceFoldersToMap(taskGroupList, viewCluster, null,
                                                             "taskGroup",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("taskMgrSectionCollapse", Boolean.TRUE);
            }
        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see TaskMgr clusters
        }
    }

    /**
     * Document folders are listed under the "root" folder and get view entries only, because
     * createCluster stays null.
     */
    private void addDocmanClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the cluster we are changing
        String viewCluster = "docman_view";
        String createCluster = null;

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);

        try {
            // add each Document Folder to the map
            FolderPath appFolder = DocManApplication.getApplicationFolder(getProjectPath());
            FolderPath rootFolder = new FolderPath(appFolder, "root");

            DocumentFolderList documentFolderList =
                ServiceUtil.getDocumentService().listDocumentFolders(rootFolder, null, false, new UserSessionKey[]{getSessionKey()});

            // Sort list
            DataListUtil.sortFolderListByTitle(documentFolderList);

            request.setAttribute("documentFolderList", documentFolderList);
            boolean specifiedValue = addResourceFoldersToMap(documentFolderList, viewCluster, createCluster, "folder",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("documentSectionCollapse", Boolean.TRUE);
            }

        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see Docman clusters
        } catch (SearchQuerySyntaxException sqse) {
            throw new SfSystemException(sqse);
        } catch (PermissionDeniedException pde) {
        }


    }


    /**
     * Wiki permissions exist only at the wildcard level; no per-page rows are added.
     */
    private void addWikiClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the cluster we are changing
        String viewCluster = "wiki_view";
        String createCluster = "wiki_create";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(createCluster, existingPermissionMap);
    }


    /**
     * Package rows use the resource name "package", unlike the "folder" used by most other
     * sections.
     */
    private void addFrsClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the frs service
        FrsService frs = ServiceUtil.getFrsService();

        // get the cluster we are changing
        String viewCluster = "frs_view";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);

        try {
            // add each Package to the map
            PackageList packageList = frs.listPackages(getProjectPath(), new UserSessionKey[]{getSessionKey()});

            // Sort list
            DataListUtil.sortFolderListByTitle(packageList);

            request.setAttribute("packageList", packageList);
            boolean specifiedValue = addResourceFoldersToMap(packageList, viewCluster, null, "package",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("frsSectionCollapse", Boolean.TRUE);
            }
        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see FRS clusters
        }catch ( PermissionDeniedException pde ){
        }
    }

    /**
     * NoSuchObjectException from this method propagates to protectedExecute. Unlike the other
     * lists, the tracker list is not sorted.
     */
    private void addTrackerClustersToMap(HttpServletRequest request, Map existingPermissionMap) throws NoSuchObjectException {

        // get the tracker service
        TrackerService tracker = ServiceUtil.getTrackerService();

        // get the clusters we are changing
        String viewCluster = "tracker_view";
        String createCluster = "tracker_create";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(createCluster, existingPermissionMap);

        try {
            // add each Tracker to the map
            TrackerList trackerList = tracker.listTrackers(getProjectKey(), new UserSessionKey[]{getSessionKey()});
            request.setAttribute("trackerList", trackerList);
            boolean specifiedValue = addResourceFoldersToMap(trackerList, viewCluster, createCluster, "folder",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("trackerSectionCollapse", Boolean.TRUE);
            }

        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see Tracker clusters
        }
    }

    private ForumList addDiscussionClustersToMap(HttpServletRequest request, Map existingPermissionMap) {
        ForumList privateForumList = new ForumList();
        // get the discussion service
        DiscussionService discussion = ServiceUtil.getDiscussionService();

        // get the clusters we are changing
        String viewCluster = "discussion_view";
        String createCluster = "discussion_participate";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(createCluster, existingPermissionMap);

        try {
            // Add each Forum to the map
            ForumList forumList = discussion.listForums(getProjectPath(), null, new UserSessionKey[]{getSessionKey()});
            // Separate private forums and sort the public ones
            ForumList publicForumList = new ForumList();
            // Splits forums into private and public before sorting. Only the public ones are added
            // to the map here; the private ones are returned to the caller.
            for (Object aForumList : forumList) {
                ForumRow forumRow = (ForumRow) aForumList;
                if (forumRow.getPrivateForum()) {
                    privateForumList.add(forumRow);
                } else {
                    publicForumList.add(forumRow);
                }
            }
            DataListUtil.sortFolderListByTitle(publicForumList);

            request.setAttribute("forumList", publicForumList);
            boolean specifiedValue = addResourceFoldersToMap(publicForumList, viewCluster, createCluster, "forum",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("forumSectionCollapse", Boolean.TRUE);
            }
        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see Discussion clusters
        } catch (SearchQuerySyntaxException sqse) {
            throw new SfSystemException(sqse);
        } catch (PermissionDeniedException pde) {
            throw new SfSystemException(pde);
        }
        // Returns an empty list, not null, when listing was denied, so the private forum pass can
        // always run.
        return privateForumList;
    }//addDiscussionClustersToMap

    private void addDiscussionPrivateForumClustersToMap(HttpServletRequest request, Map existingPermissionMap, ForumList privateForumList) {

        // get the discussion service
        DiscussionService discussion = ServiceUtil.getDiscussionService();

        // get the clusters we are changing
        String viewCluster = "discussion_private_view";
        String createCluster = "discussion_private_participate";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(createCluster, existingPermissionMap);

        // Sort list
        DataListUtil.sortFolderListByTitle(privateForumList);

        request.setAttribute("privateForumList", privateForumList);
        boolean specifiedValue = addResourceFoldersToMap(privateForumList, viewCluster, createCluster, "forum",
                                                         existingPermissionMap);
        // collapse the section if there are no levels specified
        if (!specifiedValue) {
            request.setAttribute("privateForumSectionCollapse", Boolean.TRUE);
        }
    }//addDiscussionPrivateForumClustersToMap

    /**
     * Repositories use scm_commit as the second cluster in place of a create cluster.
     */
    private void addScmClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the cluster we are changing
        String viewCluster = "scm_view";
        String commitCluster = "scm_commit";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
        addWildcardToMap(commitCluster, existingPermissionMap);

        try {
            // add each Repository to the map
            RepositoryList repositoryList = ServiceUtil.getScmService().listRepositories(getProjectPath(), new UserSessionKey[]{getSessionKey()});

            // Sort list
            DataListUtil.sortFolderListByTitle(repositoryList);

            request.setAttribute("repositoryList", repositoryList);
            boolean specifiedValue = addResourceFoldersToMap(repositoryList, viewCluster, commitCluster, "folder",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("scmSectionCollapse", Boolean.TRUE);
            }
        } catch (RBACPermissionDeniedException re) {
            // user does not have permissions to see SCM clusters
        }
    }

    private void addProjectPageClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the pageApp
        PageService pageApp = ServiceUtil.getPageService();

        // get the cluster we are changing
        String viewCluster = "page_view";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);

        // add the top-level folders to the map
        PageList pageList;
        try {
            pageList = pageApp.getTopLevelProjectPages(getProjectKey(), new UserSessionKey[]{getSessionKey()});
            // the first page is the project home page, which should be treated differently
            if (!pageList.isEmpty()) {
                // The first top-level page is the project home page. It is moved to its own
                // attribute and gets no per-resource map entry. The isEmpty check avoids removing
                // from an empty list.
                request.setAttribute("projectHomeRow", pageList.remove(0));
            }
            // Sort list
            DataListUtil.sortFolderListByTitle(pageList);

            request.setAttribute("pageList", pageList);
            boolean specifiedValue = addResourceFoldersToMap(pageList, viewCluster, null, "folder",
                                                             existingPermissionMap);
            // collapse the section if there are no levels specified
            if (!specifiedValue) {
                request.setAttribute("pageSectionCollapse", Boolean.TRUE);
            }
        } catch (NoSuchObjectException ne) {
            throw new SfSystemException(ne);
        }
    }

    /**
     * Project info has a wildcard entry only.
     */
    private void addProjectInfoClustersToMap(HttpServletRequest request, Map existingPermissionMap) {

        // get the cluster we are changing
        String viewCluster = "project_info";

        // first add the wildcard resource
        addWildcardToMap(viewCluster, existingPermissionMap);
    }

    /**
     * Same as addResourceFoldersToMap, but iterates applications and uses the admin cluster as the
     * optional second cluster. Returns true if any stored level is non-zero.
     */
    private boolean addResourceRelMgmtToMap(List<ApplicationDO> applicationList,
                                            String viewCluster, String adminCluster, String resourceName,
                                            Map existingPermissionMap) {
        // get the rbac service
        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey usk = getSessionKey();
        ProjectKey projectId = getProjectData().key();
        Resource resource;
        Integer level;

        // track all resources are set to none
        Integer noneSelected = new Integer(0);
        boolean specifiedValue = false;

        Iterator<ApplicationDO> applicationIterator = applicationList.iterator();
        while (applicationIterator.hasNext()) {
            ApplicationDO applicationDO = applicationIterator.next();
            resource = new Resource(resourceName, applicationDO.getPath().getFolderPathString());

            // add the view access level to the map
            level = rbac.getDefaultAccessLevel(projectId, viewCluster, resource, new UserSessionKey[]{usk});
            existingPermissionMap.put(createUniqueName(viewCluster, resource), level);
            // if not set to none, flag the value as specified (not an effective value)
            if (!level.equals(noneSelected)) {
                specifiedValue = true;
            }

            // add the admin access level to the map
            if (adminCluster != null) {
                level = rbac.getDefaultAccessLevel(projectId, adminCluster, resource, new UserSessionKey[]{usk});
                existingPermissionMap.put(createUniqueName(adminCluster, resource), level);
                // if not set to none, flag the value as specified (not an effective value)
                if (!level.equals(noneSelected)) {
                    specifiedValue = true;
                }
            }
        }

        return specifiedValue;
    }

    /**
     * For each folder, reads the default access level for the view cluster and, when createCluster
     * is not null, for the create cluster, storing each under its unique name. Returns true if any
     * level is non-zero, so a section where every resource is 0 (none) can be shown collapsed.
     */
    private boolean addResourceFoldersToMap(FolderList folderList, String viewCluster, String createCluster,
                                            String resourceName, Map existingPermissionMap) {
        // get the rbac service
        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey usk = getSessionKey();
        ProjectKey projectId = getProjectData().key();
        Resource resource;
        Integer level;

        // track all resources are set to none
        Integer noneSelected = new Integer(0);
        boolean specifiedValue = false;

        Iterator i = folderList.iterator();
        while (i.hasNext()) {
            FolderRow folderRow = (FolderRow) i.next();

            resource = new Resource(resourceName, folderRow.getPath().getFolderPathString());

            // add the view access level to the map
            level = rbac.getDefaultAccessLevel(projectId, viewCluster, resource, new UserSessionKey[]{usk});
            existingPermissionMap.put(createUniqueName(viewCluster, resource), level);

            // if not set to none, flag the value as specified (not an effective value)
            if (!level.equals(noneSelected)) {
                specifiedValue = true;
            }

            // add the create access level to the map
            if (createCluster != null) {
                level = rbac.getDefaultAccessLevel(projectId, createCluster, resource, new UserSessionKey[]{usk});
                existingPermissionMap.put(createUniqueName(createCluster, resource), level);
                // if not set to none, flag the value as specified (not an effective value)
                if (!level.equals(noneSelected)) {
                    specifiedValue = true;
                }
            }
        }
        return specifiedValue;
    }

    /**
     * Stores the level for the cluster on Resource.WILDCARD. This row is added before any
     * per-resource rows, so it exists even when the resource listing fails or is denied.
     */
    private void addWildcardToMap(String cluster, Map existingPermissionMap) {
        // get the rbac service
        RBACService rbac = ServiceUtil.getRBACService();

        Resource resource = Resource.WILDCARD;
        ProjectKey projectId = getProjectData().key();
        Integer level = rbac.getDefaultAccessLevel(projectId, cluster, resource, new UserSessionKey[]{getSessionKey()});
        existingPermissionMap.put(createUniqueName(cluster, resource), level);
    }

    /**
     * Builds the key shared by the form fields and existingPermissionMap as cluster + "__" +
     * resource name + "__" + resource value. The wildcard resource is written as
     * "wildcard__wildcard", so wiki_view on the wildcard becomes "wiki_view__wildcard__wildcard".
     * The parsers split on the first and last "__", so the cluster name and resource value must
     * not contain "__".
     */
    private String createUniqueName(String clusterName, Resource resource) {
        String resourceName;
        String resourceValue;
        if (resource.equals(Resource.WILDCARD)) {
            resourceName = "wildcard";
            resourceValue = "wildcard";
        } else {
            resourceName = resource.getResourceName();
            resourceValue = resource.getResourceValue();
        }
        return clusterName + "__" + resourceName + "__" + resourceValue;
    }

    /**
     * The cluster is everything before the first "__", which is why no cluster name here may
     * contain "__".
     */
    private String getClusterFromUniqueName(String name) {
        return name.substring(0, name.indexOf("__"));
    }

    /**
     * The resource name is the text between the first and last "__", and the value is everything
     * after the last one. A key needs two separators; with only one, the first and last positions
     * coincide and the substring bounds cross. "wildcard" in both parts maps back to
     * Resource.WILDCARD, so a real resource named "wildcard" with the value "wildcard" cannot be
     * told apart.
     */
    private Resource getResourceFromUniqueName(String name) {
        String resourceName = name.substring(name.indexOf("__") + "__".length(), name.lastIndexOf("__"));
        String resourceValue = name.substring(name.lastIndexOf("__") + "__".length());
        if ("wildcard".equals(resourceName) && "wildcard".equals(resourceValue)) {
            return Resource.WILDCARD;
        } else {
            return new Resource(resourceName, resourceValue);
        }
    }

    /**
     * Adds one row per integrated application. The cluster is "pluggable_" plus the permission's
     * guid, and the resource is a folder keyed by the project link guid. The title map gives the
     * page [application name, permission name] for each key. NoSuchObjectException is swallowed,
     * leaving neither attribute set.
     */
    private void addIntegratedApplicationClustersToMap(HttpServletRequest request, Map existingPermissionMap) throws RBACPermissionDeniedException {
        PluggableService pluggableComponent = ServiceUtil.getPluggableService();
        RBACService rbac = ServiceUtil.getRBACService();

        Map integratedApplicationTitleMap = new HashMap();
        String key, values[];
        Integer level;
        Resource resource;
        String clusterName;
        ProjectKey projectId = getProjectData().key();
        try {
            LinkPluggableComponentList<LinkPluggableComponentRow> pluggableComponentList =
                pluggableComponent.listPluggableComponents(projectId, new UserSessionKey[]{getSessionKey()});

            for (Iterator<LinkPluggableComponentRow> it = pluggableComponentList.iterator(); it.hasNext();) {
                LinkPluggableComponentRow row = it.next();

                // Get the homepage folder resource name and its cluster name, which must
                // be the same as the registered default access permission for this integrated application
                String integratedApplicationId = row.getId().getGuid();
                String linkId = row.getProjIntegratedAppId().getGuid();

                PluggablePermissionDO permissionDO =
                    pluggableComponent.getDefaultAccessPermissionView(integratedApplicationId, new UserSessionKey[]{getSessionKey()});
                // This cluster name must match the default access permission registered for the
                // integrated application, or the read below and any later write would target a
                // different cluster.
                clusterName = "pluggable_" + permissionDO.getId().getGuid();
                resource = new Resource("folder", linkId);

                // set the title of the application and the permission name
                key = createUniqueName(clusterName, resource);
                values = new String[]{row.getName(), permissionDO.getPermission()};
                integratedApplicationTitleMap.put(key, values);

                // set the access level of the permission
                level = rbac.getDefaultAccessLevel(projectId, clusterName, resource, new UserSessionKey[]{getSessionKey()});
                existingPermissionMap.put(key, level);
            }

            // this section is always collapsed
            request.setAttribute("integratedAppSectionCollapse", Boolean.TRUE);
            request.setAttribute("IntegratedApplicationTitleMap", integratedApplicationTitleMap);

        } catch (NoSuchObjectException nsoe) {
        }

    }
}
