/*
 * Fills request attributes for a Tiles page that shows a project's default access permissions per
 * user class. perform reads the project's access level, looks up four user-class roles at the
 * project path, and lists resource clusters for each class the level admits, plus the member class
 * in every case. putResourcesIntoMap gathers folder titles and integrated-application names from
 * each cluster map into two shared lookup maps. removeDuplicatesFromClusters then trims the
 * cluster maps so a resource already listed under an earlier class is not listed again under a
 * later one. All results reach the page only as request attributes.
 */
package com.jalvinex.sf.client.apps.rbac;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class DefaultAccessPermissionsController implements Controller {
    public DefaultAccessPermissionsController() {
    }

    /**
     * Runs the steps in a fixed order: visibility flags, project lookup, access level, roles,
     * clusters, title maps, then de-duplication. It returns nothing; its only output is request
     * attributes.
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response, ServletContext servletContext)
        throws ServletException, IOException {
        RBACService rbac = ServiceUtil.getRBACService();

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        boolean isSuperUser = SessionManager.getUserData(request).getIsSuperUser();

        ConfigurationDO config = SfConfiguration.getConfiguration();

        // In hosted mode the access-level page is hidden unless the user is both logged in and a
        // superuser.
        if (config.getIsHostedMode()) {
            if (!SessionManager.isLoggedIn(request.getSession()) ||
                    !isSuperUser) {
                request.setAttribute("skipProjectAccessLevelPage", Boolean.TRUE);
            }
        }

        // Outside that check, a non-superuser also loses the page when the configuration makes
        // project access uneditable. The flag is only ever set to TRUE here, never cleared.
        if (!isSuperUser && !config.getProjectAccessEditable()) {
            request.setAttribute("skipProjectAccessLevelPage", Boolean.TRUE);
        }

        ProjectDO projectData;

        // Get the access level of this project
        try {
            // A missing project is rethrown as SfSystemException, so it surfaces as a system error
            // rather than a page message.
            projectData = getCoreService().getProjectData(RequestUtil.getProjectKey(request),
                                                            new UserSessionKey[] {sessionKey});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        Integer accessLevel = getAccessControlService().getProjectAccessLevel(
            projectData.key(), new UserSessionKey[] {sessionKey});
        // The raw access level is exposed to the page under this attribute name, and it drives
        // which cluster maps are fetched below.
        request.setAttribute("Project_view_view", accessLevel);

        RoleDO allRole = rbac.getUserClassRole(projectData.getPath(), RBACConstants.DEFAULT_USER_CLASS_ALL, new UserSessionKey[] {sessionKey});
        RoleDO authenticatedRole = rbac.getUserClassRole(projectData.getPath(), RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED, new UserSessionKey[] {sessionKey});
        RoleDO unrestrictedRole = rbac.getUserClassRole(projectData.getPath(), RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED, new UserSessionKey[] {sessionKey});
        RoleDO memberRole = rbac.getUserClassRole(projectData.getPath(), RBACConstants.DEFAULT_USER_CLASS_MEMBER, new UserSessionKey[] {sessionKey});

        // Put the resources into the appropriate Maps based on the accessLevel
        Map pathTitleMap = new HashMap();
        Map integratedApplicationTitleMap = new HashMap();

        // These stay null when the access level skips their class, and they are passed to the page
        // as null.
        Map allClusters = null;
        Map authenticatedClusters = null;
        Map unrestrictedClusters = null;

        // The three tests are separate ifs, not else-if, so one level can fetch several classes.
        // The first needs equality; the others use <=. For a level equal to
        // DEFAULT_USER_CLASS_AUTHENTICATED, the first test fails and the second passes; the third
        // also passes whenever that constant is at most DEFAULT_USER_CLASS_UNRESTRICTED.
        if (accessLevel.intValue() == RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()) {
            allClusters = rbac.listClusters(allRole.key(), true, new UserSessionKey[] {sessionKey});
            putResourcesIntoMap(request, allClusters, pathTitleMap, integratedApplicationTitleMap);
        } if (accessLevel.intValue() <= RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED.intValue()) {
            authenticatedClusters = rbac.listClusters(authenticatedRole.key(), true, new UserSessionKey[] {sessionKey});
            putResourcesIntoMap(request, authenticatedClusters, pathTitleMap, integratedApplicationTitleMap);
        } if (accessLevel.intValue() <= RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.intValue()) {
            unrestrictedClusters = rbac.listClusters(unrestrictedRole.key(), true, new UserSessionKey[] {sessionKey});
            putResourcesIntoMap(request, unrestrictedClusters, pathTitleMap, integratedApplicationTitleMap);
        }
        // Member clusters are fetched at every access level, so this map is never left null.
        Map memberClusters = rbac.listClusters(memberRole.key(), true, new UserSessionKey[] {sessionKey});
        putResourcesIntoMap(request, memberClusters, pathTitleMap, integratedApplicationTitleMap);

        // This runs after the title maps are filled, so pathTitleMap and
        // integratedApplicationTitleMap keep entries for resources that are removed here from a
        // later class.
        removeDuplicatesFromClusters(allClusters, authenticatedClusters, unrestrictedClusters, memberClusters);

        // Pass the folder paths and the set of resources permissions applies to
        request.setAttribute("allClusters", allClusters);
        request.setAttribute("authenticatedClusters", authenticatedClusters);
        request.setAttribute("unrestrictedClusters", unrestrictedClusters);
        request.setAttribute("memberClusters", memberClusters);
        request.setAttribute("pathTitleMap", pathTitleMap);
        request.setAttribute("integratedApplicationTitleMap", integratedApplicationTitleMap);
    }

    /**
     * Works in the order all, authenticated, unrestricted, member. Each resource found under a key
     * in an earlier map is removed from the set under the same key in every later map. The sets
     * are changed in place, and removal depends on Resource equality. A null map is skipped as a
     * source.
     */
    private void removeDuplicatesFromClusters(Map allClusters,  Map authenticatedClusters, Map unrestrictedClusters, Map memberClusters) {
        if (allClusters != null) {
            for (Iterator i = allClusters.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Set resources = (Set) entry.getValue();
                for (Iterator j = resources.iterator(); j.hasNext();) {
                    Resource resource = (Resource) j.next();

                    ((Set) authenticatedClusters.get(entry.getKey())).remove(resource);
                    ((Set) unrestrictedClusters.get(entry.getKey())).remove(resource);
                    ((Set) memberClusters.get(entry.getKey())).remove(resource);
                }
            }
        }

        if (authenticatedClusters != null) {
            for (Iterator i = authenticatedClusters.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Set resources = (Set) entry.getValue();
                for (Iterator j = resources.iterator(); j.hasNext();) {
                    Resource resource = (Resource) j.next();

                    ((Set) unrestrictedClusters.get(entry.getKey())).remove(resource);
                    ((Set) memberClusters.get(entry.getKey())).remove(resource);
                }
            }
        }

        if (unrestrictedClusters != null) {
            for (Iterator i = unrestrictedClusters.entrySet().iterator(); i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                Set resources = (Set) entry.getValue();
                for (Iterator j = resources.iterator(); j.hasNext();) {
                    Resource resource = (Resource) j.next();

                    ((Set) memberClusters.get(entry.getKey())).remove(resource);
                }
            }
        }
    }

    /**
     * Only resources whose name is in Resource.FOLDER_RESOURCE_NAMES are used. Each is resolved to
     * a folder under the request's project path, and its title is stored by resource value.
     * Repeated values across clusters overwrite with a title derived the same way.
     */
    private void putResourcesIntoMap(HttpServletRequest request, Map clusters, Map pathTitleMap, Map integratedApplicationTitleMap) {

        PluggableService pluggableComponent = ServiceUtil.getPluggableService();

        for (Iterator i = clusters.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();
            Set resources = (Set) entry.getValue();
            // Get all of the resources
            for (Iterator j = resources.iterator(); j.hasNext();) {
                Resource resource = (Resource) j.next();
                // We only are interested in folders
                if (Resource.FOLDER_RESOURCE_NAMES.contains(resource.getResourceName())) {
                // The resource value is taken as a folder path relative to the current project.
                FolderPath folderPath = new FolderPath(RequestUtil.getProjectPath(request), resource.getResourceValue());
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
                // The folder key and folder data are looked up once per resource, with no caching
                // between resources or calls.
                FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] {sessionKey});
                // See if we have a pluggable component to lookup
                FolderDO folderData;
                try {
                    folderData = getCoreService().getFolderData(folderKey,
                                                                    new UserSessionKey[] {sessionKey});
                } catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }
                String folderTitle = folderData.getTitle();
                String resourceValue = resource.getResourceValue();
                // Only an exact title match marks a folder as holding pluggable applications.
                if (folderTitle.equals("Pluggable_Applications")) {
                    String iaName = null;
                    String permissionName = null;
                    // A NoSuchObjectException from any of the three lookups stops the chain, which
                    // can leave iaName set while permissionName stays null. The check below then
                    // skips the entry.
                    try {
                        iaName = pluggableComponent.getProjectIntegratedAppName(new LinkPluggableComponentFolderKey(resourceValue), new UserSessionKey[] {sessionKey});
                        String integratedApplicationId = pluggableComponent.findIntegratedAppIdByLinkId(resourceValue, new UserSessionKey[] {sessionKey});
                        permissionName = pluggableComponent.getDefaultAccessPermissionView(integratedApplicationId, new UserSessionKey[] {sessionKey}).getPermission();
                    } catch (NoSuchObjectException e) {
                        // do nothing
                    }

                    // The first complete entry for a resource value wins. The stored array holds
                    // the application name first and the permission name second.
                    if (!integratedApplicationTitleMap.containsKey(resourceValue) &&
                            (iaName != null) &&
                            (permissionName!= null)) {
                        integratedApplicationTitleMap.put(resourceValue, new String[] {iaName, permissionName});
                    }
                }
                // Every folder resource gets a title entry, pluggable-application folders
                // included.
                pathTitleMap.put(resourceValue, folderTitle);
                }
            }
        }
    }

    /**
     * Fetches the service from ServiceUtil on every call rather than holding it in a field.
     */
    private static CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

    private static AccessControlService getAccessControlService() {
        return ServiceUtil.getAccessControlService();
    }
}
