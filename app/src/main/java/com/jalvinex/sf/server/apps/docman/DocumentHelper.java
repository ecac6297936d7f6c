/*
 * Declares the contract for the document-management helper: creating, reading, updating, moving
 * and deleting documents and their versions, and managing the flex fields defined on document
 * folders. Documents are addressed by folder and item paths or by version keys. Other methods copy
 * settings and items between projects, and build filters, preferred columns and tag details for
 * document lists. Nothing here holds state; the single constant is the name under which an
 * implementation is looked up, so callers reach it through JNDI rather than by constructing a
 * class. Checked exceptions are declared per operation, so each overload shows which failures its
 * callers must handle.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.tf.server.apps.document.domain.Document;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.NoSuchFilterException;
import com.jalvinex.sf.common.util.NoSuchVersionedObjectException;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.docman.CannotDeleteDocumentVersionException;
import com.jalvinex.sf.server.services.docman.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.docman.CannotDisableFieldException;
import com.jalvinex.sf.server.services.docman.DependencyViolationException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFieldRequiredException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.FieldValueInUseException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentContentException;
import com.jalvinex.sf.server.services.docman.InvalidDocumentStatusException;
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
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.DocumentKey;
import com.jalvinex.sf.server.types.DocumentVersionKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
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

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public interface DocumentHelper {
	/**
	 * Portable Java EE global JNDI name: the part before "!" names the application, module and
	 * bean, and the part after it is the fully qualified name of this interface, so a lookup with
	 * this string returns a proxy typed as DocumentHelper.
	 */
	public static final String GLOBAL_JNDI_NAME = "java:global/teamforge/document/DocumentHelperBean!com.jalvinex.sf.server.apps.docman.DocumentHelper";
	/**
	 * Full creation overload: flex field values are passed with the matching field definitions,
	 * and an item path is supplied. Unlike the shorter overload, it declares lookup,
	 * field-validation, required-field, transition, tag and permission exceptions, which callers
	 * must handle.
	 */
	public DocumentDO createDocument(FolderPath folderPath, String title, String description, String versionComment, Locale locale, String status, String mimeType, GuidKey storedFileKey, long fileSize, String fileName, String url, boolean locked, boolean downloadRestricted, boolean allowForceUnlock, ValueMap flexFieldValues, FieldDO[] flexFields, ItemPath itemPath, Set<String> tags) throws InvalidDocumentContentException, NoSuchObjectException, FieldException, FieldValueLengthException, InvalidFieldValueException, DocumentFieldRequiredException, TransitionViolationException, InvalidTagException, PermissionDeniedException;

	/**
	 * Shorter creation overload without flex field values, field definitions or item path; its
	 * only declared checked exception is InvalidDocumentContentException.
	 */
	public DocumentDO createDocument(FolderPath folderPath, String title, String description, String versionComment, Locale locale, String status, String mimeType, GuidKey storedFileKey, long fileSize, String fileName, String url, boolean locked, boolean downloadRestricted, boolean allowForceUnlock, Set<String> tags) throws InvalidDocumentContentException;

	/**
	 * Reads a document by item path with no version number and declares no checked exception,
	 * unlike the version-specific overloads below.
	 */
	public DocumentDO getDocumentData(ItemPath itemPath);

	/**
	 * Same lookup pinned to a version number; a version absent for that item is reported as
	 * NoSuchVersionedObjectException.
	 */
	public DocumentDO getDocumentData(ItemPath itemPath, int version) throws NoSuchVersionedObjectException;

	/**
	 * Reads one document version through its key instead of a path and number.
	 */
	public DocumentDO getDocumentData(DocumentVersionKey documentVersionKey) throws NoSuchObjectException;

	/**
	 * Converts a versioned object to its key; the method below goes the other way, and each
	 * direction has its own not-found exception.
	 */
	public ObjectKey getVersionedObjectKey(VersionedObject versionedObject) throws NoSuchVersionedObjectException;

	public VersionedObject getVersionedObject(ObjectKey objectKey) throws NoSuchObjectException;

	/**
	 * Status is passed as a plain string and applies to the single version the key names.
	 */
	public void changeDocumentStatus(DocumentVersionKey documentVersionKey, String status) throws NoSuchObjectException;

	/**
	 * Update without the newVersion flag; it declares exactly the same exceptions as the
	 * two-argument form below.
	 */
	public void setDocumentData(DocumentDO documentData) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException, InvalidDocumentContentException, FieldException, InvalidFieldValueException, DocumentFieldRequiredException, TransitionViolationException, InvalidTagException, PermissionDeniedException;

	/**
	 * newVersion selects whether the update is requested as a new document version; the exception
	 * list matches the one-argument form.
	 */
	public void setDocumentData(DocumentDO documentData, boolean newVersion) throws VersionMismatchException, NoSuchObjectException, InvalidUsernameException, FieldValueLengthException, InvalidDocumentContentException, FieldException, InvalidFieldValueException, DocumentFieldRequiredException, TransitionViolationException, InvalidTagException, PermissionDeniedException;

	public void validateDocumentVersion(DocumentVersionKey documentVersionKey) throws NoSuchObjectException;

	/**
	 * Declares no checked exceptions; deleteAll is the only switch on what the preparation covers
	 * for the given item.
	 */
	public void prepareForDeleteDocument(IItem item, boolean deleteAll);

	/**
	 * Versions are given as a list of version numbers for the one item path; a refusal is reported
	 * as CannotDeleteDocumentVersionException.
	 */
	public void deleteDocumentVersions(ItemPath itemPath, List<Integer> versions) throws CannotDeleteDocumentVersionException;

	/**
	 * A move can fail on the document's status or on a role-based permission check, each with its
	 * own exception.
	 */
	public void moveDocument(ItemPath itemPath, FolderPath targetFolderPath) throws InvalidDocumentStatusException, RBACPermissionDeniedException;

	/**
	 * Takes the project and the key of its root folder as the starting point for the document
	 * application in that project.
	 */
	public void initialize(ProjectKey projectKey, FolderKey rootFolderKey);

	/**
	 * Items are copied from the source project to the target project, with missing objects and
	 * RBAC denials as the declared failures.
	 */
	public void copyApplicationItems(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException;

	public DocumentFolderDO getDocumentFolderData(FolderKey folderKey) throws NoSuchObjectException;

	/**
	 * Has no explicit modifier but is still public, as every interface method is; includeDeleted
	 * extends the lookup to folders marked deleted.
	 */
	DocumentFolderDO getDocumentFolderData(FolderKey folderKey, boolean includeDeleted) throws NoSuchObjectException;

	/**
	 * Date fields take a single default value as a string, with no display type, value list or
	 * pattern.
	 */
	public FieldDO addDateField(FolderKey folderKey, String fieldName,  boolean required, boolean disabled, boolean hidden, String defaultValue) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, HiddenAndRequiredException;

	/**
	 * General field creation: the display type with lines and size sets how the field is shown,
	 * and values lists its allowed entries. defaultValues preselects some of them, pattern
	 * constrains text, and the hierarchy helper with parentFieldId links the field under another
	 * field.
	 */
	public FieldDO addField(FolderKey folderKey, String fieldName, FieldDisplayType displayType, int displayLines, int displaySize,  boolean required, boolean disabled, boolean hidden, String[] values, String[] defaultValues, String pattern, FieldValueHierarchyHelper hierarchyHelper, String parentFieldId) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, InvalidFieldPatternException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

	/**
	 * User fields take default users as keys and a user filter string in place of value lists.
	 */
	public FieldDO addUserField(FolderKey folderKey, String fieldName, int displaySize,  boolean required, boolean disabled, boolean hidden, UserKey[] defaultUsers, String userFilter, String description) throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException, FieldValueRequiredException, ObjectAlreadyExistsException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, InvalidFieldUserFilterException, HiddenAndRequiredException;

	/**
	 * A field that may not be removed is reported as CannotDeleteFieldException rather than
	 * ignored.
	 */
	public void deleteField(FieldKey fieldKey) throws NoSuchObjectException, CannotDeleteFieldException;

	public void setFieldData(FieldDO fieldData) throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, ObjectAlreadyExistsException, InvalidFieldUserFilterException, DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

	/**
	 * Same update as above, plus a hierarchy helper for fields whose values form parent/child
	 * relations.
	 */
	public void setFieldData(FieldDO fieldData, FieldValueHierarchyHelper hierarchyHelper) throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException, FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException, ObjectAlreadyExistsException, InvalidFieldUserFilterException, DependencyViolationException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

	public LockInfo getDocumentFolderLockInfo(DocumentFolderKey folderKey) throws NoSuchObjectException;

	/**
	 * Checks one value of a named field within a folder; it pairs with resetDeletedDocumentsField,
	 * which takes the same folder, field name and value.
	 */
	public boolean isFieldValueInUse(DocumentFolderKey folderKey, String fieldName, String value) throws NoSuchObjectException;

	public void resetDeletedDocumentsField(DocumentFolderKey folderKey, String fieldName, String value) throws FieldException, NoSuchObjectException;

	public List<String> getFieldDescendants(FieldDO fieldData);

	/**
	 * Works on a Document domain object directly and declares no checked exceptions; the value
	 * keys are an array, so several values can be given for one field.
	 */
	public void setFieldValue(Document document, FieldDO fieldData, FieldValueKey[] valueKeys);

	/**
	 * Pure text check against a pattern string, returning true or false instead of throwing.
	 */
	public boolean isValidText(String text, String pattern);

	/**
	 * Date and text setters address the field by name, unlike setFieldValue, which takes the field
	 * definition.
	 */
	public void setDateFieldValue(Document document, String fieldName, Date value);

	public void setTextFieldValue(Document document, String fieldName, String value);

	/**
	 * Copies project-level settings; the long list of field exceptions shows that field
	 * definitions are recreated in the target project.
	 */
	public void copyApplicationSettings(ProjectKey sourceProjectKey, ProjectKey targetProjectKey) throws NoSuchObjectException, RBACPermissionDeniedException, FieldValueAlreadyExistsException, InvalidFieldValueException, FieldValueRequiredException, DisabledAndRequiredException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueLengthException, CannotDisableFieldException, InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

	/**
	 * Session keys are varargs, so a call may pass none; parameters are free-form named values
	 * used to build the list filter for the folder.
	 */
	Filter getDocumentsListFilter(Map<String, Object> parameters, FolderPath folderPath, UserSessionKey... sessionKeys) throws NoSuchFilterException, NoSuchObjectException, SearchQuerySyntaxException;

	List<String> getPreferedColumns(FolderPath folderPath, UserSessionKey... sessionKeys) throws NoSuchObjectException;

	/**
	 * Returns a raw Map, so callers must cast keys and values themselves.
	 */
	Map getFlexFieldMap(FolderKey folderKey) throws NoSuchObjectException;

	void addTagDetails(ProjectPath projectPath, DocumentList documentList, UserSessionKey... sessionKeys) throws PermissionDeniedException;

	/**
	 * Like addTagDetails, but also takes a tag filter map of string pairs applied to the same
	 * document list.
	 */
	void addTagDetailsAndFilterByTag(ProjectPath projectPath, DocumentList documentList, Map<String, String> tagFilter, UserSessionKey... sessionKeys) throws PermissionDeniedException;
	
	/**
	 * Value type is a plain string matched per document key; the result is the stored field value
	 * records.
	 */
	List<FieldValueData> getByDocumentIdAndValueType(DocumentKey documentKey,String valueType) throws NoSuchObjectException;
}
