/*
 * Handles pasting clipboard items into the document manager: copying a document into the request's
 * current folder, moving a document or folder there, and deciding whether a clipboard path may be
 * pasted into the current project. Each operation reads the user session key from the HTTP session
 * and passes it to the document service. Expected failures are reported to the user through
 * session messages keyed under "docman", and the method returns false. Permission failures during
 * a move are instead rethrown wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.util.ClipboardOperations;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;

/**
 * Clipboard operations for documents and document folders.
 */
public class DocumentsClipboardOperations extends ClipboardOperations {

    private static final long serialVersionUID = 1648252333750693689L;

    @SuppressWarnings("unused")
    private static final Logger smLogger = Logger.getLogger(DocumentsClipboardOperations.class);

    /**
     * @see com.jalvinex.sf.client.util.ClipboardOperations#copy(com.jalvinex.sf.server.types.Path,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean copy(Path path, HttpServletRequest request) {
        DocumentService docMan = ServiceUtil.getDocumentService();
        try {
            // The cast only succeeds for document item paths. Any other Path type throws
            // ClassCastException, which the outer catch reports as an invalid-path message.
            ItemPath documentPath = (ItemPath) path;

            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
            // The existence check runs first, so a stale clipboard entry for a deleted or
            // unreachable document ends with an invalid-path message and false before any data is
            // read.
            if (!getCoreService().doesItemExist(documentPath, new UserSessionKey[] {sessionKey})) {
                SessionMessages.addSessionMessage(request, "docman", "paste.document.invalidPath.message.error", path
                        .getPathString());
                return false;
            }

            // This starts as an empty object rather than null, so the catch blocks below can
            // always read a title for their messages, even if the fetch itself throws.
            DocumentDO documentData = new DocumentDO();
            try {
                documentData = docMan.getDocumentData(documentPath, new UserSessionKey[] {sessionKey});

                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

                GuidKey fileKey = null;
                long fileSize = 0;
                // Only a document with stored content gets its stored file duplicated under a new
                // key, with the size read from the original key. Without a file key, the copy is
                // created with a null key and size 0.
                GuidKey origFileKey = documentData.getFileKey();
                if (origFileKey != null) {
                    fileKey = fileStorage.copyStoredFile(origFileKey);
                    fileSize = fileStorage.getFileSize(origFileKey);
                }

                String documentStatus = documentData.getStatus();

                // Copies of documents whose status is missing or "Review" start as "Draft". Every
                // other status, for example "Final", is carried over unchanged.
                if (documentStatus == null || "Review".equals(documentStatus)) {
                    documentStatus = "Draft";
                }

                // The new title is rendered from the common "common.copyOf" message around the
                // original title.
                String newDocTitle = MessageUtil.renderCommonString(request, "common.copyOf", new Object[] {documentData
                        .getTitle()});

                // The association comment names both the new title and the original title, using
                // the docman "paste.relationship.copyOf" message.
                String associationMessage = MessageUtil.renderString(request, DocManApplication.getName(),
                        "paste.relationship.copyOf", new Object[] {newDocTitle, documentData.getTitle()});

                // Creates the copy in the folder taken from the request, carrying over the
                // source's metadata, file URL and tag ids. The original document's key is passed
                // so the service links the copy back to its source with the association message
                // built above.
                docMan.createDocumentWithAssociation(RequestUtil.getFolderPath(request), newDocTitle,
                        documentData.getDescription(), documentData.getVersionComment(), documentData.getLocale(),
                        documentData.getMimeType(), documentData.getFileName(), fileKey, fileSize, documentData
                                .getFileUrl(), documentStatus, false, documentData.key(), associationMessage,
                        documentData.getTagIds(),
                        new UserSessionKey[] {SessionManager.getUserSessionKey(request.getSession())});

                // The success message shows the original document's title, not the "copy of"
                // title.
                SessionMessages.addSessionMessage(request, "docman", "paste.document.title.success", documentData
                        .getTitle());
                return true;
            } catch (IOException e) {
                SessionMessages.addSessionMessage(request, "docman", "paste.document.message.error", documentData
                        .getTitle());
                return false;
            } catch (InvalidDocumentContentException e) {
                SessionMessages.addSessionMessage(request, "docman", "paste.document.relationship.message.error",
                        documentData.getTitle());
                return false;
            } catch (InvalidDocumentAssociationException e) {
                SessionMessages.addSessionMessage(request, "docman", "paste.document.relationship.message.error",
                        documentData.getTitle());
                return false;
            } catch (InvalidDocumentAssociationStatusException e) {
                SessionMessages.addSessionMessage(request, "docman", "paste.document.relationship.message.error",
                        documentData.getTitle());
                return false;
            } catch (PermissionDeniedException e) {
                SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
                return false;
            } catch (InvalidTagException e) {
                SessionMessages.addSessionMessage(request, e.getLocalizedMessage());
                return false;
            }
        } catch (ClassCastException e) {
            SessionMessages.addSessionMessage(request, "docman", "paste.document.invalidPath.message.error", path
                    .getPathString());
            return false;
        }
    }

    /**
     * @see com.jalvinex.sf.client.util.ClipboardOperations#move(com.jalvinex.sf.server.types.Path,
     *      javax.servlet.http.HttpServletRequest)
     */
    @Override
    public boolean move(Path path, HttpServletRequest request) throws ObjectAlreadyExistsException {
        // Folder paths and document paths take separate service calls. An
        // ObjectAlreadyExistsException from either call propagates to the caller, as the signature
        // declares.
        DocumentService docman = ServiceUtil.getDocumentService();
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        if (path instanceof FolderPath) {
            try {
                // The whole folder is moved into the folder named by the request. Both permission
                // exception types are rethrown wrapped in SfSystemException rather than reported
                // as a message.
                docman.moveDocumentFolder((FolderPath) path, RequestUtil.getFolderPath(request),
                        new UserSessionKey[] {SessionManager.getUserSessionKey(request.getSession())});
            } catch (RBACPermissionDeniedException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        } else {
            try {
                // The fetched data is discarded. The call runs before the move, so any exception
                // it throws stops processing before the document is moved.
                docman.getDocumentData((ItemPath) path, new UserSessionKey[] {sessionKey});
                docman.moveDocument((ItemPath) path, RequestUtil.getFolderPath(request),
                        new UserSessionKey[] {sessionKey});
            } catch (InvalidDocumentStatusException e) {
                try {
                    DocumentDO documentDO = docman.getDocumentData((ItemPath) path, new UserSessionKey[] {sessionKey});
                    SessionMessages.addSessionMessage(request, "docman",
                            "paste.document.pendingReviews.message.error", documentDO.getTitle());
                } catch (PermissionDeniedException e1) {
                    // The user should be able to perform this operation, but if for some reason he has been
                    // denied permission, just continue. we just can't tell him the document name.
                }
                // The move returns false whether or not the title lookup succeeded. On a
                // permission failure, no message is added.
                return false;
            } catch (RBACPermissionDeniedException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        }
        // Reached only when the folder or document move completed without an exception.
        return true;
    }

    /**
     * @see com.jalvinex.sf.client.util.ClipboardOperations#isValidPasteProject(javax.servlet.http.HttpServletRequest,
     *      com.jalvinex.sf.server.types.Path)
     */
    @Override
    public boolean isValidPasteProject(HttpServletRequest request, Path clipboardObjectsPath) {
        // Document item paths may be pasted into any project. Any other path, such as a folder, is
        // accepted only when its project equals the project of the current request.
        if (clipboardObjectsPath instanceof ItemPath) {
            return true;
        } else {
            ProjectPath currentProjectPath = RequestUtil.getProjectPath(request);
            if (currentProjectPath.equals(PathHelper.getProjectPath(clipboardObjectsPath))) {
                return true;
            }
            return false;
        }
    }
}
