package com.galroto.ctf.document.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.jalvinex.sf.server.services.docman.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.CreatedReviewList;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedList;
import com.jalvinex.sf.server.services.docman.DocumentDetailArrangedRow;
import com.jalvinex.sf.server.services.docman.DocumentDetailList;
import com.jalvinex.sf.server.services.docman.DocumentDetailRow;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewList;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentAssociationStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.docman.InvalidDueDateException;
import com.jalvinex.sf.server.services.docman.InvalidOptionalReviewerException;
import com.jalvinex.sf.server.services.docman.OutstandingReviewList;
import com.jalvinex.sf.server.services.docman.ReviewResponseList;
import com.jalvinex.sf.server.services.docman.ReviewerRequiredException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.jalvinex.sf.server.types.VersionedObject;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the DocumentServiceImpl session bean.
 */
public interface DocumentService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    /**
     * Deletes a document folder which is identified by the folder path. All
     * documents which fall underneath this folder, as well as any subfolders
     * and their documents will also be deleted.
     *
     * @param folderPath
     *            is the path of the document folder to delete.
     * @throws RBACPermissionDeniedException
     *             if the user does not have permission to delete this
     *             folder.
     * @throws PermissionDeniedException
     *             if the user does not have permission to perform this action.
     */
    void deleteDocumentFolder(FolderPath folderPath, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * Moves a document folder and any documents or subfolders below it to a new
     * parent folder.
     *
     * @param folderPath
     *            is the full path to the folder to be moved
     * @param destinationFolderPath
     *            is the path to the folder that should be the parent of the moved folder
     *            after the move is complete
     * @throws RBACPermissionDeniedException
     *             if the user does not have permission to move this
     *             folder.
     * @throws PermissionDeniedException
     *             if the user does not have permission to perform this action.
     */
    void moveDocumentFolder(FolderPath folderPath, FolderPath destinationFolderPath, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, PermissionDeniedException;

    /**
     * This method creates a document and adds it to a specified folder.
     *
     * @param folder
     *            The parent document folder for this document that is specified
     *            by its URI.
     * @param title
     *            The title of this document
     * @param description
     *            A description of the document.
     * @param versionComment
     *            A comment describing this version of the document. For example
     *            "Document finalized." This comment will be stored in the
     *            version history.
     * @param locale
     *            Locale of the client that creates the document.
     * @param mimeType
     *            The mimetype of the document. For example "text/html"
     * @param fileName
     *            The file name of the document contents.
     * @param fileKey
     *            Used to retrieve file contents. fileKey is a reference which
     *            points to the document contents.
     * @param fileSize
     *            The file size in bytes of the document.
     * @param fileUrl
     *            the url of the document.
     * @param status
     *            Document status (i.e. Final, Draft, etc.).
     * @param createLocked
     *            Whether to lock the document after creation or not.
     * @param tagIds
     * 			  A set of tag name id's
     * @return This method will return a DocumentDO object that represents the
     *         document created by this method.
     * @throws InvalidDocumentContentException
     *             Thrown when the file specified is not a valid file.
     * @throws InvalidDocumentAssociationException
     *             Thrown if the document association is not valid.
     * @throws InvalidTagException Thrown when the tag name id is not correct
     * @throws PermissionDeniedException
     *             Thrown if the document could not be created due to a
     *             permissions error.
     */
    DocumentDO createDocument(FolderPath folder, String title, String description, String versionComment, Locale locale,
            String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl, String status,
            boolean createLocked, Set<String> tagIds, UserSessionKey... sessionKey)
            throws InvalidDocumentContentException, InvalidDocumentAssociationException,
            InvalidDocumentAssociationStatusException, PermissionDeniedException, InvalidTagException;

    /**
     * This method creates a document and adds it to a specified folder.
     *
     * @param folder
     *            The parent document folder for this document that is specified
     *            by its URI.
     * @param title
     *            The title of this document
     * @param description
     *            A description of the document.
     * @param versionComment
     *            A comment describing this version of the document. For example
     *            "Document finalized." This comment will be stored in the
     *            version history.
     * @param locale
     *            Locale of the client that creates the document.
     * @param mimeType
     *            The mimetype of the document. For example "text/html"
     * @param fileName
     *            The file name of the document contents.
     * @param fileKey
     *            Used to retrieve file contents. fileKey is a reference which
     *            points to the document contents.
     * @param fileSize
     *            The file size in bytes of the document.
     * @param fileUrl
     *            the url of the document.
     * @param status
     *            Document status (i.e. Final, Draft, etc.).
     * @param createLocked
     *            Whether to lock the document after creation or not.
     * @param isDownloadRestricted
     *            Whether to restric the document download or not.
     * @param allowForceUnlock
     *            Whether to force unlock of document or not.
     * @param tagIds
     * 			  A set of tag name id's
     * @return The new document.
     * @throws InvalidDocumentContentException
     *             Thrown when the file specified is not a valid file.
     * @throws InvalidDocumentAssociationException
     *             Thrown if the document association is not valid.
     * @throws InvalidTagException Thrown when the tag name id is not correct
     * @throws PermissionDeniedException
     *             Thrown if the document could not be created due to a
     *             permissions error.
     */
    DocumentDO createDocument(FolderPath folder, String title, String description, String versionComment, Locale locale,
            String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl, String status,
            boolean createLocked, boolean isDownloadRestricted, boolean allowForceUnlock, Set<String> tagIds,
            UserSessionKey... sessionKey) throws InvalidDocumentContentException, InvalidDocumentAssociationException,
            InvalidDocumentAssociationStatusException, PermissionDeniedException, InvalidTagException;

    /**
     * This method creates a document and adds it to a specified folder.
     *
     * @param folder
     *            The parent document folder for this document that is specified
     *            by its URI.
     * @param title
     *            The title of this document
     * @param description
     *            A description of the document.
     * @param versionComment
     *            A comment describing this version of the document. For example
     *            "Document finalized." This comment will be stored in the
     *            version history.
     * @param locale
     *            Locale of the client that creates the document.
     * @param mimeType
     *            The mimetype of the document. For example "text/html"
     * @param fileName
     *            The file name of the document contents.
     * @param fileKey
     *            Used to retrieve file contents. fileKey is a reference which
     *            points to the document contents.
     * @param fileSize
     *            The file size in bytes of the document.
     * @param fileUrl
     *            the url of the document.
     * @param status
     *            Document status (i.e. Final, Draft, etc.).
     * @param createLocked
     *            Whether to lock the document after creation or not.
     * @param isDownloadRestricted
     *            Whether to restric the document download or not.
     * @param allowForceUnlock
     *            Whether to force unlock of document or not.
     * @param flexFields
     *            Map of Flex Fields for this document.
     * @param fields
     *            Array of Fields for this document.
     * @param tagIds
     * 			  A set of tag name id's
     * @return The new document.
     * @throws InvalidDocumentContentException
     *             Thrown when the file specified is not a valid file.
     * @throws InvalidDocumentAssociationException
     *             Thrown if the document association is not valid.
     * @throws InvalidTagException Thrown when the tag name id is not correct
     * @throws PermissionDeniedException
     *             Thrown if the document could not be created due to a
     *             permissions error.
     */
    DocumentDO createDocument(FolderPath folder, String title, String description, String versionComment, Locale locale,
            String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl, String status,
            boolean createLocked, boolean isDownloadRestricted, boolean allowForceUnlock, ValueMap flexFields,
            FieldDO[] fields, Set<String> tagIds, UserSessionKey... sessionKey) throws NoSuchObjectException,
            FieldException, FieldValueLengthException, InvalidFieldValueException, InvalidDocumentContentException,
            TransitionViolationException, InvalidDocumentAssociationException,
            InvalidDocumentAssociationStatusException, PermissionDeniedException, DocumentFieldRequiredException,
            InvalidTagException;

    /**
     * This method creates a document and adds it to a specified folder.
     *
     * @param folder
     *            The parent document folder for this document that is specified
     *            by its URI.
     * @param title
     *            The title of this document
     * @param description
     *            A description of the document.
     * @param versionComment
     *            A comment describing this version of the document. For example
     *            "Document finalized." This comment will be stored in the
     *            version history.
     * @param locale
     *            Locale of the client that creates the document.
     * @param mimeType
     *            The mimetype of the document. For example "text/html"
     * @param fileName
     *            The file name of the document contents.
     * @param fileKey
     *            Used to retrieve file contents. fileKey is a reference which
     *            points to the document contents.
     * @param fileSize
     *            The file size in bytes of the document.
     * @param fileUrl
     *            the url of the document.
     * @param status
     *            Document status (i.e. Final, Draft, etc.).
     * @param createLocked
     *            Whether to lock the document after creation or not.
     * @param isDownloadRestricted
     *            Whether to restric the document download or not.
     * @param allowForceUnlock
     *            Whether to force unlock of document or not.
     * @param flexFields
     *            Map of Flex Fields for this document.
     * @param fields
     *            Array of Fields for this document.
     * @param associationKey
     *            Key of the tracker artifact to be associated with this
     *            document.
     * @param associationDescription
     *            Description of the association (relationship) to be created.
     * @param sourceDocumentPath
     *            Path of the source document whose association should be
     *            copied.
     * @param tagIds
     * 			  A set of tag name id's
     * @return This method will return a DocumentDO object that represents the
     *         document created by this method.
     * @throws InvalidDocumentContentException
     *             Thrown when the file specified is not a valid file.
     * @throws InvalidDocumentAssociationException
     *             Thrown if the document association is not valid.
     * @throws InvalidTagException Thrown when the tag name id is not correct
     * @throws PermissionDeniedException
     *             Thrown if the document could not be created due to a
     *             permissions error.
     * @throws NoSuchObjectException
     *             Returned when folder can 't be found.
     * @throws FieldException
     * @throws FieldValueLengthException
     * @throws TransitionViolationException
     */
    DocumentDO createDocumentWithAssociation(FolderPath folder, String title, String description, String versionComment,
            Locale locale, String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl,
            String status, boolean createLocked, boolean isDownloadRestricted, boolean allowForceUnlock,
            ValueMap flexFields, FieldDO[] fields, ObjectKey associationKey, String associationDescription,
            ItemPath sourceDocumentPath, Set<String> tagIds, UserSessionKey... sessionKey)
            throws InvalidDocumentContentException, InvalidDocumentAssociationException,
            InvalidDocumentAssociationStatusException, NoSuchObjectException, FieldException, FieldValueLengthException,
            InvalidFieldValueException, TransitionViolationException, DocumentFieldRequiredException,
            InvalidTagException, PermissionDeniedException;

    /**
     * This method creates a document and adds it to a specified document
     * folder.
     *
     * @param folder
     *            The parent document folder for this document that is specified
     *            by its URI.
     * @param title
     *            The title of this document
     * @param description
     *            A description of the document.
     * @param versionComment
     *            A comment describing this version of the document. For example
     *            "Document finalized." This comment will be stored in the
     *            version history.
     * @param locale
     *            Locale of the client that creates the document.
     * @param mimeType
     *            The mimetype of the document. For example "text/html"
     * @param fileName
     *            The file name of the document contents.
     * @param fileKey
     *            Used to retrieve file contents. fileKey is a reference which
     *            points to the document contents.
     * @param fileSize
     *            The file size in bytes of the document.
     * @param fileUrl
     *            the url of the document.
     * @param status
     *            Document status (i.e. Final, Draft, etc.).
     * @param createLocked
     *            Whether to lock the document after creation or not.
     * @param associationKey
     *            Key of the tracker artifact to be associated with this
     *            document.
     * @param associationDescription
     *            Description of the association (relationship) to be created.
     * @param tagIds
     * 			  A set of tag name id's
     * @return This method will return a DocumentDO object that represents the
     *         document created by this method.
     * @throws InvalidDocumentContentException
     *             Thrown when the file specified is not a valid file.
     * @throws InvalidDocumentAssociationException
     *             Thrown if the document association is not valid.
     * @throws InvalidTagException Thrown when the tag name id is not correct
     * @throws PermissionDeniedException
     *             Thrown if the document could not be created due to a
     *             permissions error.
     */
    DocumentDO createDocumentWithAssociation(FolderPath folder, String title, String description, String versionComment,
            Locale locale, String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl,
            String status, boolean createLocked, ObjectKey associationKey, String associationDescription,
            Set<String> tagIds, UserSessionKey... sessionKey) throws InvalidDocumentContentException,
            InvalidDocumentAssociationException, InvalidDocumentAssociationStatusException, PermissionDeniedException,
            InvalidTagException;

    DocumentDO createDocumentWithAssociation(FolderPath folder, String title, String description, String versionComment,
            Locale locale, String mimeType, String fileName, GuidKey fileKey, long fileSize, String fileUrl,
            String status, boolean createLocked, boolean isDownloadRestricted, boolean allowForceUnlock,
            ObjectKey associationKey, String associationDescription, Set<String> tagIds, UserSessionKey... sessionKey)
            throws InvalidDocumentContentException, InvalidDocumentAssociationException,
            InvalidDocumentAssociationStatusException, PermissionDeniedException, InvalidTagException;

    /**
     * Returns a DocumentDO object which contains the most up to date information
     * about the document specified by documentPath.
     *
     * @param documentPath
     *           Is the full path of the document including full path of the
     *           project and the full path of the folder and name of the document
     *           such as: /scheduler.alm/Documents/plan.doc
     * @return A DocumentDO object which contains the information for the
     *         document specified by documentPath.
     * @throws PermissionDeniedException
     */
    DocumentDO getDocumentData(ItemPath documentPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Fetches the data about a document.
     *
     * @param documentPath The path to the document.
     * @param version The version of the document to be retrieved.
     * @param sessionKey the current session key.
     * @return Data about the document.
     * @throws NoSuchVersionedObjectException thrown if the requested version does not exist.
     * @throws PermissionDeniedException
     */
    DocumentDO getDocumentData(ItemPath documentPath, int version, UserSessionKey... sessionKey)
            throws NoSuchVersionedObjectException, PermissionDeniedException;

    DocumentDO getDocumentData(DocumentVersionKey versionKey, boolean checkForALM, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Fetches data about a document using a DocumentVersionKey value object.
     *
     * @param versionKey the key referencing the version to fetch.
     * @param sessionKey the current session key.
     * @return Data about the document version.
     * @throws NoSuchObjectException thrown if the document does not exist.
     * @throws PermissionDeniedException
     */
    DocumentDO getDocumentData(DocumentVersionKey versionKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * This method updates the document with changes from the
     * DocumentDO sent from the client.
     *
     * @param documentData
     *           document data
     * @throws VersionMismatchException
     *            thrown if the document data is older than the current document
     *            data
     * @throws NoSuchObjectException
     * @throws InvalidUsernameException
     *            Thrown when user name 's wrong
     * @throws FieldValueLengthException
     * @throws InvalidDocumentContentException
     * @throws TransitionViolationException
     * @throws PermissionDeniedException
     * @throws DocumentFieldRequiredException
     * @throws InvalidTagException
     */
    void setDocumentData(DocumentDO documentData, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, InvalidUsernameException, FieldValueLengthException, InvalidDocumentContentException,
            InvalidDocumentAssociationException, InvalidDocumentAssociationStatusException, PermissionDeniedException,
            FieldException, InvalidFieldValueException, TransitionViolationException, DocumentFieldRequiredException,
            InvalidTagException;

    /**
     * This method updates the document with changes from the
     * DocumentDO sent from the client.
     *
     * @param documentData documentDO from the client.
     * @param associationKey Key of the tracker artifact to be associated with
     *            this document.
     * @param associationDescriptionPrefix
     *            Description of the association (relationship) to be created.
     *            If empty, the existing description is kept.
     * @param sessionKey the current session key.
     * @throws InvalidTagException
     */
    void setDocumentDataWithAssociation(DocumentDO documentData, ObjectKey associationKey,
            String associationDescriptionPrefix, UserSessionKey... sessionKey) throws VersionMismatchException,
            NoSuchObjectException, InvalidUsernameException, FieldValueLengthException, InvalidDocumentContentException,
            InvalidDocumentAssociationException, InvalidDocumentAssociationStatusException, PermissionDeniedException,
            FieldException, InvalidFieldValueException, TransitionViolationException, DocumentFieldRequiredException,
            InvalidTagException;

    /**
     * This method updates the document folder with changes from the
     * DocumentFolderDO object sent from the client.
     *
     * @param documentFolderData
     *           document folder data
     * @throws VersionMismatchException
     *            thrown if the document folder data is older than the current
     *           document folder data
     * @throws NoSuchObjectException
     */
    void setDocumentFolderData(DocumentFolderDO documentFolderData, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException, PermissionDeniedException;

    /**
     * Returns a list of documents within a given folder.
     *
     * @param folderPath
     *           The full path to the folder that contains the documents.
     * @param filter
     *           Use this filter to choose which documents should be returned.
     * @return A list of documents.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     */
    DocumentList listDocuments(FolderPath folderPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * List documents that are contained in the given projectPath. The list can be filtered
     * and recursive. It can also only list current versions, or all versions.
     *
     * @param projectPath The path to the project.
     * @param filter Used to filter the returned list.
     * @param recursive true if all subfolders should also be searched.
     * @param currentVersionsOnly true if only current versions of documents
     *        should be returned.
     * @param sessionKey
     * @return A list of documents.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     */
    DocumentList listDocuments(ProjectPath projectPath, Filter filter, boolean recursive, boolean currentVersionsOnly,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * List all of the versions of a document.
     *
     * @param itemPath Full path the document (including project and folders)
     * @param filter Used to filter the returned list.
     * @return the list.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     */
    DocumentList listDocumentVersions(ItemPath itemPath, Filter filter, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * List all of the versions of a document.
     *
     * @param itemPath Full path the document (including project and folders)
     * @param filter Used to filter the returned list.
     * @param includeDeletedVersions Flag indicating whether deleted versions will
     * be included in the list or not.
     * @return the list.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     */
    DocumentList listDocumentVersions(ItemPath itemPath, Filter filter, boolean includeDeletedVersions,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Searches for documents within a given document folder.
     *
     * @param folderPath is the path to the document folder to search
     *           with the format /&lt;_projectId&gt;/&lt;_folderPath&gt;.
     * @param currentVersionsOnly if true, only the most recent version
     *           of a document will be returned.
     * @param filterSet is a filter or combination of filters used to pare down
     *           the number of documents returned.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     */
    DocumentList searchDocuments(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    /**
     * Searches for documents within a given document folder. This method is
     * different than the regular search method because it returns a more
     * detailed document list than just the document IDs.
     *
     * @param folderPath is the path to the document folder to search
     *           with the format /&lt;_projectId&gt;/&lt;_folderPath&gt;.
     * @param currentVersionsOnly if true, only the most recent version
     *           of a document will be returned.
     * @param filterSet is a filter or combination of filters used to pare down
     *           the number of documents returned.
     * @param selectedColumns list of columns to be selected.
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     *
     * @return A DocumentList object encapsulating the documents that were
     *         returned by this search.
     */
    DocumentList searchDocumentsDetailed(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet,
            Collection selectedColumns, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            SearchQuerySyntaxException, PermissionDeniedException;

    DocumentList searchDocumentsDetailed(FolderPath folderPath, boolean currentVersionsOnly, Filter filterSet,
            Collection selectedColumns, boolean includeTags, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Deletes a document, closing its open reviews first.
     *
     * @param documentPath full path to the document.
     * @throws PermissionDeniedException
     */
    void deleteDocument(ItemPath documentPath, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * Deletes versions of a given document
     *
     * @param documentPath full path to the document.
     * @param versionsToBeDeleted list of versions to be deleted
     * @throws PermissionDeniedException
     * @throws CannotDeleteDocumentVersionException
     */
    void deleteDocumentVersions(ItemPath documentPath, List<Integer> versionsToBeDeleted, UserSessionKey... sessionKey)
            throws CannotDeleteDocumentVersionException, PermissionDeniedException;

    /**
     * Moves a document to a new folder.
     *
     * @param documentPath is the full path to the document.
     * @param destinationPath is the path to the document folder to which the document should
     *           be moved
     * @throws InvalidDocumentStatusException
     * @throws RBACPermissionDeniedException
     * @throws PermissionDeniedException
     */
    void moveDocument(ItemPath documentPath, FolderPath destinationPath, UserSessionKey... sessionKey)
            throws InvalidDocumentStatusException, RBACPermissionDeniedException, PermissionDeniedException;

    /**
     * Creates a new document folder using the specified location and name.
     *
     * @param parentFolderPath The full path of the parent folder of this document folder
     * @param name The folder name.
     * @param title The folder title.
     * @param description The folder description.
     * @return the newly created DocumentFolderDO
     * @throws ObjectAlreadyExistsException
     * @throws NoSuchObjectException
     * @throws InvalidNameException
     * @throws PermissionDeniedException
     */
    DocumentFolderDO createDocumentFolder(FolderPath parentFolderPath, String name, String title, String description,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException, NoSuchObjectException,
            InvalidNameException, PermissionDeniedException;

    /**
     * This method returns a DocumentFolderList containing all of
     * the document folders that match the filters applied to this query.
     *
     * @param folderPath
     *           The full path of the folder to search. For example
     *           /scheduler.alm/documents
     * @param filters
     *           Filter used to control which document folders
     *           are returned.
     * @param recursive
     *           If this value is true, then all subfolders will be searched for
     *           matching document folders, otherwise false.
     * @throws SearchQuerySyntaxException
     * @throws RBACPermissionDeniedException
     * @throws PermissionDeniedException
     * @return A list of DocumentFolderDO objects.
     */
    DocumentFolderList listDocumentFolders(FolderPath folderPath, Filter filters, boolean recursive,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * This method returns a DocumentFolderList containing all of
     * the document folders that match the filters applied to this query.
     *
     * @param folderPath
     *            The full path of the folder to search. For example
     *            /scheduler.alm/documents
     * @param filters
     *            Filter used to control which document
     *            folders are returned.
     * @param recursive
     *            If this value is true, then all subfolders will be searched for
     *            matching document folders, otherwise false.
     * @param excludeFolderPath
     * @throws RBACPermissionDeniedException
     * @throws SearchQuerySyntaxException
     * @throws PermissionDeniedException
     * @return A list of DocumentFolderDO objects.
     */
    DocumentFolderList listDocumentFolders(FolderPath folderPath, Filter filters, boolean recursive,
            boolean excludeFolderPath, UserSessionKey... sessionKey) throws SearchQuerySyntaxException,
            RBACPermissionDeniedException, PermissionDeniedException;

    DocumentFolderList listDocumentFoldersBasic(ProjectPath projectPath, Filter filters, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    DocumentFolderList listDocumentFoldersNoRbacCheck(ProjectPath projectPath, Filter filters,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, RBACPermissionDeniedException;

    /**
     * This method returns a DocumentFolderDO representing the document folder
     * specified by folderPath.
     *
     * @param folderPath
     *           The full folder path of the document folder. For example
     *           /scheduler.alm/documents
     * @return document folder description
     * @exception PermissionDeniedException
     */
    DocumentFolderDO getDocumentFolderData(FolderPath folderPath, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    ObjectKey getVersionedObjectKey(VersionedObject versionedObject, UserSessionKey... sessionKey)
            throws NoSuchVersionedObjectException, PermissionDeniedException;

    /**
     * For the given object key, returns a VersionedObject value that includes
     * version information.
     *
     * @param objectKey the key of the object.
     * @param sessionKey the current session key.
     */
    VersionedObject getVersionedObject(ObjectKey objectKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Creates a DocumentReview for a specified document.
     *
     * @param path The path of the document that is being reviewed
     * @param currentVersion the version of the document that is reviewed
     * @param title the title of the review
     * @param description
     * @param dueDate the date this review is due
     * @param requiredReviewers the list of required reviewers (should be an array of usernames)
     * @param optionalReviewers the list of optional reviewers (should be an array of usernames)
     * @param attachDocument whether we should attach the document to the email or not
     * @return The DocumentReviewDO representing the newly created review.
     * @exception InvalidUsernameException
     * @exception ReviewerRequiredException
     * @exception ObjectAlreadyExistsException
     * @exception InvalidOptionalReviewerException
     * @exception InvalidDueDateException
     * @exception PermissionDeniedException
     */
    DocumentReviewDO createReview(ItemPath path, int currentVersion, String title, String description, Date dueDate,
            String[] requiredReviewers, String[] optionalReviewers, boolean attachDocument,
            UserSessionKey... sessionKey) throws ReviewerRequiredException, InvalidUsernameException,
            ObjectAlreadyExistsException, InvalidOptionalReviewerException, InvalidDueDateException,
            PermissionDeniedException;

    /**
     * Returns a DocumentReviewDO representing the document review specified by
     * documentReviewID.
     *
     * @param documentReviewId
     *           document review ID
     * @return document review description
     * @exception NoSuchObjectException
     *               thrown when the document review ID is wrong
     * @exception InvalidPathException
     * @exception PermissionDeniedException
     */
    DocumentReviewDO getDocumentReviewData(DocumentReviewKey documentReviewId, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidPathException, PermissionDeniedException;

    /**
     * Returns a DocumentReviewDO representing the document review specified by
     * documentReviewID.
     *
     * @param documentReviewId
     *           document review ID
     * @param checkForALM
     *           whether the user license should be verified
     * @return document review description
     * @exception NoSuchObjectException
     *               thrown when the document review ID is wrong
     * @exception InvalidPathException
     * @exception PermissionDeniedException
     */
    DocumentReviewDO getDocumentReviewData(DocumentReviewKey documentReviewId, boolean checkForALM,
            UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidPathException, PermissionDeniedException;

    /**
     * This method will return a list of users who have a status of
     * required for the specified document review.
     *
     * @param id
     *           document review ID of the document review.
     * @return List of UserDO objects.
     * @throw PermissionDeniedException
     */
    UserList getRequiredReviewers(DocumentReviewKey id, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * This method will return a list of users who have a status of optional for
     * the specified document review.
     *
     * @param id
     *           document review ID of the document review.
     * @return List of UserDO objects.
     * @throw PermissionDeniedException
     */
    UserList getOptionalReviewers(DocumentReviewKey id, UserSessionKey... sessionKey) throws PermissionDeniedException;

    /**
     * This method will return a list of users who have a status of outstanding,
     * required for the specified document review.
     *
     * @param id
     *           document review ID of the document review.
     * @return List of UserDO objects.
     * @throw PermissionDeniedException
     */
    UserList getOutstandingRequiredReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * This method will return a list of users who have a status of outstanding,
     * optional for the specified document review.
     *
     * @param id
     *           document review ID of the document review.
     * @return List of UserDO objects.
     * @throw PermissionDeniedException
     */
    UserList getOutstandingOptionalReviewers(DocumentReviewKey id, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Checks if the document, specified by its path, has any active reviews.
     *
     * @param path
     *           Full path to the document.
     * @return True if document has any active reviews, false otherwise.
     * @throws RBACPermissionDeniedException
     * @throws PermissionDeniedException
     */
    boolean hasActiveReviews(ItemPath path, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * Checks if the specified document version has any document reviews
     *
     * @param documentVersionKey of the Document
     * @return True if document version has any reviews, false otherwise.
     */
    boolean hasReviews(String documentVersionKey, UserSessionKey... sessionKey);

    /**
     * This method will return a list of document reviews for the document
     * specified by path.
     *
     * @param path
     *           path to the document from which to get the list of reviews.
     * @return List of document reviews.
     * @throw PermissionDeniedException
     */
    DocumentReviewList listReviews(ItemPath path, UserSessionKey... sessionKey) throws RBACPermissionDeniedException,
            PermissionDeniedException;

    /**
     * Sends a reminder email for a specified review.
     *
     * @param coreDocument path to the document corresponding to the review.
     * @param reviewId
     *           document review ID of the review.
     * @param emailMessage
     *           text that will be inserted in the email message.
     * @param attachDocument
     *           whether we should attach the document to the email or not.
     * @throws NoSuchObjectException
     * @throws PermissionDeniedException
     */
    void sendReviewReminderEmail(ItemPath coreDocument, DocumentReviewKey reviewId, String emailMessage,
            boolean attachDocument, UserSessionKey... sessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Validates the given document version.
     *
     * @param versionKey
     *           key of the document version
     * @throws NoSuchObjectException
     * @throws PermissionDeniedException
     */
    void validateDocumentVersion(DocumentVersionKey versionKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    void validateDocumentReview(DocumentReviewKey documentReviewKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * This method will close the specified review.
     * @param documentReviewId
     *           id of the review to be closed.
     * @param newStatus
     *           new status of the review.
     * @throws InvalidDocumentStatusException
     * @throws PermissionDeniedException
     * @nopublish
     */
    void closeReview(DocumentReviewKey documentReviewId, String newStatus, UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidDocumentStatusException, PermissionDeniedException;

    /**
     * Checks if a given user is a reviewer for a given document review.
     *
     * @param documentReviewId
     *           document review ID
     * @param username
     *           username
     * @param checkForALM
     *           whether the user license should be verified
     * @return True if the user is a reviewer for the given document review,
     *         otherwise false.
     * @exception NoSuchObjectException
     *               thrown when the document review ID doesn' t exist
     * @exception PermissionDeniedException
     */
    boolean isReviewer(DocumentReviewKey documentReviewId, String username, boolean checkForALM,
            UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Checks if a given user is a reviewer for a given document review.
     *
     * @param documentReviewId
     *           document review ID
     * @param username
     *           username
     * @return True if the user is a reviewer for the given document review,
     *         otherwise false.
     * @throws PermissionDeniedException
     * @exception NoSuchObjectException
     *               thrown when the document review ID doesn' t exist
     */
    boolean isReviewer(DocumentReviewKey documentReviewId, String username, UserSessionKey... sessionKey)
            throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Submits a review response to an existing review.
     *
     * @param documentReviewId
     *           ID of the review that the response should be applied to
     * @param storedFile
     *           one optional attachment that a user can submit along with the
     *           response.
     * @param comment
     *           comment included with the review response
     * @throws PermissionDeniedException
     * @exception NoSuchObjectException
     *               thrown when the review ID doesn' t exist
     */
    void submitReviewResponse(DocumentReviewKey documentReviewId, String comment, StoredFileDO storedFile,
            UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Submits a review response to an existing review.
     *
     * @param documentReviewId
     *           ID of the review that the response should be applied to.
     * @param storedFiles
     *           an optional list of attachments that a user can submit along
     *           with the response.
     * @param comment
     *           comment included with the review response
     * @throws PermissionDeniedException
     * @exception NoSuchObjectException
     *               thrown when the review ID doesn' t exist
     */
    void submitReviewResponse(DocumentReviewKey documentReviewId, String comment, StoredFileDO[] storedFiles,
            UserSessionKey... sessionKey) throws NoSuchObjectException, PermissionDeniedException;

    /**
     * Lists responses submitted to the review by review reviewers.
     *
     * @param documentReviewId
     *           document review ID
     * @return A ReviewResponseList object containing the review responses for
     *         the specified review.
     * @exception PermissionDeniedException
     */
    ReviewResponseList listReviewResponses(DocumentReviewKey documentReviewId, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * Edits the review.
     *
     * @param reviewKey review to be edited.
     * @param title
     *            The current document review title
     * @param requiredReviewers
     *            the current required reviewers
     * @param optionalReviewers
     *            the current optional reviewers
     * @param dueDate
     *            the current due date
     * @param sessionKey
     * @throws InvalidDueDateException
     * @throws InvalidUsernameException
     * @throws InvalidOptionalReviewerException
     * @throws NoSuchObjectException
     * @throws PermissionDeniedException
     * @throws VersionMismatchException
     */
    void editReview(DocumentReviewKey reviewKey, String title, String[] requiredReviewers, String[] optionalReviewers,
            Date dueDate, UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidOptionalReviewerException,
            InvalidUsernameException, InvalidDueDateException, VersionMismatchException, PermissionDeniedException;

    CreatedReviewList listCreatedReviews(ProjectPath projectPath, String username, Filter filters, int numRows,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, PermissionDeniedException;

    OutstandingReviewList listOutstandingReviews(ProjectPath projectPath, String username, Filter filter, int numRows,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, InvalidUsernameException,
            PermissionDeniedException;

    void removeDocumentReviewer(UserDO userDO, UserSessionKey... sessionKey);

    void setDocumentFolderDisplayOrder(FolderPath parentFolderPath, DocumentFolderKey[] documentFolderKeys,
            UserSessionKey... sessionKey) throws PermissionDeniedException;

    void initialize(ProjectKey projectId, FolderKey rootFolderId, UserSessionKey... sessionKey)
            throws PermissionDeniedException;

    /**
     * @param dfKey
     * @param fieldName
     * @param fieldDisplayType
     * @param displaySize
     * @param displayLines
     * @param isRequired
     * @param isDisabled
     * @param isHiddenOnCreate
     * @param values
     * @param defaultValues
     * @param helpText
     * @param fvhh
     * @param pattern
     * @param sessionKey
     * @return
     * @throws FieldValueRequiredException
     * @throws DisabledAndRequiredException
     * @throws FieldValueLengthException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFlagFieldHierarchyException
     * @throws FieldValueAlreadyExistsException
     * @throws InvalidFieldPatternException
     * @throws NoSuchObjectException
     * @throws InvalidFieldValueException
     * @throws ObjectAlreadyExistsException
     * @throws NoMoreFlexFieldsAvailableException
     * @throws HiddenAndRequiredException
     */
    FieldDO addField(FolderKey dfKey, String fieldName, FieldDisplayType fieldDisplayType, int displaySize,
            int displayLines, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values,
            String[] defaultValues, String helpText, FieldValueHierarchyHelper fvhh, String pattern,
            UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, InvalidFieldPatternException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * @param dfKey
     * @param fieldName
     * @param isRequired
     * @param isDisabled
     * @param isHiddenOnCreate
     * @param helpText
     * @param sessionKey
     * @return
     * @throws FieldValueRequiredException
     * @throws DisabledAndRequiredException
     * @throws FieldValueLengthException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFieldValueException
     * @throws ObjectAlreadyExistsException
     * @throws FieldValueAlreadyExistsException
     * @throws NoMoreFlexFieldsAvailableException
     * @throws NoSuchObjectException
     * @throws HiddenAndRequiredException
     */
    FieldDO addDateField(FolderKey dfKey, String fieldName, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, String helpText, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException,
            ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException;

    /**
     * @param dfKey
     * @param fieldName
     * @param displaySize
     * @param isRequired
     * @param isDisabled
     * @param isHiddenOnCreate
     * @param defaultUsers
     * @param userFilter
     * @param helpText
     * @param sessionKey
     * @return
     * @throws FieldValueRequiredException
     * @throws DisabledAndRequiredException
     * @throws FieldValueLengthException
     * @throws InvalidFieldUserFilterException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFieldValueException
     * @throws ObjectAlreadyExistsException
     * @throws FieldValueAlreadyExistsException
     * @throws NoMoreFlexFieldsAvailableException
     * @throws NoSuchObjectException
     * @throws HiddenAndRequiredException
     */
    FieldDO addUserField(FolderKey dfKey, String fieldName, int displaySize, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, UserKey[] defaultUsers, String userFilter, String helpText,
            UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException,
            InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, InvalidFieldUserFilterException, HiddenAndRequiredException;

    /**
     * @param fieldKey
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws CannotDeleteFieldException
     */
    void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException,
            CannotDeleteFieldException;

    /**
     * @param fieldDO
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws FieldValueRequiredException
     * @throws DisabledAndRequiredException
     * @throws ObjectAlreadyExistsException
     * @throws FieldValueAlreadyExistsException
     * @throws CannotDisableFieldException
     * @throws FieldException
     * @throws VersionMismatchException
     * @throws InvalidParentFieldException
     * @throws InvalidFlagFieldHierarchyException
     * @throws FieldValueInUseException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFieldValueException
     * @throws InvalidFieldPatternException
     * @throws FieldValueLengthException
     * @throws DependencyViolationException
     * @throws InvalidFieldUserFilterException
     * @throws HiddenAndRequiredException
     */
    void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey) throws VersionMismatchException, FieldException,
            FieldValueAlreadyExistsException, ObjectAlreadyExistsException, FieldValueRequiredException,
            NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException,
            FieldValueLengthException, InvalidFieldUserFilterException, DependencyViolationException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * @param fieldDO
     * @param fvhh
     * @param sessionKey
     * @throws NoSuchObjectException
     * @throws FieldValueRequiredException
     * @throws DisabledAndRequiredException
     * @throws FieldValueAlreadyExistsException
     * @throws ObjectAlreadyExistsException
     * @throws CannotDisableFieldException
     * @throws FieldException
     * @throws VersionMismatchException
     * @throws InvalidParentFieldException
     * @throws InvalidFlagFieldHierarchyException
     * @throws FieldValueInUseException
     * @throws InvalidDefaultFieldValueException
     * @throws InvalidFieldValueException
     * @throws InvalidFieldPatternException
     * @throws FieldValueLengthException
     * @throws DependencyViolationException
     * @throws InvalidFieldUserFilterException
     * @throws HiddenAndRequiredException
     */
    void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fvhh, UserSessionKey... sessionKey)
            throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException,
            ObjectAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException,
            InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException,
            CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException,
            InvalidFieldUserFilterException, DependencyViolationException, InvalidFieldPatternException,
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    LockInfo getDocumentFolderLockInfo(DocumentFolderKey dfKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * @param dfKey
     * @param flexFieldName
     * @param fieldValueId
     * @param sessionKey
     * @return
     * @throws RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    boolean isFieldValueInUse(DocumentFolderKey dfKey, String flexFieldName, String fieldValueId,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * @param dfKey
     * @param flexFieldName
     * @param fieldValueId
     * @param sessionKey
     * @throws FieldException
     * @throws NoSuchObjectException
     */
    void resetDeletedDocumentsField(DocumentFolderKey dfKey, String flexFieldName, String fieldValueId,
            UserSessionKey... sessionKey) throws FieldException, NoSuchObjectException;

    /**
     * @param field
     * @param sessionKey
     * @return
     */
    List<String> getFieldDescendants(FieldDO field, UserSessionKey... sessionKey);

    /**
     * @param validationPattern
     * @param text
     * @param sessionKey
     */
    boolean isValidText(String validationPattern, String text, UserSessionKey... sessionKey);

    FolderKey getDocumentFolderKey(String projectPath, String folderPath, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns the current versions of the documents that are contained in the given
     * folderPath, including values for the given columns.
     *
     * @param folderPath The path to the folder that contains the documents.
     * @param filter Used to filter the returned list of documents.
     * @param columns A list of column names for which to include values.
     * @param includeTags true if tag details should be added.
     * @param sessionKey
     * @return A list of document detail rows.
     */
    DocumentDetailList<DocumentDetailRow> listDocumentDetails(FolderPath folderPath, Filter filter,
            List<String> columns, boolean includeTags, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Returns the current versions of the documents that are contained in the
     * given folderPath, including values for the given columns.
     *
     * @param folderPath The path to the folder that contains the documents.
     * @param filter Used to filter the returned list of documents.
     * @param externalFilter
     * @param columns A list of column names for which to include values.
     * @param includeTags true if tag details should be added and filtered.
     * @param sessionKey
     * @return A list of document detail rows.
     */
    DocumentDetailList<DocumentDetailRow> listDocumentDetails(FolderPath folderPath, Filter filter,
            Map<String, String> externalFilter, List<String> columns, boolean includeTags, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    Filter getDocumentsListFilter(Map<String, Object> properties, FolderPath folderPath, UserSessionKey... sessionKey)
            throws NoSuchFilterException, NoSuchObjectException, SearchQuerySyntaxException;

    List<String> getPreferedColumns(FolderPath folderPath, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Returns an arranged list of the current versions of the documents that are
     * contained in the given folderPath, including values for the given columns.
     *
     * @param folderPath The path to the folder that contains the documents.
     * @param filter Used to filter the returned list of documents.
     * @param columns A List of column names for which to include values.
     * @param includeTags true if tag details should be added.
     * @param sessionKey
     * @return
     */
    DocumentDetailArrangedList<DocumentDetailArrangedRow> listDocumentDetailsArranged(FolderPath folderPath,
            Filter filter, List<String> columns, boolean includeTags, UserSessionKey... sessionKey)
            throws RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException;

    /**
     * Returns an arranged list of the current versions of the documents that are
     * contained in the given folderPath, including values for the given columns.
     *
     * @param folderPath The path to the folder that contains the documents.
     * @param filter Used to filter the returned list of documents.
     * @param externalFilter
     * @param columns A List of column names for which to include values.
     * @param includeTags true if tag details should be added and filtered.
     * @param sessionKey
     * @return
     */
    DocumentDetailArrangedList<DocumentDetailArrangedRow> listDocumentDetailsArranged(FolderPath folderPath,
            Filter filter, Map<String, String> externalFilter, List<String> columns, boolean includeTags,
            UserSessionKey... sessionKey) throws RBACPermissionDeniedException, SearchQuerySyntaxException,
            PermissionDeniedException;

    Map getFlexFieldMap(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException,
            RBACPermissionDeniedException;

    void prepareForDeleteDocumentFolder(IFolder documentFolder, boolean projectDeleteContext);

    void prepareForDeleteDocument(IItem documentItem, boolean projectDeleteContext);

    void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException,
            RBACPermissionDeniedException, FieldValueAlreadyExistsException, InvalidFieldValueException,
            FieldValueRequiredException, DisabledAndRequiredException, InvalidDefaultFieldValueException,
            ObjectAlreadyExistsException, FieldValueLengthException, CannotDisableFieldException,
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    void reconcileApplicationData(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException;

    void copyApplicationFolders(ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
            throws RBACPermissionDeniedException, NoSuchObjectException;

    List<FieldValueData> getFieldValueDataByDocumentIdAndValueType(DocumentKey documentId, String flexFieldName)
            throws NoSuchObjectException;
}
