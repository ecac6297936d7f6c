/*
 * Declares the wiki operations of the session bean: creating, reading, updating, listing and
 * deleting pages, adding attachments, following references between pages, and setting up a
 * project's wiki. Every method except start and status ends with a UserSessionKey varargs
 * parameter, so a caller may pass a session key or leave it out. Several queries return a raw
 * Collection or Set, so their element types are not fixed by these signatures and callers cast the
 * elements.
 */
package com.galroto.ctf.wiki.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.wiki.WikiException;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageVersionKey;

import java.util.Collection;
import java.util.Set;

/**
 * Local business interface of the WikiServiceImpl session bean.
 */
public interface WikiService {

    /**
     * start and status are the only methods that take ServiceMetaData instead of a session key.
     */
    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Besides name, title and version comment, the page is given by a GuidKey file key and a file
     * size. This overload takes its attachments as StoredFileDO objects.
     */
    WikiPageDO createWikiPage(ProjectKey projectId, String wikiPageName, String title, String versionComment,
            GuidKey fileKey, long fileSize, StoredFileDO[] attachments, UserSessionKey... sessionKey)
            throws NoSuchObjectException, ObjectAlreadyExistsException, PermissionDeniedException;

    /**
     * Unlike the overload above, this one takes attachments only by their StoredFileKey and adds
     * the isOrFromTemplate flag. The two createWikiPage overloads are the only methods that
     * declare ObjectAlreadyExistsException.
     */
    WikiPageDO createWikiPage(ProjectKey projectId, String wikiPageName, String title, String versionComment,
            GuidKey fileKey, long fileSize, StoredFileKey[] attachments, boolean isOrFromTemplate,
            UserSessionKey... sessionKey) throws NoSuchObjectException, ObjectAlreadyExistsException,
            PermissionDeniedException;

    WikiPageDO getWikiPageData(WikiPageKey id, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Same lookup as the overload above, with an int version number added.
     */
    WikiPageDO getWikiPageData(WikiPageKey id, int version, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    void addAttachment(WikiPageKey id, StoredFileDO attachment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    void addAttachment(WikiPageKey id, StoredFileDO[] attachment, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * The only method that declares VersionMismatchException, InvalidUsernameException and
     * FieldValueLengthException, so a caller saving a changed WikiPageDO must handle each of them.
     */
    void setWikiPageData(WikiPageDO wikiPageData, StoredFileDO[] attachments, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException,
            PermissionDeniedException;

    /**
     * The only method that declares SearchQuerySyntaxException. It is also the only one that
     * declares RBACPermissionDeniedException alongside PermissionDeniedException.
     */
    WikiPageList listWikiPages(ProjectPath projectPath, Collection selectedColumns, Filter filter, boolean recursive,
            boolean currentVersions, boolean includeEmptyPages, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    WikiPageList listOrphanedWikiPages(ProjectPath projectPath, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    Set getWikiPageNames(ProjectKey projectId, UserSessionKey... sessionKey) throws PermissionDeniedException;

    void deleteWikiPage(WikiPageKey id, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * getVersionedObjectKey and getVersionedObject convert in opposite directions between a
     * VersionedObject and its ObjectKey, and each declares its own not-found exception.
     */
    ObjectKey getVersionedObjectKey(VersionedObject versionedObject, UserSessionKey... sessionKey)
            throws NoSuchVersionedObjectException, PermissionDeniedException;

    VersionedObject getVersionedObject(ObjectKey objectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Ensure the WikiPageVersionKey exists.
     */
    void validateWikiPageVersion(WikiPageVersionKey wikiPageVersionKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    Collection getReferencedExistingPageNames(WikiPageKey wikiPageKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    Collection getReferencedPageNames(WikiPageKey wikiPageKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    Collection getReferencedPageAttachments(WikiPageKey wikiPageKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    Collection getAllPageAttachments(ProjectKey projectKey, String page, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * The only method that declares no checked exception. It takes the project's root FolderKey
     * and a flag for whether a wiki home page is created.
     */
    void initialize(ProjectKey projectId, FolderKey rootFolderId, boolean createWikiHomePage,
            UserSessionKey... sessionKey);

    WikiPageList getPageBackLinks(WikiPageKey wikiPageKey, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Takes a whole WikiPageDO rather than a key, and is the only method that declares
     * WikiException.
     */
    void processWikiPageReferences(WikiPageDO wikiPageData, UserSessionKey... sessionKey) throws WikiException,
            PermissionDeniedException;

    boolean hasWikiHomePage(ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;
}
