/*
 * Each method maps one step of the application lifecycle onto tracker code. Enabling initializes
 * the tracker service for the project's root folder and sets the inherited flag
 * mCopyApplicationLevelFolderToObjectsMap. Template copying and tracker deletion go to a
 * TrackerHelper that is looked up through JNDI on every call. Artifact and attachment deletion use
 * an ArtifactHelperBean that is obtained from CDI and destroyed after each call. The class holds
 * no state of its own, so nothing is cached between calls.
 */
package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.artifact.ejb.impl.ArtifactHelperBean;
import com.galroto.ctf.tracker.ejb.TrackerHelper;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerAppFolderKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * The application manager of the tracker application: it sets the tracker application folder up
 * in a project, copies trackers from a template project and prepares trackers and artifacts for
 * deletion, through the tracker service and the tracker and artifact helpers.
 */
public class TrackerApplicationManager extends ApplicationManager {

    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
        // The empty UserSessionKey array passes no sessions to initialize.
        ServiceUtil.getTrackerService().initialize(projectId, rootFolderId, new UserSessionKey[0]);
        // The flag stays true after this call; nothing in this class resets it.
        mCopyApplicationLevelFolderToObjectsMap = true;
    }

    public void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        getTrackerHelper().copyApplicationFolders(sourceProjectKey, targetProjectKey);
    }

    public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
        // The two declared checked exceptions are rethrown unchanged. Any other exception, runtime
        // ones included, is wrapped in ApplicationTemplatingException. The generic catch must stay
        // last, or it would swallow the two specific cases.
        try {
            getTrackerHelper().copyApplicationSettings(sourceProjectKey, targetProjectKey);
        } catch (NoSuchObjectException e) {
            throw e;
        } catch (RBACPermissionDeniedException e) {
            throw e;
        } catch (Exception e) {
            throw new ApplicationTemplatingException(e);
        }
    }

    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        getTrackerHelper().copyApplicationItems(sourceProjectKey, targetProjectKey);
    }

    public void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
        throws NoSuchObjectException, RBACPermissionDeniedException {
        getTrackerHelper().reconcileApplicationData(sourceProjectKey, targetProjectKey);
    }

    public void deleteApplicationFolder(IFolder folder, boolean projectDeleteContext) {
        CoreService coreService = ServiceUtil.getCoreService();
        FolderKey key = coreService.getFolderKey(folder);
        // Only a tracker needs preparation before deletion. The tracker application folder itself
        // passes without any action, and any other key type throws SfSystemException without a
        // message.
        if (key instanceof TrackerKey) {
            getTrackerHelper().prepareForDeleteTracker((TrackerKey) key, projectDeleteContext);
        } else if (!(key instanceof TrackerAppFolderKey)) {
            throw new SfSystemException();
        }
    }

    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
        // A fresh bean is obtained on each call. Destroying it in finally releases it even when
        // the preparation throws.
        Instance<ArtifactHelperBean> helper = CDI.current().select(ArtifactHelperBean.class);
        ArtifactHelperBean artifactHelper = helper.get();
        try {
            artifactHelper.prepareForDeleteArtifact(item, projectDeleteContext);
        } finally {
            helper.destroy(artifactHelper);
        }
    }

    public void deleteApplicationObjectAttachment(AttachmentDO attachment) {
        // This follows the same obtain-and-destroy pattern as deleteApplicationItem, but for an
        // attachment.
        Instance<ArtifactHelperBean> helper = CDI.current().select(ArtifactHelperBean.class);
        ArtifactHelperBean artifactHelper = helper.get();
        try {
            artifactHelper.prepareForDeleteArtifactAttachment(attachment);
        } finally {
            helper.destroy(artifactHelper);
        }
    }

    /**
     * A new set is built on each call, so a caller that changes it does not affect other callers.
     * The set always holds exactly ALM and TRACKERS.
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        Set<LicenseType> requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.TRACKERS);
        return requiredLicenseSet;
    }

    private TrackerHelper getTrackerHelper() {
        try {
            // The helper is looked up again on each call. The context is closed in the inner
            // finally whether or not the lookup succeeds.
            InitialContext ctx = new InitialContext();
            try {
                return (TrackerHelper) ctx.lookup(TrackerHelper.LOCAL_JNDI_NAME);
            } finally {
                ctx.close();
            }
        } catch (NamingException e) {
            throw new SfSystemException(e);
        }
    }
}
