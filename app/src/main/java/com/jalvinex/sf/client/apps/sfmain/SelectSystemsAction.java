/*
 * Handles the button pressed on the integrated systems list. Edit forwards to the edit page with
 * the first selected system id. Delete removes the first selected system, for a super user only.
 * Sync walks every selected system, synchronizing its users and each of its repositories, and then
 * also synchronizes the internal Subversion repositories. Sync progress is written into a
 * SynchronizeSystemProgress object held in the SFMAIN cache group, and its key is published as the
 * request attribute progressCacheKey. A failure during sync marks that object as failed and then
 * propagates, so the success marker is set only when every step returns normally.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.scm.service.ScmService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.preload.PreloadDefaultProject;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;
import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;
import com.jalvinex.sf.server.services.scm.RepositoryList;
import com.jalvinex.sf.server.services.scm.RepositoryRow;
import com.jalvinex.sf.server.services.scm.ScmLimitationException;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.IntegrationType;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectSystemsAction extends AbstractAction {

    public ActionForward protectedExecute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException {

        // check permissions for view integrated systems
        AccessControl.checkSiteWideGeneralPermission(
            request,
            IntegrationType.CATEGORY_VIEW.VIEW_SCM);

        ScmService scm = ServiceUtil.getScmService();
        UserSessionKey sessionKey = getSessionKey();

        // Viewing needs only the view permission checked above. Any submitted request also needs
        // the edit permission, and it is checked before any branch can change data.
        if (isSubmitted()) {
            // check permissions for edit integrated systems
            AccessControl.checkSiteWideGeneralPermission(
                request,
                IntegrationType.CATEGORY_EDIT.EDIT_SCM);
        }

        String submitValue = getSubmittedValue();
        // Holds the ids of the rows selected in the list. Edit and delete use only index 0, while
        // sync iterates over every entry in submission order.
        String[] selectList = ListSelectUtil.getSelectedItems(request);

        // Runs before the branch is chosen, so a progress object is found or created, and its key
        // is set on the request, for every submit value and not just sync.
        SynchronizeSystemProgress updateProgress = initializeProgressBar(
            request);

        if ("edit".equals(submitValue)) {
            Map params = new HashMap();
            params.put("systemId", selectList[0]);
            return findForward(mapping, "edit", params);
        }
        else if ("delete".equals(submitValue)) {
            // On top of the edit permission, deletion demands super user status. Any other user
            // gets RBACPermissionDeniedException before the integration service is called.
            if (!isSuperUser()) {
                throw new RBACPermissionDeniedException("Only site-admin " +
                    "are allowed to delete scm integrations");
            }

            ServiceUtil.getIntegrationService().deleteExternalSystem(
                new ExternalSystemKey(selectList[0]),
                new UserSessionKey[] { sessionKey });
            SessionMessages.addSessionMessage(
                request,
                "list_systems.delete.message.success");
            return findForward(mapping, "list");
        }
        else if ("sync".equals(submitValue)) {
            for (int i = 0; i < selectList.length; i++) {
                ExternalSystemKey systemId = new ExternalSystemKey(
                    selectList[i]);
                ExternalSystemDO systemDO;
                // A selected id that no longer resolves is reported as a session message with the
                // id as its argument. The loop then moves on to the next selection instead of
                // failing the whole sync.
                try {
                    systemDO = ServiceUtil.getIntegrationService()
                        .getExternalSystemData(
                            systemId,
                            new UserSessionKey[] { sessionKey });
                }
                catch (NoSuchObjectException e) {
                    SessionMessages.addSessionMessage(
                        request,
                        "message.integrated_systems.synchronize.systemNotFound.error",
                        new Object[] {selectList[i]});
                    continue;
                }
                updateProgress.addMessage(
                    "synchronize_system_progress.message.starting",
                    new String[] {systemDO.getTitle() });

                String adapterCategory = systemDO.getAdapterCategory();
                // Only an adapter category of exactly SCM is accepted. Any other category throws
                // SfSystemException, which leaves the systems after it unsynchronized and this
                // progress object without a completion state from this branch.
                if (!"SCM".equals(adapterCategory)) {
                    throw new SfSystemException(
                        "Unexpected adapter for system [" + selectList[i]
                            + "]: adapter category: [" + adapterCategory + "]");
                }
                String adapterName = systemDO.getAdapterName();
                // Adapters named UNMANAGED_CVS or SCM Adapter skip synchronization and fall to the
                // not managed branch below. Every other adapter name gets a user sync followed by
                // a sync of each repository.
                if (!adapterName.equals("UNMANAGED_CVS")
                    && !adapterName.equals("SCM Adapter")) {
                    updateProgress.addMessage(
                        "synchronize_system_progress.starting_user_sync",
                        null);
                    // The flag records a failure without catching it. If synchronizeExternalSystem
                    // throws anything, completedUserUpdate stays false, the finally block marks
                    // the progress as failed, and the original exception still propagates.
                    boolean completedUserUpdate = false;
                    try {
                        scm.synchronizeExternalSystem(
                            systemId,
                            new UserSessionKey[] { sessionKey });
                        completedUserUpdate = true;
                    }
                    finally {
                        if (!completedUserUpdate) {
                            updateProgress.setCompletedWithError(
                                "synchronize_system_progress.failed_user_sync",
                                null);
                        }
                    }
                    RepositoryList repositories = scm.listRepositories(
                        systemId,
                        new UserSessionKey[] { sessionKey });
                    for (Iterator iterator = repositories.iterator(); iterator
                        .hasNext();) {
                        RepositoryRow row = (RepositoryRow) iterator.next();
                        String[] repoArgs = { row.getTitle() };
                        updateProgress.addMessage(
                            "synchronize_system_progress.starting_repository",
                            repoArgs);
                        boolean completedSync = false;
                        try {
                            scm.synchronizeRepository(
                                systemId,
                                (RepositoryKey) row.getId(),
                                new UserSessionKey[] { sessionKey });
                            completedSync = true;
                        }
                        catch (ScmLimitationException e) {
                            // A limitation failure is reported with the repository title and the
                            // exception message, then wrapped so that it stops the whole sync.
                            updateProgress.setCompletedWithError(
                                "synchronize_system_progress.failed_repository",
                                new String[] { row.getTitle(), e.getMessage()});
                            throw new SfSystemException(e);
                        }
                        finally {
                            // The isCompleted test keeps the specific message set in the catch
                            // above. After a ScmLimitationException the progress is already
                            // complete, so only other exceptions get the generic unknown failure
                            // message naming the repository.
                            if (!completedSync
                                && !updateProgress.isCompleted()) {
                                updateProgress.setCompletedWithError(
                                    "synchronize_system_progress.unknown_repository_failure",
                                    repoArgs);
                            }
                        }
                    }
                    // Reached only when the user sync and every repository sync of this system
                    // returned normally.
                    SessionMessages.addSessionMessage(
                        request,
                        "message.integrated_systems.synchronize.success",
                        new Object[] {systemDO.getTitle()});
                }
                else {
                    SessionMessages.addSessionMessage(
                        request,
                        "message.integrated_systems.synchronize.notManaged",
                        new Object[] {systemDO.getTitle()});

                    // Not managed systems are reported both as a session message and as a progress
                    // line, but nothing is synchronized for them.
                    updateProgress.addMessage(
                        "message.integrated_systems.synchronize.notManaged",
                        new String[] { systemDO.getTitle()});
                }
            }
            // Runs after all selected systems, even when every selection was skipped, not found or
            // not managed.
            synchronizeInternalRepositories(updateProgress);
            // Recorded last, so any exception thrown earlier leaves the progress object in its
            // error state or incomplete.
            updateProgress.setCompletedSuccessfully(
                "synchronize_system_progress.completed_successfully");
            return findForward(mapping, "list");
        }
        else {
            // Any submit value other than edit, delete or sync is rejected.
            throw new SfSystemException("Invalid page submit value");
        }
    }

    /**
     * If the request names a cached SynchronizeSystemProgress, use that
     * object (creating and caching one under that key if it is missing).
     * Otherwise, create and cache a new one.
     */
    private SynchronizeSystemProgress initializeProgressBar(
        HttpServletRequest request) {
        String progressCacheKey = request.getParameter(
            "synchronizeSystemProgressGuid");
        SynchronizeSystemProgress updateProgress;
        // A missing or empty guid means a fresh progress object. The key returned by storeObject
        // becomes the one published on the request.
        if (progressCacheKey == null || "".equals(progressCacheKey)) {
            updateProgress = new SynchronizeSystemProgress();
            progressCacheKey = CacheManager.storeObject(
                CacheGroup.SFMAIN,
                request,
                updateProgress);
        }
        else {
            updateProgress = (SynchronizeSystemProgress) CacheManager
                .getObject(CacheGroup.SFMAIN, request, progressCacheKey);
            // A guid that finds nothing in the cache gets a new object stored under that same
            // guid, so later lookups with this guid find it.
            if (updateProgress == null) {
                updateProgress = new SynchronizeSystemProgress();
                CacheManager.storeObject(
                    CacheGroup.SFMAIN,
                    request,
                    progressCacheKey,
                    updateProgress);
            }
        }
        // Publishes the key actually used, whether generated or taken from the request, so the
        // forwarded view can read it.
        request.setAttribute("progressCacheKey", progressCacheKey);
        return updateProgress;
    }

    /**
     * Synchronizes the repositories of the internal Subversion system.
     */
    private void synchronizeInternalRepositories(
        SynchronizeSystemProgress updateProgress) {
        // The internal system key comes from PreloadDefaultProject built with the current session
        // key. Every repository of that system is then synchronized in iteration order, without
        // the per-repository starting messages used for selected systems.
        PreloadDefaultProject preloadProject = new PreloadDefaultProject(
            getSessionKey());
        ExternalSystemKey scmInternal = null;
        try {
            ScmService scm = ServiceUtil.getScmService();
            scmInternal = preloadProject
                .getSubversionSystemKey(false);
            RepositoryList repositories = scm.listRepositories(
                scmInternal,
                new UserSessionKey[] { getSessionKey()});

            for (Iterator iterator = repositories.iterator(); iterator
                .hasNext();) {
                RepositoryRow row = (RepositoryRow) iterator.next();
                // Same flag pattern as the per-system loop. A failure marks the progress with the
                // unknown failure message unless the progress is already complete, and the
                // exception still propagates.
                boolean completedSync = false;
                try {
                    scm.synchronizeRepository(
                        scmInternal,
                        (RepositoryKey) row.getId(),
                        new UserSessionKey[] {getSessionKey()});
                    completedSync = true;
                }
                catch (ScmLimitationException e) {
                    // Unlike the per-system loop, no specific message is set here. The finally
                    // block therefore records a limitation failure as an unknown repository
                    // failure.
                    throw new SfSystemException(e);
                }
                finally {
                    if (!completedSync && !updateProgress.isCompleted()) {
                        updateProgress.setCompletedWithError(
                            "synchronize_system_progress.unknown_repository_failure",
                            new String[] {row.getTitle() });
                    }
                }
            }
        }
        catch (ExternalSystemInvalidException e) {
            // Each checked exception caught here is rethrown unchecked, so the caller never
            // reaches its success marker.
            throw new SfSystemException(e);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch (RBACPermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }
}
