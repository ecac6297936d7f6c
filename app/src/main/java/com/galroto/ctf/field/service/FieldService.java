/*
 * Declares the field operations for a folder: creating each kind of field, reading, updating,
 * copying and deleting fields and their values, and managing workflow transitions between values
 * of a field along with parent and child field relationships. Each create method takes the folder
 * key, a name and flags for required, disabled and hidden-on-create, and declares checked
 * exceptions for rejected input. Reads return FieldDO data objects, or model types such as Field
 * and FieldValue for some lists and lookups. Most methods end in a UserSessionKey varargs
 * parameter, so a caller may pass a session key or none at all.
 */
package com.galroto.ctf.field.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDefaultUserList;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldList;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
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
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TransitionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Local business interface of the FieldServiceImpl session bean.
 */
public interface FieldService {

    /**
     * Takes a columnName together with size, line count, value type and pattern. It also declares
     * InvalidFieldPatternException and FieldValueLengthException besides the exceptions that the
     * isRequired, isDisabled and isHiddenOnCreate flags relate to.
     */
    FieldDO createTextField(FolderKey folderKey, String name, String columnName, int fieldSize, int fieldLines,
            String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String defaultValue,
            String helpText, String pattern, UserSessionKey... sessionKey) throws FieldValueAlreadyExistsException,
            InvalidFieldValueException, DisabledAndRequiredException, InvalidDefaultFieldValueException,
            ObjectAlreadyExistsException, FieldValueLengthException, InvalidFieldPatternException,
            HiddenAndRequiredException;

    /**
     * Takes neither a default value nor a size, yet still declares
     * InvalidDefaultFieldValueException and FieldValueLengthException, so callers must handle
     * them.
     */
    FieldDO createDateField(FolderKey folderKey, String name, String columnName, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, String helpText, UserSessionKey... sessionKey)
            throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
            InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueLengthException,
            HiddenAndRequiredException;

    /**
     * Unlike the text and dropdown forms it takes no columnName. Both the allowed values and the
     * defaults are arrays, so several defaults may be given.
     */
    FieldDO createMultiselectField(FolderKey folderKey, String name, int fieldSize, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String[] defaultValues,
            String helpText, UserSessionKey... sessionKey) throws DisabledAndRequiredException,
            ObjectAlreadyExistsException, FieldValueAlreadyExistsException, FieldValueRequiredException,
            InvalidFieldValueException, InvalidDefaultFieldValueException, HiddenAndRequiredException;

    /**
     * Defaults here are UserKey objects rather than strings, and the userFilter string is the
     * input tied to InvalidFieldUserFilterException.
     */
    FieldDO createUserField(FolderKey folderKey, String name, int fieldSize, boolean isRequired, boolean isDisabled,
            boolean isHiddenOnCreate, String userFilter, UserKey[] defaultValues, String helpText,
            UserSessionKey... sessionKey) throws DisabledAndRequiredException, ObjectAlreadyExistsException,
            FieldValueAlreadyExistsException, FieldValueRequiredException, InvalidDefaultFieldValueException,
            InvalidFieldUserFilterException, HiddenAndRequiredException;

    /**
     * Takes a memberName where the other creators take a columnName.
     */
    FieldDO createUserDropDownField(FolderKey folderKey, String name, String memberName, int fieldSize,
            String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String userFilter,
            UserKey[] defaultValues, String helpText, UserSessionKey... sessionKey) throws DisabledAndRequiredException,
            ObjectAlreadyExistsException, FieldValueAlreadyExistsException, FieldValueRequiredException,
            InvalidDefaultFieldValueException, InvalidFieldUserFilterException, HiddenAndRequiredException;

    /**
     * Takes a single defaultValue, not an array. Among the creators, only the dropdown,
     * dropdown-with-class and hierarchical forms declare CannotDisableFieldException.
     */
    FieldDO createDropdownField(FolderKey folderKey, String name, String columnName, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String defaultValue,
            String helpText, UserSessionKey... sessionKey) throws FieldValueAlreadyExistsException,
            InvalidFieldValueException, DisabledAndRequiredException, InvalidDefaultFieldValueException,
            ObjectAlreadyExistsException, FieldValueRequiredException, CannotDisableFieldException,
            HiddenAndRequiredException;

    /**
     * Takes no values, defaults or column name, only the folder, name, value type, flags and help
     * text.
     */
    FieldDO createFolderField(FolderKey folderKey, String name, String valueType, boolean isRequired,
            boolean isDisabled, boolean isHiddenOnCreate, String helpText, UserSessionKey... sessionKey)
            throws DisabledAndRequiredException, ObjectAlreadyExistsException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, InvalidDefaultFieldValueException, HiddenAndRequiredException;

    /**
     * Takes valuesClasses beside values and defaultValueClass beside defaultValue; otherwise its
     * parameters match createDropdownField.
     */
    FieldDO createDropdownWithClassField(FolderKey folderKey, String name, String columnName, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String[] valuesClasses,
            String defaultValue, String defaultValueClass, String helpText, UserSessionKey... sessionKey)
            throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
            InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
            CannotDisableFieldException, HiddenAndRequiredException;

    /**
     * Takes a FieldValueHierarchyHelper alongside the values, and adds
     * InvalidFlagFieldHierarchyException to the dropdown exceptions.
     */
    FieldDO createHierarchicalField(FolderKey folderKey, String name, String columnName, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String defaultValue,
            String helpText, FieldValueHierarchyHelper fieldValueHierarchyHelper, UserSessionKey... sessionKey)
            throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
            InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    /**
     * Looks a field up by its folder and name; the overload below takes a FieldKey instead. Both
     * declare NoSuchObjectException.
     */
    FieldDO getFieldData(FolderKey folderKey, String name, UserSessionKey... sessionKey) throws NoSuchObjectException;

    FieldDO getFieldData(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Three ways to list a folder's fields. Only this one takes the returnNullValue flag
     * explicitly.
     */
    FieldDO[] getAllFields(FolderKey folderKey, boolean returnNullValue, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    FieldDO[] getAllFields(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    FieldDO[] getAllFieldsWithNulls(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Has no session key parameter, unlike most methods here.
     */
    Set<String> getStandardFields(FolderKey folderKey) throws NoSuchObjectException;

    /**
     * Declares VersionMismatchException, so a caller must be ready for the update of the given
     * FieldDO to be rejected, along with the same validation exceptions the creators declare.
     */
    void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey) throws VersionMismatchException,
            CannotDisableFieldException, FieldValueAlreadyExistsException, FieldValueRequiredException,
            InvalidFieldValueException, InvalidDefaultFieldValueException, DisabledAndRequiredException,
            FieldValueLengthException, FieldException, InvalidFieldPatternException, InvalidParentFieldException,
            InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    /**
     * Same as setFieldData with a FieldValueHierarchyHelper added, and it additionally declares
     * NoSuchObjectException.
     */
    void setFieldDataWithHierarchy(FieldDO fieldDO, FieldValueHierarchyHelper fvhh, UserSessionKey... sessionKey)
            throws VersionMismatchException, CannotDisableFieldException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException, FieldException, InvalidFieldPatternException,
            InvalidParentFieldException, NoSuchObjectException, InvalidFlagFieldHierarchyException,
            HiddenAndRequiredException;

    /**
     * Returns ids as strings and declares no checked exception.
     */
    List<String> getFieldDescendants(FieldDO fieldDO, UserSessionKey... sessionKey);

    /**
     * Copies into targetFolderKey, with parentFieldId passed in as a string id; it declares
     * InvalidParentFieldException.
     */
    void copyField(FieldDO sourceField, FolderKey targetFolderKey, String parentFieldId, UserSessionKey... sessionKey)
            throws InvalidFieldValueException, FieldValueAlreadyExistsException, DisabledAndRequiredException,
            FieldValueRequiredException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
            FieldValueLengthException, CannotDisableFieldException, InvalidFieldPatternException,
            InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    /**
     * Takes a prefix and a member count, and declares NoMoreFlexFieldsAvailableException, which
     * canCreateFlexField also declares.
     */
    String getNextAvailableMemberName(FolderKey folderKey, String memberPrefix, int numMembers,
            UserSessionKey... sessionKey) throws NoMoreFlexFieldsAvailableException;

    /**
     * Returns model Field objects, while getAllFields returns FieldDO arrays for the same folder.
     */
    List<Field> getFieldList(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Looks up by name alone, with no folder, and returns FieldData objects.
     */
    List<FieldData> getFlexFieldListByName(String name, UserSessionKey... sessionKey);

    /**
     * Works on a ProjectKey rather than a folder.
     */
    List<Field> listSimpleDisabledFieldList(ProjectKey projectKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    List<FieldValueData> listFieldValues(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Maps a value key to its string. The array form below does the same for several keys in one
     * call.
     */
    String getFieldValueString(FieldValueKey fieldValueKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    String[] getFieldValueStrings(FieldValueKey[] fieldValueKeys, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * The reverse of getFieldValueString: finds a value's key from the folder, field name and
     * value text. It declares InvalidFieldValueException as well as NoSuchObjectException.
     */
    FieldValueKey getFieldValueKey(FolderKey folderKey, String fieldName, String value, UserSessionKey... sessionKey)
            throws InvalidFieldValueException, NoSuchObjectException;

    FieldValueKey[] getFieldValueKeys(FolderKey folderKey, String fieldName, String[] fieldValues,
            UserSessionKey... sessionKey) throws InvalidFieldValueException, NoSuchObjectException;

    FieldValueDO getFieldValueData(FieldValueKey fieldValueKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Two overloads list default users, one keyed by field and one by folder.
     */
    FieldDefaultUserList listDefaultUsers(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    FieldDefaultUserList listDefaultUsers(FolderKey folderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The parameter is named trackerKey but is typed FolderKey.
     */
    boolean isWorkflowEnabled(FolderKey trackerKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Roles and required fields are passed as string arrays. It returns the new TransitionKey and
     * declares RoleNotFoundException and TransitionViolationException.
     */
    TransitionKey createTransition(FieldKey field, FieldValueKey fromValue, FieldValueKey toValue, String[] roles,
            String[] requiredFields, UserSessionKey... sessionKey) throws NoSuchObjectException,
            FieldValueAlreadyExistsException, RoleNotFoundException, TransitionViolationException;

    /**
     * Two overloads: this one takes a session key, and the one below takes a createNewRole flag
     * and no session key.
     */
    void copyWorkflowTransitions(FolderKey sourceFolderKey, FolderKey targetFolderKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void copyWorkflowTransitions(FolderKey sourceFolderKey, FolderKey targetFolderKey, boolean createNewRole)
            throws NoSuchObjectException;

    /**
     * Returns a NamedValue array; the next method returns a raw List and adds a followLayoutOrder
     * flag.
     */
    com.jalvinex.sf.server.types.NamedValue[] listPossibleTransitionRequiredFields(FolderKey folderKey,
            boolean includeIsHiddenOnCreate, UserSessionKey... sessionKey) throws NoSuchObjectException;

    List listPossibleTransitionRequiredFieldsWithHierarchy(FolderKey folderKey, boolean includeIsHiddenOnCreate,
            boolean followLayoutOrder, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * The from value is passed as a FieldValueKey but the to value as a plain string id. The
     * hidden-field counterpart below has the same shape.
     */
    String[] listRequiredFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueKey, String toValueId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    String[] listHiddenFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueKey, String toValueId,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * One overload lists a field's transitions, the other only those leaving fromValue. Neither
     * declares a checked exception.
     */
    List<TransitionData> listTransitions(FieldKey field, UserSessionKey... sessionKey);

    List<TransitionData> listTransitions(FieldKey field, FieldValueKey fromValue, UserSessionKey... sessionKey);

    /**
     * Returns a raw Collection for a from value. The overload further down, taking a to value as
     * well, returns a single TransitionData.
     */
    Collection getTransition(FieldKey field, FieldValueKey fromValue, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Filters by the given roles and a permission flag; one variant returns value names, the next
     * returns TransitionData.
     */
    List listAllowedToValueNames(FieldKey field, FieldValueKey fromValue, RoleKey[] roles,
            boolean hasSpecificPermisison, UserSessionKey... sessionKey) throws NoSuchObjectException;

    List<TransitionData> listAllowedTransitions(FieldKey field, FieldValueKey fromValue, RoleKey[] roles,
            boolean hasSpecificPermisison, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Checks a single transition given as from key and to id, against roles and hasEditPermisison.
     */
    boolean isAllowedTransition(FieldKey field, FieldValueKey fromValue, String toValueId, RoleKey[] roles,
            boolean hasEditPermisison, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Takes both a field key and a tracker key; the variant below takes only the field key.
     */
    boolean isFieldRequiredInAnyTransitions(FieldKey fieldId, TrackerKey trackerId, UserSessionKey... sessionKey);

    boolean isFieldRequiredInTransitionsfromValueNew(FieldKey fieldId, UserSessionKey... sessionKey);

    /**
     * The from value, to value and roles may each be given as a wildcard, as their parameter names
     * state. Hidden fields can be set here but are not a parameter of createTransition.
     */
    void setTransition(FieldKey field, FieldValueKey fromValueOrWildcard, FieldValueKey toValueOrWildcard,
            String[] rolesOrWildcard, String[] requiredFields, String[] hiddenFields, UserSessionKey... sessionKey)
            throws RoleNotFoundException, NoSuchObjectException, TransitionViolationException;

    TransitionData getTransition(FieldKey field, FieldValueKey fromValue, FieldValueKey toValue,
            UserSessionKey... sessionKey);

    /**
     * Deletes one transition given by from and to keys; the next two take a single value key.
     */
    void deleteTransition(FieldKey fieldKey, FieldValueKey fromValue, FieldValueKey toValue,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    void deleteTransitionsByToValue(FieldKey field, FieldValueKey value, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    void deleteTransitionsWithValue(FieldKey field, FieldValueKey value, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Raw Collections keyed by a parent or a child value. The next three are keyed by field.
     */
    Collection getByParentValue(FieldValueKey fieldValue, UserSessionKey... sessionKey) throws NoSuchObjectException;

    Collection getByChildValue(FieldValueKey fieldValue, UserSessionKey... sessionKey) throws NoSuchObjectException;

    Collection getAllFieldRelationshipsByChild(FieldKey field, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    com.jalvinex.sf.server.services.field.FieldDO getChildFieldData(FieldKey fieldKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    Collection getAllFieldRelationshipsByParent(FieldKey field, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Returns a FieldList rather than a Java collection.
     */
    FieldList listValidParentFields(FolderKey folderKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Takes only a field name, with no folder.
     */
    String getFieldType(String fieldName, UserSessionKey... sessionKey);

    boolean fieldBelongsToFieldHierarchyBlock(FieldDO fieldDO, UserSessionKey... sessionKey);

    /**
     * Takes a raw role id string and no session key, and returns a raw Collection.
     */
    Collection findByRoleId(String roleId);

    /**
     * Takes a Folder model object instead of a FolderKey and declares no exception.
     */
    boolean doesFieldExistInFolder(String fieldName, Folder folder);

    /**
     * This overload takes no session key and declares NoSuchObjectException. The one taking an id
     * and a PlanningFolderDO declares nothing.
     */
    FieldValue getFieldValue(FieldValueKey fieldValueKey) throws NoSuchObjectException;

    UserKey[] listDefaultUserIds(FieldKey fieldKey, UserSessionKey... sessionKey);

    /**
     * Keyed by plain artifact and field id strings; it returns a raw Collection.
     */
    Collection findByArtifactAndField(String artifactId, String fieldId, UserSessionKey... sessionKey);

    FieldValue getFieldValue(String id, PlanningFolderDO planningFolderData, UserSessionKey ...sessionKey);

    /**
     * Takes role ids as a list of strings for the given field id; deleteFieldRoles below takes
     * only the field id.
     */
    void setFieldRoles(String fieldId, List<String> selectedRoleIds, UserSessionKey ...sessionKey);

    void deleteFieldRoles(String fieldId, UserSessionKey ...sessionKey);

    /**
     * Takes a displayType string and declares NoMoreFlexFieldsAvailableException, like
     * getNextAvailableMemberName.
     */
    boolean canCreateFlexField(FolderKey folderKey, String displayType, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException;
}
