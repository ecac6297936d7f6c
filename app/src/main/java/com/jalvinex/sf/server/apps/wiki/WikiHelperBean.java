/*
 * Manages a project's wiki pages as a stateless EJB: it creates pages and their file-backed
 * versions through the wiki DAOs, and builds WikiPageDO views that join core item data with one
 * version's comment, author and stored file. Writes follow a common order: capture the old state,
 * change the item, page and attachments, rebuild the new state, then fire an ItemEvent or
 * FolderEvent. Reference rows, one per linked name, are rebuilt from a page's parsed source and
 * drive the back-link and attachment queries. A per-project set of page names in WikiCache is
 * filled on demand and dropped whenever a page is created or prepared for deletion. Copying
 * between projects duplicates every page's content file and its attachments, then records an
 * old-to-new id map.
 */
package com.jalvinex.sf.server.apps.wiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.tf.server.apps.wiki.dao.WikiDAO;
import com.galroto.tf.server.apps.wiki.dao.WikiPageReferenceDAO;
import com.galroto.tf.server.apps.wiki.dao.WikiPageVersionDAO;
import com.galroto.tf.server.apps.wiki.domain.WikiPage;
import com.galroto.tf.server.apps.wiki.domain.WikiPageVersion;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.common.wiki.WikiContext;
import com.jalvinex.sf.common.wiki.WikiContextImpl;
import com.jalvinex.sf.common.wiki.WikiEngine;
import com.jalvinex.sf.common.wiki.WikiHelper;
import com.jalvinex.sf.common.wiki.WikiTranslator;
import com.jalvinex.sf.common.wiki.handler.LinkType;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockException;
import com.jalvinex.sf.server.apps.sfmain.core.ItemLockManager;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.sfmain.AttachmentFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageReferenceFields;
import com.jalvinex.sf.server.fields.wiki.WikiPageVersionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.wiki.WikiException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiAppFolderKey;
import com.jalvinex.sf.server.types.WikiAppFolderType;
import com.jalvinex.sf.server.types.WikiApplication;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;

/**
 * Each business method runs in a container transaction: REQUIRED joins the caller's transaction or
 * starts one. Services are fetched per call through ServiceUtil rather than held in fields.
 */
@Stateless
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class WikiHelperBean
        implements WikiHelperLocal {
    /**
     * Title and description given to the wiki application folder when initialize has to create it.
     */
    private final static String APPLICATION_FOLDER_TITLE = "Wiki Application";
    private final static String APPLICATION_FOLDER_DESCRIPTION = "Wiki application manages wiki pages.";

    /**
     * Reads and writes page rows; its findById turns page keys into the WikiPage entities that the
     * version and reference DAOs take as input.
     */
    @EJB
    private WikiDAO mWikiDAO;
    /**
     * Stores one row per page version; the version number selects among them, and each row may
     * point to a stored file that holds the page text.
     */
    @EJB
    private WikiPageVersionDAO mWikiPageVersionDAO;
    /**
     * Holds one row per (page, target name) pair, as written by createWikiReference and rebuilt by
     * addPossibleLinks.
     */
    @EJB
    private WikiPageReferenceDAO mWikiPageReferenceDAO;

    /**
     * The version author is the user reported by the authentication service, not a parameter. The
     * page row and its first version are created with the template flag false, the DO is built,
     * the attachments are attached, the create event is fired, and the project's name cache is
     * dropped.
     */
    @Override
    public WikiPageDO createWikiPage(ProjectKey projectId, String name, String title, String versionComment,
            GuidKey fileKey, long fileSize, StoredFileDO[] attachmentFiles)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        UserDO userData = authService.getCreatedByUser();

        WikiPage wikiPage = mWikiDAO.create(projectId, name, versionComment, title, fileKey,
                userData.getId().getGuid(), fileSize, false);
        WikiPageDO wikiPageData = getWikiData(wikiPage);

        // add attachments
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        // Attachments can only be created after the page exists, because they hang off the key
        // taken from the freshly built DO.
        attachmentService.createAttachments(wikiPageData.key(), attachmentFiles, new UserSessionKey[0]);

        ItemEvent.notifyCreate(wikiPageData);
        // Dropping the entry makes the next getCachedWikiPageNames call re-query, so the new name
        // shows up.
        WikiCache.smWikiPageNameCache.remove(projectId.getGuid());
        return wikiPageData;
    }

    /**
     * Copies the core item fields first, then the version fields. The latest version's own number
     * is passed, so copyWikiPageData looks that version up by number rather than taking the <=0
     * shortcut.
     */
    private WikiPageDO getWikiData(WikiPage wikiPage)
            throws NoSuchObjectException {
        WikiPageDO wikiPageData = new WikiPageDO();
        CoreService coreService = ServiceUtil.getCoreService();
        IItem item = coreService.getItemHandle(new WikiPageKey(wikiPage.getId()));
        coreService.copyItemData(wikiPageData, item);

        WikiPageVersion wikiPageVersion = wikiPage.getLatestVersion();
        copyWikiPageData(wikiPageData, wikiPage, wikiPageVersion.getVersionNumber());
        return wikiPageData;
    }

    /**
     * Same as the next overload with isOrFromTemplate false.
     */
    @Override
    public WikiPageDO createWikiPage(ProjectKey projectId, String name, String title, String versionComment,
            GuidKey fileKey, long fileSize, StoredFileKey[] storedFileKeys)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        return createWikiPage(projectId, name, title, versionComment, fileKey, fileSize, storedFileKeys, false);
    }

    /**
     * Takes attachments as keys of files already held in storage. The flag reaches only the DAO
     * create call; copyApplicationItems sets it to true.
     */
    @Override
    public WikiPageDO createWikiPage(ProjectKey projectId, String name, String title, String versionComment,
            GuidKey fileKey, long fileSize, StoredFileKey[] storedFileKeys, boolean isOrFromTemplate)
            throws NoSuchObjectException, ObjectAlreadyExistsException {
        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        UserDO userData = authService.getCreatedByUser();

        WikiPage wikiPage = mWikiDAO.create(projectId, name, versionComment, title, fileKey,
                userData.getId().getGuid(), fileSize, isOrFromTemplate);
        WikiPageDO wikiPageData = getWikiData(wikiPage);

        // add attachments
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        attachmentService.createAttachments(wikiPageData.key(), storedFileKeys, new UserSessionKey[0]);

        ItemEvent.notifyCreate(wikiPageData);
        WikiCache.smWikiPageNameCache.remove(projectId.getGuid());
        return wikiPageData;
    }

    /**
     * -1 is the marker the next overload reads as "latest version".
     */
    @Override
    public WikiPageDO getWikiPageData(WikiPageKey wikiPageId)
            throws NoSuchObjectException {
        return getWikiPageData(wikiPageId, -1);
    }

    /**
     * Resolves the wanted version row and hands off to the version-key overload. Only -1 means
     * latest here; 0 or any other number goes to findByVersion. A missing page or version number
     * is re-thrown as NoSuchObjectException carrying the page guid.
     */
    @Override
    public WikiPageDO getWikiPageData(WikiPageKey wikiPageId, int version)
            throws NoSuchObjectException, NoSuchVersionedObjectException {
        try {
            WikiPage wikiPage = mWikiDAO.findById(wikiPageId.getGuid());
            WikiPageVersion wikiPageVersion;

            if (version == -1) {
                wikiPageVersion = wikiPage.getLatestVersion();
            } else {
                wikiPageVersion = mWikiPageVersionDAO.findByVersion(wikiPage, version);
            }
            // The version-key overload turns its own lookup failures into SfSystemException, so
            // the NoSuchObjectException catch below handles only the two lookups above.
            return getWikiPageData(new WikiPageVersionKey(wikiPageVersion.getId()));
        } catch (NoSuchVersionedObjectException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(wikiPageId.getGuid(), e);
        }
    }

    /**
     * Builds the view of one exact version. Core item data always comes from the parent page's
     * item, so name, path and the other item fields are the current ones, while version id,
     * comment, author, file and number belong to the requested version.
     */
    @Override
    public WikiPageDO getWikiPageData(WikiPageVersionKey versionKey)
            throws NoSuchObjectException {
        try {
            WikiPageVersion wikiPageVersion = mWikiPageVersionDAO.findById(versionKey.getGuid());
            WikiPage wikiPage = wikiPageVersion.getWikiPage();

            WikiPageDO wikiPageData = new WikiPageDO();
            CoreService coreService = ServiceUtil.getCoreService();
            IItem item = coreService.getItemHandle(new WikiPageKey(wikiPage.getId()));
            coreService.copyItemData(wikiPageData, item);
            copyWikiPageData(wikiPageData, wikiPage, wikiPageVersion.getVersionNumber());
            return wikiPageData;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Maps (object, version) to the key that names that exact version. Version 0 or below means
     * the current object, and its key is returned unchanged. Only wiki pages have versions; any
     * other type with a positive number is rejected. Example: (page P, 3) gives the key of P's
     * version-3 row, and a missing row becomes NoSuchVersionedObjectException.
     */
    @Override
    public ObjectKey getVersionedObjectKey(VersionedObject versionedObject)
            throws NoSuchVersionedObjectException {
        if (versionedObject.getVersionNumber() <= 0) {
            return versionedObject.getObjectKey();
        }

        ObjectKey baseObjectKey = versionedObject.getObjectKey();
        ObjectType baseObjectType = baseObjectKey.getObjectType();

        if (!baseObjectType.equals(WikiPageType.getType())) {
            throw new NoSuchVersionedObjectException(versionedObject);
        }

        WikiPageKey wikiPageKey = (WikiPageKey) baseObjectKey;
        int versionNumber = versionedObject.getVersionNumber();

        try {
            WikiPage wikiPage = mWikiDAO.findById(wikiPageKey.getGuid());
            WikiPageVersion wikiPageVersion = mWikiPageVersionDAO.findByVersion(wikiPage, versionNumber);
            return new WikiPageVersionKey(wikiPageVersion.getId());
        } catch (NoSuchObjectException e) {
            throw new NoSuchVersionedObjectException(new VersionedObject(wikiPageKey, versionNumber));
        }
    }

    /**
     * Inverse of getVersionedObjectKey. A page key maps to version 0, meaning current. A version
     * key maps to its parent page plus its version number, so a version-2 key yields (page, 2).
     * Any other key type is reported as not found.
     */
    @Override
    public VersionedObject getVersionedObject(ObjectKey objectKey)
            throws NoSuchObjectException {
        if (objectKey instanceof WikiPageKey) {
            return new VersionedObject(objectKey, 0);
        } else if (objectKey instanceof WikiPageVersionKey) {
            WikiPageVersion wikiPageVersion = mWikiPageVersionDAO.findById(objectKey.getGuid());
            WikiPage wikiPage = wikiPageVersion.getWikiPage();
            return new VersionedObject(new WikiPageKey(wikiPage.getId()), wikiPageVersion.getVersionNumber());
        }
        throw new NoSuchObjectException(objectKey.getGuid());
    }

    /**
     * Fills the version-specific fields of a DO whose core item fields are already set. The DO's
     * id is used only to build the error if the version is missing. A version of 0 or below
     * selects the latest version without any lookup by number.
     */
    private void copyWikiPageData(WikiPageDO wikiPageData, WikiPage wikiPage, int version)
            throws NoSuchVersionedObjectException {
        WikiPageVersion wikiPageVersion;

        // use the latest version of the wiki page
        if (version <= 0) {
            wikiPageVersion = wikiPage.getLatestVersion();
        } else {
            // use a version of the wiki page
            try {
                wikiPageVersion = mWikiPageVersionDAO.findByVersion(wikiPage, version);
            } catch (NoSuchObjectException e) {
                throw new NoSuchVersionedObjectException(new VersionedObject(wikiPageData.getId(), version));
            }
        }
        wikiPageData.setVersionId(new WikiPageVersionKey(wikiPageVersion.getId()));
        wikiPageData.setVersionComment(wikiPageVersion.getVersionComment());

        // The version row stores the creator's id; it is turned into a username here, and a row
        // with no creator leaves the DO's versionCreatedBy null.
        String versionCreatedBy = wikiPageVersion.getVersionCreatedBy();
        String userName = null;
        if (versionCreatedBy != null) {
            UserService userService = ServiceUtil.getUserService();
            try {
                userName = userService.getUsername(versionCreatedBy, new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

        wikiPageData.setVersionCreatedBy(userName);
        wikiPageData.setDateVersionCreated(wikiPageVersion.getDateVersionCreated());
        wikiPageData.setWikiPageVersion(wikiPageVersion.getVersionNumber());
        // The latest number is set separately from the shown version's number, so a DO built for
        // version 2 of a page at version 5 carries 2 and 5.
        wikiPageData.setLatestVersion(wikiPage.getLatestVersion().getVersionNumber());

        // A version without a stored file leaves the DO's file key and size untouched. Otherwise
        // the DO gets the raw file id behind the stored file, the key that raw storage reads in
        // processWikiPageReferences.
        if (wikiPageVersion.getStoredFileId() != null) {
            StoredFileKey storedFileKey = new StoredFileKey(wikiPageVersion.getStoredFileId());
            FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
            StoredFileDO storedFileData = null;
            try {
                storedFileData = fileStorageService.getStoredFileData(storedFileKey, new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
            wikiPageData.setFileKey(storedFileData.getRawFileId());
            wikiPageData.setFileSize(storedFileData.getFileSize());
        }
    }

    /**
     * Variant for callers that hold only the page entity; a missing core item is treated as a
     * system error.
     */
    private WikiPageDO getWikiPageData(WikiPage wikiPage) {
        CoreService coreService = ServiceUtil.getCoreService();

        IItem item = null;
        try {
            item = coreService.getItemHandle(new WikiPageKey(wikiPage.getId()));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return getWikiPageData(item, wikiPage);
    }

    /**
     * Always describes the latest version; the -1 cannot raise the versioned exception, which is
     * wrapped only to satisfy the signature.
     */
    private WikiPageDO getWikiPageData(IItem item, WikiPage wikiPage) {
        WikiPageDO wikiPageData = new WikiPageDO();
        CoreService coreService = ServiceUtil.getCoreService();
        coreService.copyItemData(wikiPageData, item);

        try {
            copyWikiPageData(wikiPageData, wikiPage, -1);
        } catch (NoSuchVersionedObjectException e) {
            throw new SfSystemException(e);
        }

        return wikiPageData;
    }

    /**
     * Reloads the stored state that the caller's DO was built from. Version 0 means the latest;
     * any other number loads that exact version. The result is both the "before" state of the
     * update event and the baseline for the file comparison.
     */
    private WikiPageDO getOriginalWikiPageData(WikiPageDO wikiPageData)
            throws NoSuchObjectException {
        WikiPageDO originalWikiPageData;
        if (wikiPageData.getWikiPageVersion() == 0) {
            originalWikiPageData = getWikiPageData(wikiPageData.key());
        } else {
            originalWikiPageData = getWikiPageData(wikiPageData.key(), wikiPageData.getWikiPageVersion());
        }
        return originalWikiPageData;
    }

    /**
     * Creates a new version only when the incoming DO carries a non-null file key that differs
     * from the baseline's. Example: baseline key A and incoming key B give a new version row that
     * becomes the page's latest; an incoming null or A changes nothing. The page entity is
     * returned in either case.
     */
    private WikiPage setWikiPageData(WikiPageDO originalWikiPageData, WikiPageDO wikiPageData)
            throws VersionMismatchException {
        WikiPage wikiPage = mWikiDAO.findById(originalWikiPageData.getId().getGuid());

        // if the file content has changed create a new version
        GuidKey currentRawFileKey = originalWikiPageData.getFileKey();
        GuidKey newRawFileKey = wikiPageData.getFileKey();
        if (newRawFileKey != null && !newRawFileKey.equals(currentRawFileKey)) {
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            UserDO userData = authService.getCreatedByUser();
            try {
                ItemLockManager itemLockManager = ItemLockManager.getInstance();
                // The edit lock is requested before the version row is written. If it cannot be
                // obtained, the error reaches the caller as a VersionMismatchException for this
                // page.
                itemLockManager.createLock(originalWikiPageData.key(), "edit_item");

                // The name comes from the stored baseline, while the comment, file key and size
                // come from the incoming DO; the author is the authentication service's current
                // user.
                WikiPageVersion wikiPageVersion = mWikiPageVersionDAO.create(wikiPage, originalWikiPageData.getName(),
                        wikiPageData.getVersionComment(), wikiPageData.getFileKey(), userData.getId().getGuid(),
                        wikiPageData.getFileSize(), false, false);
                // Pointing the page at the new row is what makes later "latest" lookups and the
                // back-link query's latest-version join see it.
                wikiPage.setLatestVersion(wikiPageVersion);
                mWikiDAO.update(wikiPage);
            } catch (ItemLockException e) {
                throw new VersionMismatchException(new WikiPageKey(wikiPage.getId()).getGuid());
            }
        }
        return wikiPage;
    }

    /**
     * The order matters. The baseline is read before setItemData overwrites the core fields. The
     * file version is added next, then the attachments. The after-state is built from the returned
     * item and page, and the event gets both states, the version comment and only the newly
     * created attachments.
     */
    @Override
    public void setWikiPageData(WikiPageDO wikiPageData, StoredFileDO[] attachmentFiles)
            throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException {
        WikiPageDO originalWikiPageData = getOriginalWikiPageData(wikiPageData);
        CoreService coreService = ServiceUtil.getCoreService();
        IItem item = coreService.setItemData(wikiPageData);

        WikiPage wikiPage = setWikiPageData(originalWikiPageData, wikiPageData);
        // add new attachments
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        AttachmentDO[] attachments =
                attachmentService.createAttachments(wikiPageData.key(), attachmentFiles, new UserSessionKey[0]);
        WikiPageDO updatedWikiPageData = getWikiPageData(item, wikiPage);

        ItemEvent.notifyUpdate(originalWikiPageData, updatedWikiPageData, wikiPageData.getVersionComment(),
                attachments);
    }

    /**
     * Same update flow as the StoredFileDO[] overload; only the form of the new attachments
     * differs.
     */
    @Override
    public void setWikiPageData(WikiPageDO wikiPageData, StoredFileKey[] storedFileKeys)
            throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException {
        WikiPageDO originalWikiPageData = getOriginalWikiPageData(wikiPageData);
        CoreService coreService = ServiceUtil.getCoreService();
        IItem item = coreService.setItemData(wikiPageData);

        WikiPage wikiPage = setWikiPageData(originalWikiPageData, wikiPageData);

        // add new attachments
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        AttachmentDO[] attachments =
                attachmentService.createAttachments(wikiPageData.key(), storedFileKeys, new UserSessionKey[0]);
        WikiPageDO updatedWikiPageData = getWikiPageData(item, wikiPage);

        ItemEvent.notifyUpdate(originalWikiPageData, updatedWikiPageData, wikiPageData.getVersionComment(),
                attachments);
    }

    /**
     * The attachment is created first; the page is then read, touched through the core service and
     * read again, and the two reads plus the one new attachment go into the update event with no
     * comment.
     */
    @Override
    public void addAttachment(WikiPageKey id, StoredFileDO attachment)
            throws NoSuchObjectException {
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        AttachmentDO attachmentData = attachmentService.createAttachment(id, attachment, new UserSessionKey[0]);

        WikiPageDO origData = getWikiPageData(id);
        CoreService coreService = ServiceUtil.getCoreService();
        coreService.touchItem(id);
        WikiPageDO updatedData = getWikiPageData(id);
        ItemEvent.notifyUpdate(origData, updatedData, null, new AttachmentDO[] { attachmentData });
    }

    /**
     * Batch form of the single-attachment method, with the same create, read, touch, read and
     * notify order.
     */
    @Override
    public void addAttachment(WikiPageKey id, StoredFileDO[] attachments)
            throws NoSuchObjectException {
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        AttachmentDO[] attachmentData = attachmentService.createAttachments(id, attachments, new UserSessionKey[0]);

        WikiPageDO origData = getWikiPageData(id);
        CoreService coreService = ServiceUtil.getCoreService();
        coreService.touchItem(id);
        WikiPageDO updatedData = getWikiPageData(id);
        ItemEvent.notifyUpdate(origData, updatedData, null, attachmentData);
    }

    /**
     * The found row is discarded, so calling this is only an existence check through the DAO
     * lookup.
     */
    @Override
    public void validateWikiPageVersion(WikiPageVersionKey wikiPageVersionKey)
            throws NoSuchObjectException {
        mWikiPageVersionDAO.findById(wikiPageVersionKey.getGuid());
    }

    /**
     * Only fires the folder delete event for the wiki application folder; removing the folder
     * itself is left to the caller. A folder that cannot be loaded becomes SfSystemException.
     */
    @Override
    public void prepareForDeleteWikiApp(FolderKey wikiAppFolderKey, boolean projectDeleteContext) {
        CoreService coreService = ServiceUtil.getCoreService();

        try {
            FolderDO wikiAppFolderDO = coreService.getFolderData(wikiAppFolderKey, new UserSessionKey[0]);
            FolderEvent.notifyDelete(wikiAppFolderDO, projectDeleteContext);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Builds the latest-version DO while the page still exists and sends it with the delete event.
     * It then deletes the stored file of every version and drops the project's name cache. The
     * page and item rows are not removed here.
     */
    @Override
    public void prepareForDeleteWikiPage(IItem wikiPage, boolean projectDeleteContext) {
        CoreService coreService = ServiceUtil.getCoreService();
        // The cast holds only when the item is a wiki page.
        WikiPageKey wikiId = (WikiPageKey) coreService.getItemKey(wikiPage);
        WikiPageDO wikiPageDO = null;
        try {
            wikiPageDO = getWikiPageData(wikiId);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        ItemEvent.notifyDelete(wikiPageDO, projectDeleteContext);

        WikiPage wikiPageObj = null;
        try {
            wikiPageObj = mWikiDAO.findById(wikiPageDO.getId().getGuid());
            deleteStoredFiles(wikiPageObj);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        
        // The project id is read from the DO built above, so the cache can be cleared even though
        // the page's files are already gone.
        WikiCache.smWikiPageNameCache.remove(wikiPageDO.getProjectId().getGuid());
    }

    /**
     * Walks every version row of the page, not just the latest, and asks the DAO to delete each
     * row's stored file.
     */
    public void deleteStoredFiles(WikiPage wikiPage)
            throws NoSuchObjectException {
        Collection<WikiPageVersion> wikiPageVersions = mWikiPageVersionDAO.findByWikiPage(wikiPage);
        Iterator<WikiPageVersion> iterator = wikiPageVersions.iterator();

        while (iterator.hasNext()) {
            final WikiPageVersion wikiPageVersion = iterator.next();
            mWikiPageVersionDAO.deleteStoredFile(wikiPageVersion);
        }
    }

    /**
     * Creates the wiki application folder under the project's root folder unless one with the
     * application's folder name is already there. When asked, it also adds a "HomePage" page with
     * no content file, size 0 and no attachments. Checked failures are all rethrown as
     * SfSystemException.
     */
    @Override
    public void initialize(ProjectKey projectId, FolderKey rootFolderId, boolean createWikiHomePage) {

        // create application folder
        try {
            CoreService coreService = ServiceUtil.getCoreService();

            String folderName = WikiApplication.getApplicationFolderName();
            // The existence check makes the folder step safe to repeat; the home-page step has no
            // such check.
            if (!coreService.doesFolderExist(rootFolderId, folderName)) {
                WikiAppFolderKey applicationFolderId =
                        TfKeyGenerator.generateOldWay(WikiAppFolderKey.class);
                coreService.createFolderExtension(applicationFolderId, rootFolderId, folderName,
                        APPLICATION_FOLDER_TITLE, APPLICATION_FOLDER_DESCRIPTION, WikiAppFolderType.getType());
            }

            if (createWikiHomePage) {
                StoredFileDO[] storedFileDOs = null;
                // A typed null variable is needed because a bare null would match both
                // seven-argument createWikiPage overloads and fail to compile; this one selects
                // the StoredFileDO[] form.
                createWikiPage(projectId, "HomePage", "Home page", "Default home page.", null, 0, storedFileDOs);
            }
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidNameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Adds one reference row recording that the page links to the given name; the name need not
     * belong to an existing page.
     */
    @Override
    public void createWikiReference(WikiPageKey wikiPageId, String targetPageName) {
        WikiPage wikiPage = mWikiDAO.findById(wikiPageId.getGuid());
        mWikiPageReferenceDAO.create(wikiPage, targetPageName);
    }

    @Override
    public void deleteWikiReference(WikiPageKey wikiPageId, String targetPageName) {
        WikiPage wikiPage = mWikiDAO.findById(wikiPageId.getGuid());
        mWikiPageReferenceDAO.delete(wikiPage, targetPageName);
    }

    /**
     * Returns the DAO result as is; addPossibleLinks reads each element as a String target name.
     */
    @Override
    public Collection getReferencedPageNames(WikiPageKey wikiPageKey) {
        WikiPage wikiPage = mWikiDAO.findById(wikiPageKey.getGuid());
        return mWikiPageReferenceDAO.findByWikiPage(wikiPage);
    }

    /**
     * Returns the names this page references that match a live item in the same folder and project
     * as the page. Reference rows of this page are joined by name to items, and deleted items are
     * filtered out. A page that cannot be loaded yields null rather than an exception.
     */
    @Override
    public Collection getReferencedExistingPageNames(WikiPageKey wikiPageKey) {
        WikiPageDO wikiPageData;

        try {
            wikiPageData = getWikiPageData(wikiPageKey);
        }
        catch (NoSuchObjectException ex) {
            return null;
        }

        WikiPageReferenceFields refFields = new WikiPageReferenceFields();
        ItemFields itemFields = new ItemFields();

        // Construct the query
        Query query = new Query("WikiPageHelperBean::getReferencedExistingPageNames");

        // Select members
        FieldElement pageIdEl = query.addMember(refFields.wikiPageId(), "wikiPageId");
        FieldElement folderPathEl = query.addMember(itemFields.folder().path(), "folderPath");
        FieldElement projectPathEl = query.addMember(itemFields.folder().project().path(), "projectPath");
        FieldElement itemNameEl = query.addMember(itemFields.name(), "pageName");
        FieldElement refNameEl = query.addMember(refFields.targetPageName(), "targetPageName");
        FieldElement itemIsDeletedEl = query.addMember(itemFields.deleted(), "isDeleted");

        // Add where clauses
        ItemPath path = wikiPageData.getPath();
        // The folder and project path filters keep matches in the page's own folder, so same-named
        // items elsewhere are not counted.
        query.addWhere(new EqualityClause(folderPathEl, EqualityClause.EQUALS, path.getFolderPathString()));
        query.addWhere(new EqualityClause(projectPathEl, EqualityClause.EQUALS, path.getProjectPathString()));
        query.addWhere(new EqualityClause(pageIdEl, EqualityClause.EQUALS, wikiPageKey.getGuid()));

        // Join clause between the item name and the referenced item name.
        query.addWhere(new JoinClause(itemNameEl, refNameEl));

        // Nothing deleted
        query.addWhere(new EqualityClause(itemIsDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

        // Select clauses.
        query.addSelect(itemNameEl);

        // A HashSet is handed to selectSingle as the collection argument, so a name matched
        // several times is returned once.
        return query.selectSingle(new HashSet(), null);
    }

    /**
     * Same reference-to-item match as getReferencedExistingPageNames, but each matched page is
     * further joined to its attachments. Page name and attachment file name are selected, and the
     * rows are passed through ReferencedAttachmentsPostProcessor. A page that cannot be loaded
     * yields null.
     */
    @Override
    public Collection getReferencedPageAttachments(WikiPageKey wikiPageKey) {
        WikiPageDO wikiPageData;

        try {
            wikiPageData = getWikiPageData(wikiPageKey);
        }
        catch (NoSuchObjectException ex) {
            return null;
        }

        WikiPageReferenceFields refFields = new WikiPageReferenceFields();
        ItemFields itemFields = new ItemFields();
        AttachmentFields attachmentFields = new AttachmentFields();

        // Construct the query
        Query query = new Query("WikiPageHelperBean::getReferencedPageAttachments");

        // Select members
        FieldElement pageIdEl = query.addMember(refFields.wikiPageId(), "wikiPageId");
        FieldElement folderPathEl = query.addMember(itemFields.folder().path(), "folderPath");
        FieldElement projectPathEl = query.addMember(itemFields.folder().project().path(), "projectPath");
        FieldElement itemIdEl = query.addMember(itemFields.id(), "pageId");
        FieldElement itemNameEl = query.addMember(itemFields.name(), "pageName");
        FieldElement refNameEl = query.addMember(refFields.targetPageName(), "targetPageName");
        FieldElement itemIsDeletedEl = query.addMember(itemFields.deleted(), "isDeleted");
        FieldElement attachmentSourceEl = query.addMember(attachmentFields.objectId(), "attachmentSource");
        FieldElement attachmentNameEl = query.addMember(attachmentFields.attachedFileId().fileName(), "fileName");

        // Add where clauses
        ItemPath path = wikiPageData.getPath();
        query.addWhere(new EqualityClause(folderPathEl, EqualityClause.EQUALS, path.getFolderPathString()));
        query.addWhere(new EqualityClause(projectPathEl, EqualityClause.EQUALS, path.getProjectPathString()));
        query.addWhere(new EqualityClause(pageIdEl, EqualityClause.EQUALS, wikiPageKey.getGuid()));

        // Join clause between the item name and the referenced item name.
        query.addWhere(new JoinClause(itemNameEl, refNameEl));

        // Nothing deleted
        query.addWhere(new EqualityClause(itemIsDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Joins each attachment's owning object id to the matched page's id, so only attachments
        // of referenced pages are returned.
        query.addWhere(new JoinClause(attachmentSourceEl, itemIdEl));

        // Select clauses.
        query.addSelect(itemNameEl);
        query.addSelect(attachmentNameEl);

        // Post processor
        query.addSelectProcessor(new ReferencedAttachmentsPostProcessor());

        // Execute and return results
        return query.selectSingle(new HashSet(), null);
    }

    /**
     * Not driven by reference rows: it looks up the live item with the given name in the given
     * project and returns its attachments. Matching is by project id only, so pages of that name
     * in any folder of the project qualify.
     */
    @Override
    public Collection getAllPageAttachments(ProjectKey projectContext, String pageName) {
        ItemFields itemFields = new ItemFields();
        AttachmentFields attachmentFields = new AttachmentFields();

        // Construct the query
        Query query = new Query("WikiPageHelperBean::getAllPageAttachments");

        // Select members
        FieldElement projectIdEl = query.addMember(itemFields.folder().project().id(), "projectId");
        FieldElement itemNameEl = query.addMember(itemFields.name(), "pageName");
        FieldElement itemIdEl = query.addMember(itemFields.id(), "pageId");
        FieldElement itemIsDeletedEl = query.addMember(itemFields.deleted(), "isDeleted");
        FieldElement attachmentSourceEl = query.addMember(attachmentFields.objectId(), "attachmentSource");
        FieldElement attachmentNameEl = query.addMember(attachmentFields.attachedFileId().fileName(), "fileName");

        // Add where clauses
        query.addWhere(new EqualityClause(itemNameEl, EqualityClause.EQUALS, pageName));
        query.addWhere(new EqualityClause(projectIdEl, EqualityClause.EQUALS, projectContext.getGuid()));
        query.addWhere(new EqualityClause(itemIsDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // The compared value here is another field element, so this clause ties the attachment's
        // owner to the page id just as the JoinClause does in the query above.
        query.addWhere(new EqualityClause(attachmentSourceEl, EqualityClause.EQUALS, itemIdEl));

        // Select clauses.
        query.addSelect(itemNameEl);
        query.addSelect(attachmentNameEl);

        // Post processor
        query.addSelectProcessor(new ReferencedAttachmentsPostProcessor());

        // Execute and return results
        return query.selectSingle(new HashSet(), null);
    }

    /**
     * Returns the wiki pages from which you reference the given wiki page name.
     */
    @Override
    public WikiPageList getPageBackLinks(WikiPageKey wikiPageKey) {
        // Finds pages that link to the given page. The target is the item with the given id. The
        // sources are live pages in the same folder whose reference rows name the target, and the
        // result is filled into a WikiPageList shaped by WikiPageList's base query.
        WikiPageVersionFields versionFields = new WikiPageVersionFields();
        WikiPageReferenceFields references = new WikiPageReferenceFields();
        ItemFields itemFields = new ItemFields();

        WikiPageList wikiPages = new WikiPageList();
        Query query = WikiPageList.getBaseQuery(versionFields);
        query.setQueryDescription("WikiHelperBean::getPageBackLinks");

        FieldElement targetPageIdEl = query.addMember(itemFields.id(), "targetPageId");
        FieldElement targetPageNameEl = query.addMember(itemFields.name(), "targetPageName");
        FieldElement targetFolderEl = query.addMember(itemFields.folder().id(), "targetFolder");

        // "id", "deleted", "latestVersionId" and "versionId" are members already added by
        // WikiPageList.getBaseQuery; they are fetched by name here rather than added again.
        FieldElement sourcePageId = query.getFieldElement("id");
        FieldElement sourceDeletedEl = query.getFieldElement("deleted");
        FieldElement sourceFolderEl = query.addMember(versionFields.wikiPage().
                                            extensionItem().folder().id(), "sourceFolder");

        FieldElement sourceReferenceEl = query.addMember(references.wikiPageId(), "sourceReferenceId");
        FieldElement referencePageNameEl = query.addMember(references.targetPageName(), "referencePageName");

        query.addWhere(new EqualityClause(sourceDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new JoinClause(referencePageNameEl, targetPageNameEl));
        // The folder join limits back links to pages sharing the target's folder, matching the
        // scope of the reference queries above.
        query.addWhere(new JoinClause(targetFolderEl, sourceFolderEl));
        query.addWhere(new JoinClause(sourceReferenceEl, sourcePageId));
        // The base query works over version rows; joining each source's latest-version id to the
        // row's version id keeps only its current version, so every linking page appears once.
        query.addWhere(new JoinClause(query.getFieldElement("latestVersionId"),
                                      query.getFieldElement("versionId")));

        query.addWhere(new EqualityClause(targetPageIdEl, EqualityClause.EQUALS, wikiPageKey.getGuid()));

        wikiPages = (WikiPageList)query.execute(wikiPages);
        return wikiPages;
    }

    /**
     * Returns list of cached wiki page names for a project.
     */
    @Override
    public Set getCachedWikiPageNames(ProjectKey projectId) {
        // Cached per project guid and loaded lazily on a miss; createWikiPage and
        // prepareForDeleteWikiPage remove the entry so the next call re-queries.
        Set projectWikiPageNames = (Set) WikiCache.smWikiPageNameCache.get(projectId.getGuid());

        if (projectWikiPageNames == null) {
            projectWikiPageNames = getWikiPageNames(projectId);
            WikiCache.smWikiPageNameCache.put(projectId.getGuid(), projectWikiPageNames);
        }
        
        return projectWikiPageNames;
    }

    /**
     * Returns list of wiki page names for a project.
     */
    private Set getWikiPageNames(ProjectKey projectId) {
        // Selects the names of live items in the live wiki application folder of the given
        // project; the list is copied into a HashSet, so duplicate names collapse.
        Query query = new Query();
        ItemFields itemFields = new ItemFields();
        
        FieldElement itemNameElement = query.addMember(itemFields.name(), "itemName");
        FieldElement itemFolderIdElement = query.addMember(itemFields.folder().id(), "itemFolderId");
        FieldElement itemDeletedElement = query.addMember(itemFields.deleted(), "itemDeleted");

        FolderFields folderFields = new FolderFields();
        FieldElement folderIdElement = query.addMember(folderFields.id(), "folderId");
        FieldElement folderPathElement = query.addMember(folderFields.path(), "folderPath");
        FieldElement folderProjectIdElement = query.addMember(folderFields.project().id(), "folderProjectId");
        FieldElement folderDeletedElement = query.addMember(folderFields.deleted(), "folderDeleted");

        query.addWhere(new EqualityClause(folderPathElement, EqualityClause.EQUALS, WikiApplication.getApplicationFolderPathAsString()));
        query.addWhere(new EqualityClause(folderProjectIdElement, EqualityClause.EQUALS, projectId.getGuid()));
        // The compared value is the item's folder-id element, which ties each item to the matched
        // folder.
        query.addWhere(new EqualityClause(folderIdElement, EqualityClause.EQUALS, itemFolderIdElement));
        query.addWhere(new EqualityClause(itemDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(folderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(itemNameElement);

        List wikiPageNameList = query.selectSingle(null);
        Set wikiPageNameSet = new HashSet(wikiPageNameList);

        return wikiPageNameSet;
    }

    /**
     * Processes wiki page to find links to related pages and creates meta-data
     * rows accordingly.
     * @param wikiPageData
     */
    @Override
    public void processWikiPageReferences(WikiPageDO wikiPageData)
            throws WikiException {
        // Reads the page's file as UTF-8 text from raw storage, using the raw file key set by
        // copyWikiPageData, and runs it through the wiki translators. The wiki-link and attachment
        // links that the context gathered then replace the page's stored references. A read
        // failure becomes WikiException.
        FileStorageService fileStorage = ServiceUtil.getFileStorageService();
        RawFileStorage rawFileStorage = fileStorage.getRawFileStorage(new UserSessionKey[0]);
        String pageSource;
        try {
            pageSource = rawFileStorage.getFileText(wikiPageData.getFileKey(), "utf-8");
        } catch (IOException e) {
            throw new WikiException("Unable to read wiki page source.", e);
        }
        WikiContext context = new WikiContextImpl(new WikiEngine(),
                wikiPageData.getPath().getProjectPath(), wikiPageData.getName());
        WikiTranslator translator = new WikiTranslator(context);
        WikiTranslator ctfEntityTranslator = WikiHelper.createCTFEntityWikiTranslator(
                wikiPageData.getPath().getProjectPath(), wikiPageData.getName());
        // The context passed to the first translator is the one queried below, so translation must
        // run before the link lists are read.
        WikiHelper.translate(translator, ctfEntityTranslator, pageSource);

        ArrayList possibleLinks = new ArrayList();
        // Each link list is null-checked because addAll would throw on a null collection; a page
        // with no links leaves possibleLinks empty.
        if (context.getLinks(LinkType.WIKILINK) != null) {
            possibleLinks.addAll(context.getLinks(LinkType.WIKILINK));
        }
        if (context.getLinks(LinkType.ATTACHMENT) != null) {
            possibleLinks.addAll(context.getLinks(LinkType.ATTACHMENT));
        }

        //add reference to other pages within the project and to attachments on this page
        addPossibleLinks(wikiPageData.key(), possibleLinks);
    }

    /**
     * Synchronizes the stored references of this page with the given possible links:
     * references no longer present are deleted and new ones (up to 128 characters) are created.
     * @param wikiPageKey
     * @param possibleLinks
     */
    private void addPossibleLinks(WikiPageKey wikiPageKey, List possibleLinks) {
        // Each link is a String array whose element 1 is the target. Only the text before the
        // first '/' is kept, and only when that '/' is not the first character. Examples:
        // "Page/file.png" gives "Page", "Page" stays "Page", and "/x" stays "/x". The HashSet
        // collapses repeated targets into one.
        HashSet references = new HashSet();
        if (possibleLinks != null) {
            Iterator iterator = possibleLinks.iterator();
            while (iterator.hasNext()) {
                String[] linkInfo = (String[]) iterator.next();
                int slashIndex = linkInfo[1].indexOf('/');
                if (slashIndex <= 0) {
                    references.add(linkInfo[1]);
                } else {
                    references.add(linkInfo[1].substring(0, slashIndex));
                }
            }
        }

        //Do the added or subtracted references
        Collection existingPossibilities = getReferencedPageNames(wikiPageKey);
        // Every stored reference still present in the new set is removed from it and kept; one
        // that is absent is deleted. Example: stored {A, B} and new {B, C} deletes A and keeps B.
        Iterator iterator = existingPossibilities.iterator();
        while (iterator.hasNext()) {
            String oldReference = (String) iterator.next();
            if (!references.remove(oldReference)) {
                deleteWikiReference(wikiPageKey, oldReference);
            }
        }

        //New and referenced are left            
        iterator = references.iterator();
        // Only never-stored names remain, so C from the example is created; names longer than 128
        // characters are skipped and never stored.
        while (iterator.hasNext()) {
            String reference = (String) iterator.next();
            if (reference.length() <= 128) {
                createWikiReference(wikiPageKey, reference);
            }
        }
    }

    /**
     * Copies every page that the copy query returns from the source project into the target
     * project. Each page's content file and each attachment's raw file are duplicated in raw
     * storage, and the page is recreated with the template flag set and an empty version comment.
     * A default "HomePage" is added if none was copied, and the old-to-new page id map is
     * registered through CoreUtil.
     */
    @Override
    public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, ObjectAlreadyExistsException,
                          IOException {
        CoreService coreService = ServiceUtil.getCoreService();
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey, new UserSessionKey[0]);
        WikiPageList wikiPageList;

        try {
            wikiPageList = WikiPageListQuery.executeQueryToCopy(sourceProject, true, true,
                    null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }

        boolean homePageFound = false;
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        File fileStorageRoot = new File(configurationDO.getFileStorageLocation());
        // Raw storage is opened directly on the configured file storage directory, and
        // copyStoredFile returns a new raw file id for each duplicate.
        RawFileStorage rawFileStorage = new RawFileStorage(fileStorageRoot);
        Map wikiPageMap = new HashMap();
        for (Iterator iterator = wikiPageList.iterator(); iterator.hasNext();) {
            WikiPageRow wikiPageRow = (WikiPageRow) iterator.next();
            StoredFileKey storedFileKey = wikiPageRow.getStoredFileId();
            // The row's stored file gives the raw file id of the content being copied; the copy's
            // raw key becomes the new page's file key.
            StoredFileDO storedFileDO = fileStorageService.getStoredFileData(storedFileKey, new UserSessionKey[0]);

            // copy the page content through the raw storage API
            GuidKey newStoredKey = rawFileStorage.copyStoredFile(storedFileDO.getRawFileId());

            //Copy the attachments
            List<AttachmentData> attachmentList = attachmentService.listAttachments(wikiPageRow.getId(), false, new UserSessionKey[0]);
            // One slot per attachment, filled in list order; each slot gets a new stored file
            // record made for a fresh raw copy with the original name, MIME type and size.
            StoredFileKey[] storedFileKeys = new StoredFileKey[attachmentList.size()];
            for (int i = 0; i < attachmentList.size(); i++) {
                AttachmentData attachmentRow = attachmentList.get(i);

                GuidKey guidKey = rawFileStorage.copyStoredFile(new GuidKey(attachmentRow.getRawFileId()));
                StoredFileDO attachmentStoredFileDO = fileStorageService.createStoredFile(guidKey, attachmentRow.getFileName(), attachmentRow.getMimeType(),
                        attachmentRow.getFileSize(), new UserSessionKey[0]);
                storedFileKeys[i] = attachmentStoredFileDO.getId();
            }

            // create and save the wiki page in the new project
            WikiPageDO wikiPageDO = createWikiPage(targetProjectKey, wikiPageRow.getName(), wikiPageRow.getTitle(),
                    "", newStoredKey, wikiPageRow.getFileSize().longValue(), storedFileKeys, true);
            // This name matches the default page created by initialize and by the fallback below.
            if ("HomePage".equals(wikiPageRow.getName())) {
                homePageFound = true;
            }
            // Keys are source page guids and values are the guids of the pages created in the
            // target project.
            wikiPageMap.put(wikiPageRow.getId().getGuid(), wikiPageDO.getId().getGuid());
        }
        if (!homePageFound) {
            // A typed null again selects the StoredFileDO[] overload; the default page gets no
            // file and size 0.
            StoredFileDO[] storedFileDOs = null;
            createWikiPage(targetProjectKey, "HomePage", "Home page", "Default home page.", null, 0, storedFileDOs);
        }
        CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, wikiPageMap);
    }

    /**
     * This is just to copy the app settings.
     */
    @Override
    public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey, new UserSessionKey[0]);
        WikiAppFolderKey srcWikiAppfolderKey = (WikiAppFolderKey) coreService.getFolderKey(WikiApplication.getApplicationFolder(sourceProject),
                new UserSessionKey[0]);
        String pref = null;
        try {
            pref = (String) coreService.getPreferenceValue(WikiAppFolderType.getType(), null, srcWikiAppfolderKey, "wikiRequireComment", new UserSessionKey[0]);
        } catch (InvalidUsernameException e) {
            throw new ApplicationTemplatingException(e);
        }
        // An unset preference counts as false; otherwise Boolean.valueOf gives true only for
        // "true", ignoring case. Example: "TRUE" is written as "true" and "yes" as "false".
        Boolean srcRequireEdit = (pref == null ? false : Boolean.valueOf(pref).booleanValue());

        // set new settings
        ProjectPath targetProject = coreService.getProjectPath(targetProjectKey, new UserSessionKey[0]);
        WikiAppFolderKey targetWikiAppfolderKey = (WikiAppFolderKey) coreService.getFolderKey(WikiApplication.getApplicationFolder(targetProject),
                                                                                              new UserSessionKey[0]);
        try {
            coreService.setPreference(WikiAppFolderType.getType(), null, targetWikiAppfolderKey, "wikiRequireComment", srcRequireEdit.toString(), new UserSessionKey[0]);
        } catch (InvalidUsernameException e) {
            throw new ApplicationTemplatingException(e);
        }
    }

    @Override
    public boolean hasWikiHomePage(ProjectKey projectKey) throws NoSuchObjectException {
        // Checks for an item named "$ProjectHome" in the project's wiki application folder.
        return doesWikiPageExist(projectKey, "$ProjectHome");
    }

    /**
     * If a wiki page already exists with this name in the project.
     * @param projectId
     * @param pageName
     * @return
     */
    private boolean doesWikiPageExist(ProjectKey projectId, String pageName) throws NoSuchObjectException {
        // Builds the item path from the project path, then the wiki application folder, then the
        // page name, and asks the core service whether such an item exists.
        CoreService coreService = ServiceUtil.getCoreService();
        ProjectPath projectPath = coreService.getProjectPath(projectId, new UserSessionKey[0]);
        FolderPath folderPath = WikiApplication.getApplicationFolder(projectPath);
        ItemPath itemPath = new ItemPath(folderPath, pageName);
        return coreService.doesItemExist(itemPath, new UserSessionKey[0]);
    }
}
