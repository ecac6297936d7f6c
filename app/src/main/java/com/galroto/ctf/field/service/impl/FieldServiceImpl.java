/*
 * Exposes field, field-value, default-user, workflow-transition and field-relationship operations
 * as one singleton service, reachable through both a local and a remote interface. Almost every
 * method forwards its arguments to an injected helper bean and returns the helper's result
 * unchanged. The create methods wrap a NoSuchObjectException from the helper in SfSystemException,
 * while all other checked exceptions pass straight through to the caller. Only two methods add
 * logic of their own: setFieldData, which also refreshes folder layout data after saving a field,
 * and isWorkflowEnabled, which inspects the status field's transitions. At startup a transition
 * listener is registered with the event service, which must therefore be initialized first.
 */
package com.galroto.ctf.field.service.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.field.ejb.TransitionHelper;
import com.galroto.ctf.field.ejb.impl.FieldDefaultUserHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueRelationshipHelperBean;
import com.galroto.ctf.field.ejb.impl.FolderLayoutHelperBean;
import com.galroto.ctf.field.listener.TransitionListener;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.field.service.FieldServiceRemote;
import com.jalvinex.sf.server.services.Service;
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
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.DocumentFolderKey;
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

import javax.annotation.PostConstruct;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * Bean-managed concurrency means the container does not serialize calls, so several threads may
 * run these methods at once. This class keeps no mutable state of its own: the injected references
 * are set at injection and never reassigned here, which leaves any locking to the helpers.
 * DependsOn makes the container initialize the named event and cache singletons before this one,
 * and start relies on that when it registers its listener. Callers may leave out the trailing
 * UserSessionKey varargs, because Java varargs accept zero arguments.
 */
@Profiled
@Singleton
@Local(FieldService.class)
@Remote(FieldServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"events-impl.jar#EventServiceImpl",
    "core.jar#CacheServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class FieldServiceImpl extends Service implements FieldService {
    // Value-level helper. Listing values, looking up keys, rendering values as strings and
    // fetching single values all go through this reference, either via getFieldValueHelper or
    // directly.
    @Inject
    private FieldValueHelperBean mFieldValueHelperLocal = null;

    // Default-user helper that backs listDefaultUsers, listDefaultUserIds and
    // findByArtifactAndField.
    @Inject
    private FieldDefaultUserHelperBean mFieldDefaultUserHelper = null;

    // Transition helper, injected with @EJB rather than @Inject like most helpers here. Every
    // workflow method delegates to it, including findByRoleId, which reads the field directly.
    @EJB
    private TransitionHelper mTransitionHelper = null;

    // Main field helper. Creating, looking up, updating, copying and deleting fields, naming
    // flex-field members and managing field roles all forward here.
    @Inject
    private FieldHelperBean mFieldHelper = null;

    // Repository that only listSimpleDisabledFieldList queries, and it does so directly rather
    // than through the field helper.
    @Inject
    private FieldRepository fieldRepository;

    // Relationship helper that answers parent/child value queries, field relationship queries and
    // requests for the list of valid parent fields.
    @Inject
    private FieldValueRelationshipHelperBean mFieldValueRelationshipHelper = null;

    // Layout helper that setFieldData and setFieldDataWithHierarchy call after each field save.
    @Inject
    private FolderLayoutHelperBean mFolderLayoutHelperBean = null;

    // Event service, used in start to register the transition listener.
    @EJB
    private EventService eventService;

    // Injected cache service. The DependsOn annotation names its implementation, so the container
    // initializes it before this bean.
    @EJB
    private CacheService cacheService;

    // Core service, used by listSimpleDisabledFieldList to look up the project before the
    // repository query runs.
    @EJB
    private CoreService coreService;

    // Creates a text field in the folder through the field helper. Size, line count, default value
    // and pattern are passed on without any check here, so bad input reaches the caller as one of
    // the declared exceptions, such as InvalidFieldPatternException or FieldValueLengthException.
    public FieldDO createTextField(FolderKey folderKey, String name,
        String columnName, int fieldSize, int fieldLines, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
        String defaultValue, String helpText, String pattern,
        UserSessionKey... sessionKey)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException,
        DisabledAndRequiredException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueLengthException,
        InvalidFieldPatternException, HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createTextField(folderKey, name, columnName, fieldSize,
                    fieldLines, valueType, isRequired, isDisabled,
                    isHiddenOnCreate, defaultValue, helpText, pattern);
        }
        catch (NoSuchObjectException e) {
            // This method does not declare NoSuchObjectException, so it is wrapped instead.
            // Because SfSystemException is thrown without being declared, it must be unchecked,
            // and callers see a missing folder as a runtime failure rather than a checked lookup
            // error. The other create methods follow the same pattern.
            throw new SfSystemException(e);
        }
    }

    // Creates a date field. Unlike the text variant, it takes no size, default value or pattern.
    public FieldDO createDateField(FolderKey folderKey, String name,
        String columnName, boolean isRequired, boolean isDisabled,
        boolean isHiddenOnCreate, String helpText,
        UserSessionKey... sessionKey)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException,
        DisabledAndRequiredException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueLengthException,
        HiddenAndRequiredException {
        try {
            return getFieldHelper()
            .createDateField(folderKey, name, columnName, isRequired,
                isDisabled, isHiddenOnCreate, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Creates a multiselect field from the given allowed values and a set of default values,
    // passing every argument to the helper in the same order.
    public FieldDO createMultiselectField(FolderKey folderKey, String name,
        int fieldSize, String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String[] values,
        String[] defaultValues, String helpText,
        UserSessionKey... sessionKey)
        throws DisabledAndRequiredException, ObjectAlreadyExistsException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldValueException, InvalidDefaultFieldValueException,
        HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createMultiselectField(folderKey, name, fieldSize, valueType,
                    isRequired, isDisabled, isHiddenOnCreate, values,
                    defaultValues, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Creates a user field whose choices are limited by userFilter and whose defaults are given as
    // user keys. A filter the helper rejects surfaces as InvalidFieldUserFilterException.
    public FieldDO createUserField(FolderKey folderKey, String name,
        int fieldSize, boolean isRequired, boolean isDisabled,
        boolean isHiddenOnCreate, String userFilter,
        UserKey[] defaultValues, String helpText,
        UserSessionKey... sessionKey)
        throws DisabledAndRequiredException, ObjectAlreadyExistsException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidDefaultFieldValueException, InvalidFieldUserFilterException,
        HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createUserField(folderKey, name, fieldSize, isRequired,
                    isDisabled, isHiddenOnCreate, userFilter, defaultValues,
                    helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Same as createUserField, but also hands the helper an explicit memberName and valueType.
    public FieldDO createUserDropDownField(FolderKey folderKey, String name,
        String memberName, int fieldSize, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
        String userFilter, UserKey[] defaultValues, String helpText,
        UserSessionKey... sessionKey)
        throws DisabledAndRequiredException, ObjectAlreadyExistsException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidDefaultFieldValueException, InvalidFieldUserFilterException,
        HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createUserDropDownField(folderKey, name, memberName,
                    fieldSize, valueType, isRequired, isDisabled,
                    isHiddenOnCreate, userFilter, defaultValues, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Creates a single-select dropdown from values, with one default value string.
    public FieldDO createDropdownField(FolderKey folderKey, String name,
        String columnName, String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String[] values,
        String defaultValue, String helpText, UserSessionKey... sessionKey)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException,
        DisabledAndRequiredException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueRequiredException,
        CannotDisableFieldException, HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createDropdownField(folderKey, name, columnName, valueType,
                    isRequired, isDisabled, isHiddenOnCreate, values,
                    defaultValue, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Creates a folder field. It takes no value list and no default value.
    public FieldDO createFolderField(FolderKey folderKey, String name,
        String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String helpText,
        UserSessionKey... sessionKey)
        throws DisabledAndRequiredException, ObjectAlreadyExistsException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidDefaultFieldValueException, HiddenAndRequiredException {
        try {
            return getFieldHelper()
                .createFolderField(folderKey, name, valueType,
                    isRequired, isDisabled, isHiddenOnCreate, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Dropdown variant in which valuesClasses and defaultValueClass supply a class for the values
    // and for the default. The arrays are passed as given, so any pairing of values with classes
    // by index is left to the helper.
    public FieldDO createDropdownWithClassField(FolderKey folderKey,
        String name, String columnName, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
        String[] values, String[] valuesClasses, String defaultValue,
        String defaultValueClass, String helpText,
        UserSessionKey... sessionKey)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException,
        DisabledAndRequiredException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueRequiredException,
        CannotDisableFieldException, HiddenAndRequiredException {
        try {
            return getFieldHelper().createDropdownWithClassField(folderKey,
                name, columnName, valueType, isRequired, isDisabled,
                isHiddenOnCreate, values, valuesClasses, defaultValue,
                defaultValueClass, helpText);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Hierarchical dropdown whose value structure comes from fieldValueHierarchyHelper. A
    // structure the helper rejects surfaces as InvalidFlagFieldHierarchyException.
    public FieldDO createHierarchicalField(FolderKey folderKey, String name,
        String columnName, String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String[] values,
        String defaultValue, String helpText,
        FieldValueHierarchyHelper fieldValueHierarchyHelper,
        UserSessionKey... sessionKey)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException,
        DisabledAndRequiredException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueRequiredException,
        CannotDisableFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        try {
            return getFieldHelper()
            .createHierarchicalField(folderKey, name, columnName, valueType,
                isRequired, isDisabled, isHiddenOnCreate, values, defaultValue, helpText,
                fieldValueHierarchyHelper);
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    // Looks a field up by its name within the folder.
    public FieldDO getFieldData(FolderKey folderKey, String name,
        UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        return getFieldHelper().getFieldData(folderKey, name);
    }

    public FieldDO getFieldData(FieldKey fieldKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Two-step lookup: the helper first resolves the key to a field object, then converts that
        // object into the FieldDO that is returned. Either step may throw NoSuchObjectException.
        return getFieldHelper().getFieldData(getFieldHelper().getField(
            fieldKey));
    }

    // returnNullValue is passed straight through. The two overloads below fix it to false and to
    // true, so callers need not pass the flag themselves.
    public FieldDO[] getAllFields(FolderKey folderKey,
        boolean returnNullValue, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        return getFieldHelper().getAllFields(folderKey, returnNullValue);
    }

    public FieldDO[] getAllFields(FolderKey folderKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Same call as getAllFields(folderKey, false).
        return getFieldHelper().getAllFields(folderKey, false);
    }

    public FieldDO[] getAllFieldsWithNulls(FolderKey folderKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Same call as getAllFields(folderKey, true).
        return getFieldHelper().getAllFields(folderKey, true);
    }

    // Names of the folder's standard fields, returned as a Set so that each name appears only
    // once.
    public Set<String> getStandardFields(FolderKey folderKey) throws NoSuchObjectException {
        return getFieldHelper().getStandardFields(folderKey);
    }

    public void setFieldData(FieldDO fieldDO, UserSessionKey... sessionKey)
        throws VersionMismatchException, CannotDisableFieldException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldValueException, InvalidDefaultFieldValueException,
        DisabledAndRequiredException, FieldValueLengthException,
        FieldException, InvalidFieldPatternException,
        InvalidParentFieldException, InvalidFlagFieldHierarchyException,
        HiddenAndRequiredException {
        // Saves the field first. If the helper throws, the method stops there and the layout is
        // left untouched.
        getFieldHelper().setFieldData(fieldDO);
        // Layout update is skipped only when both conditions hold: the owning folder key is a
        // DocumentFolderKey and the field is named status. A status field in any other kind of
        // folder, or any other field in a document folder, still has its layout updated.
        if (!(fieldDO.getFolderId() instanceof DocumentFolderKey) || !"status".equals(fieldDO.getName())) {
            // Layout data is keyed by the field's key and name, but the type is looked up by the
            // name alone, through getFieldType.
            getFolderLayoutHelper().setFolderLayoutData(fieldDO.key(), fieldDO.getName(), getFieldType(fieldDO.getName()));
        }
    }

    // Hierarchy-aware save: the helper receives fvhh together with the field, and afterwards the
    // layout is always updated, with no document-folder status exception as in setFieldData.
    public void setFieldDataWithHierarchy(FieldDO fieldDO,
        FieldValueHierarchyHelper fvhh, UserSessionKey... sessionKey)
        throws VersionMismatchException, CannotDisableFieldException,
        FieldValueAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldValueException, InvalidDefaultFieldValueException,
        DisabledAndRequiredException, FieldValueLengthException,
        FieldException, InvalidFieldPatternException,
        InvalidParentFieldException, NoSuchObjectException, InvalidFlagFieldHierarchyException,
        HiddenAndRequiredException {
        getFieldHelper().setFieldData(fieldDO, fvhh);
        getFolderLayoutHelper().setFolderLayoutData(fieldDO.key(), fieldDO.getName(), getFieldType(fieldDO.getName()));
    }

    public List<String> getFieldDescendants(FieldDO fieldDO,
        UserSessionKey... sessionKey) {
        // Descendants are looked up by the GUID of the field's id, so only the id of the FieldDO
        // matters here.
        return getFieldHelper().getFieldDescendants((fieldDO.getId()).getGuid());
    }

    public void copyField(FieldDO sourceField,
        FolderKey targetFolderKey, String parentFieldId,
        UserSessionKey... sessionKey)
        throws InvalidFieldValueException, FieldValueAlreadyExistsException,
        DisabledAndRequiredException, FieldValueRequiredException,
        InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueLengthException, CannotDisableFieldException,
        InvalidFieldPatternException, InvalidParentFieldException,
        InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // Copies sourceField into targetFolderKey, passing parentFieldId through unchanged. The
        // declared exceptions are the same validation failures that the create and set methods
        // report.
        getFieldHelper().copyField(sourceField, targetFolderKey, parentFieldId);
    }

    public String getNextAvailableMemberName(FolderKey folderKey,
        String memberPrefix, int numMembers, UserSessionKey... sessionKey)
        throws NoMoreFlexFieldsAvailableException {
        // Asks the helper for the next free member name for memberPrefix within numMembers.
        // NoMoreFlexFieldsAvailableException is the declared signal that none is left.
        return getFieldHelper().getNextAvailableMemberName(folderKey,
            memberPrefix, numMembers);
    }

    public List<Field> getFieldList(FolderKey folderKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Returns field model objects rather than FieldDO data objects.
        return getFieldHelper().getFieldList(folderKey);
    }

    public List<FieldData> getFlexFieldListByName(String name, UserSessionKey... sessionKey) {
        // Looks flex fields up by name alone; no folder is passed.
        return getFieldHelper().getFlexFieldsByName(name);
    }

    public List<Field> listSimpleDisabledFieldList(
            ProjectKey projectKey, UserSessionKey... sessionKey) throws NoSuchObjectException {

        // retrieve project and check its existence
        coreService.getProjectHandle(projectKey);

        // The project handle returned above is discarded. The lookup runs first so that a missing
        // project fails before this query, which uses only the project's GUID.
        return fieldRepository.findSimpleDisabledFieldListInternal(projectKey.getGuid());
        
    }

    public List<FieldValueData> listFieldValues(FieldKey fieldKey,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        return getFieldValueHelper().listFieldValues(fieldKey);
    }

    public String getFieldValueString(FieldValueKey fieldValueKey,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Renders a single value key as a string.
        return getFieldValueHelper().getFieldValueString(fieldValueKey);
    }

    public String[] getFieldValueStrings(
        FieldValueKey[] fieldValueKeys, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Array form of getFieldValueString, handled by the helper in one call.
        return getFieldValueHelper().getFieldValueStrings(fieldValueKeys);
    }

    public FieldValueKey getFieldValueKey(FolderKey folderKey,
        String fieldName, String value, UserSessionKey... sessionKey)
        throws InvalidFieldValueException, NoSuchObjectException {
        // Resolves the text of a value to its key within the named field of the folder.
        // InvalidFieldValueException is declared for text that the helper cannot match.
        return getFieldValueHelper().getFieldValueKey(folderKey, fieldName,
            value);
    }

    public FieldValueKey[] getFieldValueKeys(FolderKey folderKey,
        String fieldName, String[] fieldValues,
        UserSessionKey... sessionKey)
        throws InvalidFieldValueException, NoSuchObjectException {
        // Array form of getFieldValueKey for several value texts in the same field.
        return getFieldValueHelper().getFieldValueKeys(folderKey, fieldName,
            fieldValues);
    }

    public FieldValueDO getFieldValueData(FieldValueKey fieldValueKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        return getFieldValueHelper().getFieldValueData(fieldValueKey);
    }

    public FieldDefaultUserList listDefaultUsers(FieldKey fieldKey,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Default users for one field.
        return getFieldDefaultUserHelper().listDefaultUsers(fieldKey);
    }

    public FieldDefaultUserList listDefaultUsers(FolderKey folderKey,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Default users for every field of a folder.
        return getFieldDefaultUserHelper().listDefaultUsers(folderKey);
    }

    public void deleteField(FieldKey fieldKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Deletes the field only through the field helper. This method itself touches neither
        // transitions nor layout data.
        getFieldHelper().deleteField(fieldKey);
    }

    // Decides whether the folder's status field has any transition other than the permissive
    // default. A transition counts as default only when its to-value is the ANY wildcard, it has
    // no more than one role and its first role is named *1, and it lists no required or hidden
    // fields. The first non-default transition returns true; an empty list, or a list of only
    // default transitions, returns false. The status field is found by name, so a folder without
    // one throws NoSuchObjectException.
    public boolean isWorkflowEnabled(FolderKey trackerKey,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        FieldDO statusField = getFieldData(trackerKey, "status");
        // listTransitions is called without a session key, which the varargs parameter allows.
        List<TransitionData> transitionList = listTransitions(statusField.key());
        for (Object obj : transitionList) {
            TransitionData row = (TransitionData) obj;
            // For example, a transition to a specific status value returns true here, before its
            // roles are looked at.
            if (!TransitionConstants.WILDCARD_VALUE_ANY.getGuid().equals(
                    row.getToValue())) {
                return true;
            }
            NamedValue[] roles = row.getRoles();
            // For example, roles *1 plus one other give a length of 2 and return true; a single
            // role with any other name also returns true.
            if (roles.length > 1 || !"*1".equals(roles[0].getName())) {
                return true;
            }
            String[] field = row.getRequiredFields();
            // Null and empty arrays both count as having no required fields. Hidden fields below
            // are treated the same way.
            if (field != null && field.length > 0) {
                return true;
            }
            field = row.getHiddenFields();
            if (field != null && field.length > 0) {
                return true;
            }
        }
        return false;
    }

    public TransitionKey createTransition(FieldKey field,
        FieldValueKey fromValue, FieldValueKey toValue, String[] roles,
        String[] requiredFields, UserSessionKey... sessionKey)
        throws NoSuchObjectException, FieldValueAlreadyExistsException,
        RoleNotFoundException, TransitionViolationException {
        // Creates a transition on the field from one value to another for the named roles, with
        // the given required fields. Unknown roles and rejected transitions surface as the
        // declared RoleNotFoundException and TransitionViolationException.
        return getTransitionHelper().createTransition(field, fromValue,
            toValue, roles, requiredFields);
    }

    public void copyWorkflowTransitions(FolderKey sourceFolderKey,
        FolderKey targetFolderKey, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Copies every workflow transition from one folder to another through the helper.
        getTransitionHelper().copyWorkflowTransitions(sourceFolderKey,
            targetFolderKey);
    }

    public void copyWorkflowTransitions(FolderKey sourceFolderKey,
        FolderKey targetFolderKey, boolean createNewRole)
        throws NoSuchObjectException {
        // Overload with no session key that also passes createNewRole through to the helper.
        getTransitionHelper().copyWorkflowTransitions(sourceFolderKey,
            targetFolderKey, createNewRole);
    }

    // The return type is fully qualified because this class imports a different NamedValue from
    // the dataobject package.
    public com.jalvinex.sf.server.types.NamedValue[] listPossibleTransitionRequiredFields(
        FolderKey folderKey, boolean includeIsHiddenOnCreate,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        return getTransitionHelper().listPossibleRequiredFields(folderKey,
            includeIsHiddenOnCreate);
    }

    public List listPossibleTransitionRequiredFieldsWithHierarchy(FolderKey folderKey,
          boolean includeIsHiddenOnCreate, boolean followLayoutOrder, UserSessionKey... sessionKey)
          throws NoSuchObjectException {
      // Returns a raw List. followLayoutOrder is passed through to the helper together with the
      // hidden-on-create flag.
      return getTransitionHelper().listPossibleRequiredFieldsWithHierarchy(folderKey,
          includeIsHiddenOnCreate, followLayoutOrder);
    }

    public String[] listRequiredFieldIdsForTransition(FieldKey fieldKey, FieldValueKey fromValueKey,
        String toValueId, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // The target is given as a plain string id, while the source value is a key.
        return getTransitionHelper().listRequiredFieldIdsForTransition(fieldKey, fromValueKey, toValueId);
    }

    public String[] listHiddenFieldIdsForTransition(FieldKey fieldKey,
         FieldValueKey fromValueKey, String toValueId, UserSessionKey... sessionKey) throws NoSuchObjectException
    {
         // Counterpart of listRequiredFieldIdsForTransition that returns hidden field ids for the
         // same from/to pair.
         return getTransitionHelper().listHiddenFieldIdsForTransition(fieldKey, fromValueKey, toValueId);
    }

    public List<TransitionData> listTransitions(FieldKey field,
        UserSessionKey... sessionKey) {
        // All transitions defined on the field.
        return getTransitionHelper().listTransitions(field);
    }

    public List<TransitionData> listTransitions(FieldKey field,
        FieldValueKey fromValue, UserSessionKey... sessionKey) {
        // Only the transitions that start from fromValue.
        return getTransitionHelper().listTransitions(field, fromValue);
    }

    public Collection getTransition(FieldKey field,
        FieldValueKey fromValue, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        return getTransitionHelper().getTransition(field, fromValue);
    }

    public List listAllowedToValueNames(
        FieldKey field, FieldValueKey fromValue, RoleKey[] roles,
        boolean hasSpecificPermisison, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Returns the names of the allowed target values; listAllowedTransitions returns whole
        // transition records for the same inputs.
        return getTransitionHelper().listAllowedToValueNames(field, fromValue,
            roles, hasSpecificPermisison);
    }

    public List<TransitionData> listAllowedTransitions(FieldKey field,
        FieldValueKey fromValue, RoleKey[] roles,
        boolean hasSpecificPermisison, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        return getTransitionHelper().listAllowedTransitions(field, fromValue,
            roles, hasSpecificPermisison);
    }

    public boolean isAllowedTransition(FieldKey field,
        FieldValueKey fromValue, String toValueId, RoleKey[] roles,
        boolean hasEditPermisison, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Fetches the ids of the allowed target values for these roles and this permission flag,
        // then checks for toValueId with List.contains. contains compares by equals, so toValueId
        // must be in the same form as the helper's ids, and an empty list makes every target
        // disallowed.
        List allowedToValueList = getTransitionHelper()
            .listAllowedToValueIds(field, fromValue, roles, hasEditPermisison);
        return (allowedToValueList.contains(toValueId));
    }

    public boolean isFieldRequiredInAnyTransitions(FieldKey fieldId,
        TrackerKey trackerId, UserSessionKey... sessionKey) {
        // Asks whether any transition in the tracker lists this field as required.
        return getTransitionHelper().isFieldRequiredInAnyTransitions(fieldId, trackerId);
    }

    public boolean isFieldRequiredInTransitionsfromValueNew(FieldKey fieldId, UserSessionKey... sessionKey) {
        // Narrower check that the helper makes on transitions from the new value only.
        return getTransitionHelper().isFieldRequiredInTransitionsfromValueNew(fieldId);
    }

    public void setTransition(FieldKey field,
        FieldValueKey fromValueOrWildcard, FieldValueKey toValueOrWildcard,
        String[] rolesOrWildcard, String[] requiredFields,
        String[] hiddenFields, UserSessionKey... sessionKey)
        throws RoleNotFoundException, NoSuchObjectException,
        TransitionViolationException {
        // The from-value, the to-value and the roles may each be a wildcard instead of a specific
        // value, as the parameter names show. Unlike createTransition, this call also sets hidden
        // fields.
        getTransitionHelper().setTransition(field, fromValueOrWildcard,
            toValueOrWildcard, rolesOrWildcard, requiredFields, hiddenFields);
    }

    public TransitionData getTransition(FieldKey field,
        FieldValueKey fromValue, FieldValueKey toValue, 
        UserSessionKey... sessionKey) {
        // Fetches a single transition by its field, from-value and to-value.
        return getTransitionHelper().getTransition(field, fromValue, toValue);
    }

    public void deleteTransition(FieldKey fieldKey,
        FieldValueKey fromValue, FieldValueKey toValue,
        UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Deletes the one transition between the two given values.
        getTransitionHelper().deleteTransition(fieldKey, fromValue, toValue);
    }

    public void deleteTransitionsByToValue(FieldKey field,
        FieldValueKey value, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Deletes the transitions that the helper matches on their to-value.
        getTransitionHelper().deleteTransitionsByToValue(field, value);
    }

    public void deleteTransitionsWithValue(FieldKey field,
        FieldValueKey value, UserSessionKey... sessionKey)
        throws NoSuchObjectException {
        // Deletes the transitions that the helper matches on the value, through a separate helper
        // method from deleteTransitionsByToValue.
        getTransitionHelper().deleteTransitionsWithValue(field, value);
    }

    public Collection getByParentValue(
            FieldValueKey fieldValue, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Relationships in which the given value is the parent.
        return getFieldValueRelationshipHelper().getByParentValue(fieldValue);
    }
    
    public Collection getByChildValue(
            FieldValueKey fieldValue, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Relationships in which the given value is the child.
        return getFieldValueRelationshipHelper().getByChildValue(fieldValue);
    }
        
    public Collection getAllFieldRelationshipsByChild(FieldKey field,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        return getFieldValueRelationshipHelper().getAllFieldRelationshipsByChild(
            field);
    }

    public com.jalvinex.sf.server.services.field.FieldDO getChildFieldData(
        FieldKey fieldKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        // The fully qualified return type names the same FieldDO class that is imported above.
        return getFieldHelper().getChildFieldData(fieldKey);
    }
    
    public Collection getAllFieldRelationshipsByParent(FieldKey field,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        return getFieldValueRelationshipHelper().getAllFieldRelationshipsByParent(
            field);
    }
    
    public FieldList listValidParentFields(FolderKey folderKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException {
        // Fields of the folder that the relationship helper accepts as parents.
        return getFieldValueRelationshipHelper().listValidParentFields(folderKey);
    }

    // Private accessors that return the injected references. Some later methods read the fields
    // directly, with the same result.
    private FieldDefaultUserHelperBean getFieldDefaultUserHelper() {
        return mFieldDefaultUserHelper;
    }

    private FieldHelperBean getFieldHelper() {
        return mFieldHelper;
    }
    
    private FolderLayoutHelperBean getFolderLayoutHelper() {
        return mFolderLayoutHelperBean;
    }
    
    private FieldValueHelperBean getFieldValueHelper() {
        return mFieldValueHelperLocal;
    }

    private FieldValueRelationshipHelperBean getFieldValueRelationshipHelper() {
        return mFieldValueRelationshipHelper;
    }
    
    private TransitionHelper getTransitionHelper() {
        return mTransitionHelper;
    }

    // Runs once after injection. It creates one TransitionListener and registers it under the
    // event filter that the listener itself supplies. The event service is already initialized,
    // because DependsOn names it.
    @PostConstruct
    private void start() {
        TransitionListener eventListener = new TransitionListener();
        eventService.registerEventListener(eventListener,
            eventListener.getEventFilter());
    }

    public String getFieldType(String fieldName, UserSessionKey... sessionKey) {
        // The type is looked up from the field name only, with no folder, which is how
        // setFieldData derives the type it stores in the layout.
        return getFieldHelper().getFieldType(fieldName);
    }

    public boolean fieldBelongsToFieldHierarchyBlock(FieldDO fieldDO, UserSessionKey... sessionKey)
    {
       // Asks the helper whether the field is part of a field hierarchy block.
       return getFieldHelper().fieldBelongsToFieldHierarchyBlock(fieldDO) ;
    }

    public Collection findByRoleId(String roleId) {
    	// Looks transitions up by a role id given as a plain string.
    	return mTransitionHelper.findByRoleId(roleId);
}

	@Override
	public boolean doesFieldExistInFolder(String fieldName, Folder folder) {
		// Checks whether a field of this name exists in the given folder model object.
		return getFieldHelper().doesFieldExistInFolder(fieldName, folder);
	}

	@Override
	public FieldValue getFieldValue(FieldValueKey fieldValueKey)
			throws NoSuchObjectException {
		// Returns the field value model object rather than the data object from getFieldValueData.
		return getFieldValueHelper().getFieldValue(fieldValueKey);
	}

    @Override
    public UserKey[] listDefaultUserIds(FieldKey fieldKey, UserSessionKey... sessionKey) {
        // Default users as bare user keys, rather than the list object that listDefaultUsers
        // returns.
        return mFieldDefaultUserHelper.listDefaultUserIds(fieldKey);
    }

    @Override
    public Collection findByArtifactAndField(String artifactId, String fieldId, UserSessionKey... sessionKey) {
        // Lookup keyed by an artifact id and a field id, both given as plain strings.
        return mFieldDefaultUserHelper.findByArtifactAndField(artifactId, fieldId);
    }

	@Override
	public FieldValue getFieldValue(String id, PlanningFolderDO planningFolderData, UserSessionKey ...sessionKey) {
		// Resolves a value id in the context of a planning folder.
		return mFieldValueHelperLocal.getFieldValue(id, planningFolderData);
	}

	public void setFieldRoles(String fieldId, List<String> selectedRoleIds, UserSessionKey ...sessionKey) {
		// Stores the selected role ids for the field through the helper. deleteFieldRoles below
		// removes the roles for a field.
		mFieldHelper.setFieldRoles(fieldId, selectedRoleIds);        
	}

	public void deleteFieldRoles(String fieldId, UserSessionKey ...sessionKey) {
		mFieldHelper.deleteFieldRoles(fieldId);
	}

    @Override
    public boolean canCreateFlexField(FolderKey folderKey, String displayType, UserSessionKey... sessionKey)
            throws NoMoreFlexFieldsAvailableException {
        // Checks whether the folder can take another flex field of displayType. It may throw the
        // declared NoMoreFlexFieldsAvailableException.
        return getFieldHelper().canCreateFlexField(folderKey, displayType);
    }
}
