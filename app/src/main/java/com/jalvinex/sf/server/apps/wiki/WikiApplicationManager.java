package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.wiki.service.WikiService;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.util.HashSet;
import java.util.Set;


/**
 * Application Manager interface to wiki application
 */
public class WikiApplicationManager extends ApplicationManager {

    public static final String APPLICATION_NAME = "wiki";

    private static Logger smLogger = Logger.getLogger(WikiApplicationManager.class);

    public void initialize(ApplicationMetaData applicationMetaData) throws SfApplicationException {
        super.initialize(applicationMetaData);
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#enableApplication(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.FolderKey, boolean)
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean copyVersioningLineage) {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Wiki: enableApplication()");
        }

        // check to see if we should create home page. Don't do it if:
        //   1. project template having content and dependency lineage
        //   2. newly created project group

        boolean isProjectGroup = false;
        try {
            CoreService cs = ServiceUtil.getCoreService();
            // No user sessions are passed. A missing project falls through to the catch and counts
            // as not a project group.
            isProjectGroup = cs.getProjectPath(projectId, new UserSessionKey[0]).isProjectGroup();
        } catch (NoSuchObjectException ex) {
            // treated as not being a project group
        }

        WikiHelperLocal helper = getWikiHelperLocal();
        // The home page is created only when no lineage is copied and the project is not a project
        // group. For example, copyVersioningLineage=false and isProjectGroup=true gives false.
        boolean createHomePage = !(copyVersioningLineage || isProjectGroup);
        helper.initialize(projectId, rootFolderId, createHomePage);

        // set the flag to copy application-level folders before the wiki pages are created
        // make sure everything between here and there is transactionally safe!
        mCopyApplicationLevelFolderToObjectsMap = true;
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#getVersionedObjectKey(com.jalvinex.sf.server.types.VersionedObject)
     */
    public ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchVersionedObjectException {
        WikiService wikiService = ServiceUtil.getWikiService();
        // Called with no user sessions. Denial becomes a not-found error, so callers cannot tell a
        // hidden object from a missing one.
        try {
            return wikiService.getVersionedObjectKey(versionedObject, new UserSessionKey[0]);
        } catch (PermissionDeniedException pde) {
            // don't reveal we were denied, just state that we can't find it
            throw new NoSuchVersionedObjectException(versionedObject);
        }
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#getVersionedObject(com.jalvinex.sf.server.types.ObjectKey)
     */
    public VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException {
        WikiService wikiService = ServiceUtil.getWikiService();
        try {
            return wikiService.getVersionedObject(objectKey, new UserSessionKey[0]);
        } catch (PermissionDeniedException pde) {
            // don't reveal we were denied, just state that we can't find it
            throw new NoSuchObjectException(objectKey.getGuid());
        }
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#validateObject(com.jalvinex.sf.server.types.ObjectKey)
     */
    public void validateObject(ObjectKey objectKey) throws NoSuchObjectException {
        WikiService wikiService = ServiceUtil.getWikiService();
        // Only page-version keys get the wiki check plus the versioned-object lookup. Every other
        // key type goes to the base validation.
        if (objectKey instanceof WikiPageVersionKey) {
            try {
                wikiService.validateWikiPageVersion((WikiPageVersionKey) objectKey, new UserSessionKey[0]);
            } catch (PermissionDeniedException pde) {
                // don't reveal we were denied, just make cause of complaint that we can't find it
                throw new NoSuchObjectException(objectKey.getGuid());
            }
            // do the same check over at the ContentRepository.  This may be moot... but it is better to be safe.
            // if either this call or the previous one fails an exception is thrown by the method
            getVersionedObject(objectKey);
        } else {
            super.validateObject(objectKey);
        }
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#deleteApplicationFolder(com.galroto.ctf.core.IFolder, boolean)
     */
    public void deleteApplicationFolder(IFolder ifp, boolean projectDeleteContext) {
        CoreService cs = ServiceUtil.getCoreService();
        // The folder must resolve to a WikiAppFolderKey. Any other key type ends in an unchecked
        // SfSystemException.
        FolderKey folderKey = cs.getFolderKey(ifp);

        // Only project deletion dismantles page links. A plain folder delete does nothing here.
        if (folderKey instanceof WikiAppFolderKey) {
            if (projectDeleteContext) {
                // In the project delete scenario we dismantle the connections between wiki pages
                getWikiHelperLocal().prepareForDeleteWikiApp(folderKey, projectDeleteContext);
            }
            // if not project delete, we assume the folder is empty
            // and there is no need to bother with any references

        } else {
            throw new SfSystemException(); // should never happen since the folder exists.
        }

    }

    public void deleteApplicationObjectAttachment(AttachmentDO attachment) {
        // no-op for wiki
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#deleteApplicationItem(com.galroto.ctf.core.IItem, boolean)
     */
    public void deleteApplicationItem(IItem item, boolean projectDeleteContext) {
        // The helper gets the delete-context flag unchanged, for both project deletion and single
        // page deletion.
        getWikiHelperLocal().prepareForDeleteWikiPage(item, projectDeleteContext);
    }


    public void moveApplicationItem(ItemKey movedObjectKey, FolderKey destinationFolderKey) throws SfApplicationException {
        // Always fails with an unchecked exception, not with the declared SfApplicationException.
        throw new SfSystemException(); // moving wiki items is not supported
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#copyApplicationItems(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.ProjectKey)
     */
    public void copyApplicationItems(ProjectKey sourceProjectId, ProjectKey destProjectId) throws NoSuchObjectException,
            RBACPermissionDeniedException, ApplicationTemplatingException {
        // NoSuchObjectException and RBACPermissionDeniedException propagate unchanged. Everything
        // else is wrapped in ApplicationTemplatingException, including
        // ObjectAlreadyExistsException, IOException and unchecked exceptions. The specific catches
        // must stay ahead of catch Exception, or they would be wrapped too.
        try {
            getWikiHelperLocal().copyApplicationItems(sourceProjectId, destProjectId);
        } catch (NoSuchObjectException e) {
            throw e;
        } catch (RBACPermissionDeniedException e) {
            throw e;
        } catch (ObjectAlreadyExistsException e) {
            throw new ApplicationTemplatingException(e);
        } catch (Exception e) {
            throw new ApplicationTemplatingException(e);
        }

    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#copyApplicationSettings(com.jalvinex.sf.server.types.ProjectKey,
     *      com.jalvinex.sf.server.types.ProjectKey)
     */
    public void copyApplicationSettings(ProjectKey sourceProjectId, ProjectKey destProjectId) throws NoSuchObjectException,
            RBACPermissionDeniedException, ApplicationTemplatingException {
        // Unlike copyApplicationItems, exceptions from the helper propagate here without any
        // wrapping.
        getWikiHelperLocal().copyApplicationSettings(sourceProjectId, destProjectId);
    }


    /**
     * Looks the bean up through ServiceUtilRestrictedIF. A naming failure becomes an unchecked
     * SfSystemException.
     */
    private WikiHelperLocal getWikiHelperLocal() {
        return (WikiHelperLocal) ServiceUtilRestrictedIF.lookupService(WikiHelperLocal.GLOBAL_JNDI_NAME);
    }

    /**
     * Builds a new mutable set on each call, so a caller that changes it does not affect other
     * callers.
     */
    public Set< LicenseType > getRequiredLicenseSet() {
        Set< LicenseType > requiredLicenseSet = new HashSet<LicenseType>();
        requiredLicenseSet.add( LicenseType.ALM );
        requiredLicenseSet.add( LicenseType.SCM );
        requiredLicenseSet.add( LicenseType.COLLABORATION );
        return requiredLicenseSet;
    }
}
