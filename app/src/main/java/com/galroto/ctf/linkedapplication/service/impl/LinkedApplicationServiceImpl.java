/*
 * Singleton EJB that exposes linked-application operations through local and remote views and runs
 * every call through SessionInterceptor. Most methods hand their work to
 * LinkedApplicationHelperBean. CoreService resolves project paths and keys and deletes items.
 * CacheService holds each project's application list under the "LinkedAppCache" region, keyed by
 * project guid. Site-wide applications reuse the same project-level paths under a fixed site
 * project path.
 */
package com.galroto.ctf.linkedapplication.service.impl;

import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.model.Item;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.ejb.impl.LinkedApplicationHelperBean;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationServiceRemote;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(LinkedApplicationService.class)
@Remote(LinkedApplicationServiceRemote.class)
@DependsOn("core.jar#CacheServiceImpl")
@Interceptors(SessionInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class LinkedApplicationServiceImpl implements LinkedApplicationService {

    @Inject
    private LinkedApplicationHelperBean linkedApplicationHelper;

    @EJB
    private CoreService coreService;

    @EJB
    private CacheService cacheService;
    
    @Override
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId,
    		UserSessionKey... sessionKey) {
    	linkedApplicationHelper.enableApplication(projectId, rootFolderId);
    }

    @Override
    public LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title, String applicationUrl,
            StoredFileDO iconData, boolean ssoEnabled, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, ObjectAlreadyExistsException {
        // Defaults for the short form: type "iframe", visible true and no tool type.
        return createLinkedApplication(projectId, title, applicationUrl, "iframe", iconData, ssoEnabled,true,null);
    }

    @Override
    public LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title, String applicationUrl,
            StoredFileDO iconData, boolean ssoEnabled, boolean visible, String toolType, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, ObjectAlreadyExistsException {
        // The application type is still fixed to "iframe"; only visibility and tool type come from
        // the caller.
        return createLinkedApplication(projectId, title, applicationUrl, "iframe", iconData, ssoEnabled,visible,toolType);
    }

    /**
     * Shared by both public create methods and by createSiteLinkedApplication; it validates the
     * target project before the helper builds the application.
     */
    private LinkedApplicationDO createLinkedApplication(ProjectKey projectId, String title, String applicationUrl,
            String applicationType, StoredFileDO iconData, boolean ssoEnabled, boolean visibility, String toolType)
            throws NoSuchObjectException, RBACPermissionDeniedException, ObjectAlreadyExistsException {
        ProjectPath path = coreService.getProjectPath(projectId, new UserSessionKey[0]);
        // Project groups cannot hold linked applications
        if (path.isProjectGroup()) {
            // A project group is rejected as if the project did not exist, using the project's
            // guid as the message, so callers cannot tell a group from a missing project.
            throw new NoSuchObjectException(projectId.getGuid());
        }
        return linkedApplicationHelper.createLinkedApplication(projectId, title, applicationUrl,
                applicationType, iconData, ssoEnabled, visibility, toolType);
    }

    @Override
    public void editLinkedApplicationData(LinkedApplicationDO linkedApplicationDO, StoredFileDO iconData,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException,
            VersionMismatchException, FieldValueLengthException {
        linkedApplicationHelper.editLinkedApplicationData(linkedApplicationDO, iconData);
    }
    
    @Override
    public void editLinkedApplicationVisibility(Map<String, Boolean> linkedAppVisibilityMap,  UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException,
            VersionMismatchException, FieldValueLengthException {
        linkedApplicationHelper.editLinkedApplicationVisibility(linkedAppVisibilityMap);
    }

    @Override
    public LinkedApplicationDO getLinkedApplicationData(LinkedApplicationKey linkedApplicationKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        return linkedApplicationHelper.getLinkedApplicationData(linkedApplicationKey);
    }

    @Override
    public void setLinkedApplicationData(LinkedApplicationDO linkedApplicationDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException, VersionMismatchException, FieldValueLengthException {
        linkedApplicationHelper.setLinkedApplicationData(linkedApplicationDO, true);
    }

    @Override
    public void deleteLinkedApplication(LinkedApplicationKey linkedApplicationKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, VersionMismatchException {
        // Item data is read before deleteItem so that the owning project id is still known once
        // the item is gone.
        ItemDO itemData = coreService.getItemData(linkedApplicationKey, new UserSessionKey[0]);
        coreService.deleteItem(linkedApplicationKey);
        // Asks the helper to recompute display order for the rest of that project's applications
        // after the removal.
        linkedApplicationHelper.calculateDisplayOrder(itemData.getProjectId());
    }

    @Override
    public LinkedApplicationList listLinkedApplications(ProjectKey projectId, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {
        // A null result means a cache miss; any non-null entry is returned as-is without
        // reloading.
        LinkedApplicationList linkedAppList = (LinkedApplicationList) cacheService.getCachedObject("LinkedAppCache",
                projectId.getGuid());
        // Between the lookup and the put below there is no lock, so two concurrent callers can
        // both miss and load the list, and the later put replaces the earlier one.
        if (linkedAppList != null) {
            return linkedAppList;
        } else {
            linkedAppList = linkedApplicationHelper.listLinkedApplications(projectId);
            // No method in this class removes or refreshes this entry after a create, edit, delete
            // or reorder.
            cacheService.putCachedObject("LinkedAppCache", projectId.getGuid(), linkedAppList);
            return linkedAppList;
        }
    }

    @Override
    public StoredFileDO getLinkedApplicationIconData(LinkedApplicationKey linkedApplicationKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        return linkedApplicationHelper.getLinkedApplicationIconData(linkedApplicationKey);
    }

    @Override
    public void setLinkedApplicationDisplayOrder(ProjectKey projectKey, LinkedApplicationKey[] linkedAppKeys,
            UserSessionKey... sessionKey) {
        linkedApplicationHelper.setLinkedApplicationDisplayOrder(projectKey, linkedAppKeys);
    }

    @Override
    public LinkedApplicationDO createSiteLinkedApplication(String title, String applicationUrl, String applicationType,
            boolean singleSignonEnabled, UserSessionKey... sessionKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, ObjectAlreadyExistsException {
        // Site-wide applications belong to the project at a fixed site path, which is looked up on
        // every call.
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.SITE_LINKED_APPLICATIONS_BRANCH,
                new UserSessionKey[0]);
        // Unlike the project-level create methods, the caller chooses the type here; there is
        // never an icon, visibility is true and tool type is null.
        return createLinkedApplication(projectKey, title, applicationUrl, applicationType, null, singleSignonEnabled,true,null);
    }

    @Override
    public LinkedApplicationList listSiteLinkedApplications(UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException {
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.SITE_LINKED_APPLICATIONS_BRANCH,
                new UserSessionKey[0]);
        // Goes through the same cached listing, so the site list is cached under the site
        // project's guid.
        return listLinkedApplications(projectKey);
    }

    @Override
    public void prepareForDeleteLinkedApplication(Item item, boolean projectDeleteContext) {
        linkedApplicationHelper.prepareForDeleteLinkedApplication(item, projectDeleteContext);
    }
}
