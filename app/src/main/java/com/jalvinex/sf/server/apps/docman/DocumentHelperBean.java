/*
 * Implements the document manager's operations on documents and on their flex field definitions as
 * a stateless EJB whose only state is injected services, DAOs and a static logger. Reads run from
 * the core item handle through the Document entity and one of its DocumentVersion rows into a
 * DocumentDO, with flex values taken from entity properties by reflection or from
 * DocumentMultiSelect link rows. Writes run the other way: status and transition checks in
 * getTransitionRequiredFlexFieldNames, then updateFlexFields writes properties and link rows, then
 * a fresh read feeds the ItemEvent notification. Field definition changes take an exclusive folder
 * lock when a transaction key exists, then email the folder's monitoring subscribers and touch the
 * folder. Search filter building, tag name lookups and project copy helpers reuse the same read
 * and create paths.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.document.util.DocumentFieldUtil;
import com.galroto.ctf.ejb.tag.TagHelper;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.tag.service.TagService;
import com.galroto.ctf.user.service.UserService;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentDAO;
import com.galroto.tf.server.apps.document.dao.DefaultDocumentVersionDAO;
import com.galroto.tf.server.apps.document.dao.DocumentFolderDAO;
import com.galroto.tf.server.apps.document.dao.DocumentMultiSelectRepositoryImpl;
import com.galroto.tf.server.apps.document.domain.Document;
import com.galroto.tf.server.apps.document.domain.DocumentFolder;
import com.galroto.tf.server.apps.document.domain.DocumentMultiSelect;
import com.galroto.tf.server.apps.document.domain.DocumentVersion;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLock;
import com.jalvinex.sf.server.apps.sfmain.core.FolderLockManager;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.fields.docman.DocumentFields;
import com.jalvinex.sf.server.fields.sfmain.FieldValueFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.jalvinex.sf.server.services.docman.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentDetailListFilter;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderList;
import com.jalvinex.sf.server.services.docman.DocumentFolderRow;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.docman.DocumentRow;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.DocumentAppFolderKey;
import com.jalvinex.sf.server.types.DocumentAppFolderType;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.TransactionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.jalvinex.sf.server.types.VersionedObject;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Stateless;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.persistence.NoResultException;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * A helper bean for operations on document objects.
 */

@Stateless
@Local(DocumentHelper.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
public class DocumentHelperBean implements DocumentHelper
{
    /**
     * DAO for Document entities, looked up by GUID throughout; it also clears flex properties and
     * pages through the documents under a folder path.
     */
    @Inject
    private DefaultDocumentDAO mDocumentDAO;

	/**
	 * Repository of DocumentMultiSelect link rows, which hold multiselect values and user field
	 * values (user rows have value type "sfuser" and carry the user field id) for each document.
	 */
	@Inject
	private DocumentMultiSelectRepositoryImpl docMultiSelRepo ;

    /**
     * Supplies the subscribers who are emailed when a document folder's fields are added, changed
     * or deleted.
     */
    @EJB
    MonitoringService monitoringService;

    /**
     * Source of the root URL used in notification links, the file storage location used for copies
     * and the maximum text flex field length.
     */
    @Inject
    ConfigurationHelperBean configurationHelperBean;
    
    /**
     * DAO for DocumentVersion rows: lookup by id or by document and version number, version
     * creation, status queries and deletion.
     */
    @Inject
    private DefaultDocumentVersionDAO mDocumentVersionDAO;

    /**
     * Creates the root document folder during initialize and lists the source folders when
     * documents are copied between projects.
     */
    @Inject
    private DocumentFolderHelperBean mDocumentFolderHelperLocal;

    /**
     * Core service for item and folder handles, paths, keys, item data and the transaction key
     * that decides whether folder locks are taken.
     */
    @EJB
    CoreService coreService;

    /**
     * Holds field definitions, value-to-key lookups, required-field lists for status transitions
     * and the transition permission check.
     */
    @EJB
    private FieldService fieldService;

    @EJB
    FolderLayoutService folderLayoutService;
	  
    @EJB
    private AuthenticationService authenticationService;

    /**
     * Loads DocumentFolder entities by GUID for getDocumentFolderData.
     */
    @EJB
    private DocumentFolderDAO mDocumentFolderDAO;

    @EJB
    MessagingService messagingService;

    @EJB
    SearchService searchService;

    /**
     * Its "TemplatedObjectsCache" maps source object GUIDs to target GUIDs during project copies;
     * the tag id translation in copyApplicationItems reads from it.
     */
    @EJB
    CacheService cacheService;
    
    @EJB
	UserService userService;

    @EJB
    private RBACService rbacService;

    @EJB
    private GroupService groupService;

    @EJB
    private DocumentService documentService;

    @EJB
    private AccessControlService accessControlService;

    /**
     * Keeps the tag-to-document mapping and resolves tag ids to tag names for DocumentDOs.
     */
    @Inject
    private TagHelper tagHelper;
    
    /**
     * Answers whether a document or version has reviews or active reviews; active reviews freeze
     * status and content changes and block moves.
     */
    @Inject
    private DocumentReviewHelperBean mDocumentReviewHelperLocal;
    
    
	/** Logger to use */
    private static final Logger smLogger =
        Logger.getLogger(DocumentHelperBean.class);

    /**
     * Public entry with flex fields; it passes false for both skipRequiredFieldCheck and
     * allowInvalidValues, so required fields, transition rules, text patterns and dropdown
     * hierarchies are all enforced.
     */
    public DocumentDO createDocument(
            FolderPath folderPath,
            String title,
            String description,
            String versionComment,
            Locale locale,
            String mimeType,
            String fileName,
            GuidKey fileKey,
            long fileSize,
            String fileUrl,
            String status,
            boolean createLocked,
            boolean downloadRestricted,
            boolean allowForceUnlock,
            ValueMap flexFields,
            FieldDO[] fields,
            ItemPath sourceDocumentPath,
            Set<String> tagIds)
            throws
            NoSuchObjectException,
			FieldException,
			FieldValueLengthException,
			InvalidFieldValueException,
			InvalidDocumentContentException,
			DocumentFieldRequiredException,
            TransitionViolationException,
            InvalidTagException,
            PermissionDeniedException
    {
        return createDocument(
            folderPath,
            title,
            description,
            versionComment,
            locale,
            mimeType,
            fileName,
            fileKey,
            fileSize,
            fileUrl,
            status,
            createLocked,
            downloadRestricted,
            allowForceUnlock,
            flexFields,
            fields,
            sourceDocumentPath,
            tagIds,
            false,
            false);
    }

    /**
     * Create a new document as requested.
     *
     * @param folderPath  The path to the folder in which should be created a new document
     * @param status Document status
     *
     * @return The data object describing the created object
     *
     * @throws InvalidDocumentContentException if both <code>fileKey</code>
     *         and <code>fileUrl</code> are specified or neither of them is
     *         specified
     *
     */
    private DocumentDO createDocument(
        FolderPath folderPath,
        String title,
        String description,
        String versionComment,
        Locale locale,
        String mimeType,
        String fileName,
        GuidKey fileKey,
        long fileSize,
        String fileUrl,
        String status,
        boolean createLocked,
        boolean downloadRestricted,
        boolean allowForceUnlock,
        ValueMap flexFields,
        FieldDO[] fields,
        ItemPath sourceDocumentPath,
        Set<String> tagIds,
        boolean skipRequiredFieldCheck,
        boolean allowInvalidValues)
        throws
        NoSuchObjectException,
        FieldException,
        FieldValueLengthException,
        InvalidFieldValueException,
        InvalidDocumentContentException,
        DocumentFieldRequiredException,
        TransitionViolationException,
        InvalidTagException,
        PermissionDeniedException
    {
        // Exactly one content source is allowed: a stored file key or a non-empty URL. An empty
        // URL counts as absent, so fileKey set with fileUrl "" passes, while both null or both
        // present throws.
        if((fileKey == null && StringUtil.isEmpty(fileUrl)) || 
            (fileKey != null && !StringUtil.isEmpty(fileUrl)))
        {
            throw new InvalidDocumentContentException();
        }

        // The DAO needs the concrete Folder entity for the target folder, so the core handle is
        // cast.
        Folder folder = (Folder)coreService.getFolderHandle(folderPath);
        Document document = null;
        // Status values and flex field definitions live on the project's "docman.root" document
        // folder, not on the target folder, so the root key is resolved from the project part of
        // the path.
        FolderKey documentRootKey = documentService.getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root");
        // Turns the status text into the key of the matching status value; the entity stores that
        // key's GUID, not the text.
        FieldValueKey statusValueKey = fieldService.getFieldValueKey(documentRootKey, "status", status);
        List<String> requiredFlexFieldNames = null;

        // The from-state is the wildcard "new" value. The check is skipped when the caller asks to
        // skip required fields or when copying from a source document. Passing true for
        // hasActiveReviews keeps a "review" requirement on the transition from raising an error,
        // and the returned names become required in updateFlexFields.
        if (!skipRequiredFieldCheck && (sourceDocumentPath == null))
            requiredFlexFieldNames = getTransitionRequiredFlexFieldNames(folderPath, documentRootKey, fields, TransitionConstants.WILDCARD_VALUE_NEW, statusValueKey, status, true, true);

        // Persists the entity with its content, the status value GUID and the lock, download and
        // force-unlock flags.
        document = mDocumentDAO.create(
                folder,
                title,
                description,
                versionComment,
                locale,
                mimeType,
                fileName,
                fileKey,
                fileSize,
                fileUrl,
                statusValueKey.getGuid(),
                createLocked,
                downloadRestricted,
                allowForceUnlock
                );
        
        // A DocumentDO of the new entity is needed first because updateFlexFields reloads the
        // entity by this DO's id.
        DocumentDO newDocumentDO = getDocumentData(document);
        DocumentDO documentDO = null;
        // With a source path, its DocumentDO is passed to updateFlexFields as documentDO, which
        // switches it from create mode to copy mode: values are copied from the source by field
        // name instead of being read from flexFields.
        if(sourceDocumentPath != null)
        {
        	 documentDO = getDocumentData(sourceDocumentPath);
        }
       
        // When fields is null no flex processing happens at all, including the clearing of
        // existing values; the overload without flex fields relies on this.
        if (fields != null) 
        	updateFlexFields(documentDO, newDocumentDO, documentRootKey, null, flexFields, fields, requiredFlexFieldNames, skipRequiredFieldCheck, allowInvalidValues, false);
        
		// The tag mapping is written only for a non-empty set; null or empty leaves the document
		// untagged.
		if (tagIds != null && tagIds.size() != 0) {
			tagHelper.createTagDocumentMapping(tagIds, newDocumentDO.getId().getGuid());
			newDocumentDO.setTagIds(tagIds);
		}
        
        // Reread after flex fields and tags are written so the returned DO and the create event
        // reflect the stored state; copyDocumentData loads tag ids and addTagDetails adds their
        // names.
        DocumentDO documentData = getDocumentData(document);        
        addTagDetails(documentData);
        ItemEvent.notifyCreate(documentData);
        return documentData;
    }

    /**
     * Create a new document as requested.
     *
     * @param folderPath  The path to the folder in which should be created a new document
     * @param status Document status
     *
     * @return The data object describing the created object
     *
     * @throws InvalidDocumentContentException if both <code>fileKey</code>
     *         and <code>fileUrl</code> are specified or neither of them is
     *         specified
     *
     */
	public DocumentDO createDocument(
        FolderPath folderPath,
        String title,
        String description,
        String versionComment,
        Locale locale,
        String mimeType,
        String fileName,
        GuidKey fileKey,
        long fileSize,
        String fileUrl,
        String status,
        boolean createLocked,
        boolean downloadRestricted,
        boolean allowForceUnlock,
        Set<String> tagIds)
        throws
		InvalidDocumentContentException
	{
		// Overload without flex fields. Transition checks still run, because fields is null and
		// sourceDocumentPath is null, so getTransitionRequiredFlexFieldNames loads the fields
		// itself. Every checked failure except invalid content is rethrown as SfSystemException.
		try
		{
			return createDocument(
				folderPath, 
				title, 
				description, 
				versionComment, 
				locale,
				mimeType,
				fileName,
				fileKey,
				fileSize,
				fileUrl,
				status,
				createLocked,
				downloadRestricted,
				allowForceUnlock,
				null,
				null,
				null,
				tagIds);
		}
		catch(FieldException | FieldValueLengthException | InvalidFieldValueException
						| NoSuchObjectException | DocumentFieldRequiredException | TransitionViolationException
						| InvalidTagException | PermissionDeniedException e)
		{
			throw new SfSystemException((e).getMessage(), e);
		}
	}

	/**
	 * Get all current data for a document at a given path
	 * 
	 * @param documentPath
	 *            The path to the document
	 * 
	 * @return A DocumentDO structure with the data
	 */
	public DocumentDO getDocumentData(ItemPath documentPath) {
		// A version of -1 selects the current version, and the versioned-object exception only
		// arises for a positive version number, so it is wrapped as a system error.
		try {
			return getDocumentData(documentPath, -1);
		} catch (NoSuchVersionedObjectException e) {
			// This should never happen because an invalid version can never
			// exist
			throw new SfSystemException(e);
		}
	}

	/**
	 * Get all current data for a document version at a given path
	 * 
	 * @param documentPath
	 *            The path to the document
	 * @param version
	 *            The version number to use. If less than or equal to zero, the
	 *            active version is used.
	 * 
	 * @return A DocumentDO structure with the data
	 */
	public DocumentDO getDocumentData(ItemPath documentPath, int version)
			throws NoSuchVersionedObjectException {
		// Core item data (id, path and common item attributes) is copied first, because
		// copyDocumentData needs the id to find the entity and the path to find the project's
		// document root.
		DocumentDO documentData = new DocumentDO();
		IItem item = coreService.getItemHandle(documentPath);
		coreService.copyItemData(documentData, item);

		Document document = mDocumentDAO.findById(documentData.getId().getGuid());
		copyDocumentData(documentData, document, version);
		// Resolves tag names for the tag ids copyDocumentData just loaded.
		addTagDetails(documentData);

		return documentData;
	}

	/**
	 * Get all current data for a document version at a given document version
	 * key
	 * 
	 * @param versionKey
	 *            The document version key
	 * 
	 * @return A DocumentDO structure with the data
	 *
	 * @throws NoSuchObjectException
	 *             if the version does not exist
	 */
	public DocumentDO getDocumentData(DocumentVersionKey versionKey)
			throws NoSuchObjectException {
		// Builds the DO for the exact version behind the key. Tag ids are filled by
		// copyDocumentData, but tag names are not resolved here as they are in the path overload.
		try {
			DocumentVersion documentVersion = mDocumentVersionDAO.findById(versionKey.getGuid());
			if (documentVersion == null) {
				// A missing version is reported as a system error, not as NoSuchObjectException.
				throw new SfSystemException(); // This should never happen
			}
			Document document = documentVersion.getDocument();

			DocumentDO documentData = new DocumentDO();

			IItem item = coreService.getItemHandle(new DocumentKey(document.getId()));
			coreService.copyItemData(documentData, item);

			copyDocumentData(documentData, document, documentVersion.getVersionNumber());

			return documentData;
		} catch (NoSuchObjectException e) {
			// This should never happen because an invalid version can never
			// exist
			throw new SfSystemException(e);
		}
	}

	/**
	 * Get the document version key for the given versioned object. If the
	 * version number is not positive, the object key itself is returned.
	 * 
	 * @param versionedObject
	 *            the document key and version number
	 * @return the document version key
	 * @exception NoSuchVersionedObjectException
	 *                if the object is not a document or the version cannot be found
	 *
	 */

	public ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchVersionedObjectException {
		// A version number of zero or less means the object itself: (docKey, 0) returns docKey,
		// while (docKey, 3) returns the DocumentVersionKey of version 3's row.
		if (versionedObject.getVersionNumber() <= 0) {
			return versionedObject.getObjectKey();
		}

		ObjectKey baseObjectKey = versionedObject.getObjectKey();
		ObjectType baseObjectType = baseObjectKey.getObjectType();
		// Only documents are versioned; any other object type with a positive version number is
		// rejected.
		if (!baseObjectType.equals(DocumentType.getType())) {
			throw new NoSuchVersionedObjectException(versionedObject);
		}
		DocumentKey documentKey = (DocumentKey) baseObjectKey;
		int versionNumber = versionedObject.getVersionNumber();

		try {
			Document document = mDocumentDAO.findById(documentKey.getGuid());
			DocumentVersion documentVersion = null;
			if (document == null) {
				throw new NoSuchObjectException("Document not found");
			}
			// findDocumentVersion throws NoSuchObjectException when the number does not exist;
			// that case and a missing document are both reported as the same
			// NoSuchVersionedObjectException built from the requested key and number.
			documentVersion = mDocumentVersionDAO.findDocumentVersion(document, versionNumber);
			return new DocumentVersionKey(documentVersion.getId());

		} catch (NoSuchObjectException ex) {
			// this will be thrown if document or version not found
			throw new NoSuchVersionedObjectException(new VersionedObject(documentKey, versionNumber));
		}
	}

    /**
     * Inverse of getVersionedObjectKey: a document key maps to version 0 (the current version), a
     * version key maps to its document's key and version number, and any other key type is
     * rejected as missing.
     */
    public VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException
    {
        if(objectKey instanceof DocumentKey)
        {
            return new VersionedObject(objectKey, 0);
        }
        else if(objectKey instanceof DocumentVersionKey)
        {
            DocumentVersion documentVersion = mDocumentVersionDAO.findById(objectKey.getGuid());
        	if(documentVersion == null)
        	{
        		throw new NoSuchObjectException(objectKey.getGuid());
        	}
            Document document = documentVersion.getDocument();

            return new VersionedObject(new DocumentKey(document.getId()), documentVersion.getVersionNumber());
        }

        // Not an expected object key, throw an exception
        throw new NoSuchObjectException(objectKey.getGuid());
    }

	/**
	 * Returns the document's link rows of one value type, for example the "sfuser" rows of user
	 * fields.
	 */
	public List<FieldValueData> getByDocumentIdAndValueType(DocumentKey documentId, String valueType)
			throws NoSuchObjectException {
		return docMultiSelRepo.findByDocumentIdAndValueType(documentId.getGuid(), valueType);
	}

    /**
     * Helper to fill data for a document DO object
     * <p/>
     * An exception is thrown if the requested version cannot be found.
     *
     * @param documentData  The DO object to fill
     * @param document  The document entity
     * @param version  The version to use - if less than or equal to zero, the current version is used
     *
     * @throws NoSuchVersionedObjectException
     */
    private void copyDocumentData(DocumentDO documentData, Document document, int version)
            throws NoSuchVersionedObjectException
    {
        // Get the document version, if a specified version is used
    	DocumentVersion documentVersion;
        // Zero or less selects the document's current (active) version, which can differ from its
        // latest, most recently created version.
        if(version <= 0)
        {
        	documentVersion = document.getCurrentVersion();
        }
        else
        {
        	try
        	{
        		documentVersion = mDocumentVersionDAO.findDocumentVersion(document, version);
        	}
			catch(NoSuchObjectException ex)
			{
				throw new NoSuchVersionedObjectException(new VersionedObject(documentData.getId(), version));
			}
        }

        documentData.setDescription(document.getDescription());
        documentData.setLocale(document.getLocale());
        
        // The entity stores the locking user's id; it is shown as a username, and an unknown or
        // absent user leaves lockedBy unset.
        String lockedById = document.getLockedBy();
        UserDO lockedByUser = getUserData(lockedById);
        if(lockedByUser != null) {
        	String lockingUser = lockedByUser.getUsername(); 
        	documentData.setLockedBy(lockingUser);
        }

        documentData.setVersionId(new DocumentVersionKey(documentVersion.getId()));
        // A creator whose user record is missing yields a null versionCreatedBy instead of an
        // error.
        UserDO versionCreatedBy = getUserData(documentVersion.getVersionCreatedBy());
        String userName = null;
        if(versionCreatedBy != null){
        	userName = versionCreatedBy.getUsername();
        }
        documentData.setVersionCreatedBy(userName);
        documentData.setDateVersionCreated(documentVersion.getDateVersionCreated());
        documentData.setDocumentVersion(documentVersion.getVersionNumber());
        documentData.setVersionComment(documentVersion.getVersionComment());
        // The current and latest numbers come from the document, so they stay the same whichever
        // version this DO describes.
        documentData.setCurrentVersion(document.getCurrentVersion().getVersionNumber());
        documentData.setLatestVersion(document.getLatestVersion().getVersionNumber());

        try
        {
            // The version stores the status value GUID; the DO carries its display text.
            documentData.setStatus(
                fieldService.getFieldValueString(
                    new FieldValueKey(documentVersion.getStatus())));
        }
        catch (NoSuchObjectException e)
        {
            // This should never happen
            throw new SfSystemException(e);
        }

        documentData.setFileUrl(documentVersion.getStoredFileUrl());
        documentData.setDownloadRestricted(document.getDownloadRestricted());
        documentData.setAllowForceUnlock(document.getAllowForceUnlock());

        String storedFileId = documentVersion.getStoredFileId();
        // File details are filled only for a version with a stored file that is not flagged as
        // deleted; URL-based versions carry only fileUrl.
        if (storedFileId != null && !documentVersion.getIsVersionDeleted())
        {
            StoredFileKey storedFileKey = new StoredFileKey(storedFileId);
            FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
            StoredFileDO storedFileData = null;
            try
            {
            	storedFileData = fileStorageService.getStoredFileData(storedFileKey);
            }
			catch(NoSuchObjectException e)
			{
				throw new SfSystemException(e);
			}
            documentData.setMimeType(storedFileData.getMimeType());
            documentData.setFileName(storedFileData.getFileName());
            documentData.setFileKey(storedFileData.getRawFileId());
            documentData.setFileSize(storedFileData.getFileSize());
        }
	  
	    FieldDO[] fields = null;
	    
	    try
		{
			// Flex field definitions come from the project's document root. If the root cannot be
			// found the failure is only logged and the DO is returned without flex fields.
			String projectPath = documentData.getPath().getProjectPath().toString();
			FolderKey documentRootKey = documentService.getDocumentFolderKey(projectPath, "docman.root");
		    fields = fieldService.getAllFields(documentRootKey, true);
		}
	    catch (NoSuchObjectException e)
		{
			smLogger.info("Unable to find document root due to invalid project path : "+e);
		}
	  
	    if (fields != null)
		    documentData.setFlexFields(getFlexFields(document,fields));
    	
	    // Tag ids are loaded per document here; names are added separately by addTagDetails.
	    documentData.setTagIds(getTagsForDocument(documentData));
    }

    /**
     * Builds a ValueMap keyed by field name. Fields without a member name (built-in fields) and
     * disabled fields are skipped; TEXT and DATE read the entity property named by the member
     * name, DROPDOWN turns the stored value GUID into text, and MULTISELECT and USER read link
     * rows. Any other display type is a system error.
     */
    private ValueMap getFlexFields(Document document, FieldDO[] fields)
    {
        ValueMap flexFields = new ValueMap();

        for (int i = 0; i < fields.length; i++)
        {
        	FieldDO field = fields[i];
        	String fieldName = field.getName();

        	// field is a default field
        	if(StringUtil.isEmpty(field.getMemberName()) || field.getIsDisabled())
        		continue;
            else if(field.getFieldDisplayType().equals(FieldDisplayType.TEXT))
                flexFields.putValue(fieldName, getTextFieldValue(document, field.getMemberName()));
            else if (field.getFieldDisplayType().equals(FieldDisplayType.DATE))
                flexFields.putDate(fieldName, getDateFieldValue(document, field.getMemberName()));
            else if (field.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
			{
				// The dropdown property holds a value GUID; a missing value definition is a system
				// error, not a checked failure.
				try
				{
					flexFields.putValues(fieldName, getSingleSelectFieldValueStrings(document, field));
				}
				catch(NoSuchObjectException e)
				{
					throw new SfSystemException(e);
				}
			}
            else if ((field.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) || (field.getFieldDisplayType().equals(FieldDisplayType.USER)))
            {
            	
     			// Multiselect fields are recognised by the member name "multiselect"; other fields
     			// in this branch are user fields.
     			String memberName = field.getMemberName();
            	boolean isMultiSelectField = "multiselect".equals(memberName);
        		if (isMultiSelectField) 
        			flexFields.putValues(fieldName, getMultiselectFieldValuesStrings(document, field));
        		else
        		{
        			// All link rows of the document are loaded; getUserFieldValues then keeps only
        			// the "sfuser" rows of this field.
        			FieldKey fieldKey = field.key();
        		    Collection<DocumentMultiSelect> collection  = docMultiSelRepo.findByDocumentId(document.getId());
        		    flexFields.putUserValueDOs(fieldName, getUserFieldValues(collection, fieldKey));
        		}
     		} 
            else
            {
            	throw new SfSystemException("Unknown flex field type");
            }
        }
        return flexFields;
    }
    
	/**
	 * Tag lookup failures are rethrown unchecked, so readers of document data never declare tag
	 * exceptions.
	 */
	private Set<String> getTagsForDocument(DocumentDO documentDO) {
		Set<String> tagIds = null;
		try {
			tagIds = tagHelper.getTagsForDocument(documentDO.getId().getGuid());
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (PermissionDeniedException e) {
			throw new SfSystemException(e);
		}		

		return tagIds;		
	}

    /**
     * Reads the value GUID from the entity property named by the member name. A null property
     * yields an empty array, otherwise a one-element array with the value's display text.
     */
    private String[] getSingleSelectFieldValueStrings(Document document,  FieldDO fieldData) throws NoSuchObjectException
	{
    	String fieldValueId;
    	try
		{
    		fieldValueId = BeanUtils.getProperty(document, fieldData.getMemberName());
		}
		catch(NoSuchMethodException | SecurityException | IllegalAccessException
				| IllegalArgumentException | InvocationTargetException e)
		{
			throw new SfSystemException(e);
		}
    	if(fieldValueId == null)
    	{
    		return new String[0];
    	}

    	FieldValueKey fieldValueKey = new FieldValueKey(fieldValueId);
        return new String[] {fieldService.getFieldValueString(fieldValueKey)};
    }
    
    /**
     * Returns the field's selected value texts in display order. Example: defined values A (order
     * 2), B (order 1), C (order 3) with stored rows for A and C: sorting gives B, A, C and the
     * result is ["A", "C"]. Stored ids that are not among the field's values are dropped.
     */
    @SuppressWarnings("unchecked")
	private String[] getMultiselectFieldValuesStrings(Document document, FieldDO field)
    {
    	try{
	        Collection<DocumentMultiSelect> docMSCollection = docMultiSelRepo.findByDocumentAndFieldId(document.getId(), field.getId().toString());
	        String[] multiSelectFieldValues = new String[0];
	        if(docMSCollection!=null)
	        {
	        	DocumentMultiSelect[] multiSelectArr = docMSCollection.toArray(new DocumentMultiSelect[docMSCollection.size()]);
	        	List msfieldvalueIdList = new ArrayList();
	        	 for(int i=0;i<multiSelectArr.length;i++)
	        	 {
	        		 DocumentMultiSelect docMultiSelect = multiSelectArr[i];
	        		 msfieldvalueIdList.add(docMultiSelect.getValueId());
	        	 }
				// Sort the keyword values in the field object in ascending order as per their display order specified in DB.
				FieldValueDO[] fieldValueDOs = field.getFieldValues();
				// Sorting by display order makes the output order follow the field definition
				// instead of the order the rows were stored in.
				Arrays.sort(fieldValueDOs, new Comparator<FieldValueDO>()
				{
					public int compare(FieldValueDO o1, FieldValueDO o2)
					{
						// Compares explicitly rather than by subtraction; equal display orders
						// compare as 0.
						int d1 = o1.getDisplayOrder(), d2 = o2.getDisplayOrder();

						return (d1 == d2 ? 0 : (d1 < d2 ? -1 : 1));
					}});
				// Add the keyword value only if it is there in the multiselect table and in the same order as in the field object
				List<String> newMSFieldValueList = new ArrayList<String>();					
				// Walking the sorted definitions, not the stored rows, is what gives both the
				// order and the filtering.
				for (int i = 0; i < fieldValueDOs.length; i++)
				{
					String fieldValueId = fieldValueDOs[i].getId().toString();
					if (msfieldvalueIdList.contains(fieldValueId))
					{
						newMSFieldValueList.add(fieldValueDOs[i].getValue());
					}
				}
				multiSelectFieldValues = newMSFieldValueList.toArray(new String[0]);	        	 
	        }
	    	return multiSelectFieldValues;
	        
    	}
    	catch (NoResultException e)
    	{
    		throw new SfSystemException(e);
    	}    	
    }
    
	/**
	 * Keeps the rows whose value type is "sfuser" and whose user field id equals this field's key
	 * text, then resolves each user id. A user that no longer exists leaves a null entry at its
	 * position, because getUserValueData returns null for it; a null collection yields an empty
	 * array.
	 */
	@SuppressWarnings("unchecked")
	private UserValueDO[] getUserFieldValues(Collection docMSIdsCollection, FieldKey fieldKey) {
		try
		{
			if (docMSIdsCollection != null)
			{
				DocumentMultiSelect documentMS = new DocumentMultiSelect();
				List flexUserIdList = new ArrayList();
				for (Iterator it = docMSIdsCollection.iterator(); it.hasNext();)
				{
					documentMS = (DocumentMultiSelect) it.next();
					if(documentMS.getValueType().equals("sfuser") && documentMS.getUserFieldId().equals(fieldKey.toString()))
						flexUserIdList.add(documentMS.getValueId());
				}
				int size = flexUserIdList.size();
				UserValueDO[] flexUserValueDOs = new UserValueDO[size];
				for (int i = 0; i < size; i++)
					flexUserValueDOs[i] = getUserValueData(flexUserIdList.get(i).toString());
				return flexUserValueDOs;
			}
			else
				return new UserValueDO[0];
		}
		catch (NoResultException e)
		{
			throw new SfSystemException(e);
		}
	}
    
    
    /**
     * PropertyUtils returns the property as its own type, unlike BeanUtils.getProperty which
     * converts it to a String, so the value can be cast to Date.
     */
    private Date getDateFieldValue(Document document,  String memberName){
    	try
    	{
    		return (Date)  PropertyUtils.getProperty(document, memberName);
    	}
    	catch(NoSuchMethodException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(SecurityException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(IllegalAccessException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(IllegalArgumentException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(InvocationTargetException e)
    	{
    		throw new SfSystemException(e);
    	}
    }
    
/**
 * Returns null for a null id and for a user that cannot be found, so callers must accept null
 * entries.
 */
private UserValueDO getUserValueData(String userId)	
{
		UserValueDO userValueDO = null;
		UserDO  userDO;
		try
		{
			if(userId != null)
			{					
			 userDO = userService.getUserDataByUserKey(new UserKey(userId),false,false);
			 userValueDO=new UserValueDO();
			 userValueDO.setUserKey(userDO.key());
			 userValueDO.setUsername(userDO.getUsername());
			 userValueDO.setFullName(userDO.getFullName());
			}	
			return userValueDO;
		}
		catch(NoSuchObjectException e)
    	{
			return null;
    	}

}


    /**
     * BeanUtils.getProperty returns the property converted to a String; reflection failures become
     * system errors.
     */
    private String getTextFieldValue(Document document,  String memberName)
    {
    	try
    	{
    		return BeanUtils.getProperty(document, memberName);
    	}
    	catch(NoSuchMethodException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(SecurityException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(IllegalAccessException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(IllegalArgumentException e)
    	{
    		throw new SfSystemException(e);
    	}
    	catch(InvocationTargetException e)
    	{
    		throw new SfSystemException(e);
    	}
    }
/**
 * Resolves a stored user id; a null id and an unknown user both give null.
 */
private UserDO getUserData(String lockedById)	
{
		UserDO  lockedByUser = null;
		try
		{
			if(lockedById != null)
			{			
			 lockedByUser = userService.getUserDataByUserKey(new UserKey(lockedById),false,false);
			}	
		}
		catch(NoSuchObjectException e)
    	{
			return null;
    	}
		return lockedByUser ;
}

    /**
     * Helper to fill data for a document DO object and a given document,
     * using the current version
     *
     * @param document  The document to use
     */
    private DocumentDO getDocumentData(Document document)
    {
        // Builds the DO for the current version of an entity already in hand; it is used after
        // writes so that events and return values show what was stored.
        DocumentDO documentData = new DocumentDO();

        IItem item = null;
		try
		{
			item = coreService.getItemHandle(new DocumentKey(document.getId()));
		}
		catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
        coreService.copyItemData(documentData, item);

        try
        {
            copyDocumentData(documentData, document, -1);   // Use the default (current) version
        }
        catch (NoSuchVersionedObjectException e)
        {
            // No such exception when the current version is used
            throw new SfSystemException(e);
        }

        return documentData;
    }

    /**
     * Change the status of a specified document version.
     *
     * @param versionKey  Version key of the document to update
     * @param newStatus  The new document status to set
     * 
     * @throws  NoSuchObjectException  No such document
     * 
     */
    public void changeDocumentStatus(DocumentVersionKey versionKey, String newStatus) throws NoSuchObjectException
    {
		// Loads the DO of that exact version, changes only its status and writes it with
		// ignoreReviews and skipRequiredFieldCheck both true. Active reviews therefore neither
		// freeze the status nor trigger the review requirement, while the workflow transition
		// permission check still runs.
		try
		{
		    DocumentDO documentData = getDocumentData(versionKey);
		    documentData.setStatus(newStatus);
		    setDocumentData(documentData, false, true, true);
		}
		catch(VersionMismatchException | InvalidUsernameException | FieldException | FieldValueLengthException
						| InvalidDocumentContentException | InvalidFieldValueException | DocumentFieldRequiredException
						| TransitionViolationException | InvalidTagException | PermissionDeniedException e)
		{
			throw new SfSystemException(e);
		}
    }

    /**
     * Set the properties of a document, creating a new version if the
     * stored file or the file URL has changed.
     *
     * @param documentData  The data object with new values of the document and it version
     *
     * @throws NoSuchObjectException  The ID does not exist in the system, or the
     *                                several fields have invalid reference objects
     * @throws VersionMismatchException
     * @throws InvalidUsernameException  The lockedBy field has an invalid username
     * @throws InvalidDocumentContentException If the stored file and the file URL are both changed.
     */
    public void setDocumentData(DocumentDO documentData)
        throws
        VersionMismatchException,
        NoSuchObjectException,
        InvalidUsernameException,
        FieldValueLengthException,
        InvalidDocumentContentException,
        FieldException,
        InvalidFieldValueException,
        DocumentFieldRequiredException,
        TransitionViolationException,
        InvalidTagException,
        PermissionDeniedException
    {
        // Public update with every check on and the update event sent.
        setDocumentData(documentData, false, false, false);
    }

    /**
     * Set the properties of a document, creating a new version if the
     * stored file or the file URL has changed.
     *
     * @param documentData  The data object with new values of the document and it version.
     * @param supressEventNotification If true, no document updated event is sent.
     * @throws VersionMismatchException
     * @throws NoSuchObjectException  The ID does not exist in the system, or the
     *                                several fields have invalid reference objects
     * @throws InvalidUsernameException  The lockedBy field has an invalid username
     */
	public void setDocumentData(DocumentDO documentData, boolean supressEventNotification)
			throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException,
			FieldValueLengthException, InvalidDocumentContentException,
			FieldException, InvalidFieldValueException, DocumentFieldRequiredException, 
            TransitionViolationException, InvalidTagException, PermissionDeniedException {
		// Same as the one-argument form, except that the update event can be suppressed.
		setDocumentData(documentData, supressEventNotification, false, false);
	}

    private void setDocumentData(DocumentDO documentData, boolean supressEventNotification, boolean ignoreReviews,
                                 boolean skipRequiredFieldCheck)
            throws
            VersionMismatchException,
            NoSuchObjectException,
            InvalidUsernameException,
            FieldValueLengthException,
            InvalidDocumentContentException,
            FieldException,
            InvalidFieldValueException,
            DocumentFieldRequiredException,
            TransitionViolationException,
            InvalidTagException,
            PermissionDeniedException
    {
    	DocumentDO originalDocumentData = null;
        // This snapshot is the "before" state used for every comparison and for the update event:
        // version 0 means the current version, any other number that exact version.
        if (documentData.getDocumentVersion() == 0)
            originalDocumentData = getDocumentData(documentData.getPath());
        else
            originalDocumentData = getDocumentData(documentData.getPath(), documentData.getDocumentVersion());

        // Common item data goes through the core service before the document-specific properties
        // are set on the entity.
        coreService.setItemData(documentData);

        Document document = null;
		document = mDocumentDAO.findById(originalDocumentData.getId().getGuid());
        document.setDescription(documentData.getDescription());
		document.setLocale(documentData.getLocale());

		// The request carries a username; it is resolved through the cached user lookup and stored
		// as the user id. A null lockedBy clears the lock.
		User lockingUser = null;
		if(documentData.getLockedBy() != null)
		{
			lockingUser = userService.getUserPOJOUsingCache(documentData.getLockedBy());
			document.setLockedBy(lockingUser.getId());
		}
		else
		{
			document.setLockedBy(null);
		}
        document.setDownloadRestricted(documentData.getDownloadRestricted());
        document.setAllowForceUnlock(documentData.getAllowForceUnlock());
		DocumentVersion documentVersion = null;
        documentVersion = document.getCurrentVersion();
        
        boolean hasActiveReviews = false;
        // Set when the request names an active version other than the stored one; for example
        // stored current 3 and requested 2 sets it. Required-field checks are then skipped in
        // updateFlexFields.
        boolean isActiveVersionUpdated = false;
        
        //If current version in request is not the current (active version of document) then we are working with a document version history entry.
        if ((documentData.getCurrentVersion() != 0) && (document.getCurrentVersion().getVersionNumber() != documentData.getCurrentVersion()))
        		isActiveVersionUpdated =true;
        
        try
        {
        	// ignoreReviews skips the review lookup; if the lookup is refused for lack of
        	// permission the refusal is logged and the document is treated as having no active
        	// reviews.
        	hasActiveReviews = !ignoreReviews && getDocumentReviewHelperBean().hasActiveReviews(documentData.getPath());
        }
        catch (RBACPermissionDeniedException e)
        {
        	smLogger.warn("RBACPermissionDeniedException : "+e.getMessage());
        }
        // Any review on the snapshot's version, active or not, later keeps a "review" requirement
        // on the transition from raising an error.
        boolean hasReviews = getDocumentReviewHelperBean().hasReviews(originalDocumentData.getVersionId().getGuid());
        // A new version is made only when a non-null file key or URL differs from the snapshot and
        // no review is active. Example: snapshot file key K1 and request K2 with a null URL gives
        // a raw file update.
        boolean isRawFileUpdated = !hasActiveReviews && (documentData.getFileKey() != null)
                && !documentData.getFileKey().equals(originalDocumentData.getFileKey());
        boolean isFileUrlUpdated = !hasActiveReviews && (documentData.getFileUrl() != null)
                && !documentData.getFileUrl().equals(originalDocumentData.getFileUrl());
        if(isRawFileUpdated && isFileUrlUpdated)
        {
            throw new InvalidDocumentContentException();
        }

        // While reviews are active the status cannot change; the requested status is replaced by
        // the snapshot's.
        if (hasActiveReviews && !originalDocumentData.getStatus().equals(documentData.getStatus()))
            documentData.setStatus(originalDocumentData.getStatus());

		FolderKey documentRootKey = documentService.getDocumentFolderKey(documentData.getPath().getProjectPath().toString(), "docman.root");
		FieldValueKey statusValueKey = fieldService.getFieldValueKey(documentRootKey, "status", documentData.getStatus());

        // A new file version starts in the status field's default value; the requested status is
        // kept only when the field has no default.
        if (isRawFileUpdated)
        {
            statusValueKey = getDefaultStatusValueKey(documentRootKey, statusValueKey);

            documentVersion = mDocumentVersionDAO.create(
                document,
                documentData.getVersionComment(),
                documentData.getMimeType(),
                documentData.getFileName(),
                documentData.getFileKey(),
                documentData.getFileSize(),
                null,
                statusValueKey.getGuid(),
                false
                );
            // The new version becomes the latest; whether it also becomes current is decided
            // further down.
            document.setLatestVersion(documentVersion);
            mDocumentDAO.update(document);
        }
        else if (isFileUrlUpdated)
        {
            statusValueKey = getDefaultStatusValueKey(documentRootKey, statusValueKey);

            // A URL version has no MIME type, file name or stored file, and size 0.
            documentVersion = mDocumentVersionDAO.create(
                document,
                documentData.getVersionComment(),
                null,
                null,
                null,
                0L,
                documentData.getFileUrl(),
                statusValueKey.getGuid(),
                false
                );
            document.setLatestVersion(documentVersion);
            mDocumentDAO.update(document);
        }
        else
        {
			// Without a content change the status is written onto the version the snapshot
			// describes, which may be an older version.
			try
			{
				documentVersion = mDocumentVersionDAO.findDocumentVersion(document,
						originalDocumentData.getDocumentVersion());
				documentVersion.setStatus(statusValueKey.getGuid());
			}
			catch (NoSuchObjectException ex)
			{
				// this will be thrown if document version not found
				// this should never happen here
				throw new SfSystemException(ex);
			}
		}

		// A current version of 0 in the request activates the latest version, which after a
		// content change is the version just created. Otherwise the requested number becomes
		// active unless reviews are active; a number that does not exist raises
		// NoSuchVersionedObjectException.
		if (documentData.getCurrentVersion() == 0) {
			document.setCurrentVersion(document.getLatestVersion());
		}
		else if ((document.getCurrentVersion().getVersionNumber() != documentData.getCurrentVersion())
				&& !hasActiveReviews)
		{
			DocumentVersion version;
			try {
				version = mDocumentVersionDAO.findDocumentVersion(document, documentData.getCurrentVersion());
				document.setCurrentVersion(version);
			} catch (NoSuchObjectException ex) {
				throw new NoSuchVersionedObjectException(new VersionedObject(documentData.getId(),
						documentData.getCurrentVersion()));
			}

		}
		
		// Reconciles the stored tag mapping from the snapshot's tag ids to the requested ones.
		tagHelper.setTagDocumentMapping(originalDocumentData.getTagIds(), documentData.getTagIds(), documentData.getId().getGuid());

        FieldDO[] fields = fieldService.getAllFieldsWithNulls(documentRootKey);

        // Transition endpoints: the snapshot's status and the status actually being stored, which
        // may have been reverted above.
        FieldValueKey fromValueKey = fieldService.getFieldValueKey(documentRootKey, "status", originalDocumentData.getStatus());
        FieldValueKey toValueKey = fieldService.getFieldValueKey(documentRootKey, "status", documentData.getStatus());

        // Any review, or ignoreReviews, keeps a "review" requirement from raising an error;
        // isNewDocument false selects the edit permission in the workflow check.
        List<String> requiredFlexFieldNames = getTransitionRequiredFlexFieldNames(originalDocumentData.getPath().getFolderPath(), documentRootKey, fields,
                fromValueKey, toValueKey, documentData.getStatus(), false, ignoreReviews || hasActiveReviews || hasReviews);

        // Edit mode: nothing is cleared first and values come from the request, with the
        // snapshot's values used to detect changes. Required checks are skipped when switching the
        // active version or when the caller asked for it.
        updateFlexFields(originalDocumentData, documentData, documentRootKey, originalDocumentData.getFlexFields(), documentData.getFlexFields(), fields,
        		requiredFlexFieldNames, isActiveVersionUpdated || skipRequiredFieldCheck, false, true);

        // Both DOs get tag names from one batched lookup before the update event is sent with the
        // before and after states.
        if (!supressEventNotification)
        {	     
	          DocumentDO updatedDocumentData = getDocumentData(document);
		      List<DocumentDO> docList = new ArrayList<DocumentDO>();
		      docList.add(originalDocumentData);
		      docList.add(updatedDocumentData);
		      addTagDetails(docList);
		      ItemEvent.notifyUpdate(originalDocumentData, updatedDocumentData);	        	
        }
	}

    /**
     * Returns the key of the first value marked default, or the given key unchanged when none is.
     * Example: values Draft (default) and Final with a requested Final gives Draft.
     */
    private FieldValueKey getDefaultStatusValueKey(FolderKey documentRootKey, FieldValueKey statusValueKey)
			throws NoSuchObjectException {
		FieldDO  fieldData= fieldService.getFieldData(documentRootKey, "status");  
		FieldValueDO[] fieldValues = fieldData.getFieldValues();
		for(FieldValueDO fvData: fieldValues){
			if(fvData.getIsDefault()){				
				 statusValueKey = fvData.key();
				 break;
			}
		}
		return statusValueKey;
	}

	/**
	 * Adds tag names only when the DO has tag ids.
	 */
	private void addTagDetails(DocumentDO document)
	{
		 if(document.getTagIds() != null && document.getTagIds().size() > 0) 
	               {  
	          Map<String, String> tagIdNameMap = tagHelper.getTagIdNameMap(document.getTagIds());
	          document.setTagIdNameMap(tagIdNameMap);
	    }
	}

     /**
      * Collects the union of tag ids of all DOs, resolves their names in one call, then gives each
      * DO a map of just its own ids to names.
      */
     private void addTagDetails(List<DocumentDO> documentList)
     {
	  Set<String> allTagIds = new HashSet<String>();
	  documentList.stream()
		.filter(doc -> (doc.getTagIds() != null && doc.getTagIds().size() > 0))
		.forEach(doc -> allTagIds.addAll(doc.getTagIds()));
	  //get tagIdNameMap for unique tagIds
	  Map<String, String> allTagsIdNameMap = tagHelper.getTagIdNameMap(allTagIds);
	  
      documentList.stream().filter(doc -> (doc.getTagIds() != null && doc.getTagIds().size() > 0))
                .forEach(doc -> {
                    Map<String, String> docTagIdNameMap = doc.getTagIds().stream().sequential()
                            .collect(Collectors.toMap(tagId -> tagId, tagId -> allTagsIdNameMap.get(tagId)));
                    doc.setTagIdNameMap(docTagIdNameMap);
                });
    }
    /**
     * Checks if document version exists; if not, throws an exception
     *
     * @param documentVersionKey version key object
     * @throws NoSuchObjectException
     */
    public void validateDocumentVersion(DocumentVersionKey documentVersionKey)
        throws NoSuchObjectException
    {
        // Only checks existence; a missing version is reported with its GUID.
        if (mDocumentVersionDAO.findById(documentVersionKey.getGuid()) == null)
        {
            throw new NoSuchObjectException(documentVersionKey.getGuid());
        }
    }

	public void prepareForDeleteDocument(IItem documentItem, boolean projectDeleteContext) {
		// The DO is read and the delete event sent before stored files and reviews are removed, so
		// the event carries the document's full data.
		ItemPath documentPath = coreService.getItemPath(documentItem);
		DocumentDO documentDO = getDocumentData(documentPath);

		ItemEvent.notifyDelete(documentDO, projectDeleteContext);
		
		Document document = mDocumentDAO.findById(documentDO.getId().getGuid());
		mDocumentDAO.deleteStoredFiles(document);
		getDocumentReviewHelperBean().deleteAllDocumentReviews(document);
	}
    
	/**
	 * Delete document versions from the given object path.
	 * 
	 * @param documentPath
	 *            document path, can't be null
	 * @param versionsToBeDeleted
	 *            document version number list, can't be null
	 * @throws CannotDeleteDocumentVersionException
	 *             throws if active version assigned to document is deleted
	 */
	public void deleteDocumentVersions(ItemPath documentPath, List<Integer> versionsToBeDeleted) 
			throws CannotDeleteDocumentVersionException {
		// Three rules are checked before anything is deleted: the active version cannot be in the
		// list, a document with one version loses none, and at least one version must remain.
		// Example: versions 1 to 3 with 3 active, deleting [1, 2] matches 2 of 3 rows and is
		// allowed.
		DocumentDO documentDO = getDocumentData(documentPath);
		Document document = mDocumentDAO.findById(documentDO.getId().getGuid());
		//if active version assigned to document should not be deleted
		if (versionsToBeDeleted.contains(document.getCurrentVersion().getVersionNumber())) {
			throw new CannotDeleteDocumentVersionException("Active version of '" + documentDO.getId().getGuid()
					+ "' cannot be deleted");
		}
		Collection<DocumentVersion> documentVersions = mDocumentVersionDAO.findDocumentVersions(document);
		// Counting all versions once lets the all-versions rule compare it with the number of rows
		// the list actually matched.
		int versionsCnt = documentVersions.size();
		//document should have atleast one version after delete operation
		if (versionsCnt == 1) {
			throw new CannotDeleteDocumentVersionException("The document '" + documentDO.getId().getGuid()
					+ "' has only one version which cannot be deleted");
		}

		Collection<DocumentVersion> deleteVersions = mDocumentVersionDAO.findDocumentVersions(document,
				versionsToBeDeleted);
		// don't allow to delete all document versions
		if (versionsCnt == deleteVersions.size()) {
			throw new CannotDeleteDocumentVersionException("All versions of '" + documentDO.getId().getGuid()
					+ "' cannot be deleted");
		}
		mDocumentVersionDAO.deleteDocumentVersions(deleteVersions);
		// The event gets the deleted keys and matching "Version n" labels in the same order.
		String[] delVerNumKeyList = new String[deleteVersions.size()];
		List<DocumentVersionKey> delVerKeyList = new ArrayList<DocumentVersionKey>();
		int index = 0;
		for (DocumentVersion docVersion : deleteVersions) {
			delVerKeyList.add(new DocumentVersionKey(docVersion.getId()));
			delVerNumKeyList[index++] = "Version " + docVersion.getVersionNumber();
		}
		DocumentVersionEvent.notifyDocVersionUpdate(documentDO, delVerKeyList, delVerNumKeyList);
	}
    
    /**
     * Every review query in this bean goes through this accessor.
     */
    private DocumentReviewHelperBean getDocumentReviewHelperBean() {
    	return mDocumentReviewHelperLocal;
    }
    
    public void moveDocument(ItemPath documentPath, FolderPath destinationPath)
        throws InvalidDocumentStatusException, RBACPermissionDeniedException
    {
        // Documents with active reviews cannot be moved.
        if (getDocumentReviewHelperBean().hasActiveReviews(documentPath))
            throw new InvalidDocumentStatusException("There are active reviews");

		try
		{
			DocumentDO originalDO = getDocumentData(documentPath);

			// The move itself is done by the core service on item and folder keys; document data
			// is rebuilt afterwards.
			ItemKey documentId = coreService.getItemKey(documentPath);
			FolderKey destinationId = coreService.getFolderKey(destinationPath);

			coreService.moveItem(documentId, destinationId);

			// The old object probably should be invalidated. A new object must be
			// retrieved
			Document document = mDocumentDAO.findById(originalDO.getId().getGuid());
			// Built from the reloaded entity so it shows the document at its new path.
			DocumentDO updatedDO = getDocumentData(document);

			FolderKey documentRootKey = ServiceUtil.getDocumentService().getDocumentFolderKey(
					destinationPath.getProjectPath().toString(), "docman.root");
			// When moving across projects, map the status of each version to the destination status values
			if (!documentPath.getProjectPath().equals(destinationPath.getProjectPath()))
			{
				// Get all dest status values and map them.
				FieldDO destStatusField = fieldService
						.getFieldData(documentRootKey, "status");

				// Source status values are indexed by GUID so each version's stored status can be
				// read back as text.
				FolderKey srcDocumentRootKey = ServiceUtil.getDocumentService().getDocumentFolderKey(
						documentPath.getProjectPath().toString(), "docman.root");
				FieldDO srcStatusField = fieldService.getFieldData(srcDocumentRootKey,
						"status");
				Map<String, String> srcFieldValueMap = new HashMap<String, String>();
				for (FieldValueDO fieldValue : srcStatusField.getFieldValues())
				{
					srcFieldValueMap.put(fieldValue.getId().getGuid(), fieldValue.getValue());
				}
				Collection<DocumentVersion> documentVersionList = mDocumentVersionDAO
						.findDocumentVersions(document);
				// Each version's status is mapped by text into the destination's values; see
				// getStatusFieldValue.
				for (DocumentVersion version : documentVersionList)
				{
					String srcVersionStatus = srcFieldValueMap.get(version.getStatus());
					String statusValue = getStatusFieldValue(srcVersionStatus, destStatusField);
					version.setStatus(statusValue);
				}
			}

			// Copy mode against the destination root: the flex values are cleared and copied back
			// by name and type through copyFlexFieldValues, with required and validity checks
			// skipped.
			FieldDO[] fields = fieldService.getAllFieldsWithNulls(documentRootKey);
			updateFlexFields(originalDO, updatedDO, documentRootKey, originalDO.getFlexFields(),
					updatedDO.getFlexFields(), fields, null, true, true, false);

			// Tags belong to a project, so a cross-project move drops all of the document's tag
			// mappings.
			if (!documentPath.getProjectPath().equals(destinationPath.getProjectPath()))
			{
				tagHelper.deleteTagDocumentMappingByDocumentId(updatedDO.getId().getGuid());
			}

			ItemEvent.notifyMove(originalDO, updatedDO);
		}
		catch(ObjectAlreadyExistsException | NoSuchObjectException | FieldValueLengthException
					| InvalidFieldValueException | FieldException | DocumentFieldRequiredException
					| TransitionViolationException e)
		{
			throw new SfSystemException(e);
		}
    }

	/**
	 * Maps a status by text. Example: source "Draft" gives the destination value named "Draft";
	 * with no such value the destination's default is used, and with no default the result is
	 * null.
	 */
	private String getStatusFieldValue(String statusValue, FieldDO destStatusField)
	{
		for (FieldValueDO fieldValue : destStatusField.getFieldValues())
		{
			if(fieldValue.getValue().equals(statusValue))
				return fieldValue.getId().getGuid();
		}
		return getDefaultStatusFieldValue(destStatusField);
	}

	/**
	 * First value marked default, or null when none is.
	 */
	private String getDefaultStatusFieldValue(FieldDO statusField)
	{
		for (FieldValueDO fieldValue : statusField.getFieldValues())
		{
			if(fieldValue.getIsDefault())
				return fieldValue.getId().getGuid();
		}
		return null;
	}

    public void initialize(ProjectKey projectId, FolderKey rootFolderId)
    {
		try
		{
			String folderName = DocManApplication.getApplicationFolderName();

			// The application folder and root document folder are created only when the
			// application folder is absent, so repeated calls do nothing.
			if (!coreService.doesFolderExist(rootFolderId, folderName))
			{
				// The new application folder's key comes from the key generator rather than from
				// the core service.
				DocumentAppFolderKey applicationFolderId = TfKeyGenerator.generateOldWay(DocumentAppFolderKey.class);

				coreService.createFolderExtension(applicationFolderId, rootFolderId, folderName, "Documents",
						"Document application folder.", DocumentAppFolderType.getType());

				mDocumentFolderHelperLocal.createRootDocumentFolder(
						coreService.getProjectPath(projectId));
			}
		}
		catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
		catch(ObjectAlreadyExistsException e)
		{
			throw new SfSystemException(e);
		}
		catch(InvalidNameException e)
		{
			throw new SfSystemException(e);
		}
    }
  

	@Override
	public void copyApplicationSettings(ProjectKey sourceProjectKey,
			ProjectKey targetProjectKey) throws NoSuchObjectException,
			RBACPermissionDeniedException, FieldValueAlreadyExistsException,
			InvalidFieldValueException, FieldValueRequiredException,
			DisabledAndRequiredException, InvalidDefaultFieldValueException,
			ObjectAlreadyExistsException, FieldValueLengthException,
			CannotDisableFieldException, InvalidFieldPatternException,
			InvalidParentFieldException, InvalidFlagFieldHierarchyException,
			HiddenAndRequiredException
	{
		ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
		ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);

		// Field definitions live on each project's "docman.root" folder, so the copy works between
		// those two folders.
		FolderPath sourceFolderPath = new FolderPath(sourceProject, "docman.root");
		FolderPath targetFolderPath = new FolderPath(targetProject, "docman.root");
		FolderKey sourceFolderKey = coreService.getFolderKey(sourceFolderPath);
		FolderKey targetFolderKey = coreService.getFolderKey(targetFolderPath);
		
		cloneAllDocumentRootFields(sourceFolderKey, targetFolderKey);
		
	}

	/**
	 * This method Copies fields from current document root to another document
	 * root.
	 * 
	 * @throws ObjectAlreadyExistsException
	 * @throws InvalidParentFieldException
	 * @throws InvalidFlagFieldHierarchyException
	 * @throws NoSuchObjectException
	 * @throws FieldValueAlreadyExistsException
	 * @throws DisabledAndRequiredException
	 * @throws FieldValueRequiredException
	 * @throws InvalidDefaultFieldValueException
	 * @throws InvalidFieldValueException
	 * @throws FieldValueLengthException
	 * @throws CannotDisableFieldException
	 * @throws InvalidFieldPatternException
	 * 
	 */
	private void cloneAllDocumentRootFields(FolderKey docRootToClone,
			FolderKey newDocRoot) throws NoSuchObjectException,
			ObjectAlreadyExistsException, InvalidFieldValueException,
			FieldValueAlreadyExistsException, DisabledAndRequiredException,
			FieldValueRequiredException, InvalidDefaultFieldValueException,
			FieldValueLengthException, CannotDisableFieldException,
			InvalidFieldPatternException, InvalidParentFieldException,
			InvalidFlagFieldHierarchyException, HiddenAndRequiredException
	{
		// All fields of the source root are cloned, each after its parent.
		cloneFieldsToDocRoot(docRootToClone,
				Arrays.asList(fieldService.getAllFields(docRootToClone)),
				newDocRoot);
	}
   
	private void cloneFieldsToDocRoot(FolderKey sourceDocRoot,
			List<FieldDO> fields, FolderKey toDocRoot)
			throws NoSuchObjectException, ObjectAlreadyExistsException,
			InvalidFieldValueException, FieldValueAlreadyExistsException,
			DisabledAndRequiredException, FieldValueRequiredException,
			InvalidDefaultFieldValueException, FieldValueLengthException,
			CannotDisableFieldException, InvalidFieldPatternException,
			InvalidParentFieldException, InvalidFlagFieldHierarchyException,
			HiddenAndRequiredException
	{
		// Maps each source field GUID to the GUID of its copy, so copied child fields can be
		// attached to the copied parent.
		Map<String, String> fieldsMap = new HashMap<String, String>();
		// Ids of the fields already placed in the copy order.
		Set orderedFields = new HashSet();
		// List of fields in the order they have to be copied.
		List<FieldDO> fieldList = new ArrayList<FieldDO>();
		Iterator<FieldDO> iter = fields.iterator();
		while (iter.hasNext())
		{
			// addFieldInOrder puts each parent ahead of its children, so a parent's copy exists
			// before any child copy looks it up.
			addFieldInOrder(iter.next(), fieldList, orderedFields);
		}
		Iterator iter1 = fieldList.iterator();
		while (iter1.hasNext())
		{
			FieldDO fieldDO = (FieldDO) iter1.next();
			FieldDO parentField = fieldDO.getParentField();
			String targetParentId = null;
			// Fields without a parent are copied with a null parent id.
			if (parentField != null)
				targetParentId = fieldsMap.get(parentField.getId()
						.getGuid());

			// Copy the source status field values to the target document root.
			if ("status".equals(fieldDO.getName()))
				copyStatusFieldValues(sourceDocRoot, toDocRoot);

			// The status field's values are copied just before the field itself is copied.
			try
			{
				fieldService.copyField(fieldDO, toDocRoot, targetParentId);
			}
			catch(com.jalvinex.sf.server.services.tracker.CannotDisableFieldException e)
			{
				// The tracker exception type is converted to the document manager's exception of
				// the same name.
				throw new CannotDisableFieldException(e.getErrorMessage());
			}
			// Reread by name because the copy's id is assigned by the field service.
			FieldDO newField = fieldService.getFieldData(toDocRoot,
					fieldDO.getName());
			fieldsMap.put(fieldDO.getId().getGuid(), newField.getId()
					.getGuid());
		}
		// Drops the cached entry keyed by the two root folder GUIDs concatenated.
		cacheService.removeCachedObject("TemplatedObjectsCache",
				sourceDocRoot.getGuid() + toDocRoot.getGuid());
	}
	private void copyStatusFieldValues(FolderKey sourceFolderKey, FolderKey targetFolderKey)
			throws FieldValueAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException,
			InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException,
			CannotDisableFieldException, FieldValueLengthException, ObjectAlreadyExistsException,
			InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException,
			HiddenAndRequiredException
	{
		FieldDO sourceStatusField = fieldService.getFieldData(sourceFolderKey, "status");
		FieldDO targetStatusField = fieldService.getFieldData(targetFolderKey, "status");
		List<FieldValueDO> fieldValueList = new ArrayList<FieldValueDO>();
		for (FieldValueDO fieldValueDO : sourceStatusField.getFieldValues())
		{
			// Clearing the id makes setFieldData treat each source value as newly added to the
			// target. Target values missing from the new list count as deleted; if one of them is
			// in use, the resulting FieldValueInUseException is rethrown as a system error.
			fieldValueDO.setId(null);
			fieldValueList.add(fieldValueDO);
		}
		targetStatusField.setFieldValues(fieldValueList.toArray(new FieldValueDO[fieldValueList.size()]));
		try
		{
			// setFieldData also enforces the status rules: the field must be required and every
			// value's class must be Open or Close.
			setFieldData(targetStatusField, null);
		}
		catch(VersionMismatchException | FieldException | FieldValueInUseException | InvalidFieldUserFilterException | DependencyViolationException e)
		{
			throw new SfSystemException(e);
		}
	}
   
	/**
	 * Recursively appends a field's ancestors before the field. Example: C's parent is B and B's
	 * parent is A; with input [C, A, B] the order becomes A, B, C, and the later A and B are
	 * skipped because their ids are already in the set.
	 */
	private void addFieldInOrder(FieldDO field, List<FieldDO> fieldList, Set orderedFields) {

		// If its already added then dont add again as fields can have the same parentFieldID
		if (orderedFields.contains(field.getId())) {
			return;
		}

		else if (field.getParentField() == null) {
			fieldList.add(field);
			orderedFields.add(field.getId());
		} else {
			addFieldInOrder(field.getParentField(), fieldList, orderedFields);
			fieldList.add(field);
			orderedFields.add(field.getId());
		}

	}

	public void copyApplicationItems( ProjectKey sourceProjectKey, ProjectKey targetProjectKey)
			throws NoSuchObjectException, RBACPermissionDeniedException
	{
		// Copies every document of the source project into the same folder paths in the target
		// project, recording old and new document GUIDs for later lookups.
		ProjectPath sourceProject = coreService.getProjectPath(sourceProjectKey);
		ProjectPath targetProject = coreService.getProjectPath(targetProjectKey);

		FileStorageService fileStorageService = ServiceUtil.getFileStorageService();

		FolderPath targetFolderPath = new FolderPath(targetProject, "docman.root");
		FolderKey targetFolderKey = coreService.getFolderKey(targetFolderPath); 

		// The folder paths come from the source and are reused unchanged under the target project.
		try {
			// Read documents
		    DocumentFolderList folderList =	mDocumentFolderHelperLocal.listDocumentFoldersBasicToCopy(sourceProject, null);
		    Map documentMap = new HashMap();
		    for (Iterator folderIterator = folderList.iterator(); folderIterator
					.hasNext();)
			{
				DocumentFolderRow folderRow = (DocumentFolderRow) folderIterator.next();
				DocumentList documentList = DocumentListQuery.executeQueryToCopy(folderRow.getPath(), false, true, null);
				DocumentDO newDocumentDO;
				for (Iterator docIterator = documentList.iterator(); docIterator
						.hasNext();)
				{
					// The full DO is read for flex field values and tag ids, which the list row
					// does not carry.
					DocumentRow documentRow = (DocumentRow) docIterator.next();
					// flex fields
					DocumentDO documentDO = getDocumentData(coreService.getItemPath(documentRow.getId()));

					// create document with stored file
					GuidKey fileKey = documentDO.getFileKey();
					String fileURL = documentDO.getFileUrl();
					// The copy is created locked whenever the source row has any lockedBy value;
					// which user holds the new lock is left to the DAO.
					boolean createLocked = false;
					if (documentRow.getLockedBy() == null) {
						createLocked = false;
					} else {
						createLocked = true;
					}

					String status = documentDO.getStatus();
					// Source tag ids are translated to the target's tag ids through the project
					// copy map keyed by the two project GUIDs.
					Map objectsMap = (Map) cacheService.getCachedObject(
							"TemplatedObjectsCache", sourceProjectKey
									.getGuid()
									+ targetProjectKey.getGuid());

					Set<String> targetTagIds = new HashSet<String>();
					for (String tagId : documentDO.getTagIds()) {
						Object targetTagId = objectsMap.get(tagId);
						targetTagIds.add(targetTagId.toString());
						}											
					// A stored file is physically duplicated under the storage root, so the copy
					// gets its own raw file key instead of sharing the source's.
					if (fileKey != null) {
						StoredFileKey storedFileKey = fileStorageService
								.getStoredFileKey(fileKey);
						StoredFileDO storedFileDO = fileStorageService
								.getStoredFileData(storedFileKey);
						ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
						File fileStorageRoot = new File(configurationDO.getFileStorageLocation());
						RawFileStorage fileStorage = new RawFileStorage(fileStorageRoot);

						GuidKey newStoredKey = fileStorage
								.copyStoredFile(storedFileDO.getRawFileId());
						FolderPath targetPath = new FolderPath(targetProject, documentRow.getFolderPathString());		
						// Created with both skip flags true, so transition, required, pattern and
						// hierarchy checks do not block copying; the flex values are written in
						// create mode against the target root's fields.
						newDocumentDO = createDocument(targetPath, documentRow.getTitle(), documentRow.getDescription(),
								null, documentDO.getLocale(), documentRow.getMimeType(), documentRow.getFileName(), newStoredKey,
								documentRow.getFileSize(), fileURL, status, createLocked,
								documentRow.getDownloadRestricted(), documentRow.getAllowForceUnlock(), 
								documentDO.getFlexFields(), fieldService.getAllFields(targetFolderKey), null, targetTagIds, true, true);							
						
					} else {
						// Without a file key the URL carries the content; createDocument rejects
						// the document if the URL is empty too.
						FolderPath targetPath = new FolderPath(targetProject, documentRow.getFolderPathString());
						newDocumentDO = createDocument(targetPath, documentRow.getTitle(),
								documentRow.getDescription(), null, documentDO.getLocale(), 
								documentRow.getMimeType(), documentRow.getFileName(), null, 0, fileURL, status, createLocked,
								documentRow.getDownloadRestricted(), documentRow.getAllowForceUnlock(), 
								documentDO.getFlexFields(), fieldService.getAllFields(targetFolderKey), null, targetTagIds, true, true);						
					}
					documentMap.put(documentRow.getId().getGuid(), newDocumentDO
							.getId().getGuid());	
				}
			}
		    // The source-to-target document GUID pairs go into the project copy map.
		    CoreUtil.addInObjectsMap(sourceProjectKey, targetProjectKey, documentMap);
		} catch (IOException e) {
			throw new SfSystemException(e);
		} catch (SearchQuerySyntaxException e) {
			throw new SfSystemException(e);
		} catch(FieldException | FieldValueLengthException | InvalidFieldValueException | InvalidDocumentContentException
					| DocumentFieldRequiredException | TransitionViolationException | InvalidTagException
					| PermissionDeniedException e)
		{
			throw new SfSystemException(e);
		}
	}

	/**
	 * Add a flex field.
	 *
	 * @param dfKey            The id of the document folder for the new field
	 * @param fieldName        The name of the new field
	 * @param fieldDisplayType The display type for the new field
	 * @param displaySize      The display size
	 * @param displayLines       The display lines (For multiline text fields). Or max no of checked field values allowed.
	 *                         0 selects
	 *                         default behavior (allow multiple field values)
	 * @param isRequired       true if field is required
	 * @param isDisabled       true if the field should be disabled
	 * @param isHiddenOnCreate true if the field should be hidden
	 * @param fieldValues      An array of possible field values for a Choice field.
	 * @param defaultValues    An array of default field values for a Choice field.
	 * @param helpText         The help text for the new field
	 * @param fvhh             The field value hierarchy for a dropdown field
	 * @param pattern          The regular expression pattern
	 * @return The new field
	 * @throws NoMoreFlexFieldsAvailableException
	 *
	 * @throws FieldValueRequiredException
	 * @throws InvalidFieldPatternException
	 */
	public FieldDO addField(
			FolderKey dfKey,
			String fieldName,
			FieldDisplayType fieldDisplayType,
			int displaySize,
			int displayLines,
			boolean isRequired,
			boolean isDisabled,
			boolean isHiddenOnCreate,
			String[] fieldValues,
			String[] defaultValues,
			String helpText,
			FieldValueHierarchyHelper fvhh,
			String pattern)
			throws NoMoreFlexFieldsAvailableException,
				   FieldValueAlreadyExistsException,
				   FieldValueRequiredException,
				   ObjectAlreadyExistsException,
				   InvalidFieldValueException,
				   InvalidDefaultFieldValueException,
				   DisabledAndRequiredException,
				   FieldValueLengthException,
				   NoSuchObjectException,
				   InvalidFieldPatternException,
				   InvalidFlagFieldHierarchyException,
				   HiddenAndRequiredException
	{
		// Adds a field to the folder, dispatching on display type; the DATE branch returns early
		// through addDateField, which takes its own lock and sends its own notification.
		DocumentFolderDO dfData = getDocumentFolderData(dfKey);
		
		// Fields are changed under an exclusive lock on the folder path tied to the current
		// transaction; without a transaction key no lock is taken.
		if (coreService.hasTransactionKey())
		{
			// Exclusive lock on folder
			TransactionKey transactionKey = coreService.getTransactionKey();
			FolderLockManager folderLockMgr = FolderLockManager.getInstance();
			UserDO user = authenticationService.getCurrentUser();
			String username = user != null ? user.getUsername() : null;
			folderLockMgr.createExclusiveLock(transactionKey, dfData.getPath(), username, "add_field");
		}

		FieldDO resultingDO = null;
		
		if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN))
		{
		    // Only the first default value is used for single-value fields; null or empty defaults
		    // mean none.
		    String defaultValue = defaultValues == null || defaultValues.length == 0 ? null : defaultValues[0];

			// The member name is the next free name with prefix "fv"; text fields use "text" and
			// date fields "d", with the same limit argument.
			String memberName = fieldService.getNextAvailableMemberName(dfKey, "fv", 30);

			try
			{
				resultingDO = fieldService.createHierarchicalField(
						dfKey, fieldName, memberName, "String", isRequired, isDisabled,
						isHiddenOnCreate, fieldValues, defaultValue, helpText, fvhh);
			}
			catch(com.jalvinex.sf.server.services.tracker.CannotDisableFieldException e)
			{
				throw new SfSystemException(e);
			}
		}
		else if (fieldDisplayType.equals(FieldDisplayType.TEXT))
		{
		    String defaultValue = defaultValues == null || defaultValues.length == 0 ? null : defaultValues[0];

			String memberName = fieldService.getNextAvailableMemberName(dfKey, "text", 30);

			resultingDO = fieldService.createTextField(
			    dfKey, fieldName, memberName, displaySize, displayLines, "String", 
			    isRequired, isDisabled, isHiddenOnCreate, defaultValue, helpText, pattern);
		}
		else if(fieldDisplayType.equals(FieldDisplayType.MULTISELECT))
		{
			// Multiselect and user fields get no member name from here; canCreateFlexField is
			// asked first.
			fieldService.canCreateFlexField(dfKey,FieldDisplayType.MULTISELECT.getValue());
			
			resultingDO=fieldService.createMultiselectField(dfKey, fieldName, displayLines, "String",  
			    		isRequired, isDisabled, isHiddenOnCreate, fieldValues, defaultValues, helpText);
		}
        else if (fieldDisplayType.equals(FieldDisplayType.DATE))
        {
        	return addDateField(dfKey, fieldName, isRequired, isDisabled, isHiddenOnCreate, helpText);
        }        
        else
        {
        	// Display types other than DROPDOWN, TEXT, MULTISELECT and DATE are rejected; user
        	// fields are added through addUserField.
        	throw new SfSystemException("AddField called on unsupported FieldDisplayType: " + fieldDisplayType);
        }
	
		
		if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN))
		{
			try
			{		
				fieldService.getFieldValueKey(dfKey, resultingDO.getName(), "");
				String resultingDOMemberName =  resultingDO.getMemberName() != null ? resultingDO.getMemberName() : resultingDO.getName();
			}
		    catch (SecurityException e)
			{
				throw new SfSystemException(e);
			}
			catch (IllegalArgumentException e)
			{
				throw new SfSystemException(e);
			}
		}
		
		// Notifies subscribers and touches the folder once the field exists.
		addFieldCommon(dfData, fieldName, defaultValues, fieldValues);
		return resultingDO;
	}

    /**
     * Add a date field.
     *
     * @param dfKey            The id of the document folder for the new field
     * @param fieldName        The name of the new field
     * @param isRequired       true if field is required
     * @param isDisabled       true if the field should be disabled
     * @param isHiddenOnCreate true if the field should be hidden
     * @param helpText         The help text for the new field
     * @return The new field
     * @throws NoMoreFlexFieldsAvailableException
     *
     * @throws FieldValueRequiredException
     */
    public FieldDO addDateField(
        FolderKey dfKey,
        String fieldName,
        boolean isRequired,
        boolean isDisabled,
        boolean isHiddenOnCreate,
        String helpText)
        throws NoMoreFlexFieldsAvailableException,
        FieldValueAlreadyExistsException,
        FieldValueRequiredException,
        ObjectAlreadyExistsException,
        InvalidFieldValueException,
        InvalidDefaultFieldValueException,
        DisabledAndRequiredException,
        FieldValueLengthException,
        NoSuchObjectException,
        HiddenAndRequiredException
    {
        // Locks the folder when a transaction exists, reserves a member name with prefix "d",
        // creates the field and notifies; there are no default or picklist values to report.
        DocumentFolderDO dfData = getDocumentFolderData(dfKey, false);
        
    	if (coreService.hasTransactionKey())
    	{
    		// Exclusive lock on folder
    		TransactionKey transactionKey = coreService.getTransactionKey();
    		FolderLockManager folderLockMgr = FolderLockManager.getInstance();
    		UserDO user = authenticationService.getCurrentUser();
    		String username = user != null ? user.getUsername() : null;
    		folderLockMgr.createExclusiveLock(transactionKey, dfData.getPath(), username, "add_field");
    	}
        
        String memberName = fieldService.getNextAvailableMemberName(dfKey, "d", 30);
        FieldDO fieldDO = fieldService.createDateField(
        		dfKey, fieldName, memberName, isRequired, isDisabled, isHiddenOnCreate, helpText);
        addFieldCommon(dfData, fieldName, null, null);

        // Do not need to add anything to document records.
        return fieldDO;
    }
    
    
    /**
     * Add a User field.
     *
     * @param dfKey             id of folder to create field for
     * @param fieldName         display name of field
     * @param displaySize       maximum number of checkboxes displayed onscreen
     * @param isRequired        is this field required
     * @param isDisabled        is this field disabled
     * @param isHiddenOnCreate  is this field hidden
     * @param defaultUsers      default users for field
     * @param userFilter        filter list for field
     * @param helpText          help text displayed onscreen for field
     *
     * @return The new FieldDO object for this field
     *
     * @throws NoMoreFlexFieldsAvailableException
     * @throws FieldValueAlreadyExistsException
     * @throws HiddenAndRequiredException
     * @throws FieldValueRequiredException
     * @throws ObjectAlreadyExistsException
     * @throws InvalidFieldValueException
     * @throws InvalidDefaultFieldValueException
     * @throws DisabledAndRequiredException
     * @throws FieldValueLengthException
     * @throws NoSuchObjectException
     * @throws InvalidFieldUserFilterException
     */
    public FieldDO addUserField(
            FolderKey dfKey,
            String fieldName,
            int displaySize,
			boolean isRequired,
			boolean isDisabled,
			boolean isHiddenOnCreate,
            UserKey[] defaultUsers,
            String userFilter,
            String helpText)
            throws
            NoMoreFlexFieldsAvailableException,
			FieldValueAlreadyExistsException,
			HiddenAndRequiredException,
			FieldValueRequiredException,
			ObjectAlreadyExistsException,
			InvalidFieldValueException,
			InvalidDefaultFieldValueException,
			DisabledAndRequiredException,
			FieldValueLengthException,
			NoSuchObjectException,
            InvalidFieldUserFilterException
    {
        // Same lock and notification as addField; the field service is asked whether another user
        // field can be created before it creates one.
        DocumentFolderDO dfData = getDocumentFolderData(dfKey);

	    if (coreService.hasTransactionKey())
		{
		    // Exclusive lock on folder
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = user != null ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, dfData.getPath(), username, "add_field");
		}

        fieldService.canCreateFlexField(dfKey, FieldDisplayType.USER.getValue());

        FieldDO resultingDO = fieldService.createUserField(
            dfKey, fieldName, displaySize, isRequired, isDisabled, isHiddenOnCreate, userFilter, 
            defaultUsers, helpText);
        addFieldCommon(dfData, fieldName, null, null);
        return resultingDO;
    }

    /**
     * This private helper performs the set of actions common to creating a new field.
     *
     * @param dfData        DocumentFolderDO of the parent
     * @param fieldName     The name of the new field
     * @param defaultValues The list of default values for the new field
     * @param fieldValues   The picklist list of values for the field
     */
    private void addFieldCommon(DocumentFolderDO dfData, String fieldName, String[] defaultValues, String[] fieldValues)
    {
        // Recipients are the folder's "update" subscribers, without the acting user unless that
        // user asked to be copied.
        UserDO modifiedBy = authenticationService.getCurrentUserData(false);
        UserList userList = getMonitoringUserList(dfData, modifiedBy);

        Map context = new HashMap();
        context.put("originalFolder", dfData);
        // A project that cannot be found leaves "project" null in the email context instead of
        // failing.
        ProjectDO projectData = null;
        try
        {
            projectData = coreService.getProjectData(dfData.getProjectId());
        }
        catch (NoSuchObjectException e)
        {
        }
        context.put("fieldName", fieldName);
        // Picklist and default values are joined with commas for the email template.
        context.put("fieldValues", StringUtil.join(fieldValues, ","));
        context.put("project", projectData);
        context.put("defaultValue", StringUtil.join(defaultValues, ","));
        context.put("time", dfData.getLastModifiedDate());
        context.put("lastModifiedBy", modifiedBy.getFullName());

        // The link is the configured root URL plus "/go/" plus the folder GUID.
        String url = configurationHelperBean.getConfiguration().getRootUrl() + "/go/" + dfData.getId().getGuid();
        context.put("url", url);
        try
        {
            // A disabled template is only logged; the folder is touched either way.
            messagingService.sendTemplatedSystemEmail(userList, "document_field_added_notification", context, null);
        }
        catch (TemplateDisabledException e)
        {
			smLogger.debug("Template : document_field_added_notificationis disabled");
        }

        try
        {
        	touchDocumentFolder(dfData); /* Update the document folder's last modified date. */
        }
		catch(VersionMismatchException e)
		{
			throw new SfSystemException(e);
		}
		catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
    }

	/**
     * Update modification date of document folder.
     *
     * @param originalData
	 * @throws VersionMismatchException
     *
	 * @throws NoSuchObjectException
     */
    private DocumentFolderDO touchDocumentFolder(DocumentFolderDO originalData)
	    throws VersionMismatchException, NoSuchObjectException
    {
        // Writes the folder's metadata back through the core service and returns a fresh read, so
        // the caller sees the updated modification date.
        try
        {
    	    coreService.setFolderMetaData(originalData);
        }
		catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}

        return getDocumentFolderData(originalData.key());
    }

    /**
     * Convenience form that passes true for addAutoAssignInfo.
     */
    public DocumentFolderDO getDocumentFolderData(FolderKey dfKey) throws NoSuchObjectException {
    	return getDocumentFolderData(dfKey, true);
    }
	/**
     * Get the document folder object by id
     *
     * @param dfKey document folder key
     * @return DocumentFolderDO
     * @throws NoSuchObjectException if no object found
     */
    public DocumentFolderDO getDocumentFolderData(FolderKey dfKey, boolean addAutoAssignInfo) throws NoSuchObjectException
    {
        // The DAO entity supplies the id; the DO is then filled from the core folder handle.
        DocumentFolder df = mDocumentFolderDAO.findById(dfKey.getGuid());
        return getDocumentFolderData(df, addAutoAssignInfo);
    }

    private DocumentFolderDO getDocumentFolderData(DocumentFolder df) throws NoSuchObjectException
    {
        return getDocumentFolderData(df, true);
    }

    private DocumentFolderDO getDocumentFolderData(DocumentFolder df, boolean addAutoAssignInfo) throws NoSuchObjectException
    {
        DocumentFolderDO dfData = new DocumentFolderDO();
		DocumentFolderKey dfKey = new DocumentFolderKey(df.getId());
	    try
		{
		    coreService.copyFolderData(dfData, coreService.getFolderHandle(dfKey));
		}
	    catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
        return dfData;
    }

    /**
     * Helper to remove all multiselect object rows that are associated with a particular field.
     *
     * @param multiSelectCollection Collection containing MultiSelect objects
     */
    @SuppressWarnings("unchecked")
	private void deleteMultiSelectRows(Collection multiSelectCollection)
    {
        // Deletes each given link row one by one.
        Iterator i = multiSelectCollection.iterator();
        while(i.hasNext())
        {
    	    DocumentMultiSelect local =
                (DocumentMultiSelect) i.next();
    	    docMultiSelRepo.delete(local);
        }
    }

    /**
     * Delete a field.
     *
     * @param fieldKey The field key
     * @throws CannotDeleteFieldException  It is not possible to delete a document
     *                                     flex field
     * @throws NoSuchObjectException       The specified field key does not exist
     */
    public void deleteField(FieldKey fieldKey) throws NoSuchObjectException, CannotDeleteFieldException
    {
        // Deletes the field definition and then every stored value of it. Fields without a member
        // name are built in and cannot be deleted.
        FieldDO fieldDO = fieldService.getFieldData(fieldKey);

    	if (coreService.hasTransactionKey())
		{
		    // Exclusive lock on folder
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = user != null ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, fieldDO.getFolderPath(), username, "add_field");
		}

        if(fieldDO.getMemberName() == null)
            throw new CannotDeleteFieldException(fieldDO.getFolderPath(), fieldDO.getName());

        // The folder DO is read before the field is deleted so the later notification and touch
        // can use it.
        DocumentFolderKey dfKey = (DocumentFolderKey) fieldDO.getFolderId();
        DocumentFolderDO docFolderDO = getDocumentFolderData(dfKey);
                
        /* Delete any associated field layout */

        folderLayoutService.deleteFolderLayout(fieldDO.getId().getGuid());

        // Delete the field.
        fieldService.deleteField(fieldKey);

        // Remove the stored values of the field from the documents.
        FieldDisplayType fieldDisplayType = fieldDO.getFieldDisplayType();
			// Multiselect values are link rows keyed by field id and user values are link rows
			// keyed by user field id; any other field's value is an entity property cleared
			// document by document.
			try
			{
				if(fieldDisplayType.equals(FieldDisplayType.MULTISELECT))
				{
					Collection documentMultiselect = docMultiSelRepo.findByFieldId(fieldDO.getId().getGuid());
					deleteMultiSelectRows(documentMultiselect);
				}
				else if(fieldDisplayType.equals(FieldDisplayType.USER))
				{
					Collection documentMultiselect = docMultiSelRepo.findByUserFieldId(fieldDO.getId().getGuid());
					deleteMultiSelectRows(documentMultiselect);
				}
				else
				{
					// If we attempt to load all the data, it could result in OOM error.
					FolderPath folderPath = fieldDO.getFolderPath();
					final int SAVE_PER_PAGE = 500;
					int offset = 0;

					
					Collection allDocs;
					// Pages of 500 documents by offset until an empty page. Example: 1200
					// documents give pages at offsets 0, 500 and 1000 of sizes 500, 500 and 200,
					// then offset 1500 returns none and the loop ends.
					while(  (allDocs=mDocumentDAO.findDocsbyPath(folderPath.getProjectPathString(), folderPath.getFolderPathString(), offset, SAVE_PER_PAGE  )).size()>0)
					{
						Iterator iterator = allDocs.iterator();
						while(iterator.hasNext())
						{
							Document document = (Document) iterator.next();
							BeanUtils.setProperty(document, fieldDO.getMemberName(), null);
							// Each change is flushed and the entity detached at once, so the
							// persistence context does not keep growing over the whole folder.
							mDocumentDAO.getEntityManager().flush();
							mDocumentDAO.getEntityManager().detach(document);
						}
						offset +=SAVE_PER_PAGE;
					}
				}
			}
			catch(SecurityException e)
			{
				throw new SfSystemException(e);
			}
			catch(InvocationTargetException e)
			{
				throw new SfSystemException(e);
			}
			catch(IllegalAccessException e)
			{
				throw new SfSystemException(e);
			}

        // Reindexes the folder, emails subscribers and then touches the folder, in that order.
        try
        {
		  /*Index all the docs contained in Folder based on the new indexed fields */
			searchService.indexFolderContents(dfKey);
            // Since we aren't editing the document directly we have to update
            // /touch the document folder ourselves.

            UserDO modifiedBy = authenticationService.getCurrentUserData(false);
            UserList userList = getMonitoringUserList(docFolderDO, modifiedBy);
            Map context = new HashMap();
            context.put("originalFolder", docFolderDO);
            ProjectDO projectData = coreService.getProjectData(docFolderDO.getProjectId());
            context.put("project", projectData);
            context.put("time", docFolderDO.getLastModifiedDate());
            context.put("lastModifiedBy", modifiedBy.getFullName());
	        context.put("fieldName", fieldDO.getName());

            String url = configurationHelperBean.getConfiguration().getRootUrl() + "/go/" + docFolderDO.getId().getGuid();
            context.put("url", url);
            try
            {
                messagingService.sendTemplatedSystemEmail(userList, "document_field_deleted_notification", context, null);
            }
            catch (TemplateDisabledException e)
            {
       			smLogger.debug("Template : document_field_deleted_notification is disabled");
            }
            
            touchDocumentFolder(docFolderDO);
		}
		catch(VersionMismatchException e)
		{
			throw new SfSystemException(e);
		}
    }

    /**
     * Set field data.
     * <p/>
     * Update a field with the values from the specified data object. The values
     * include the list of contingent fields. See FieldDO for more details
     * about which fields can be set and what their
     * meanings are.
     *
     * @param fieldDO The data object containing the field data
     * @throws VersionMismatchException  The specified versionId does not match
     *                                   the value in the system, indicating that it was obsolete at the
     *                                   time that it was given to the client.
     * @throws FieldValueAlreadyExistsException
     *
     * @throws NoSuchObjectException     The id does not exist in the system
     * @throws InvalidFieldValueException
     *
     * @throws InvalidDefaultFieldValueException
     *
     * @throws DisabledAndRequiredException
     *
     * @throws HiddenAndRequiredException
     *
     * @throws CannotDisableFieldException
     */
    public void setFieldData(FieldDO fieldDO)
        throws
        VersionMismatchException,
        FieldException,
        FieldValueAlreadyExistsException,
        FieldValueRequiredException,
        NoSuchObjectException,
        InvalidFieldValueException,
        InvalidDefaultFieldValueException,
        DisabledAndRequiredException,
        CannotDisableFieldException,
        FieldValueInUseException,
        FieldValueLengthException,
        ObjectAlreadyExistsException,
        InvalidFieldUserFilterException,
        DependencyViolationException,
        InvalidFieldPatternException,
        InvalidParentFieldException,
        InvalidFlagFieldHierarchyException,
        HiddenAndRequiredException
    {
        // Same as the two-argument form with no hierarchy mappings.
        setFieldData(fieldDO, null);
    }

    /**
     * Set field data. This method is similar to core setFieldData but with an extra field value mappings parameter.
     * This provides the capability to update a field with the values from the specified data object. The values
     * include the list of contingent fields. See FieldDO for more details
     * about which fields can be set and what their meanings are.
     * Also pass any field value mappings that needs to be persisted. This will be used for hierarchical fields.
     * @param fieldDO
     * @param fvhh all field value mappings that should be persisted
     * @throws VersionMismatchException
     * @throws FieldException
     * @throws FieldValueAlreadyExistsException
     * @throws FieldValueRequiredException
     * @throws NoSuchObjectException
     * @throws InvalidFieldValueException
     * @throws InvalidDefaultFieldValueException
     * @throws DisabledAndRequiredException
     * @throws CannotDisableFieldException
     * @throws FieldValueInUseException
     * @throws FieldValueLengthException
     * @throws ObjectAlreadyExistsException
     * @throws InvalidFieldUserFilterException
     * @throws DependencyViolationException
     * @throws InvalidFieldPatternException
     * @throws InvalidParentFieldException
     * @throws InvalidFlagFieldHierarchyException
     * @throws HiddenAndRequiredException
     */
    public void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fvhh)
        throws VersionMismatchException,
        FieldException,
        FieldValueAlreadyExistsException,
        HiddenAndRequiredException,
        FieldValueRequiredException,
        NoSuchObjectException,
        InvalidFieldValueException,
        InvalidDefaultFieldValueException,
        DisabledAndRequiredException,
        CannotDisableFieldException,
        FieldValueInUseException,
        FieldValueLengthException,
        ObjectAlreadyExistsException,
        InvalidFieldUserFilterException,
        DependencyViolationException,
        InvalidFieldPatternException,
        InvalidParentFieldException,
        InvalidFlagFieldHierarchyException
    {
        // Updates a field definition. Every check on name, status and value removal runs before
        // the field service saves anything, and the notification and folder touch come after the
        // save.
        DocumentFolderDO docFolderDO = getDocumentFolderData((DocumentFolderKey) fieldDO.getFolderId());
    	if (coreService.hasTransactionKey())
		{
		    // Exclusive lock on folder
            TransactionKey transactionKey = coreService.getTransactionKey();
            FolderLockManager folderLockMgr = FolderLockManager.getInstance();
            UserDO user = authenticationService.getCurrentUser();
            String username = user != null ? user.getUsername() : null;
            folderLockMgr.createExclusiveLock(transactionKey, docFolderDO.getPath(), username, "edit_field");
		}

        // The stored definition is the baseline for the rename check, the value diff and the
        // auditable changes.
        FieldDO originalFieldDO = fieldService.getFieldData(fieldDO.key());

        if (!originalFieldDO.getName().equals(fieldDO.getName()))
        {
            // If the old field name has no member name, then we cannot have changed its name
            if(StringUtil.isEmpty(originalFieldDO.getMemberName()))
            {
                throw new FieldException(fieldDO.getFolderPath(), originalFieldDO.getName());
            }

            // We are changing the name . Make sure a field with the new name does not exist already
			try
			{
				// A rename to a name already used by another field in the folder is rejected.
				Folder folder = (Folder) coreService.getFolderHandle(fieldDO.getFolderId());

				if(fieldService.doesFieldExistInFolder(fieldDO.getName(), folder))
				{
					throw new ObjectAlreadyExistsException(originalFieldDO.getId().getGuid());
				}
			}
			catch(NoSuchObjectException e)
			{
				throw new SfSystemException(e);
			}

        }
        // The status field must be required, and its values must have the value class Open or Close.
        if (fieldDO.getName().equals("status"))
        {
        		if(!fieldDO.getIsRequired())
        			throw new FieldException(fieldDO.getFolderPath(), fieldDO.getName());
        		FieldValueDO[] fieldValues = fieldDO.getFieldValues();
                for (int i = 0; i < fieldValues.length; i++)
                {
                    	FieldValueDO fieldValue = fieldValues[i];
                    	if (!"Open".equals(fieldValue.getValueClass()) 
                    			&& !"Close".equals(fieldValue.getValueClass()))                    	
                    	{
                    		throw new FieldException(fieldDO.getFolderPath(), fieldDO.getName(), fieldValue.getValue(), fieldValue.getValueClass());                    		
                    	}
                }
        	
        }

        // Determine which FieldValues have been added or deleted.
        FieldValueDO[] originalFieldValues = originalFieldDO.getFieldValues();
        FieldValueDO[] newFieldValues = fieldDO.getFieldValues();
        Set newValueKeys = new HashSet();
        Set<String> newAddedFieldValues = new HashSet<String>();
        Map<String, String> newValues = new HashMap<String, String>();
        Set<String> defaultValues = new HashSet<String>();
        // Splits the new values: those without an id are additions and are collected by text; the
        // others are mapped id to text. Defaults are collected by text.
        for (int i = 0; i < newFieldValues.length; i++)
        {
            FieldValueDO newFieldValue = newFieldValues[i];
            newValueKeys.add(newFieldValue.getId());
            if(newFieldValue.getIsDefault())
            {
            	defaultValues.add(newFieldValue.getValue());
            }
            // new keyword added when no ID exists
            if (newFieldValue.getId() == null)
            	newAddedFieldValues.add(newFieldValue.getValue());
            else
            	newValues.put(newFieldValue.getId().toString(), newFieldValue.getValue());
        }

        Set<String> deletedFieldValues = new HashSet<String>();
        Map<String, String> modifiedValues = new HashMap<String, String>();
        Boolean isOriginalDefaultValueExisted =  Boolean.FALSE;
        // Compares each original value with the new set. Example: original {id1 "Open A", id2
        // "Closed"} and new {id1 "Open B", no id "Review"} give added {Review}, deleted {Closed}
        // and modified {Open A to Open B}. A deleted value still in use by a live document throws
        // before anything is saved.
        for (int i = 0; i < originalFieldValues.length; i++)
        {
            FieldValueDO originalFieldValue = originalFieldValues[i];
            String fieldName = originalFieldDO.getName();

            // Original values missing from the new set have been deleted.
            if (!newValueKeys.contains(originalFieldValue.getId()))
            {
                deletedFieldValues.add(originalFieldValue.getValue());
            }
            
            if(originalFieldValue.getIsDefault() == true)
            {
            	isOriginalDefaultValueExisted = Boolean.TRUE;
            }
            // Track values whose text has been changed
            if (newValues.containsKey(originalFieldValue.getId().toString()) && !newValues.get(originalFieldValue.getId().toString()).equals(originalFieldValue.getValue()))
            {
            	modifiedValues.put(originalFieldValue.getValue(), newValues.get(originalFieldValue.getId().toString()));
            }
            // This is intended to ensure that picklist values are not deleted if they are in use.
            if (!newValueKeys.contains(originalFieldValue.getId()) &&
                isFieldValueInUse((DocumentFolderKey) fieldDO.getFolderId(), fieldName, originalFieldValue.getValue()))
            {
                throw new FieldValueInUseException(fieldDO.getFolderPath(), fieldDO.getName(), originalFieldValue.getValue());
            }
        }

		try
		{
			// Hierarchy mappings are saved only for dropdowns that have a parent and only when
			// mappings were supplied; every other case uses the plain save.
			if (fieldDO.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
			{
				if (fieldDO.getParentField() != null && fvhh != null)
					fieldService.setFieldDataWithHierarchy(fieldDO, fvhh);
				else
				{
					fieldService.setFieldData(fieldDO);
				}
			}
			else
			{
				fieldService.setFieldData(fieldDO);
			}
		}
		catch(com.jalvinex.sf.server.services.tracker.CannotDisableFieldException e)
		{
			throw new CannotDisableFieldException(e.getMessage());
		}

       	// The auditable changes and value diff decide whether setFieldDataCommon emails anyone.
       	Collection changes = originalFieldDO.auditableChanges(fieldDO);
		setFieldDataCommon(docFolderDO, fieldDO, changes, newAddedFieldValues,deletedFieldValues,modifiedValues,defaultValues,isOriginalDefaultValueExisted);
      // Force a reload of docFolderDO here because the timestamp may have been updated
      docFolderDO = getDocumentFolderData((DocumentFolderKey) fieldDO.getFolderId());
      try
      {
      	touchDocumentFolder(docFolderDO);
      }
	  catch(VersionMismatchException | NoSuchObjectException e)
	  {
		  throw new SfSystemException(e);
	  }
    }

    /**
     * Counts only documents in the live, not deleted, state.
     */
    public boolean isFieldValueInUse(DocumentFolderKey folderId, String fieldName, String fieldValue) throws NoSuchObjectException
    {
        FieldDO fieldDO = fieldService.getFieldData(folderId, fieldName);
        List documentList = getDocumentsWithFieldValue(fieldDO, fieldValue, Boolean.FALSE);
        return documentList.size() != 0;
    }

    /**
     * Gets the keys of all documents with the given fieldValue stored in the named field.
     *
     * @param fieldDO The field to test against
     * @param fieldValue The fieldValue to test for
     * @param deletedState The state of documents to test
     * @return a list of document keys that are using the fieldValue in the deletedState
     */
    @SuppressWarnings("unchecked")
	private List getDocumentsWithFieldValue(FieldDO fieldDO, String fieldValue, Boolean deletedState)
    {
        // Finds the documents that hold a value of the field; text, date and user fields give an
        // empty list.
        FolderPath documentPath = fieldDO.getFolderPath();
        Collection docIds = new ArrayList();
        
		String fieldValueId = null;
		// The value text is turned into its GUID, taking the first match; a null or unknown text
		// leaves the GUID null.
		for (FieldValueDO fv : fieldDO.getFieldValues())
		{
			if (fieldValue != null && fieldValue.equals(fv.getValue()))
			{
				fieldValueId = fv.getId().getGuid();
				break;
			}
		}
		try
		{
			// Multiselect rows are filtered by the field's id and the requested deleted state,
			// then by value GUID.
			if(fieldDO.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT))
			{
			    Collection multiSelectList =
			    	docMultiSelRepo.findByFieldId(
			    			fieldDO.getId().getGuid(), deletedState.booleanValue());
			    
	            // Extract each field value from list
				for(Iterator it = multiSelectList.iterator(); it.hasNext(); )
				{
					DocumentMultiSelect docMultiSelect = (DocumentMultiSelect)it.next();
					if (docMultiSelect.getValueId().equals(fieldValueId))
						docIds.add(new DocumentKey(docMultiSelect.getDocumentId()));
				}			    
			}
			else if(FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType()))
			{
				// Status lives on document versions, so the version DAO is queried by status field
				// and value text.
				if("status".equals(fieldDO.getName()))
				{
					Collection<String> documentIds = mDocumentVersionDAO.findDocumentIdsByStatus(
							fieldDO.getId().getGuid(), fieldValue, deletedState);
					for(String docId:documentIds)
					{
						docIds.add(new DocumentKey(docId));
					}
				}
				else
				{
					// If we attempt to load all the data, it could result in OOM error.
					int offset=0;
					final int SAVE_PER_PAGE = 500;
					Collection allDocs;
					// Other dropdowns store the value GUID in an entity property, so the documents
					// under the folder path are scanned in pages of 500 and compared.
					while((allDocs=mDocumentDAO.findDocsbyPath(documentPath.getProjectPathString(),
	                    documentPath.getFolderPathString(), offset, SAVE_PER_PAGE)).size()>0)
					{
						Iterator iterator = allDocs.iterator();
						while(iterator.hasNext())
						{
							Document document = (Document) iterator.next();
							String propertyName = BeanUtils.getProperty(document, fieldDO.getMemberName());						
						    if(propertyName!=null && propertyName.equals(fieldValueId))
						    	docIds.add(new DocumentKey(document.getId()));
						}
						offset+=SAVE_PER_PAGE;
					}
				}
			}
		}
		catch(QueryException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new SfSystemException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new SfSystemException(e);
		}
		catch(NoSuchMethodException e)
		{
			throw new SfSystemException(e);
		}
        return (List) docIds;
    }
    
    private FieldValueFields getFlexFieldFields(DocumentFields docFields, String memberName)
    {
    	try
    	{
    		Method setter = docFields.getClass().getMethod(memberName, (Class[]) null);
        	return (FieldValueFields) setter.invoke(docFields, (Object[]) null);
    	}
		catch(NoSuchMethodException e)
		{
			throw new SfSystemException(e);
		}
    	catch(SecurityException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new SfSystemException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new SfSystemException(e);
		}
    }
        
    private void setFieldDataCommon(DocumentFolderDO docFolderDO, FieldDO fieldData, Collection changes, Set<String> addedFieldValues, 
    					Set<String> deletedFieldValues, Map<String, String> modifiedValues, Set<String> defaultValues, Boolean isOrigiDefValueExisted) {
    	// If a dropdown had a default before and none now, "None" is recorded as the new default
    	// so the removal is reported; for example clearing the default "High" sends defaultValues
    	// "None".
    	if(isOrigiDefValueExisted && defaultValues.isEmpty() && fieldData.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
    		defaultValues.add("None");
    	
        // Email goes out only if something changed: auditable changes, added, deleted or renamed
        // values, or any default.
        if (((changes != null && !changes.isEmpty()) || !addedFieldValues.isEmpty() || !deletedFieldValues.isEmpty() || !modifiedValues.isEmpty()
        		|| !defaultValues.isEmpty()))
        {
            UserDO modifiedBy = authenticationService.getCurrentUserData(false);
            UserList userList = getMonitoringUserList(docFolderDO, modifiedBy);
            Map context = new HashMap();
            context.put("changes", changes);
            context.put("originalFolder", docFolderDO);
            ProjectDO projectData = null;
            try
            {
                projectData = coreService.getProjectData(docFolderDO.getProjectId());
            }
			catch(NoSuchObjectException e)
			{
			}
            // The key joins the field's object type name and the field name with a dot.
            context.put("fieldNameKey", fieldData.getType().getObjectTypeName() + "." + fieldData.getName());
            context.put("fieldName", fieldData.getName());
            context.put("field", fieldData);

            context.put("project", projectData);

            context.put("time", docFolderDO.getLastModifiedDate());
            context.put("newlyAddedFieldValues", StringUtil.join(addedFieldValues.toArray(new String[addedFieldValues.size()]), ","));
            context.put("deletedFieldValues", StringUtil.join(deletedFieldValues.toArray(new String[deletedFieldValues.size()]), ","));
            context.put("modifiedValues", modifiedValues);
            context.put("defaultValues", StringUtil.join(defaultValues.toArray(new String[defaultValues.size()]), ","));
            context.put("lastModifiedBy", modifiedBy.getFullName());
            String url = configurationHelperBean.getConfiguration().getRootUrl() + "/go/" +  docFolderDO.getId().getGuid();
            context.put("url", url);
            try
            {
                messagingService.sendTemplatedSystemEmail(userList, "document_field_modified_notification", context, null);
            }
            catch (TemplateDisabledException e)
            {
       			smLogger.debug("Template : document_field_modified_notificationis disabled");
            }
        }
    }

    /**
     * Removes the acting user from the subscribers unless that user asked to be copied; removal
     * goes through the iterator so the list can be changed while it is walked.
     */
    private UserList getMonitoringUserList(
        DocumentFolderDO docFolderDO,
        UserDO modifiedBy)
    {
        UserList userList = null;
        String username = modifiedBy.getUsername();
        try
        {
            userList =
                monitoringService.getMonitoringSubscriptionsByObject(docFolderDO, "update");

            if (!monitoringService.shouldCcSelf(username))
            {
                for (Iterator iterator = userList.iterator(); iterator.hasNext();)
                {
                    UserRow userRow = (UserRow) iterator.next();
                    if (userRow.getUsername().equals(username))
                    {
                        iterator.remove();
                    }
                }
            }
        }
		catch(NoSuchObjectException e)
		{
			throw new SfSystemException(e);
		}
        return userList;
    }
    
    public LockInfo getDocumentFolderLockInfo(DocumentFolderKey dfKey) throws NoSuchObjectException
    {
        FolderPath folderPath = coreService.getFolderPath(dfKey);
		// Without a transaction key, or when no lock is held on the folder path, there is no lock
		// information and null is returned.
		if (!coreService.hasTransactionKey())
		{
			return null;
		}
        TransactionKey transactionKey = coreService.getTransactionKey();
        FolderLockManager folderLockMgr = FolderLockManager.getInstance();
        FolderLock lock = folderLockMgr.folderLock(transactionKey, folderPath, true);
		if (lock == null)
		{
			return null;
		}
        return lock.getLockInfo();
    }
    
    /**
     * Sets the fieldValue back to the default for any documents stored in the deleted state.
     *
     * @param dfKey The folder containing the documents
     * @param fieldName The field to reset the values in
     * @param fieldValue The fieldValue to test for and replace
     * @throws NoSuchObjectException
     */
    public void resetDeletedDocumentsField(DocumentFolderKey dfKey, String fieldName, String fieldValue)
        throws FieldException, NoSuchObjectException
    {
        // Only documents in the deleted state are reset. The target is the field's default values;
        // with none, a dropdown's "---" value; with neither, an empty key array, which stores null
        // for single-select and removes every row for multiselect.
        FieldDO fieldDO = fieldService.getFieldData(dfKey, fieldName);
        FieldValueKey[] keys = getDefaultFieldValueKeys(fieldDO.getFieldValues());
        if (keys == null || keys.length == 0)
            keys = getEmptyFieldValueKeys(fieldDO);
        List documentList = getDocumentsWithFieldValue(fieldDO, fieldValue, Boolean.TRUE);

        for(Iterator i = documentList.iterator(); i.hasNext(); )
        {
            DocumentKey id = (DocumentKey) i.next();
            Document document = mDocumentDAO.findById(id.getGuid());
            // A document id returned by the search with no entity behind it is a system error.
            if(document==null)
            {
                throw new SfSystemException();
            }
            setFieldValue(document, fieldDO, keys);
        }

    }

    /**
     * Returns the FieldValueKey array for the default field values of the FieldDO.
     *
     * @param fieldValues The array of FieldValueDO
     * @return FieldValueKey array for all the default values
     */
    private FieldValueKey[] getDefaultFieldValueKeys(FieldValueDO[] fieldValues)
    {
        // Returns the ids of every value marked default, in the field's value order; none gives an
        // empty array.
        List result = new ArrayList();
        for(int i = 0; i < fieldValues.length; i++)
        {
            FieldValueDO fieldValue = fieldValues[i];
            if(fieldValue.getIsDefault())
            {
                result.add(fieldValue.getId());
            }
        }
        return (FieldValueKey[]) result.toArray(new FieldValueKey[result.size()]);
    }

	/**
	 * Fetch FieldValueKeys for null and --- entries.
	 * 
	 * @param fieldData
	 * @return
	 */
	private FieldValueKey[] getEmptyFieldValueKeys(FieldDO fieldData)
	{
		// Only dropdowns have a "---" value. If it is not defined, the InvalidFieldValueException
		// is swallowed and an empty array is returned.
		if (fieldData.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
		{
			try
			{
				return new FieldValueKey[] { fieldService.getFieldValueKey(fieldData.getFolderId(),
						fieldData.getName(), "---") };
			}
			catch(InvalidFieldValueException e)
			{
			}
			catch(NoSuchObjectException e)
			{
				throw new SfSystemException(e);
			}
		}
		return new FieldValueKey[] {};
	}

	/**
	 * Set the content of a single-select or multiselect field of a document to the given values.
	 * <p/>
	 * For a multiselect field all given values are stored; otherwise only the first value is stored,
	 * or null if <code>fieldValueKeys</code> is null or empty.
	 *
	 * @param document       The document
	 * @param fieldData		  The field data
	 * @param fieldValueKeys An array of field value keys that describes the content of the field for the record.
	 */
	public void setFieldValue(Document document, FieldDO fieldData, FieldValueKey[] fieldValueKeys)
	{
		// A member name of "multiselect" means link rows; otherwise the property named by the
		// member name, or by the field name when there is none, gets the first key's GUID or null.
		String memberName = fieldData.getMemberName();
		
		
		if("multiselect".equals(memberName))
			setMultiselectFieldValue(document, fieldData.key(), fieldValueKeys);
		else
		{
			try
			{
				BeanUtils.setProperty(document, ((memberName != null) ? memberName : fieldData.getName()),
						(fieldValueKeys != null && fieldValueKeys.length != 0 ? fieldValueKeys[0].getGuid() : null));
			}
			catch(SecurityException e)
			{
				throw new SfSystemException(e);
			}
			catch(IllegalAccessException e)
			{
				throw new SfSystemException(e);
			}
			catch(IllegalArgumentException e)
			{
				throw new SfSystemException(e);
			}
			catch(InvocationTargetException e)
			{
				throw new SfSystemException(e);
			}
		}
	}
	  
	 
	/**
	 * This private helper handles the setting of MultiSelect flex field values
	 * for a particular document
	 * 
	 * @param document
	 *            The document object
	 * @param fieldKey
	 *            key of the Field; field type is of multiSelect type
	 * @param fieldValueKey
	 *            The field value keys to store
	 */
    @SuppressWarnings("unchecked")
	private void setMultiselectFieldValue(Document document, FieldKey fieldKey, FieldValueKey[] fieldValueKey)
	{
		// Brings the rows into line with the new value set. Example: stored {A, B} and new {B, C}:
		// A's row is deleted, B's kept, C's created. Null keys delete every row, and duplicate
		// keys collapse in the set.
		String docid = document.getId();
		Set newValues = new HashSet();
		if (fieldValueKey != null)
		{
			for (int i = 0; i < fieldValueKey.length; i++)
			{
				newValues.add(fieldValueKey[i].getGuid());
			}
		}
		Collection<DocumentMultiSelect> documentMultiSelectList = docMultiSelRepo.findByDocumentAndFieldId(docid, fieldKey.getGuid());
		for (Iterator i = documentMultiSelectList.iterator(); i.hasNext();)
		{
			DocumentMultiSelect local = (DocumentMultiSelect) i.next();
			String fieldValueId = local.getValueId();

			if (newValues.contains(fieldValueId))
				newValues.remove(fieldValueId);
			else
				docMultiSelRepo.delete(local);					

		}
		for (Iterator i = newValues.iterator(); i.hasNext();)
		{
			String guid = (String) i.next();
			docMultiSelRepo.createMultiSelectType(docid, guid);
		}

	}
	
    /**
	 * Returns the ids of the fields that depend directly or indirectly on the given field.
	 * 
	 * @param fieldDO
	 *            the field for which the dependent field ids should be computed.
	 * @return the list of dependent field ids which are directly or indirectly decendants of given field.
	 */
	public List<String> getFieldDescendants(FieldDO fieldDO)
	{
		return fieldService.getFieldDescendants(fieldDO);
	}

	/**
	 * This utility method checks to see if a given string passes the passed regular expression pattern and returns a
	 * boolean to indicate success or failure.
	 * 
	 * @param validationPattern
	 *            the regular expression pattern
	 * @param text
	 *            this string is checked against the validationPattern
	 * @return true if the text successfully matches the given regular expression, false otherwise
	 */
	public boolean isValidText(String validationPattern, String text)
	{
		boolean returnValue = true;

		// An empty pattern accepts anything. A null text is matched as "", and matches() requires
		// the whole text to match: "[0-9]+" accepts "12" and rejects "12a" and "". An invalid
		// pattern is a system error.
		if (!StringUtil.isEmpty(validationPattern))
		{
			try
			{
				String t = text == null ? "" : text;
				Pattern p = Pattern.compile(validationPattern);
				Matcher m = p.matcher(t);

				returnValue = m.matches();
			}
			catch(PatternSyntaxException e)
			{
				throw new SfSystemException("Invalid validation pattern (" + validationPattern + ")");
			}
		}

		return returnValue;
	}
    
     /**
     * Get the list of required flex fields for a given transition.
     *
     *
     * @throws NoSuchObjectException
     * @throws TransitionViolationException
     */
    private List<String> getTransitionRequiredFlexFieldNames(FolderPath folderPath, FolderKey documentRootKey,
                                                             FieldDO[] fields, FieldValueKey fromValueKey, FieldValueKey toValueKey,
                                                             String status, boolean isNewDocument, boolean hasActiveReviews)

        throws NoSuchObjectException,
        FieldException,
        TransitionViolationException
    {
        // Callers may pass null to have every field of the root loaded.
        if (fields == null)
            fields = fieldService.getAllFieldsWithNulls(documentRootKey);

        // The status field is located by name; a root without one is a FieldException.
        FieldDO statusField = null;
        for (FieldDO fieldDO: fields)
        {
            if ("status".equals(fieldDO.getName()))
            {
                statusField = fieldDO;
                break;
            }
        }

        if (statusField == null)
            throw new FieldException(documentRootKey, "status");

        // The field service lists the ids required when moving from fromValueKey to toValueKey;
        // besides field GUIDs the list can hold "review", checked at the end.
        List<String> transitionRequiredFieldIds = Arrays.asList(
                fieldService.listRequiredFieldIdsForTransition(statusField.key(), fromValueKey, toValueKey.getGuid()));
        // Names of the flex fields required for the transition
        List<String> requiredFlexFieldNames = new ArrayList<String>();

        // Flex fields in the list are returned by name and enforced later by getFlexFieldValue.
        // The built-in status field instead triggers the workflow permission check when the root
        // has workflow enabled.
        for (FieldDO fieldDO: fields)
        {
            boolean isRequiredForTransition = false;
            if (transitionRequiredFieldIds.contains(fieldDO.getId().getGuid()))
                isRequiredForTransition = true;

            // skip fields that do not have member names (non flex)
            if (fieldDO.getMemberName() != null && isRequiredForTransition)
            {
                requiredFlexFieldNames.add(fieldDO.getName());
            }
            else if(fieldDO.getMemberName() == null && "status".equals(fieldDO.getName()) && fieldService.isWorkflowEnabled(documentRootKey)) {
                // Throws TransitionViolationException if the current user may not make this status
                // move.
                verifyStatusTransitionAndFieldConstraints(folderPath, fieldDO, status, fromValueKey, toValueKey, isNewDocument);
            }
        }
        // A transition that requires a review is refused unless reviews exist or were declared.
        if(!hasActiveReviews && transitionRequiredFieldIds.contains("review"))
            throw new TransitionViolationException(documentRootKey, "review", "");

        return requiredFlexFieldNames;
    }

    /**
     * Collects the user's roles in the project plus the roles of each of the user's groups, then
     * asks the field service whether they allow the transition; the permission checked is
     * create-document for new documents and edit otherwise.
     */
    private void verifyStatusTransitionAndFieldConstraints(FolderPath folderPath, FieldDO field, String status, FieldValueKey fromValueKey, FieldValueKey toValueKey, boolean isNewDocument) throws TransitionViolationException, NoSuchObjectException {
        String userName = authenticationService.getCurrentUserData(false).getUsername();
        ProjectPath projectPath = folderPath.getProjectPath();
        RoleList userRoleList = rbacService.listRolesByUser(userName, projectPath, false, false);
        GroupList userGroupResult = null;
        try {
            userGroupResult = groupService.getUserGroups(userName);
            for (Iterator iter = userGroupResult.iterator(); iter.hasNext();) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                RoleList groupRoleList = rbacService.listRolesByGroup(userGroupRow.getId(), projectPath);
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int j = 0; j < userRoleList.size(); j++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(j);
            userRoles[j] = roleRow.getId();
        }

        boolean hasPermisison = accessControlService.hasPermission(projectPath, isNewDocument ? DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT : DocumentType.CATEGORY_EDIT.EDIT,
                folderPath);

        boolean allowed = fieldService.isAllowedTransition(field.key(), fromValueKey, toValueKey.getGuid(), userRoles,
                hasPermisison);
        if (allowed == false)
            throw new TransitionViolationException(field.getFolderPath(), "status", status);
    }

    /**
     * Update the flex fields of a document record based on the specified new values.
     *
     * @param newDocumentDO
     * @param fields              Fields corresponding to flexField names and their display types, within the document folder
     * @param allowInvalidValues Whether to skip the pattern and hierarchy validations
     */
    private void updateFlexFields(DocumentDO documentDO, DocumentDO newDocumentDO, FolderKey documentRootKey, ValueMap origFlexFieldValues,
    							  ValueMap newFlexFieldValues, FieldDO[] fields, List requiredFlexFieldNames, boolean skipRequiredFieldCheck,
                                  boolean allowInvalidValues, boolean isEdit)
        throws
        FieldException,
        FieldValueLengthException,
        InvalidFieldValueException,
        NoSuchObjectException,
        DocumentFieldRequiredException,
        TransitionViolationException
    {
        // Three modes: create when documentDO is null, edit when isEdit is true, and copy
        // otherwise (moves and creation from a source document). Copy mode uses documentDO as the
        // source of values.
        Document document = null;
        boolean isCreate = false;
        
        if (documentDO == null)
        	isCreate = true;
        
        document = mDocumentDAO.findById(newDocumentDO.getId().getGuid());

        /*
         * Clear all existing flex field value for this document and prepare the document for new values
         */
        if(!isEdit)
        {
        	// Create and copy start from a blank slate: the entity's flex properties are cleared
        	// and every link row of the document is deleted.
        	mDocumentDAO.clearFlexFields(document);
		Collection<DocumentMultiSelect> documentMultiselect = docMultiSelRepo.findByDocumentId(document.getId());
		for (Iterator i = documentMultiselect.iterator(); i.hasNext();)
		{
			DocumentMultiSelect local = (DocumentMultiSelect) i.next();
			docMultiSelRepo.delete(local);
		}
        }

		// Copy mode matches fields by name against this map. Disabled flex fields are left out,
		// while built-in fields are kept even when disabled.
		FieldDO[] originFields = fieldService.getAllFields(documentRootKey);
		Map originFieldsMap = new HashMap();
		for (int i = 0; i < originFields.length; i++)
		{
			FieldDO originField = originFields[i];
			if (!originField.getIsDisabled() || originField.getMemberName() == null)
				originFieldsMap.put(originField.getName(), originField);
		}

		Map<String, Object[]> newFlexFieldValuesMap = new HashMap<String, Object[]>();
		Map<String, Object[]> origFlexFieldValuesMap = new HashMap<String, Object[]>();
		// A first pass reads and checks every enabled flex field's new value before anything is
		// written below, so a required or transition failure leaves the entity unchanged by this
		// pass. Dropdowns with a parent are exempt from the static required check.
		for (FieldDO field : fields)
		{
			if (!StringUtil.isEmpty(field.getMemberName()) && !field.getIsDisabled())
			{
				boolean skipReqCheck = skipRequiredFieldCheck;
				if (!skipReqCheck && FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())
						&& field.getParentField() != null)
					skipReqCheck = true;

				newFlexFieldValuesMap.put(field.getId().getGuid(),
						getFlexFieldValue(field, newFlexFieldValues, requiredFlexFieldNames, skipReqCheck, false));

				// Original values are read with both checks skipped; they only serve change
				// detection.
				if (origFlexFieldValues != null)
					origFlexFieldValuesMap.put(
							field.getId().getGuid(),
							getFlexFieldValue(field, origFlexFieldValues, requiredFlexFieldNames, true, true));
			}
		}

        for(int i = 0; i < fields.length; i++)
        {
            FieldDO field = fields[i];

        	// Copy mode hands every field to copyFlexFieldValues and skips the rest of the loop.
        	if (!isCreate && !isEdit)
			{
        		copyFlexFieldValues(originFieldsMap , field ,documentDO, document);
				continue;
			}
        	// field is a default field
        	if(StringUtil.isEmpty(field.getMemberName()) || field.getIsDisabled())
        		continue;

        	String fieldName = field.getName();
        	FieldDisplayType fieldDisplayType = field.getFieldDisplayType();
			Object[] newFieldValues = newFlexFieldValuesMap.get(field.getId().getGuid());
			// Text fields take one value no longer than the configured maximum. The pattern is
			// checked only when validation is on and the value changed and is non-empty, so an
			// unchanged value stored before a pattern existed is still accepted.
			if (fieldDisplayType.equals(FieldDisplayType.TEXT))
			{
				if (newFieldValues.length > 1)
					throw new InvalidFieldValueException(fieldName, StringUtil.join((String[]) newFieldValues, ", "));
				if (newFieldValues[0] != null)
				{
					if (((String) newFieldValues[0]).length() > configurationHelperBean.getConfiguration()
							.getTextFlexFieldMaxLength())
						throw new FieldValueLengthException(fieldName, configurationHelperBean
								.getConfiguration().getTextFlexFieldMaxLength());
				}

				Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
				String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
				String newValue = (String) newFieldValues[0];
				boolean hasTextChanged = origValue == null ? newValue != null : !origValue.equals(newValue);
				if (!allowInvalidValues && hasTextChanged && !StringUtil.isEmpty(newValue))
				{
					if (!isValidText(field.getPattern(), newValue))
					{
						throw new InvalidFieldValueException(fieldName, newValue, "New value does not fit pattern: "
								+ field.getPattern());
					}
				}
				setTextFieldValue(document, field.getMemberName(), newValue);					
			}
			else if (fieldDisplayType.equals(FieldDisplayType.DATE))
			{
				// No value stores null, one value stores it, more than one is an error.
				if (newFieldValues.length == 0)
				{
						setDateFieldValue(document, field.getMemberName(), null);
				}
				else if (newFieldValues.length == 1)
					setDateFieldValue(document, field.getMemberName(), (Date) newFieldValues[0]);
				else if (newFieldValues.length > 1)
					throw new InvalidFieldValueException(fieldName, "Cannot insert multiple values into date field");
			}
			else if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN))
			{
				// On create, an empty hidden-on-create dropdown takes the field's defaults; if it
				// has none the empty value stays.
				if (field.getIsHiddenOnCreate() && isCreate && StringUtil.isFieldsEmpty((String[])newFieldValues))
					newFieldValues = getDefaultValues(field, newFieldValues);  	     

				FieldValueKey[] newFieldValueKeys = fieldService.getFieldValueKeys(documentRootKey,
						fieldName, (String[]) newFieldValues);
				Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
				String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
				String newValue = newFieldValues == null ? null : (String) newFieldValues[0];
				// The change test compares the first values as text; for example original null and
				// new "High" counts as a change.
				boolean hasChanged = origValue == null ? newValue != null : !origValue.equals(newValue);

				boolean isFlexField = field.getMemberName() != null;
				if (!allowInvalidValues && hasChanged && isFlexField)
					verifyFieldValueHierarchy(field, newFlexFieldValuesMap, newValue, newFieldValueKeys,
							documentRootKey);
				if (newFieldValueKeys != null) 				
					setFieldValue(document, field, newFieldValueKeys);
			}
			else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT))
			{
				// Same default rule as for dropdowns; the value texts then become keys and go
				// through the multiselect row diff.
				if (field.getIsHiddenOnCreate() && isCreate && StringUtil.isFieldsEmpty((String[])newFieldValues))
					newFieldValues = getDefaultValues(field, newFieldValues);

				FieldValueKey[] fieldValueKeys = fieldService.getFieldValueKeys(documentRootKey,
						fieldName, (String[]) newFieldValues);
				// Update the document field values and associations.
				if (fieldValueKeys != null)				
					setFieldValue(document, field, fieldValueKeys);
			}
			else if(fieldDisplayType.equals(FieldDisplayType.USER))
			{
				// Entries may be UserValueDO or UserKey; both become keys for setUserFieldValue.
				UserKey[] userFlexFieldValues = new UserKey[newFieldValues.length];
				for (int j = 0; j < newFieldValues.length; j++) {
					if (newFieldValues[j] instanceof UserValueDO) {
						userFlexFieldValues[j] = ((UserValueDO) newFieldValues[j]).getUserKey();
					} else {
						userFlexFieldValues[j] = (UserKey) newFieldValues[j];
					}
				}
				if (userFlexFieldValues != null)
					setUserFieldValue(document, field, userFlexFieldValues);
			}
			else
			{
				throw new SfSystemException("Unexpected field type: " + fieldDisplayType);
			}
		}
    }

	/**
	 * Copies one field from the source DO. With a source field of the same name and display type,
	 * values carry over, converted by text for dropdown and multiselect. Without one, required
	 * dates get today, other dates null, user fields their default users, text fields their
	 * default text and multiselects their default values; an unmatched dropdown is left empty.
	 */
	private void copyFlexFieldValues(Map originFieldsMap, FieldDO field, DocumentDO originDocumentDO, Document document) throws NoSuchObjectException {
		if (originFieldsMap.containsKey(field.getName())
				&& ((FieldDO) originFieldsMap.get(field.getName())).getFieldDisplayType().equals(field.getFieldDisplayType()))
		{
			FieldDO originField = (FieldDO) originFieldsMap.get(field.getName());
			String fieldName = originField.getName();

			if (!originField.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN) && !originField.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) {
				if (originField.getFieldDisplayType().equals(FieldDisplayType.USER)) {
					// Source user values carry over; an empty source gives the field's default
					// users if the field is required, otherwise none.
					UserValueDO[] values = (UserValueDO[]) originDocumentDO.getFlexFields().get(field.getName());
					UserKey[] userValueKeys;
					if (values != null && values.length > 0) {
						userValueKeys = new UserKey[values.length];
						for (int j = 0; j < values.length; j++) {
							userValueKeys[j] = values[j].getUserKey();
						}
					} else if (field.getIsRequired()) {
						userValueKeys = field.getDefaultUserKeys();
					} else {
						userValueKeys = new UserKey[0];
					}
					try {
						setUserFieldValue(document, field, userValueKeys);
					} catch (InvalidFieldValueException e) {
						throw new SfSystemException("User fields can ONLY be populated with valid User Keys", e);
					}
				} else if (field.getFieldDisplayType().equals(
						FieldDisplayType.TEXT)) {
					String[] values = (String[]) originDocumentDO
							.getFlexFields().get(fieldName);
					String oldValue = null;
					if (values != null && values.length > 0)
						oldValue = values[0];
					String newValue = oldValue;
					// A required text field left empty in the source gets the field's default
					// text.
					if (field.getIsRequired() && StringUtil.isEmpty(oldValue))
						newValue = field.getDefaultTextValue();
					
					setTextFieldValue(document, field.getMemberName(), newValue);	
				} else if (field.getFieldDisplayType().equals(FieldDisplayType.DATE)) {
					Date[] values = (Date[]) originDocumentDO.getFlexFields()
							.get(fieldName);
					Date newValue = null;
					if (values != null && values.length > 0)
						newValue = values[0];
					// A required date with no value array in the source gets the current date.
					if (field.getIsRequired() && values == null)
						newValue = new Date();
					setDateFieldValue(document, field.getMemberName(), newValue);
				} else {
					setFieldValue(document, field, getDefaultFieldValueKeys(field.getFieldValues()));
				}
			} else {
				try {
					String[] values = (String[]) originDocumentDO
							.getFlexFields().get(field.getName());
					// Converted by value text into the target's keys; see
					// getFieldValueKeyForTarget.
					FieldValueKey[] fieldValueKeys = getFieldValueKeyForTarget(
							originField, field, values);
					setFieldValue(document, field, fieldValueKeys);	
				} catch (InvalidFieldValueException e) {
					throw new SfSystemException(e);
				}
			}
		} 
		else if (!field.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN) && !field.getFieldDisplayType().equals(FieldDisplayType.MULTISELECT)) {
		  if (field.getFieldDisplayType().equals(FieldDisplayType.DATE) && field.getIsRequired())
			  setDateFieldValue(document, field.getMemberName(), new Date());
		  else if (field.getFieldDisplayType().equals(FieldDisplayType.DATE))
			  setDateFieldValue(document, field.getMemberName(), null);
		  else if(field.getFieldDisplayType().equals(FieldDisplayType.USER)){
            try {
                setUserFieldValue(document, field, field.getDefaultUserKeys());
            } catch (InvalidFieldValueException e) {
               throw new SfSystemException(e);
            }
        }
		  else 
			  setTextFieldValue(document, field.getMemberName(), field.getDefaultTextValue());
		}
		else if(!field.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
		{
			FieldValueKey[] fieldValueKeys= getDefaultFieldValueKeys(field.getFieldValues());
			setFieldValue(document, field, fieldValueKeys);
		}
	}
    
    /**
     * Returns the values stored under the field's name. An empty value first fails a static
     * required check and then a transition-required check unless skipped, then becomes an empty
     * array, or [""] for text and dropdown. Example: an optional dropdown with no entry gives
     * [""].
     */
    private Object[] getFlexFieldValue(FieldDO field, ValueMap flexFields, List requiredFlexFieldNames, boolean skipRequiredFieldCheck, boolean skipWorkflowRequiredFieldCheck)
			throws DocumentFieldRequiredException, TransitionViolationException
	{
		String fieldName = field.getName();
		FieldDisplayType fieldDisplayType = field.getFieldDisplayType();
		boolean fieldValueIsEmpty = false;
		Object[] flexFieldValues = null;
		if (flexFields != null)
		{
			flexFieldValues = flexFields.get(fieldName);
		}

		if (flexFieldValues == null || flexFieldValues.length == 0 || isArrayEmpty(flexFieldValues, fieldDisplayType))
			fieldValueIsEmpty = true;

		// Cannot leave a required flex field unset
		if (fieldValueIsEmpty)
		{
			if (field.getIsRequired() && !skipRequiredFieldCheck)
				throw new DocumentFieldRequiredException(field.getFolderId(), fieldName);

			if (requiredFlexFieldNames != null && requiredFlexFieldNames.contains(fieldName)
					&& !skipWorkflowRequiredFieldCheck)
				throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");

			// Replace the empty value with an empty array, or an empty string for text and dropdown fields
			if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType))
			{
				flexFieldValues = new String[0];
      }
			else if(FieldDisplayType.USER.equals(fieldDisplayType))
			{
				flexFieldValues = new UserValueDO[0];
			}
			else if (FieldDisplayType.DATE.equals(fieldDisplayType))
			{
				flexFieldValues = new Date[0];
			}
			else
			{
				flexFieldValues = new String[] { "" };
			}

		}
		return flexFieldValues;
	}
  
	@SuppressWarnings("unchecked")
	private boolean isArrayEmpty(Object[] s, FieldDisplayType fieldDisplayType){
    	// String types are empty when every entry is empty, and for dropdowns "---" also counts as
    	// empty: ["---"] is empty for a dropdown but not for a multiselect. User values are empty
    	// when every key is null; any non-empty date array counts as set. Other types are a system
    	// error.
    	if (s == null || s.length < 1) 
    		return true;
    	
		else if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType) || FieldDisplayType.MULTISELECT.equals(fieldDisplayType) 
				|| FieldDisplayType.TEXT.equals(fieldDisplayType))
		{ 
			for (int i = 0; i < s.length; i++)  
			{
				// For drop-down (single-select) field, the dummy value "---" counts as empty.
				if (!StringUtil.isEmpty((String) s[i]) && !(FieldDisplayType.DROPDOWN.equals(fieldDisplayType) && "---".equals(s[i]))) 
					return false;
      }
		}
		else if (FieldDisplayType.USER.equals(fieldDisplayType))
		{
			for (int i = 0; i < s.length; i++)
			{
				UserKey userId = null;
				if (s[i] instanceof UserValueDO)
				{
					UserValueDO user = (UserValueDO)s[i];
					if (user != null)
						userId = user.getUserKey();
				}
				else
					userId = (UserKey)s[i];
				
				if (userId != null)
					return false;
			}
		}
    	else if (FieldDisplayType.DATE.equals(fieldDisplayType))
    	{
    		return false;
    	}
    	else
    	{
    		throw new SfSystemException("Unknown field type");
    	}
    	return true;  
    }
	 
	public void setTextFieldValue(Document document,String memberName, String textValue)
	{
		try
		{
			// BeanUtils converts the value to the property's type before setting it.
			BeanUtils.setProperty(document, memberName, textValue);
		}
		catch(SecurityException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new SfSystemException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new SfSystemException(e);
		}
	}
	
	public void setDateFieldValue(Document document, String memberName, Date date)
	{
		try
		{
			// PropertyUtils sets the value without conversion, so the property must accept a Date.
			PropertyUtils.setProperty(document, memberName, date );
		}
		catch(NoSuchMethodException e)
		{
			throw new SfSystemException(e);
		}
		catch(SecurityException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalAccessException e)
		{
			throw new SfSystemException(e);
		}
		catch(IllegalArgumentException e)
		{
			throw new SfSystemException(e);
		}
		catch(InvocationTargetException e)
		{
			throw new SfSystemException(e);
		}
	}
	
	/**
	 * Returns the texts of the values marked default, or the input unchanged when the field has
	 * none.
	 */
	private Object[] getDefaultValues(FieldDO field, Object[] newFieldValues)
	{        	
		List defaultValues = new ArrayList();
		for (FieldValueDO mFieldValue : field.getFieldValues())
		{
			if (mFieldValue.getIsDefault())
			{
				defaultValues.add(mFieldValue.getValue());
			}
		}

		if (!defaultValues.isEmpty())
		{
			newFieldValues = defaultValues.toArray(new String[defaultValues.size()]);
		}
		
		return newFieldValues;
	}
	
	@SuppressWarnings("unchecked")
	  public void setUserFieldValue(Document document, FieldDO field, UserKey[] userKeys) throws InvalidFieldValueException
	  {
	      String documentId = document.getId();
	      Set newValues = new HashSet();

		  // Null keys leave the stored rows untouched, while an empty array removes all of them.
		  // Rows of this user field not in the new set are deleted first, and the remaining new
		  // users are then checked to exist and inserted one by one.
		  if (userKeys != null)
		  {
			  for (int i = 0; i < userKeys.length; i++) {
				  newValues.add(userKeys[i].getGuid());
			  }

			  Collection<DocumentMultiSelect> documentMultiSelectList = docMultiSelRepo.findByDocumentAndUserFieldId(documentId, field.getId().getGuid());
			  if (documentMultiSelectList != null) {
				  for (Iterator i = documentMultiSelectList.iterator(); i.hasNext(); ) {
					  DocumentMultiSelect documentMultiselect = (DocumentMultiSelect) i.next();
					  String userId = documentMultiselect.getValueId();

					  if (newValues.contains(userId))
						  newValues.remove(userId);
					  else
						  docMultiSelRepo.delete(documentMultiselect);

				  }
			  }

			  for (Iterator i = newValues.iterator(); i.hasNext(); ) {
				  String userId = (String) i.next();
				  validateUserFieldValue(new UserKey(userId), field);
				  docMultiSelRepo.createUserType(documentId, field.getId().getGuid(), userId);
			  }
		  }
	  }

	  /**
	   * A user id with no user record is rejected as an invalid field value.
	   */
	  private void validateUserFieldValue(UserKey userKey, FieldDO fieldDO) throws InvalidFieldValueException{
        try {
            userService.getUserPOJOFromIdUsingCache(userKey.getGuid());
        } catch (NoSuchObjectException e) {
            throw new InvalidFieldValueException(fieldDO.getName(), userKey.getGuid(), "The user " + userKey + "does not exist");
        }
    }
	
	/**
	 * This method converts the FieldValueKeys based on the Parent field values set.
	 * @param originField
	 * @param targetField
	 * @param values
	 * @return
	 * @throws InvalidFieldValueException
	 */
	private FieldValueKey[] getFieldValueKeyForTarget(FieldDO originField, FieldDO targetField, String[] values) throws InvalidFieldValueException
	{
		// When every source text exists in the target field, a disabled field on either side gives
		// empty keys and otherwise the texts map to the target's keys: source "High" with target
		// values {Low, High} gives the target's "High". When they do not all match, the target's
		// defaults are used (non-empty defaults for dropdowns), then the empty keys.
		if (fieldValueMatch(values, targetField.getFieldValues()))
		{
			if (originField.getIsDisabled() || targetField.getIsDisabled())
				return getEmptyFieldValueKeys(targetField);

			if (!originField.getIsRequired() && targetField.getIsRequired() && StringUtil.isFieldsEmpty(values))
			{
				return getDefaultFieldValueKeys(targetField.getFieldValues());
			}
			else
			{
				try
				{
					return fieldService.getFieldValueKeys(targetField.getFolderId(), targetField.getName(), values);
				}
				catch(NoSuchObjectException e)
				{
					throw new SfSystemException(e);
				}
			}
		}
		else
		{
			FieldValueKey[] keys = null;
			if(targetField.getFieldDisplayType().equals(FieldDisplayType.DROPDOWN))
			{
				keys = getDefaultFieldValueKeysForSingleSelection(targetField.getFieldValues());
			}
			else
			{
				keys =  getDefaultFieldValueKeys(targetField.getFieldValues());
			}
			if(keys == null || keys.length == 0)
				keys = getEmptyFieldValueKeys(targetField);
			return keys;
		}
	}
	
	private boolean fieldValueMatch(String[] values, FieldValueDO[] array)
	{
        // An empty value list never matches, which sends empty sources to the default path.
        if(StringUtil.isFieldsEmpty(values))
	        return false;

		List targetFieldValueStrings = new ArrayList();
		for (int i = 0; i < array.length; i++)
		{
			targetFieldValueStrings.add(array[i].getValue());
		}

		return targetFieldValueStrings.containsAll(Arrays.asList(values));
	}
	
	/**
     * Returns the FieldValueKey array for the default field values of the FieldDO.
     * Ignores null value if present.
     *
     * @param fieldValues The array of FieldValueDO
     * @return FieldValueKey array for all the default values
     */
    private FieldValueKey[] getDefaultFieldValueKeysForSingleSelection(FieldValueDO[] fieldValues)
    {
        // Like getDefaultFieldValueKeys, but a default value with empty text is skipped.
        List<FieldValueKey> result =  new ArrayList<FieldValueKey>();
        for(FieldValueDO fieldValue : fieldValues)
        {
        		String value = fieldValue.getValue();
            if(fieldValue.getIsDefault() && !StringUtil.isEmpty(value))
            {
              result.add(fieldValue.key());
            }
		}
        return result.toArray(new FieldValueKey[result.size()]);
    }
	
	/**
	 * Verify invalid parent-child hierarchy. A parent must have a child field value assigned and vice-versa.
	 */
	private void verifyFieldValueHierarchy( FieldDO fieldDO, Map newFlexFieldValuesMap, String newValue,
			FieldValueKey[] newFieldValueKeys, FolderKey docFolderKey) throws NoSuchObjectException,
			InvalidFieldValueException
	{
	    String fieldName = fieldDO.getName();

		boolean doValidationCheck = true;
		// A required field must have a value; an optional empty value needs no hierarchy check.
		if (fieldDO.getIsRequired())
		{
			if (StringUtil.isEmpty(newValue))
				throw new InvalidFieldValueException(fieldName,"Is a required field and therefore must have a value.");
		}
		else if (StringUtil.isEmpty(newValue))
		{
			doValidationCheck = false;
		}

		if (doValidationCheck)
		{
			boolean validHierarchy = false;
			
			FieldValueKey[] parentFieldValueKeys = null;
			FieldValueKey[] childFieldValueKeys = null;
			// For a child field the parent's keys come from the new values keyed by the parent's
			// GUID. For a parent field the child's keys are found the same way, and a field with
			// neither parent nor child is valid outright.
			if (fieldDO.getParentField() != null)
			{
				String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(fieldDO.getParentField().key().getGuid());
				if (flexFieldValues != null && flexFieldValues.length != 0 && !StringUtil.isEmpty(flexFieldValues[0]))
				{
					parentFieldValueKeys = fieldService.getFieldValueKeys(docFolderKey,
							fieldDO.getParentField().getName(), flexFieldValues);
				}
				
				childFieldValueKeys = newFieldValueKeys;
			}
			else 
			{
				FieldDO childFieldDO = fieldService.getChildFieldData(fieldDO
						.key());

				if (childFieldDO != null) {
					parentFieldValueKeys = newFieldValueKeys;
					String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(childFieldDO.key().getGuid());
					if (flexFieldValues != null && flexFieldValues.length != 0 && !StringUtil.isEmpty(flexFieldValues[0]))
					{
						childFieldValueKeys = fieldService.getFieldValueKeys(docFolderKey,
								childFieldDO.getName(), flexFieldValues);
					}
				}
				else
				{
					validHierarchy = true;
				}
			}
			FieldValueKey parentFieldValueKey = getFirstValue(parentFieldValueKeys);
			FieldValueKey childFieldValueKey = getFirstValue(childFieldValueKeys);
			
			// If child values are pre-selected and parent value is not specified - handle it as an innvalid hierarchy case
			if (parentFieldValueKey == null && childFieldValueKey != null)
			{
				InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
				e.setIsFieldHierarchyType(true);
				throw e;
			}

			// we do not need to validate relationship if we do not have both fields assigned values
            if(!fieldDO.getIsRequired() && (parentFieldValueKey == null || childFieldValueKey == null))
            {
            	validHierarchy = true;
            }
            else if (parentFieldValueKey != null) 
            {
            	// With both values present, or for a required field, the pair is valid when one of
            	// the child value's relationships names this parent value: child "Texas" whose
            	// relationships include parent "US" passes with parent "US" and fails with
            	// "Canada". A required parent without a child value finds no relationship and
            	// fails.
            	Collection<FieldValueRelationshipDO> allRelationships = (childFieldValueKey != null) ?
            			fieldService.getByChildValue(childFieldValueKey) : new HashSet<FieldValueRelationshipDO>();

				//  If the allRelationships collection is NOT empty, we need to check if the relationship between parent and child fields is VALID
		        for (FieldValueRelationshipDO fvrd : allRelationships) 
		        {
		        	String parentGuid = fvrd.getParent().getId().getGuid(); 
	            	validHierarchy |= parentFieldValueKey.getGuid().equals(parentGuid);
				}
		    }
			
            if (!validHierarchy)
			{
				InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
				e.setIsFieldHierarchyType(true);
				throw e;
			}
		}
	}
	
    /**
     * First key, or null for a null or empty array.
     */
    private FieldValueKey getFirstValue(FieldValueKey[] fieldValueKeys) {
        return fieldValueKeys == null || fieldValueKeys.length == 0 ? null : fieldValueKeys[0];
    }
    
    /**
     *  preprocess the filter before using search service
     *  
     */
    public Filter getDocumentsListFilter(Map<String, Object> filterMap, FolderPath folderPath, UserSessionKey... sessionKey)
            throws NoSuchFilterException, NoSuchObjectException, SearchQuerySyntaxException
    {
        // Builds an AND of filters from entries keyed by field name, each holding a "type" and a
        // "value"; entries of other types are ignored, and with no filters at all the result is
        // null.
        FieldService fieldService = ServiceUtil.getFieldService();
        ServiceUtil.getCoreService().getFolderKey(folderPath, sessionKey);
        FolderKey documentRootKey = documentService.getDocumentFolderKey(folderPath.getProjectPath().toString(), "docman.root");
        FieldDO[] fields = fieldService.getAllFields(documentRootKey, sessionKey);
        Map<String, String> allColumnMap = DocumentFieldUtil.getColumnMap(fields);
        FieldDO[] allFieldsWithNull = fieldService.getAllFieldsWithNulls(documentRootKey, sessionKey);
        FieldDO[] allFields = DocumentFieldUtil.getAllFields(allFieldsWithNull, allColumnMap);

        FilterAndCombiner combiner = null;
        DocumentDetailListFilter detailListFilter = new DocumentDetailListFilter();

        if (filterMap != null && filterMap.size() > 0)
        {
            ArrayList<Filter> filterList = new ArrayList<Filter>();
            for (Map.Entry<String, Object> fieldFilter : filterMap.entrySet())
            {
                String fieldName = fieldFilter.getKey();
                Map<String, Object> filterInfo = (Map<String, Object>) fieldFilter.getValue();
                String filterType = (String) filterInfo.get("type");
                if("tagNames".equals(fieldName)) {
                     //this filter will be applied later
                     continue;
                }
                if ("string".equals(filterType))
                {
                    StringFilterable filterable = null;
                    // User filters match ids of active users whose full name contains the text;
                    // when nobody matches, the raw text is used as the filter value.
                    if (fieldName.startsWith("user-"))
                    {
                        String filterValue = (String) filterInfo.get("value");
                        String[] filterValues = getMatchingUserId(filterValue, sessionKey);
                        if (filterValues.length == 0){
                        	filterValues = new String[] {filterValue};
                        }
                        FieldDO fieldDO = DocumentFieldUtil.getField(allFields, fieldName);
                        filterList.add(DocumentFieldUtil.generateUserFilter(detailListFilter, fieldDO, filterValues));
                    } else {
                        // id, title and lastModifiedByFullName have fixed filterables; other names
                        // are looked up as flex string fields, and every string filter is a
                        // contains match.
                        String match = (String) filterInfo.get("value");
                        Object o =
                        	fieldName.equals("id") ?
                        		DocumentDetailListFilter.ID :
                        		fieldName.equals("title") ?
                        			DocumentDetailListFilter.TITLE :
                        			fieldName.equals("lastModifiedByFullName") ?
                        				DocumentDetailListFilter.LAST_MODIFIED_BY_FULL_NAME :
                        				detailListFilter.getStringFilterable(fieldName);
                        match = (String) filterInfo.get("value");
						filterList.add(StringFilter.newContainsFilter((StringFilterable) o, match));
					}
                } else if("multiselect".equals(filterType)) {
                    // Names with the "multiselect-" prefix get a generated multiselect filter;
                    // others become an in-filter over the given values.
                    if (fieldName.startsWith("multiselect-")) {
                        List<String> filterValuesList = (List<String>) filterInfo.get("value");
                        String[] filterValues = new String[filterValuesList.size()];
                        filterValuesList.toArray(filterValues);
                        FieldDO fieldDO = DocumentFieldUtil.getField(allFields, fieldName);
                        filterList.add(DocumentFieldUtil.generateMultiselectTypeFilter(detailListFilter, fieldDO, filterValues));
                    }else{
                        FieldValueFilterable selectFilterable = detailListFilter.getFieldValueFilterable(fieldName);
                        List<String> filterValuesList = (List<String>) filterInfo.get("value");
                        String[] filterValues = new String[filterValuesList.size()];
                        filterValuesList.toArray(filterValues);
                        filterList.add(FieldValueFilter.newInFilter(selectFilterable, filterValues));
                    }
                } else if("date".equals(filterType)){
                    // The value is epoch milliseconds and selects that whole local day: an instant
                    // at 14:30 on day D gives D 00:00:00 through D 23:59:59.
                    Object obj = filterInfo.get("value");
                    String match = obj.toString();
                    long dateVal = Long.parseLong(match);
                    Date matchDate = new Date(dateVal);
                    Calendar cal =getCalendarWithoutTime(matchDate);
                    Date fromDate = cal.getTime();
                    cal.add(Calendar.DATE,1);
                    cal.add(Calendar.SECOND, -1);
                    Date toDate = cal.getTime();
                    if (fieldName.equals("dateLastModified")) {
                        filterList.add(DateFilter.newBetweenFilter(DocumentListFilter.DATE_LAST_MODIFIED, fromDate, toDate));
                    } else {
                        DateFilterable dateFilterable = detailListFilter.getDateFilterable(fieldName);
                        filterList.add(DateFilter.newBetweenFilter(dateFilterable, fromDate, toDate));
                    }
                }
            }
            if(filterList.size()>0)
            {
	            Filter[] filterArray = filterList.toArray(new Filter[filterList.size()]);
	            combiner = new FilterAndCombiner(filterArray);
            }
        }
        return combiner;
    }
    
    /**
     * Search by user input by full name, not just on first/last name
     */
  
    private String[] getMatchingUserId(String userName, UserSessionKey... sessionKey) throws SearchQuerySyntaxException
    {
    	// Case-insensitive substring match on full names of active users; a search for "jo"
    	// matches any full name containing "Jo" or "jo".
    	UserList userList = ServiceUtil.getUserService().listActiveUsers( null, sessionKey);
    	Iterator it = userList.iterator();
    	List<String> filterUserlist = new ArrayList<String>();
    	while(it.hasNext()){
    		  UserRow userRow = (UserRow) it.next();
    		  if(userRow.getFullName().toLowerCase().contains(userName.toLowerCase())){
    			  filterUserlist.add(userRow.getId().getGuid());
    		  }
    	  }
    	 
        
        return filterUserlist.toArray(new String[0]);
    }
   
    
    /***
     * get all fields of folder from field service and populate as preferedColumn array to client
     */
    
    public List<String> getPreferedColumns(FolderPath folderPath, UserSessionKey... sessionKey) throws NoSuchObjectException
    {
      FieldService fieldService = ServiceUtil.getFieldService();
      CoreService coreService = ServiceUtil.getCoreService();
      FolderKey folderKey = coreService.getFolderKey(folderPath, sessionKey);
      FieldDO[] fields = fieldService.getAllFields(folderKey, sessionKey);
      DocumentFieldUtil.getColumnMap( fields);
      fieldService.getAllFieldsWithNulls(folderKey, sessionKey);
      // Returns the names of every field of the folder, in the order the field service gives them.
      List<String> preferedCols = new ArrayList<String>();
      for (int i = 0; i < fields.length; i++)
      {
         FieldDO field = fields[i];
         preferedCols.add(field.getName());
      }
	return preferedCols;

    }
    
	public Map getFlexFieldMap(FolderKey folderKey) throws NoSuchObjectException
	{
		FieldDO[] fields = fieldService.getAllFields(folderKey);
		 
		return populateFlexFieldMap(fields);

	}

	
	private Map populateFlexFieldMap(FieldDO[] fields){
		// LinkedHashMap keeps the field service's field order for callers that list the map.
		Map fieldMap = new LinkedHashMap();
		for (int i = 0; i < fields.length; i++)
		{
			FieldDO fieldDO = fields[i];

			// Only flex fields (those with a member name) are included, keyed by field name
			if (fieldDO.getMemberName()!=null)
			{
				fieldMap.put(fieldDO.getName(),fieldDO);
			}
	       }
		return fieldMap;
		
		
		}
	
    private Calendar getCalendarWithoutTime(Date matchDate)
    {
        // Midnight in the JVM's default time zone, which sets the day boundaries of date filters.
        Calendar cal = Calendar.getInstance();
        cal.setTime(matchDate);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }
    
    public void addTagDetails(ProjectPath projectPath, DocumentList docList, UserSessionKey... sessionKey) throws PermissionDeniedException {
		// Adds tag names to each listed document that has tags.
		Map<String, List<String>> docIdTagNamesMap = getTagIdNameListMap(projectPath, docList, sessionKey);
		fillTagDetailsFromMap(docList, docIdTagNamesMap);
    }

	private void fillTagDetailsFromMap(DocumentList docList, Map<String, List<String>> docIdTagNamesMap) {
		// A null or empty map, for example when no session key was given, leaves the rows
		// unchanged.
		if (docIdTagNamesMap != null && docIdTagNamesMap.size() > 0) {
			int size = docList.size();
			for (int i = 0; i < size; i++) {
				DocumentRow row = (DocumentRow) docList.get(i);
				List<String> tagNames = docIdTagNamesMap.get(row.getId().getGuid());
  			if (tagNames != null && !tagNames.isEmpty()) {
					row.setTagNames(tagNames);
   		}
  	}
   }
    }

	private Map<String, List<String>> getTagIdNameListMap(ProjectPath projectPath, DocumentList docList,
			UserSessionKey... sessionKey) throws PermissionDeniedException {
		// Without documents or a session key nothing is looked up; only the first session key is
		// used.
		if (docList == null || docList.size() == 0 || sessionKey == null || sessionKey.length == 0) {
			return null;
		}
		String sessionId = sessionKey[0].getGuid();
		ProjectKey projKey = coreService.getProjectKey(projectPath, sessionKey);
		Set<String> documentIds = new HashSet<String>();
		// Document ids are read through the list's own iterator from the "id" column.
		for (DataListIterator iterator = docList.getListIterator(); iterator.next();) {
			DocumentKey docKey = iterator.getKey("id");
			documentIds.add(docKey.getGuid());
 		}
		TagService tagService = ServiceUtil.getTagService();
		Map<String, List<String>> docIdTagNamesMap = tagService.getTagNamesForDocuments(documentIds, projKey.getGuid(),
				new String[] { sessionId });
		return docIdTagNamesMap;
	}

	@Override
	public void addTagDetailsAndFilterByTag(ProjectPath projectPath, DocumentList docList,
			Map<String, String> externalFilter, UserSessionKey... sessionKey) throws PermissionDeniedException {
		// With no tag filter this only adds tag names.
		String tagFilter = getTagFilter(externalFilter);
		if(tagFilter == null) {
			addTagDetails(projectPath, docList, sessionKey);
			return;
	}

		Map<String, List<String>> docIdTagNamesMap = getTagIdNameListMap(projectPath, docList, sessionKey);
		// With a filter and no tags on any listed document, no row can match, so the list is
		// emptied.
		if (docIdTagNamesMap == null || docIdTagNamesMap.isEmpty()) {
			if (docList != null)
			docList.clear();
			return;
		}

		Iterator<DocumentRow> iter = docList.iterator();
		while (iter.hasNext()) {
			DocumentRow row = iter.next();
			List<String> tagNames = docIdTagNamesMap.get(row.getId().getGuid());
			// Rows stay only if some tag name contains the filter ignoring case: filter "Rel"
			// keeps a row tagged "Release-1".
			if (tagNames == null || !tagNames.stream().anyMatch(tagName -> tagName.toLowerCase().contains(tagFilter))) {
				iter.remove();
			} else {
				row.setTagNames(tagNames);
}
		}
	}

	/**
	 * Reads "tagNames" from the external filter; blank text gives null, anything else is
	 * lower-cased.
	 */
	private String getTagFilter(Map<String, String> externalFilter) {
		String tagFilter = null;
		if (externalFilter != null) {
			tagFilter = externalFilter.get("tagNames");
			if (tagFilter != null && !tagFilter.trim().isEmpty()) {
				tagFilter = tagFilter.toLowerCase();
			} else {
				tagFilter = null;
			}
		}

		return tagFilter;
	}
}
