/*
 * Creates, reads, updates, copies and deletes the custom fields of a folder, along with their
 * dropdown values, default users, role filters, parent/child hierarchy and per-transition required
 * and hidden settings. Each public create method builds a type-specific FieldDataProcessor and
 * passes it to createFieldInternal, which runs the shared checks, persists the field, adds a
 * folder layout entry and fires a create event. Reads build FieldDO objects from repository rows
 * in the private getAllFields, linking parents in a second pass. setFieldData checks an edited
 * FieldDO against the stored one, pushes flag changes down the child chain, reconciles values and
 * relationships, then touches the row and fires update events.
 */
package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.ejb.TransitionHelper;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldDefaultUser;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.model.FieldValueRelationship;
import com.galroto.ctf.field.model.TransitionHiddenField;
import com.galroto.ctf.field.model.TransitionRequiredField;
import com.galroto.ctf.field.repository.FieldDefaultUserRepository;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;
import com.galroto.ctf.field.repository.FieldValueRelationshipRepository;
import com.galroto.ctf.field.repository.FieldValueRepository;
import com.galroto.ctf.field.repository.FolderLayoutRepository;
import com.galroto.ctf.field.repository.TransitionHiddenFieldRepository;
import com.galroto.ctf.field.repository.TransitionRequiredFieldRepository;
import com.galroto.ctf.field.service.FolderLayoutService;
import com.galroto.ctf.field.util.DateFieldDataProcessor;
import com.galroto.ctf.field.util.DropdownFieldDataProcessor;
import com.galroto.ctf.field.util.FieldDataProcessor;
import com.galroto.ctf.field.util.FolderFieldDataProcessor;
import com.galroto.ctf.field.util.MultiselectFieldDataProcessor;
import com.galroto.ctf.field.util.TextFieldDataProcessor;
import com.galroto.ctf.field.util.UserDropdownFieldDataProcessor;
import com.galroto.ctf.field.util.UserFieldDataProcessor;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldColumnNameAlreadyUsedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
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
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TransitionKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent scope gives every injection point its own instance. The only fields are injected
 * collaborators, so all persistent state lives behind the repositories and helper beans below, and
 * no data is carried between calls on this object.
 */
@Dependent
public class FieldHelperBean {

    /**
     * Used only to log the fall-through case in getNextAvailableMemberName before it throws.
     */
    @Inject
    private Logger smLogger;
    
    /**
     * Reads, creates, updates and deletes single field values for dropdown and multiselect fields
     * during update and delete.
     */
    @Inject
    private FieldValueHelperBean fieldValueHelper;
    
    /**
     * Maintains value-to-value relationships between a parent field's values and a child field's
     * values. setFieldData prunes them and can rebuild them from a FieldValueHierarchyHelper.
     */
    @Inject
    private FieldValueRelationshipHelperBean fieldValueRelationHelper;

    /**
     * Supplies the default user keys attached to USER fields when rows are converted to FieldDO
     * objects.
     */
    @Inject
    private FieldDefaultUserHelperBean fieldDefaultUserHelper;
    
    /**
     * Answers and changes which workflow transitions require or hide a field. It is used by the
     * update checks, by updateWorkflowTransitions and when required is switched on.
     */
    @EJB
    private TransitionHelper transitionHelper;
    
    /**
     * Resolves folder keys and paths to Folder entities. getFolderHandle can throw
     * NoSuchObjectException, which several methods here convert or pass on.
     */
    @EJB
    private CoreService coreService;
    
    @EJB
    private CacheService cacheService;
    
    /**
     * Main store for field rows. It provides lookup by id, folder, name and member name, the
     * single-child lookup findChild, and versioned writes through touch and delete.
     */
    @Inject
    private FieldRepository fieldRepository;

    /**
     * Holds the default-user rows of USER fields; processUserDefaultValues creates and removes
     * them one key at a time.
     */
    @Inject
    private FieldDefaultUserRepository fieldDefaultUserRepository;
    
    /**
     * Source of all value rows of a folder in one query, and the remover used by deleteField.
     */
    @Inject
    private FieldValueRepository fieldValueRepository;
    
    /**
     * Queried by child and by parent field id in deleteField, so that relationships in both
     * directions are removed.
     */
    @Inject
    private FieldValueRelationshipRepository fieldValueRelationshipRepository;
    
    /**
     * Only deleteField uses it directly, to drop every required-in-transition row of the deleted
     * field.
     */
    @Inject
    private TransitionRequiredFieldRepository transitionRequiredFieldRepository;
    
    /**
     * Only deleteField uses it directly, to drop every hidden-in-transition row of the deleted
     * field.
     */
    @Inject
    private TransitionHiddenFieldRepository transitionHiddenFieldRepository;
    
    /**
     * Checked in assertFieldDoesNotExist, so a name already used by a folder layout also counts as
     * taken.
     */
    @Inject
    private FolderLayoutRepository folderLayoutRepository;
    
    /**
     * createFieldInternal adds a layout entry for every new field through this service.
     */
    @EJB
    private FolderLayoutService folderLayoutService;
    
    /**
     * Supplies the current user recorded by every touch and delete on field rows.
     */
    @EJB
    private AuthenticationService authService;
    
    /**
     * Stores the role ids that filter the users offered by the assignedTo field.
     */
    @Inject
    private FieldRoleFilterRepository fieldRoleFilterRepo;
    
    /**
     * Creates a new dropdown field.
     * 
     * @param folderKey
     *            the folder key
     * @param name
     *            the field name
     * @param memberName
     *            the field memberName
     * @param valueType
     *            the field value type
     * @param isRequired
     *            whether the field is required
     * @param isDisabled
     *            whether the field is disabled
     * @param isHiddenOnCreate
     *            the field hidden on create property
     * @param values
     *            the field values
     * @param defaultValue
     *            the value to be marked as the default value
     * @param helpText
     *            the help text
     * @exception FieldValueAlreadyExistsException
     *                if the field value is already used as value for this
     *                dropdown field
     * @exception InvalidFieldValueException
     *                if the dropdown field being created has an invalid value
     * @exception DisabledAndRequiredException
     *                if field is disabled and required
     * @exception NoSuchObjectException
     *                if folder does not exist
     * @exception InvalidDefaultFieldValueException
     *                if field has default but no values
     * @exception ObjectAlreadyExistsException
     *                if field already exists
     * @exception FieldValueRequiredException
     *                if field value is required but missing
     * @exception CannotDisableFieldException
     *                if field cannot be disabled
     * @exception HiddenAndRequiredException
     *                if field is hidden on create and required
     * @return the created field
     */
    public FieldDO createDropdownField(FolderKey folderKey, String name, String memberName, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String defaultValue,
        String helpText)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueRequiredException, CannotDisableFieldException, HiddenAndRequiredException {
        // The trailing null is the hierarchy helper, so this builds a plain dropdown with no
        // parent-value mapping; createHierarchicalField passes a real helper in that slot.
        final DropdownFieldDataProcessor fieldDataProcessor = new DropdownFieldDataProcessor(folderKey, name,
            memberName, valueType, isRequired, isDisabled, isHiddenOnCreate, values, defaultValue, helpText, null);

        // These three checked exceptions are not in this method's signature, so any of them raised
        // by createFieldInternal is rethrown wrapped in SfSystemException. Every other failure
        // reaches the caller with its own type.
        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a new dropdown field, including the names and classes of the new
     * values.
     * 
     * @param folderKey the folder key
     * @param name the field name
     * @param memberName the field memberName
     * @param valueType the field value type
     * @param isRequired wheter the field is required
     * @param isDisabled wheter the field is disabled
     * @param isHiddenOnCreate the field hidden on create property
     * @param values the field values
     * @param valuesClasses the classes of the field values
     * @param defaultValue the value to be marked as the default value
     * @param defaultValueClass the class of the default value
     * @param helpText the help text
     * @throws FieldValueAlreadyExistsException if the field value is already
     *             used as value for this dropdown field
     * @throws InvalidFieldValueException if the dropdown field being created has
     *             an invalid value
     * @throws DisabledAndRequiredException if field is disabled and required
     * @exception NoSuchObjectException if folder does not exist
     * @exception InvalidDefaultFieldValueException if field has default but no
     *                values
     * @exception ObjectAlreadyExistsException if field already exists
     * @exception FieldValueRequiredException if field value is required but
     *                missing
     * @exception CannotDisableFieldException if field cannot be disabled
     * @exception HiddenAndRequiredException if field is hidden on create and required
     * @return the created field
     */
    public FieldDO createDropdownWithClassField(FolderKey folderKey, String name, String memberName, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String[] valuesClasses,
        String defaultValue, String defaultValueClass, String helpText)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueRequiredException, CannotDisableFieldException, HiddenAndRequiredException {
        final DropdownFieldDataProcessor fieldDataProcessor = new DropdownFieldDataProcessor(folderKey, name,
            memberName, valueType, isRequired, isDisabled, isHiddenOnCreate, values, defaultValue, helpText, null);
        // The value classes and the default value's class are set on the processor before
        // createFieldInternal starts, so its checks and createField see them just as they see the
        // constructor arguments.
        fieldDataProcessor.setValueClasses(valuesClasses);
        fieldDataProcessor.setDefaultValueClass(defaultValueClass);
        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * Same as createDropdownField, but the processor also gets a FieldValueHierarchyHelper, and
     * after creation the new field takes on its parent's required and hidden transition settings.
     * InvalidFlagFieldHierarchyException is declared here, so unlike the other dropdown creators
     * this method lets it reach the caller instead of wrapping it.
     */
    public FieldDO createHierarchicalField(FolderKey folderKey, String name, String memberName, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String defaultValue,
        String helpText, final FieldValueHierarchyHelper fieldValueHierarchyHelper)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueRequiredException, CannotDisableFieldException, InvalidFlagFieldHierarchyException,
        HiddenAndRequiredException {
        final DropdownFieldDataProcessor fieldDataProcessor = new DropdownFieldDataProcessor(folderKey, name,
            memberName, valueType, isRequired, isDisabled, isHiddenOnCreate, values, defaultValue, helpText,
            fieldValueHierarchyHelper);
        
        try {
            final FieldDO field = createFieldInternal(fieldDataProcessor);
            // Must run after creation so the field has a key to attach transitions to. It returns
            // at once when the created FieldDO has no parent field.
            updateWorkflowTransitions(field);
            return field;
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        }
    }

    public FieldDO createMultiselectField(FolderKey folderKey, String name, int fieldLines, String valueType,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String[] values, String[] defaultValues, String helpText)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueRequiredException, HiddenAndRequiredException {
        // For multiselect fields, CannotDisableFieldException is also wrapped rather than
        // declared, together with the length, pattern and hierarchy failures.
        final MultiselectFieldDataProcessor fieldDataProcessor = new MultiselectFieldDataProcessor(folderKey, name,
            fieldLines, valueType, isRequired, isDisabled, isHiddenOnCreate, values, defaultValues, helpText);
        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }

    public FieldDO createUserField(FolderKey folderKey, String name, int fieldSize, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String userFilter, UserKey[] defaultValues, String helpText)
        throws FieldValueAlreadyExistsException, DisabledAndRequiredException, NoSuchObjectException,
        InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldUserFilterException, HiddenAndRequiredException {
        final UserFieldDataProcessor fieldDataProcessor = new UserFieldDataProcessor(folderKey, name, fieldSize,
            isRequired, isDisabled, isHiddenOnCreate, userFilter, defaultValues, helpText);
        // The user filter is checked before createField, so an invalid filter fails with
        // InvalidFieldUserFilterException before any shared check runs and before anything is
        // written.
        fieldDataProcessor.assertUserFilter();
        return createField(fieldDataProcessor);
    }

    public FieldDO createUserDropDownField(FolderKey folderKey, String name, String memberName, int fieldSize,
        String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String userFilter,
        UserKey[] defaultValues, String helpText)
        throws FieldValueAlreadyExistsException, DisabledAndRequiredException, NoSuchObjectException,
        InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldUserFilterException, HiddenAndRequiredException {
        final UserDropdownFieldDataProcessor fieldDataProcessor = new UserDropdownFieldDataProcessor(folderKey, name,
            memberName, fieldSize, valueType, isRequired, isDisabled, isHiddenOnCreate, userFilter, defaultValues, helpText);
        // Same ordering as createUserField: the filter check runs first, then the shared creation
        // path.
        fieldDataProcessor.assertUserFilter();
        return createField(fieldDataProcessor);
    }

    /**
     * Shared path for the two user-field creators. It narrows createFieldInternal's exception list
     * to those the creators declare and wraps the other five in SfSystemException.
     */
    private FieldDO createField(FieldDataProcessor fieldDataProcessor)
        throws FieldValueAlreadyExistsException, DisabledAndRequiredException, NoSuchObjectException,
        InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
        InvalidFieldUserFilterException, HiddenAndRequiredException {
        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldValueException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }        
    }
    
    public FieldDO createFolderField(FolderKey folderKey, String name, String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate, String helpText)
    	throws FieldValueAlreadyExistsException, DisabledAndRequiredException, NoSuchObjectException,
        InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueRequiredException,
        HiddenAndRequiredException {
        // Folder fields take no values, default or pattern, so the value, length, pattern and
        // hierarchy failures can only come back wrapped.
        final FolderFieldDataProcessor fieldDataProcessor = new FolderFieldDataProcessor(folderKey, name, valueType,
            isRequired, isDisabled, isHiddenOnCreate, helpText);

        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueLengthException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldValueException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }

    public FieldDO createTextField(FolderKey folderKey, String name, String memberName, int fieldSize,
        int fieldLines, String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
        String defaultValue, String helpText, String pattern)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueLengthException, InvalidFieldPatternException, HiddenAndRequiredException {
        // Blank patterns become null and others are trimmed. For example, "  ^[0-9]+$ " is stored
        // as "^[0-9]+$", and "   " is stored as no pattern. setFieldData applies the same rule on
        // update.
        pattern = (pattern == null || StringUtil.isEmpty(pattern.trim())) ? null : pattern.trim();
        final TextFieldDataProcessor fieldDataProcessor = new TextFieldDataProcessor(
            folderKey, name, memberName, fieldSize, fieldLines, valueType, isRequired, isDisabled, isHiddenOnCreate,
            defaultValue, helpText, pattern);
        // Text fields are the one kind whose length and pattern errors reach the caller as checked
        // exceptions; the required-value, disable and hierarchy errors are wrapped instead.
        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueRequiredException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }

    public FieldDO createDateField(FolderKey folderKey, String name, String memberName,
        boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String helpText)
        throws FieldValueAlreadyExistsException, InvalidFieldValueException, DisabledAndRequiredException,
        NoSuchObjectException, InvalidDefaultFieldValueException, ObjectAlreadyExistsException,
        FieldValueLengthException, HiddenAndRequiredException {
        // Date fields pass through the same shared checks; a date field has no pattern or
        // hierarchy, so those errors are wrapped rather than declared.
        final DateFieldDataProcessor fieldDataProcessor = new DateFieldDataProcessor(folderKey, name, memberName,
            isRequired, isDisabled, isHiddenOnCreate, helpText);

        try {
            return createFieldInternal(fieldDataProcessor);
        } catch (FieldValueRequiredException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldPatternException e) {
            throw new SfSystemException(e);
        } catch (InvalidFlagFieldHierarchyException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Runs every check before any write, in this order: required against disabled, required
     * against hidden-on-create, value and default-value validity, name and member-name uniqueness
     * in the folder, pattern validity, then the processor's own verifySpecific. A failing check
     * throws before createField is reached. The copyField create branch also goes through here, so
     * copied fields face the same checks.
     */
    private FieldDO createFieldInternal(FieldDataProcessor fieldDataProcessor)
        throws DisabledAndRequiredException, InvalidFieldValueException, InvalidDefaultFieldValueException,
        ObjectAlreadyExistsException, FieldValueAlreadyExistsException, NoSuchObjectException,
        FieldValueLengthException, FieldValueRequiredException, CannotDisableFieldException,
        InvalidFieldPatternException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        fieldDataProcessor.assertNotRequiredAndDisabled();
        fieldDataProcessor.assertNotRequiredAndHiddenOnCreate();
        fieldDataProcessor.assertValidValues();
        fieldDataProcessor.assertValidDefaultValues();
        fieldDataProcessor.assertFieldDoesNotExist();
        fieldDataProcessor.assertMemberNameDoesNotExist();
        fieldDataProcessor.assertPatternIsValid();

        fieldDataProcessor.verifySpecific();

        // The entity is converted straight away because its key is needed for the layout entry and
        // the FieldDO is what the event and the caller receive.
        final Field field = fieldDataProcessor.createField();
        final FieldDO createdDO = getFieldData(field);

        // The layout type comes from getFieldType on the field's name. For example, "status"
        // yields "customizable" and "severityNote" yields "userdefined". The empty session array
        // is passed as is.
        folderLayoutService.createFolderLayout(fieldDataProcessor.getFolderKey(), createdDO.key(), fieldDataProcessor.getName(), null,
                getFieldType(fieldDataProcessor.getName()), new UserSessionKey[] {});

        // The create event fires only after both the field and its layout entry exist.
        FieldEvent.notifyCreate(createdDO);
        return createdDO;
    }

    public FieldDO getFieldData(Field customField) {
        // Conversion of a stored entity is done by the processor's static helper, so this FieldDO
        // carries whatever that helper fills in. That can differ from the row-based
        // convertFieldRow used by getAllFields.
        return FieldDataProcessor.getFieldData(customField);
    }

    public FieldDO getFieldData(FolderKey folderKey, String name) throws NoSuchObjectException {
        // Every field of the folder is loaded only to pick one by name. The null argument selects
        // the private overload that skips no field.
        final FieldDO[] fields = getAllFields(folderKey, null);
        // An insertion-ordered map keyed by name. If two fields shared a name, the later one in
        // repository order would overwrite the earlier.
        final Map allFieldsMap = new LinkedHashMap();

        for (int i = 0; i < fields.length; i++) {
            allFieldsMap.put(fields[i].getName(), fields[i]);
        }
        try {
            // Returns null when no field in the folder has this name.
            FieldDO preResult = (FieldDO) allFieldsMap.get(name);
            if (preResult != null) {
                // The match is cloned and given a fresh value array holding clones of the kept
                // values, so filtering and later edits by the caller do not write into the array
                // held by the FieldDO that getAllFields built.
                preResult = (FieldDO) preResult.clone();
                // Drop empty values from the field values
                if (preResult.getFieldValues() != null) {
                    final List values = new ArrayList();
                    for (int i = 0; i < preResult.getFieldValues().length; i++) {
                        // Values that DropdownFieldDataProcessor.isEmptyValue flags are dropped,
                        // so callers see only real choices. Other field types keep a null value
                        // array and skip this block.
                        if (!DropdownFieldDataProcessor.isEmptyValue(preResult.getFieldValues()[i].getValue())) {
                            values.add(preResult.getFieldValues()[i].clone());
                        }
                    }
                    final FieldValueDO[] valuesArray = new FieldValueDO[values.size()];
                    // The copy turns the untyped list into a FieldValueDO[] of exactly the kept
                    // length.
                    System.arraycopy(values.toArray(), 0, valuesArray, 0, valuesArray.length);
                    preResult.setFieldValues(valuesArray);
                }
            }
            return preResult;
        } catch (CloneNotSupportedException e) {
            // A CloneNotSupportedException here comes back as the unchecked SfSystemException
            // instead of a checked exception.
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns fresh copies of every field in the folder with a fixed set of properties, value
     * clones and parent links rebuilt among the copies. With returnNullValue false, values that
     * are empty or "---" are left out; with true, every value is kept.
     */
    public FieldDO[] getAllFields(FolderKey folderKey, final boolean returnNullValue) throws NoSuchObjectException {
        // The null second argument can only match the private FieldKey overload (a boolean cannot
        // be null), so no field is excluded.
        final FieldDO[] fields = getAllFields(folderKey, null);

        // Sets common properties
        final Map<String, FieldDO> allFields = new HashMap<>();
        // Positions match the source array, so returnFields[i] is always the copy of fields[i].
        final FieldDO[] returnFields = new FieldDO[fields.length];
        for (int i = 0; i < fields.length; i++) {
            final FieldDO field = fields[i];
            final FieldDO returnField = returnFields[i] = new FieldDO();
            returnField.setCreatedBy(field.getCreatedBy());
            returnField.setCreatedDate(field.getCreatedDate());
            returnField.setDefaultTextValue(field.getDefaultTextValue());
            returnField.setDefaultUserKeys(field.getDefaultUserKeys());
            returnField.setDisplayLines(field.getDisplayLines());
            returnField.setDisplaySize(field.getDisplaySize());
            returnField.setFieldDisplayType(field.getFieldDisplayType());
            // Cleared first. It stays null when the source has no values or an empty array, and is
            // replaced below otherwise.
            returnField.setFieldValues(null);
            returnField.setFolderId(field.getFolderId());
            returnField.setFolderPath(field.getFolderPath());
            returnField.setId(field.getId());
            returnField.setIsDisabled(field.getIsDisabled());
            returnField.setIsHiddenOnCreate(field.getIsHiddenOnCreate());
            returnField.setIsRequired(field.getIsRequired());
            returnField.setLastModifiedBy(field.getLastModifiedBy());
            returnField.setLastModifiedDate(field.getLastModifiedDate());
            returnField.setMemberName(field.getMemberName());
            returnField.setName(field.getName());
            returnField.setType(field.getType());
            returnField.setUserFilter(field.getUserFilter());
            returnField.setValueType(field.getValueType());
            returnField.setVersion(field.getVersion());
            returnField.setHelpText(field.getHelpText());
            returnField.setPattern(field.getPattern());
            // Role filters are reloaded only for the assignedTo field of tracker folders. In other
            // folder types the copy has no role filters set here, even though the private loader
            // sets them on every assignedTo field.
            if (TrackerType.getType().equals(folderKey.getObjectType()) && "assignedTo".equals(field.getName())) {
                returnField.setFieldRoleFilters(getFilteredFieldRoles(field));
            }
            // The map is keyed by GUID so the parent pass below can find the copy of any field in
            // the folder.
            allFields.put(field.getId().getGuid(), returnField);

            final FieldValueDO[] fieldValues = field.getFieldValues();
            if (fieldValues != null && fieldValues.length != 0) {
                // The survivors are counted first so the array has the exact size. For example,
                // with values "", "---" and "High" and returnNullValue false, the count drops from
                // 3 to 1.
                int numFieldValues = fieldValues.length;
                if (!returnNullValue) {
                    for (int j = 0; j < fieldValues.length; j++) {
                        final FieldValueDO fieldValue = fieldValues[j];
                        final String value = fieldValue.getValue();
                        if (StringUtil.isEmpty(value) || "---".equals(value)) {
                            numFieldValues--;
                        }
                    }
                }
                final FieldValueDO[] returnFieldValues = new FieldValueDO[numFieldValues];
                int k = 0;
                for (int j = 0; j < fieldValues.length; j++) {
                    final FieldValueDO fieldValue = fieldValues[j];
                    final String value = fieldValue.getValue();
                    // Uses the same test as the counting loop, and k only advances for kept
                    // values, so the array is filled exactly with no null slots.
                    if (returnNullValue || (!StringUtil.isEmpty(value) && !"---".equals(value))) {
                        try {
                            returnFieldValues[k++] = (FieldValueDO) fieldValue.clone();
                        } catch (CloneNotSupportedException e) {
                            throw new SfSystemException(e);
                        }
                    }
                }
                returnField.setFieldValues(returnFieldValues);
            }
        }

        // Sets parent fields
        for (FieldDO field : fields) {
            // A second pass, run after all copies exist, so each copy's parent points at the copy
            // of the parent and not at the source FieldDO. If the parent's GUID is not among this
            // folder's fields, the lookup yields null and the link is left null.
            if (field.getParentField() != null) {
                allFields.get(field.getId().getGuid()).setParentField(
                    allFields.get(field.getParentField().getId().getGuid()));
            }
        }

        return returnFields;
    }

    /**
     * Builds a FieldDO for each field row of the folder, leaving out deletedField when one is
     * given. Values are fetched once for the whole folder and handed out by field id to dropdown
     * and multiselect fields. USER fields get their default user keys, and every assignedTo field
     * gets its role filters. Parent links are set in a second pass through a GUID map.
     */
    private FieldDO[] getAllFields(FolderKey folderKey, FieldKey deletedField) throws NoSuchObjectException {
        final List<FieldData> fieldList = fieldRepository.findAllFields(folderKey.getGuid());
        final List<FieldValueData> fieldValueList = fieldValueRepository.findByFolderKey(folderKey.getGuid());
        // Sized for all rows. A skipped deletedField leaves one null slot at the end because index
        // only advances for kept rows; the compaction below removes it.
        final FieldDO[] fieldDataArray = new FieldDO[fieldList.size()];
        int index = 0;

        // Create FieldData objects
        final Map<String, FieldDO> allFields = new HashMap<>();
        for (final Iterator i = fieldList.iterator(); i.hasNext();) {
            final FieldData fieldRow = (FieldData) i.next();

            if (deletedField != null && fieldRow.getId().equals(deletedField.getGuid())) {
                continue;
            }

            // Only dropdown and multiselect rows collect values. Every other display type keeps a
            // null value array in its FieldDO.
            if (fieldRow.getDisplayType().equals(FieldDisplayType.MULTISELECT.getValue())
                || fieldRow.getDisplayType().equals(FieldDisplayType.DROPDOWN.getValue())) {
                // Find all field values for this field
                final List fieldValues = new ArrayList();
                for (final Iterator j = fieldValueList.iterator(); j.hasNext();) {
                    final FieldValueData fieldValueData = (FieldValueData) j.next();

                    if (fieldValueData.getFieldId().equals(fieldRow.getId())) {
                        fieldValues.add(fieldValueData);
                        // Each matched value is removed from the shared list, so later fields scan
                        // fewer rows and no value can be attached to two fields.
                        j.remove();
                    }
                }
                
                // Add the field and its field values
                fieldDataArray[index] = convertFieldRow(fieldRow, fieldValues, null);
            } else if (fieldRow.getDisplayType().equals(FieldDisplayType.USER.getValue())) {
                // Default users are looked up per USER field. The result is attached as is, even
                // when it is empty.
                final UserKey[] defaultUserKeys = fieldDefaultUserHelper.listDefaultUserIds(new FieldKey(fieldRow
                    .getId()));
                fieldDataArray[index] = convertFieldRow(fieldRow, null, defaultUserKeys);
            } else {
                fieldDataArray[index] = convertFieldRow(fieldRow, null, null);
            }
            
            // Unlike the public overload, this loads role filters for an assignedTo field in any
            // folder type, not only trackers.
            if ("assignedTo".equals(fieldRow.getName())) {
            	fieldDataArray[index].setFieldRoleFilters(getFilteredFieldRoles(fieldDataArray[index]));
            }
            
            // The GUID map lets the parent pass link FieldDOs without another query.
            allFields.put(fieldDataArray[index].key().getGuid(), fieldDataArray[index]);
            index++;
        }

        // Set parent fields
        for (final Iterator i = fieldList.iterator(); i.hasNext();) {
            final FieldData fieldRow = (FieldData) i.next();

            // The same skip as in the first pass, so the deleted field is neither linked nor given
            // a parent.
            if (deletedField != null && fieldRow.getId().equals(deletedField.getGuid())) {
                continue;
            }

            if (fieldRow.getParentField() != null) {
                // The parent lookup yields null when the parent is the skipped deletedField or
                // lives outside this folder, and that leaves the link null.
                allFields.get(fieldRow.getId()).setParentField(allFields.get(fieldRow.getParentField()));
            }
        }

        final List<FieldDO> fieldDOList = new ArrayList<>();
        for (int i = 0; i < fieldDataArray.length; i++) {
            if (fieldDataArray[i] != null) {
                fieldDOList.add(fieldDataArray[i]);
            }
        }

        // Only non-null slots are kept, so with a deletedField the result is one shorter than the
        // row count.
        return fieldDOList.toArray(new FieldDO[fieldDOList.size()]);
    }

    public List<FieldData> getFlexFieldsByName(String name) {
        // Passes the name straight to the repository's flexible-field query, which is not limited
        // to one folder.
        return fieldRepository.findFlexibleFieldsByName(name);
    }

    /**
     * Copies the row's columns into a new FieldDO. The folder id string is turned into a typed
     * FolderKey through the app registry. Values are converted in list order. Default user keys
     * are set only when supplied and are left unset otherwise.
     */
    private FieldDO convertFieldRow(FieldData fieldRow, final List fieldValues, final UserKey[] defaultUserValues) {
        final FieldDO fieldData = new FieldDO();
        fieldData.setCreatedBy(fieldRow.getCreatedByUsername());
        fieldData.setCreatedDate(fieldRow.getDateCreated());
        fieldData.setDefaultTextValue(fieldRow.getDefaultTextValue());
        fieldData.setDisplaySize(fieldRow.getDisplaySize());
        fieldData.setDisplayLines(fieldRow.getDisplayLines());
        fieldData.setFieldDisplayType(FieldDisplayType.getFieldDisplayType(fieldRow.getDisplayType()));
        fieldData.setUserFilter(fieldRow.getUserFilter());
        fieldData.setFolderPath(new FolderPath(fieldRow.getProjectPath(), fieldRow.getFolderPath()));
        // The registry maps the stored folder id back to the key class for its object type, so
        // tracker and document folders get their own key types.
        FolderKey folderKey = (FolderKey) ServiceUtilRestrictedIF.getAppRegistryService().getObjectKey(
            fieldRow.getFolderId(), new UserSessionKey[] {});
        fieldData.setFolderId(folderKey);
        fieldData.setHelpText(fieldRow.getHelpText());
        fieldData.setId(new FieldKey(fieldRow.getId()));
        fieldData.setIsDisabled(fieldRow.isDisabled());
        fieldData.setIsHiddenOnCreate(fieldRow.isHiddenOnCreate());
        fieldData.setIsRequired(fieldRow.isRequired());
        fieldData.setLastModifiedBy(fieldRow.getLastModifiedByUsername());
        fieldData.setLastModifiedDate(fieldRow.getDateLastModified());
        fieldData.setMemberName(fieldRow.getMemberName());
        fieldData.setName(fieldRow.getName());
        fieldData.setPattern(fieldRow.getPattern());
        fieldData.setType(FieldType.getType());
        fieldData.setValueType(fieldRow.getValueType());
        fieldData.setVersion(fieldRow.getVersion());
        fieldData.setPattern(fieldRow.getPattern());
        if (fieldValues != null) {
            final FieldValueDO[] fieldValueDO = new FieldValueDO[fieldValues.size()];
            int index = 0;
            for (final Iterator i = fieldValues.iterator(); i.hasNext();) {
                final FieldValueData fieldValueData = (FieldValueData) i.next();
                boolean isDefault = false;
                if (fieldValueData.isDefaultValue()) {
                    isDefault = true;
                }
                // Each value keeps its own default flag from the row, so any number of values may
                // come back marked as default.
                fieldValueDO[index] = convertFieldValueData(fieldValueData, isDefault);
                index++;
            }
            fieldData.setFieldValues(fieldValueDO);
        }
        if (defaultUserValues != null) {
            fieldData.setDefaultUserKeys(defaultUserValues);
        }
        return fieldData;
    }

    /**
     * Copies only id, default flag, type, value text and value class. Display order is not carried
     * into the FieldDO.
     */
    private FieldValueDO convertFieldValueData(FieldValueData fieldValueData, final boolean isDefault) {
        final FieldValueDO fieldValueDO = new FieldValueDO();
        fieldValueDO.setId(new FieldValueKey(fieldValueData.getId()));
        fieldValueDO.setIsDefault(isDefault);
        fieldValueDO.setType(FieldValueType.getType());
        fieldValueDO.setValue(fieldValueData.getValue());
        fieldValueDO.setValueClass(fieldValueData.getValueClass());
        return fieldValueDO;
    }

    public void setFieldData(FieldDO fieldDO) throws VersionMismatchException, FieldValueAlreadyExistsException,
        FieldValueRequiredException, InvalidDefaultFieldValueException, InvalidFieldValueException,
        DisabledAndRequiredException, FieldValueLengthException, CannotDisableFieldException,
        InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        // Updates without a hierarchy helper, so the parent-value mapping step at the end of the
        // two-argument form is skipped.
        setFieldData(fieldDO, null);
    }

    
    
    /**
     * Applies an edited FieldDO to the stored field in a fixed order: reject forbidden changes,
     * check through a processor built in update mode, push flag changes to the child chain, copy
     * scalar properties, reconcile values or role filters, realign workflow transitions if the
     * parent changed, then touch with the caller's version and fire events. A
     * VersionMismatchException from the touch reaches the caller.
     */
    public void setFieldData(FieldDO fieldDO, FieldValueHierarchyHelper fvhh) throws VersionMismatchException, 
        FieldValueAlreadyExistsException, FieldValueRequiredException, InvalidDefaultFieldValueException,
            InvalidFieldValueException
        , DisabledAndRequiredException, FieldValueLengthException,
        CannotDisableFieldException, InvalidFieldPatternException,
        InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {

        final FieldKey fieldKey = fieldDO.key();

        try {
            final Field field = getField(fieldKey);

            // A snapshot taken before any change. It is the reference for every comparison below
            // and the "before" side of the update event.
            final FieldDO originalDO = getFieldData(field);

            // Display type and value type cannot change; a mismatch throws SfSystemException with
            // no message.
            if (!FieldDisplayType.getFieldDisplayType(field.getDisplayType()).equals(fieldDO.getFieldDisplayType())) {
                throw new SfSystemException();// cannot change field display type
            }
            if (!field.getValueType().equals(fieldDO.getValueType())) {
                throw new SfSystemException(); // cannot change value type
            }
            // Disabling is refused when the field is required itself or is required in any
            // workflow transition, checked through transitionHelper with a null second argument.
            if (fieldDO.getIsDisabled() && (fieldDO.getIsRequired() || transitionHelper.isFieldRequiredInAnyTransitions(
                fieldDO.key(), null))) {
                // cannot set to both disalbed and required
                throw new DisabledAndRequiredException(fieldDO.getFolderId(), fieldDO.getName());
            }
            // A field stored as both required and disabled must stay disabled; an edit that
            // enables it throws.
            if (originalDO.getIsRequired() && originalDO.getIsDisabled() && !fieldDO.getIsDisabled()) {
                // cannot remove Disabled property from field which is Required amd Disabled
                throw new SfSystemException();
            }
            // A member name can be set once. A stored non-null member name must match exactly, but
            // a stored null can be filled in.
            if (field.getMemberName() != null && !field.getMemberName().equals(fieldDO.getMemberName())) { // value
                // in
                // DB
                // is
                // not
                // empty
                throw new SfSystemException(); // trying to change memberName
            }
            // Hidden-on-create is refused while isFieldRequiredInTransitionsfromValueNew reports
            // true for the stored field.
            if (transitionHelper.isFieldRequiredInTransitionsfromValueNew(originalDO.key()) && fieldDO.getIsHiddenOnCreate()) {
                throw new HiddenAndRequiredException(fieldDO.getFolderId(), fieldDO.getName());
            }
            
            String parentId = null;
            if (fieldDO.getParentField() != null) {
                parentId = fieldDO.getParentField().key().getGuid();
            }
            // reject a parent chain that leads back to this field
            if (fieldDO.getParentField() != null) {
                // Walks the proposed parent chain upward and rejects the edit if it reaches this
                // field's own GUID. For example, giving A the parent B while B's parent is A
                // fails. The walk follows the FieldDO links the caller supplied, not stored rows,
                // and stops at the first null parent.
                for (FieldDO ff = fieldDO.getParentField(); ff != null; ff = ff.getParentField()) {
                if (ff.getId().getGuid().equals(fieldKey.getGuid())) {
                    throw new InvalidParentFieldException("Invalid parent field");
                }
            }
            }
            
            // Written before the processor checks run. A FieldDO without a parent sets null, which
            // detaches the field.
            field.setParentField(parentId);
            
            // The true flag builds the processor for an existing field. Unlike
            // createFieldInternal, no name or member-name uniqueness check runs here.
            final FieldDataProcessor fieldDataProcessor = FieldDataProcessor.getFieldDataProcessor(fieldDO, parentId, true);
            fieldDataProcessor.assertNotRequiredAndDisabled();
            fieldDataProcessor.assertNotRequiredAndHiddenOnCreate();
            fieldDataProcessor.assertValidValues();
			fieldDataProcessor.assertValidDefaultValues();
            fieldDataProcessor.assertPatternIsValid();
            fieldDataProcessor.verifySpecific();
            
            // Runs before the field's own properties change. It compares the new flags with
            // originalDO, writes changed flags to each descendant, and returns before/after pairs
            // for the events fired at the end.
            final List<FieldDO[]> fieldDOsList = processFlagChangesToDescendants(fieldDO, originalDO);
           
            field.setName(fieldDO.getName());
            // Display size and lines have a floor of 1, so 0 or -3 is stored as 1.
            if (fieldDO.getDisplaySize() < 1) {
                field.setDisplaySize(1);
            } else {
                field.setDisplaySize(fieldDO.getDisplaySize());
            }
            if (fieldDO.getDisplayLines() < 1) {
                field.setDisplayLines(1);
            } else {
                field.setDisplayLines(fieldDO.getDisplayLines());
            }
            field.setIsDisabled(fieldDO.getIsDisabled());
            field.setIsHiddenOnCreate(fieldDO.getIsHiddenOnCreate());
            field.setIsRequired(fieldDO.getIsRequired());
            field.setDefaultTextValue(fieldDO.getDefaultTextValue());
            field.setUserFilter(fieldDO.getUserFilter());
            String helpText = fieldDO.getHelpText();
            // Help texts over 1500 characters are cut. For example, a 1600-character text is
            // stored as its first 1499 characters (indices 0 to 1498).
            if ((helpText != null) && (helpText.length() > 1500)) {
                helpText = helpText.substring(0, 1499);
            }
            field.setHelpText(helpText);
            String pattern = fieldDO.getPattern();
            pattern = (pattern == null || StringUtil.isEmpty(pattern.trim())) ? null : pattern.trim();
            field.setPattern(pattern);
            
			// For assignedTo only the role filters are updated. Every other field goes through
			// value reconciliation, which acts only on dropdown, multiselect and user fields.
			if (!"assignedTo".equals(field.getName())) {
				processFieldValueChanges(field, fieldDO, originalDO);
			} else {
				processAssignedToFieldFilterValues(fieldDO);
			}
            boolean updateWorkflowTransition = false;
            // Transitions are realigned only when the new parent is non-null and differs from the
            // original by FieldDO.equals. Removing a parent does not trigger it.
            if (fieldDO.getParentField() != null) {
                if (!fieldDO.getParentField().equals(originalDO.getParentField())) {
                    updateWorkflowTransition = true;
                }
            }
            
            if (updateWorkflowTransition) {
                updateWorkflowTransitions(fieldDO);
            }
            // Records the current user and checks the caller's version against the stored row.
            fieldRepository.touch(authService.getCurrentUser(), fieldDO.getVersion(), field);

            // The updated FieldDO is built from the entity, and the flush then writes the pending
            // changes before listeners are told.
            final FieldDO updatedDO = getFieldData(field);
            fieldRepository.getEntityManager().flush();           
            FieldEvent.notifyUpdate(originalDO, updatedDO);
            
            // Descendant events fire in reverse list order. The list was filled from the deepest
            // descendant upward, so reversing gives parent-to-leaf order. For example, editing A
            // in A→B→C gives the list [C, B] and events for B then C.
            for (int i=fieldDOsList.size()-1; i>=0; i--) {
                final FieldDO[] fieldDOs = fieldDOsList.get(i);
                FieldEvent.notifyUpdate(fieldDOs[0], fieldDOs[1]);
            }
            
            // update value to relationship
            if (fvhh != null) {
                // Reloaded after the flush so the mapping sees stored value keys, including values
                // created in this call that had no id in the caller's FieldDO.
                fieldDO = getFieldData(fieldDO.key());
                fieldValueRelationHelper.updateFieldValueMapping(fieldDO, fvhh);
            }
            
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

	/**
	 * For "user_roles" the stored role list is replaced by the one in the FieldDO. For
	 * "user_edit_permission" the list is cleared. Any other filter leaves stored roles as they
	 * are.
	 */
	private void processAssignedToFieldFilterValues(FieldDO fieldDO) {
		if ("user_roles".equals(fieldDO.getUserFilter())) {
			deleteFieldRoles(fieldDO.getId().getGuid());
			setFieldRoles(fieldDO.getId().getGuid(), fieldDO.getFieldRoleFilters());
		} else if ("user_edit_permission".equals(fieldDO.getUserFilter())) {
			deleteFieldRoles(fieldDO.getId().getGuid());
		}
	}
                
    /**
     * Makes the field and all its descendants match the parent's required and hidden transition
     * sets. A transition the parent has but the field lacks is added to the field and each
     * descendant; a transition the field has but the parent lacks is removed from them. For
     * example, parent required in T1 and T2, child in T2 and T3: T1 is added, T2 is left, T3 is
     * removed. Descendants are changed according to the field's own set, not their own.
     */
    private void updateWorkflowTransitions (FieldDO fieldDO) {
        
        // if no parent field
        if (fieldDO.getParentField() == null) {
            return;
        }

        Collection<TransitionRequiredField> parentTransitionList = null;
        // GUIDs of the chain below this field, nearest first; empty when it has no child.
        List<String> fieldDescendants = getFieldDescendants(fieldDO.key().getGuid());
        
        try {
            parentTransitionList = transitionHelper.listTransitionsByRequiredField(fieldDO.getParentField().key());
            Collection<TransitionRequiredField> childTransitionList = transitionHelper.listTransitionsByRequiredField(fieldDO.key());
            
            // Keys of the transitions that already require the child. Matches are removed below,
            // so only child-only transitions are left for deletion.
            Set<TransitionKey> transitionSetFOrChild = new HashSet<>();
            if (childTransitionList != null) {
                for (TransitionRequiredField transitionRequiredField : childTransitionList) {
                    transitionSetFOrChild.add(new TransitionKey(transitionRequiredField.getTransition()));
                }
            }
            
            // for each transition which is in the parent add to chile/deleted field, and all it's decendents;
            // if it not already in the chile/deleted field.
            if (parentTransitionList != null) {
                // Both the add loop and the removal loop sit inside the null check on the parent
                // list, so a null list leaves the child's transitions untouched.
                for (TransitionRequiredField parentTransitionRequiredField : parentTransitionList) {
                    TransitionKey parentTransitionRequiredFieldKey = 
                        new TransitionKey(parentTransitionRequiredField.getTransition());
                    if (!transitionSetFOrChild.contains(parentTransitionRequiredFieldKey)) {
                        // Added only when the child lacks it. Descendants get it regardless of
                        // whether they already have it.
                        transitionHelper.createTransitionRequiredField(parentTransitionRequiredFieldKey,
                            fieldDO.key().getGuid());
                        for (String fieldDescendant : fieldDescendants) {
                            transitionHelper.createTransitionRequiredField(parentTransitionRequiredFieldKey, fieldDescendant);
                        }
                    } else {
                        // A transition present on both sides is kept and taken out of the set so
                        // the deletion loop skips it.
                        transitionSetFOrChild.remove(parentTransitionRequiredFieldKey);
                    }
                }
                
                // for each remaining transition associated with the child but not the parent, delete it
                // from the child field and its descendants
                for (Iterator iterator = transitionSetFOrChild.iterator(); iterator.hasNext();) {
                    // What remains here requires the child but not the parent, so it is removed
                    // from the child and from every descendant.
                    TransitionKey transitionKey = (TransitionKey) iterator.next();
                    transitionHelper.deleteTransitionRequiredField(transitionKey, fieldDO.key());
                    for (String fieldDescendant : fieldDescendants) {
                        transitionHelper.deleteTransitionRequiredField(transitionKey, new FieldKey(fieldDescendant));
                    }
                }
            }
            
            Collection<TransitionHiddenField> parentHiddenFieldList = null;
            // The hidden-field pass repeats the required-field logic against the parent's hidden
            // transitions.
            parentHiddenFieldList = transitionHelper.listTransitionsByHiddenField(fieldDO.getParentField().key());
            Collection<TransitionHiddenField> childTransitionHiddenFieldList = transitionHelper.listTransitionsByHiddenField(fieldDO.key());
            Set<TransitionKey> childTransitionSet = new HashSet<>();
            if (childTransitionHiddenFieldList != null) {
                for (TransitionHiddenField transitionHiddenField : childTransitionHiddenFieldList) {
                    childTransitionSet.add(new TransitionKey(transitionHiddenField.getTransition()));
                }
            }
            
            // The descendant chain is read again before the hidden pass.
            fieldDescendants = getFieldDescendants(fieldDO.key().getGuid());
            if (parentHiddenFieldList != null) {
                for (TransitionHiddenField parentTransitionHiddenField : parentHiddenFieldList) {
                    TransitionKey parentTransitionHiddenFieldKey = 
                        new TransitionKey(parentTransitionHiddenField.getTransition());
                    // Added to the field and every descendant only when the field itself lacks
                    // this hidden transition.
                    if (!childTransitionSet.contains(parentTransitionHiddenFieldKey)) {
                        transitionHelper.createTransitionHiddenField(parentTransitionHiddenFieldKey,
                            fieldDO.key().getGuid());
                        for (String fieldDescendant : fieldDescendants) {
                            transitionHelper.createTransitionHiddenField(parentTransitionHiddenFieldKey, fieldDescendant);
                        }
                    } else {
                        childTransitionSet.remove(parentTransitionHiddenFieldKey);
                    }
                }
                
                // for each remaining transition associated with the child but not the parent, delete it
                // from the child field and its descendants
                for (Iterator iterator = childTransitionSet.iterator(); iterator.hasNext();) {
                    TransitionKey transitionKey = (TransitionKey) iterator.next();
                    // The hidden transition is dropped from the child and from the whole chain
                    // below it.
                    transitionHelper.deleteTransitionHiddenField(transitionKey, fieldDO.key());
                    for (String fieldDescendant : fieldDescendants) {
                        transitionHelper.deleteTransitionHiddenField(transitionKey, new FieldKey(fieldDescendant));
                    }
                }
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * This method handles the processing of value changes for drop-down and
     * multi-select fields.  These are the only fields where the user can change
     * the current list of values.
     * 
     * @param field the field object
     * @param fieldDO the field DO containing the new values
     * @param originalDO the original field DO
     * @throws FieldValueRequiredException
     * @throws InvalidFieldValueException
     * @throws FieldValueAlreadyExistsException
     * @throws VersionMismatchException
     */
    private void processFieldValueChanges(Field field, FieldDO fieldDO, FieldDO originalDO)
            throws FieldValueRequiredException, InvalidFieldValueException,
            FieldValueAlreadyExistsException, VersionMismatchException {
        // Tracks whether any submitted value is marked default, which decides the "---" default
        // flag at the end.
        boolean foundDefault = false;
        try {
        	// Boolean-valued dropdowns are excluded, so they skip value reconciliation and default
        	// handling entirely; they are not multiselect or USER, so nothing in this method
        	// touches them.
        	boolean isDropDownField = FieldDisplayType.getFieldDisplayType(field.getDisplayType()).equals(FieldDisplayType.DROPDOWN)
        		&& !field.getValueType().equals("Boolean");
        	if (isDropDownField || 
	            FieldDisplayType.getFieldDisplayType(field.getDisplayType()).equals(FieldDisplayType.MULTISELECT)) {
	            // Make sure we have values, if necessary
	            if (fieldDO.getIsRequired() &&
	                    ((fieldDO.getFieldValues() == null) || (fieldDO.getFieldValues().length == 0))) {
	                // A required list field with a null or empty value array fails before anything
	                // is deleted.
	                throw new FieldValueRequiredException(fieldDO.getFolderId(), fieldDO.getName());
	            }
	            
	            // Create maps that make it easy to look for values
	            final Map<String, FieldValueDO> originalValueMap = new HashMap<>();
	            // Original values keyed by GUID, for checking that submitted ids belong to this
	            // field.
	            for (FieldValueDO fieldValueDO : originalDO.getFieldValues()) {
	                originalValueMap.put(fieldValueDO.getId().getGuid(), fieldValueDO);
	            }
	            final Map<String, FieldValueDO> newValueMap = new HashMap<>();
	            for (FieldValueDO fieldValueDO : fieldDO.getFieldValues()) {
	                // Values without an id are new and are left out of the map, so they never
	                // count as keeping an existing value or relationship.
	                if (fieldValueDO.getId() != null) {
	                    newValueMap.put(fieldValueDO.getId().getGuid(), fieldValueDO);
	                }
	            }
	
	            // Remove relationships for removed values
	            Collection<FieldValueRelationshipDO> allRelationships = fieldValueRelationHelper.getAllFieldRelationshipsByParent(fieldDO.key());
	            // A parent-side relationship is dropped when its parent value is no longer in the
	            // submitted list.
	            for (FieldValueRelationshipDO relationship : allRelationships) {
	                if (!newValueMap.containsKey(relationship.getParent().getId().getGuid())) {
	                    fieldValueRelationHelper.deleteFieldValueRelationship(relationship.key());
	                }
	            }
	            
	            // Remove relationships for all children if the parent has
	            // changed
	            boolean removeParentRelationships = 
	                    (fieldDO.getParentField() == null)
	                    || (originalDO.getParentField() == null) 
	                    || (!fieldDO.getParentField().getId().getGuid().equals(
	                            originalDO.getParentField().getId().getGuid()));
	            // The flag is true whenever either side has no parent or the parent GUIDs differ,
	            // so a field with no parent before or after loses all of its child-side
	            // relationships.
	            allRelationships = fieldValueRelationHelper.getAllFieldRelationshipsByChild(fieldDO.key());
	            for (FieldValueRelationshipDO relationship : allRelationships) {
	                if (removeParentRelationships || 
	                        !newValueMap.containsKey(relationship.getChild().getId().getGuid())) {
	                    fieldValueRelationHelper.deleteFieldValueRelationship(relationship.key());
	                }
	            }
	            
	            // Delete values that are missing too
	            for (FieldValueDO fieldValueDO : originalDO.getFieldValues()) {
	                String value = fieldValueDO.getValue();
	                // Original values missing from the submission are deleted, except the empty
	                // and "---" placeholders, which are kept even when absent.
	                if (!newValueMap.containsKey(fieldValueDO.getId().getGuid()) && 
	                        !(value.length() == 0 || "---".equals(value))) {
	                    fieldValueHelper.deleteFieldValue(fieldValueDO.key());
	                }
	            }
	            
	            // Now add in changes, keeping track of the index in the fieldDO as well
	            for (int i = 0; i < fieldDO.getFieldValues().length; i++) {
		            FieldValueDO newFieldValueDO = fieldDO.getFieldValues()[i];
		            // A null id marks a new value. Its display order is its 1-based position, so
		            // the third submitted value gets order 3.
		            if (newFieldValueDO.getId() == null) {
	                    // This is a new value
	                    String value = newFieldValueDO.getValue();
	                    // New values may not be empty or "---", so the placeholder cannot be added
	                    // twice.
	                    if (value.length() == 0 || "---".equals(value)) {
	                        // Don't allow the use of the the default value.
	                        throw new InvalidFieldValueException(fieldDO.getName(), value);
	                    }
	
	                    fieldValueHelper.createFieldValue(new FieldKey(field.getId()), value,
                            newFieldValueDO.getValueClass(), i + 1, newFieldValueDO.getIsDefault());
	                    if (newFieldValueDO.getIsDefault()) {
                            foundDefault = true;
                        }
		            } else {
		                // Grab the original for comparison.
		                if (!originalValueMap.containsKey(newFieldValueDO.getId().getGuid())) {
		                    // An id that is not one of this field's original values stops the
		                    // update with SfSystemException.
		                    throw new SfSystemException("found a field id that doesn't correspond to the given field");
		                }

	                    // This is an existing value, so set the display order
	                    // and let the helper worry about whether anything's
	                    // changed.
	                    fieldValueHelper.setFieldValueData(newFieldValueDO, i + 1);
	                    // For existing values the helper receives the submitted DO and its new
	                    // 1-based position and applies whatever has changed.
	                    if (newFieldValueDO.getIsDefault()) {
	                        foundDefault = true;
	                    }
		            } 
	            }

	            // If the current values do not include a default value and this is
	            // drop down, we need to set the default to be the system level
	            // unspecified value.
	            if (!foundDefault && isDropDownField) {
	                // For dropdowns, the "---" value's default flag is set to the inverse of
	                // foundDefault. If any submitted value is default, "---" is not; otherwise
	                // "---" becomes the default. The lookup is by folder, field name and the value
	                // text "---". Multiselect fields skip this step.
	                FieldValueKey fieldValueKey = fieldValueHelper.getFieldValueKey(fieldDO.getFolderId(), 
	                        fieldDO.getName(), "---");
	                FieldValue defaultFieldValue = fieldValueHelper.getFieldValue(fieldValueKey);
	                defaultFieldValue.setIsDefaultValue(true);
	            } else if (foundDefault && isDropDownField) {
	                FieldValueKey fieldValueKey = fieldValueHelper.getFieldValueKey(fieldDO.getFolderId(), 
	                        fieldDO.getName(), "---");
	                FieldValue defaultFieldValue = fieldValueHelper.getFieldValue(fieldValueKey);
	                defaultFieldValue.setIsDefaultValue(false);
	            }
        	} else if(FieldDisplayType.getFieldDisplayType(field.getDisplayType()).equals(FieldDisplayType.USER)) {
        	    // for User field we only care about adding new default user valeus and removing delted ones
        	    processUserDefaultValues(field, fieldDO, originalDO);
        	}
        } catch (NoSuchObjectException e) {
            // Any NoSuchObjectException from the helpers comes back as SfSystemException, so it is
            // not part of this method's checked exceptions.
            throw new SfSystemException(e);
        }
    }

    /**
     * Compares the two sets of default user keys by UserKey equality. Keys only in the new array
     * get a row, keys in both are kept, and keys only in the original have their row removed. For
     * example, original {u1, u2} and new {u2, u3} create u3 and remove u1.
     */
    private void processUserDefaultValues(Field field, FieldDO fieldDO, FieldDO originalDO) {
        UserKey[] originalDefaultUserValues = originalDO.getDefaultUserKeys();
        Set originalDefaultUserValueSet = new HashSet();
        for (int i = 0; i < originalDefaultUserValues.length; i++) {
            originalDefaultUserValueSet.add(originalDefaultUserValues[i]);
        }
        
        UserKey[] newDefaults = fieldDO.getDefaultUserKeys();
        for (int i = 0; i < newDefaults.length; i++) {
            UserKey newDefault = newDefaults[i];
            if (!originalDefaultUserValueSet.contains(newDefault)) {
                // new default values
                fieldDefaultUserRepository.create(field, newDefault);
            } else {
                // Shared keys are taken out of the set so that only keys to remove are left for
                // the loop below.
                originalDefaultUserValueSet.remove(newDefault);
            }
        }
        
        // find existing dleted items and remove them
        for (Iterator iter = originalDefaultUserValueSet.iterator(); iter.hasNext();) {
            UserKey removingUserKey = (UserKey) iter.next();
            // A missing row raises NoResultException, which is ignored, so removal is per key and
            // never aborts the update.
            try {
                FieldDefaultUser local = fieldDefaultUserRepository.findByFieldAndUser(field, removingUserKey.getGuid());
                fieldDefaultUserRepository.remove(local);
            } catch (NoResultException e) {
                // shouldnt happend
            }
        }
    }
    
    /**
     * Detaches the child, fires the delete event with a snapshot, then removes relationships in
     * both directions, the values, the field itself, and its required and hidden transition rows.
     * A missing child or a version mismatch while detaching is ignored and deletion carries on.
     */
    public void deleteField(FieldKey fieldKey) throws NoSuchObjectException {
        final Field fieldToDelete = (fieldRepository.findById(fieldKey.getGuid()));
        final UserDO user = authService.getCurrentUser();
        
        // first detach child, if any
        try {
            // findChild throws NoResultException when no field names this one as parent, which the
            // first catch treats as nothing to detach.
            final Field childField = fieldRepository.findChild(fieldKey.getGuid());
            childField.setParentField(null);
            // The child's own current version is passed, so the touch compares against the entity
            // just loaded.
            fieldRepository.touch(user, childField.getVersion(), childField);
        } catch (NoResultException e) {
            // no child, no problem
        } catch (VersionMismatchException e) {
            // ignored
        }
        
        // query all fieldValues, and delete them
        final Collection fieldValues = fieldValueHelper.getFieldValues(fieldToDelete);
        // The values and the FieldDO are captured before anything is removed, so the delete event
        // and the value loop see the field's full state.
        final FieldDO doomedDO = getFieldData(fieldToDelete);
        FieldEvent.notifyDelete(doomedDO);
        
        // remove child field relation ship beans for the field in focus
        final Collection childFieldRelationship = fieldValueRelationshipRepository.findByChildField(fieldKey.getGuid());
        // Relationships where this field is the child are removed first, then those where it is
        // the parent, so no relationship row keeps a reference to the field's values.
        for (final Iterator iterator = childFieldRelationship.iterator(); iterator.hasNext();) {
            final FieldValueRelationship childFieldRelationshipLocal = (FieldValueRelationship) iterator.next();
            fieldValueRelationshipRepository.remove(childFieldRelationshipLocal);
        }
        
        // remove parent field relationship bean for the field in focus
        final Collection parentFieldRelationship = fieldValueRelationshipRepository.findByParentField(fieldKey.getGuid());
        for (final Iterator iterator = parentFieldRelationship.iterator(); iterator.hasNext();) {
            final FieldValueRelationship parentFieldRelationshipLocal = (FieldValueRelationship) iterator.next();
            fieldValueRelationshipRepository.remove(parentFieldRelationshipLocal);
        }
        
        // remove field value one by one
        for (final Iterator iterator = fieldValues.iterator(); iterator.hasNext();) {
            final FieldValue fieldValueToRemove = (FieldValue) iterator.next();
            // Values are removed one by one from the collection gathered before the event.
            fieldValueRepository.remove(fieldValueToRemove);
        }
        
        // remove the field itself
        fieldToDelete.setParentField(null);
        // The parent link is cleared just before the row is deleted along with the current user.
        fieldRepository.delete(user, fieldToDelete);
        
        // remove required field mapping
        final Collection requiredFieldsBeans = transitionRequiredFieldRepository.findByFieldId(fieldKey.getGuid());
        // Required-in-transition rows are removed after the field itself, using its GUID.
        for (final Iterator requiredFieldsIterator = requiredFieldsBeans.iterator(); requiredFieldsIterator.hasNext();) {
            final TransitionRequiredField reqFieldBean = (TransitionRequiredField) requiredFieldsIterator.next();
            transitionRequiredFieldRepository.remove(reqFieldBean);
        }        
        
        // remove hidden field mapping
        final Collection hiddenFields = transitionHiddenFieldRepository.findByFieldId(fieldKey.getGuid());
        // Hidden-in-transition rows are removed last, in the same way.
        for (final Iterator hiddenFieldsIterator = hiddenFields.iterator(); hiddenFieldsIterator.hasNext();) {
            final TransitionHiddenField hiddenField = (TransitionHiddenField) hiddenFieldsIterator.next();
            transitionHiddenFieldRepository.remove(hiddenField);
        }     
    }

    /**
     * The folder is resolved first, which can throw NoSuchObjectException for an unknown folder. A
     * missing field is turned into NoSuchObjectException with "folderGuid/name" as its message.
     */
    public Field getField(FolderKey folderKey, String name) throws NoResultException, NoSuchObjectException {
        final Folder folder = (Folder) coreService.getFolderHandle(folderKey);
        
        try {
            return fieldRepository.findByFolderAndName(folder, name);
        } catch (NoResultException e) {
            throw new NoSuchObjectException(folderKey.getGuid() + "/" + name);
        }
    }

    public FieldDO getFieldData(FieldKey fieldKey) throws NoSuchObjectException {
        // Reads by key and converts through the processor's static helper; it never filters
        // values.
        return getFieldData(getField(fieldKey));
    }
    
    /**
     * Returns null when no field has this one as its parent, rather than throwing.
     */
    public FieldDO getChildFieldData(FieldKey fieldKey) throws NoSuchObjectException {
        try {
            return getFieldData(fieldRepository.findChild(fieldKey.getGuid()));
        } catch (NoResultException e) {
            return null;
        }
    }
    
    public Field getField(FieldKey fieldKey) throws NoSuchObjectException {
        // A plain id lookup. Callers here treat its NoSuchObjectException as a missing field.
        return fieldRepository.findById(fieldKey.getGuid());
    }
    
    /**
     * Returns the next available member name for the specified folder, given 
     * the specified root, and the specified number of custom columns available.
     * 
     * @param folderKey the ID of the folder
     * @param memberPrefix the root name of the member name
     * @param numMembers the number of available member names with the prefix
     * 
     * @return the lowest-numbered unused member name
     * @throws NoMoreFlexFieldsAvailableException if there is no more available
     */
    public String getNextAvailableMemberName(FolderKey folderKey, String memberPrefix, int numMembers)
    	throws NoMoreFlexFieldsAvailableException {
    
    	// The empty default is replaced by the query result unless the lookup throws, and that
    	// case throws too.
    	List<String> fieldList = Collections.EMPTY_LIST;
    	try {
    	    // The trailing "%" makes this a prefix match. For example, the prefix "flex" matches
    	    // "flex0" and "flex12", and any other member name starting with "flex".
    	    fieldList = fieldRepository.findByFolderIdWithMemberNames(folderKey.getGuid(), memberPrefix + "%");
    	} catch (NoSuchObjectException nsoe) {
    	    throw new NoMoreFlexFieldsAvailableException(folderKey, memberPrefix);
        }
    
    	// When the number of matched names has already reached numMembers, no slot is assumed free
    	// and the method throws before scanning.
    	if (fieldList.size() >= numMembers) {
            throw new NoMoreFlexFieldsAvailableException(folderKey, memberPrefix);
    	}
    
    	// This is not the most beautiful code in the world, but at least
    	// it keeps it simple.
    	Set memberNamesSet = new HashSet();
    	for (final Iterator iterator = fieldList.iterator(); iterator.hasNext();) {
    		final String currentField = (String) iterator.next();
    		memberNamesSet.add(currentField);
    	}
    
    	// Finds one that hasn't been used before
    	String memberName = null;
    	// Takes the lowest free suffix from 0 up to numMembers-1. For example, with flex0, flex1
    	// and flex3 used and numMembers 5, the result is "flex2".
    	for (int i = 0; i < numMembers; i++) {
    		String nextMemberName = memberPrefix + i;
    		if (!memberNamesSet.contains(nextMemberName)) {
    			memberName = nextMemberName;
    			break;
    		}
    	}
    
    	if (memberName != null) {
            return memberName;
        }

        // Reached only if every name from prefix0 to prefix(numMembers-1) is in the set despite
        // the size check above; the method logs the folder and prefix and then throws
        // SfSystemException.
        smLogger.error("Could not find an available memberName in the specified range, "
                + "although the field count"
                + "indicated that there should have been more. Folder ID: " + folderKey
                + " member name Prefix: " + memberPrefix + " Column count: " + numMembers);
        throw new SfSystemException();
    }
    
    public List<Field> getFieldList(FolderKey folderKey) throws NoSuchObjectException {
        // The folder lookup runs only so that an unknown folder throws NoSuchObjectException
        // before the query; its result is not used.
        coreService.getFolderHandle(folderKey);
        return fieldRepository.findByFolderId(folderKey.getGuid());
    }

    /**
     * If the target folder already has a field with the source's name, the source settings are
     * merged into it and saved through setFieldData with no hierarchy helper. Otherwise a new
     * field is created in the target from the source. In the create branch the caller's source
     * FieldDO is changed in place: its folder id becomes the target and its folder path is
     * cleared.
     */
    public void copyField(FieldDO sourceField, FolderKey targetFolderKey, 
            String parentFieldId)
        throws InvalidFieldValueException, FieldValueAlreadyExistsException,
            DisabledAndRequiredException, FieldValueRequiredException, InvalidDefaultFieldValueException,
                ObjectAlreadyExistsException,
            FieldValueLengthException, CannotDisableFieldException, 
            InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException {
        try {
            // getField throws NoSuchObjectException for an unknown folder or a missing field, and
            // both send control to the create branch.
            final Field targetField1 = getField(targetFolderKey, sourceField.getName());
            final FieldDO targetField = getFieldData(targetField1);
            setFieldData(getSynchronizedField(sourceField, targetField));
        } catch (NoSuchObjectException e) {
            try {
                sourceField.setFolderId(targetFolderKey);
                sourceField.setFolderPath(null);
                // The false flag builds a processor for a new field, with the caller's
                // parentFieldId as the new field's parent.
                FieldDataProcessor fieldDataProcessor = FieldDataProcessor.getFieldDataProcessor(
                    sourceField, parentFieldId, false);
                createFieldInternal(fieldDataProcessor);
            } catch (NoSuchObjectException e1) {
                throw new SfSystemException(e1);
            }
        } catch (VersionMismatchException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Keeps the target's current parent id and lets a processor built from the source copy its
     * settings into targetField. The same targetField object passed in is returned after the
     * change.
     */
    private FieldDO getSynchronizedField(FieldDO sourceField,
        FieldDO targetField) {
        String parentFieldId = null;
        if ((targetField.getParentField() != null) && (targetField.getParentField().key() != null)) {
            parentFieldId = targetField.getParentField().key().getGuid();
        }
        FieldDataProcessor fieldDataProcessor = FieldDataProcessor.getFieldDataProcessor(
            sourceField, parentFieldId, false);
        fieldDataProcessor.synchronizeField(targetField);
        return targetField;
    }
    
    /**
     * A fixed list of field names is treated as "customizable" and all others as "userdefined".
     * The list is rebuilt on every call and matched exactly and case-sensitively, so "Status"
     * yields "userdefined".
     */
    public String getFieldType(String fieldName) {
    	List customizableField = new ArrayList();
    	customizableField.add("status");
    	customizableField.add("category");
    	customizableField.add("group");
    	customizableField.add("customer");
    	customizableField.add("actualEffort");
    	customizableField.add("estimatedEffort");
    	customizableField.add("remainingEffort");
    	customizableField.add("planningFolder");
    	customizableField.add("team");
        customizableField.add("reportedInRelease");
        customizableField.add("resolvedInRelease");
        customizableField.add("autosumming");
    	customizableField.add("points");
    	customizableField.add("autoSummingPoints");
        customizableField.add("priority");
        customizableField.add("assignedTo");
    	if (customizableField.contains(fieldName)) {
    		return "customizable";
    	} else {
    		return "userdefined";
    	}
    }

    /**
     * Recursively update descendants
     * 
     * @param fieldDO
     * @param originalDO
     * @return
     * @throws InvalidFlagFieldHierarchyException
     */
    private List processFlagChangesToDescendants(FieldDO fieldDO, FieldDO originalDO)
        throws InvalidFlagFieldHierarchyException {
    	boolean changeIsDisabled = false;
    	boolean changeIsHiddenOnCreate = false;
    	boolean changeIsRequired = false;
    	List<FieldDO[]> fieldDOsList = new ArrayList<>();
    	
        // Each flag is compared on its own, so only the flags that actually changed are pushed
        // down to descendants.
        if (fieldDO.getIsDisabled() != originalDO.getIsDisabled()) {
            changeIsDisabled = true;
        }

        if (fieldDO.getIsHiddenOnCreate() != originalDO.getIsHiddenOnCreate()) {
        	changeIsHiddenOnCreate = true;
        }

        if (fieldDO.getIsRequired() != originalDO.getIsRequired()) {
            changeIsRequired = true;
        }

        // when changing field required property from false to true, delete respective entries 
        // in the transition_hiddenField table
        boolean isHiddenFieldsToDelete = false;

        // Only switching required from false to true clears hidden-in-transition rows, for this
        // field here and for each descendant later. Switching it off clears nothing.
        if (fieldDO.getIsRequired() && changeIsRequired) { 
        	isHiddenFieldsToDelete = true;
        }

        // When no flag changed nothing is written, and the returned list is empty.
        if (changeIsDisabled || changeIsRequired || changeIsHiddenOnCreate) {
        	if (isHiddenFieldsToDelete) {
        		// Hidden rows of the edited field itself are cleared before its descendants are
        		// visited.
        		transitionHelper.deleteTransitionHiddenField(fieldDO.key());
        	}
            // find descendants for field
            final FieldDO lastDescendantDO = getLastDescendant(fieldDO.key().getGuid());
            // if descenddnts found
            if (lastDescendantDO != null) {
                // set flags startng from last item, set all of them
            	setChangesToFieldDescendants(fieldDO.getName(), fieldDO.key().getGuid(), lastDescendantDO, 
            			fieldDO.getIsDisabled(), fieldDO.getIsHiddenOnCreate(), fieldDO.getIsRequired(),
            			changeIsDisabled, changeIsHiddenOnCreate, changeIsRequired, fieldDOsList, isHiddenFieldsToDelete);
            }
        }
        
        return fieldDOsList;
    }

    /**
     * Follows findChild repeatedly and returns the deepest field in the chain, or null when the
     * field has no child. For example, for A in A→B→C it returns C. Each step yields one Field, so
     * the hierarchy is treated as a single chain.
     */
    private FieldDO getLastDescendant(String fieldId) {
        FieldDO lastDescendantDO = null;
        Field child = null;
        String parentField = fieldId;
        try {
            while (parentField != null) {
                // NoResultException at any depth ends the walk, leaving child as the last field
                // found.
                child = fieldRepository.findChild(parentField);
                // the child becomes the next parent
                parentField = child.getId();
            }
        } catch (NoResultException e) {
            // nothing present
            parentField = null;
        } 
        if (child != null) {
            // Converted with the same static helper as other entity reads; the parent links on
            // this FieldDO drive the upward walk in setChangesToFieldDescendants.
            lastDescendantDO = getFieldData(child);
        }
        
        return lastDescendantDO;
    }
    
    /**
     * Starts at the deepest descendant and climbs through getParentField links on the FieldDOs,
     * stopping when it reaches fieldId. Only the flags marked as changed are copied to each
     * ancestor on the way. Each visited field adds one before/after pair, so the list runs from
     * deepest to nearest.
     */
    private void setChangesToFieldDescendants(String fieldName, String fieldId, FieldDO lastDescendantDO, 
    	boolean isDisabled, boolean isHiddenOnCreate, boolean isRequired, boolean changeIsDisabled, boolean changeIsHiddenOnCreate, 
    		boolean changeIsRequired, List<FieldDO[]> fieldDOsList, boolean isHiddenFieldsToDelete)
            throws InvalidFlagFieldHierarchyException {
        // Reaching the edited field ends the recursion; the edited field is never touched or
        // listed here.
        if (lastDescendantDO.key().getGuid().equals(fieldId)) {
            return;
        }

        // Set new values to the last descendant
        final FieldDO[] fieldDOs = new FieldDO[2];
        fieldDOs[0] = lastDescendantDO;
        try {
            final Field child = getField(lastDescendantDO.key());
            
            // if flag changed
            if (changeIsDisabled) {
            	child.setIsDisabled(isDisabled);
            }
            if (changeIsHiddenOnCreate) {
            	child.setIsHiddenOnCreate(isHiddenOnCreate);
            }
            if (changeIsRequired) {
            	child.setIsRequired(isRequired);
            }
            // Passes the entity's own version, and the current user is recorded on every
            // descendant that is updated.
            fieldRepository.touch(authService.getCurrentUser(), child.getVersion(), child);
            final FieldDO updatedDO = getFieldData(child);
            fieldDOs[1] = updatedDO;
            // The pair holds the state before and after, which is later used for that descendant's
            // update event.
            fieldDOsList.add(fieldDOs);
            
            if (isHiddenFieldsToDelete) {
                // Matches the clearing done for the edited field when required is switched on.
                transitionHelper.deleteTransitionHiddenField(new FieldKey(child.getId()));
            }
            
            // continue upwards with the parent
            setChangesToFieldDescendants(fieldName,  fieldId, lastDescendantDO.getParentField(), 
            		isDisabled,  isHiddenOnCreate,  isRequired,  changeIsDisabled, changeIsHiddenOnCreate, 
            			changeIsRequired, fieldDOsList, isHiddenFieldsToDelete);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
		} catch (VersionMismatchException e) {
            throw new SfSystemException(e);
		}
    }


    /**
	 * Checks whether this field has a parent or a child field.
	 * 
	 * @param fieldDO
	 * @return
	 */
	public boolean fieldBelongsToFieldHierarchyBlock(FieldDO fieldDO) {
		// A parent is read from the FieldDO, while a child is looked up in the repository. A field
		// counts as part of a hierarchy if either one exists.
		boolean block = false;
        if (fieldDO.getParentField() != null) {
            block = true;
        } else {
	        try {
	            fieldRepository.findChild(fieldDO.key().getGuid());
	            block = true;
	        } catch (NoResultException e) {
	            // nothing present
	        }
        }
		return block;
	}
    
	/**
	 * create list of strings on descendans for given field id
	 * 
	 * @param fieldId
	 * @return
	 */
    public List<String> getFieldDescendants(String fieldId) {
		// Returns the GUIDs below fieldId, nearest first. For example, A in A→B→C gives [B, C],
		// and a field with no child gives an empty list.
		List<String> fieldDescendants = new ArrayList<>();
        Field child = null;
        String parentField = fieldId;
        
        while (parentField != null) {
	        try {
	            child = fieldRepository.findChild(parentField);
	            fieldDescendants.add(child.getId());
	            // the child becomes the next parent
	            parentField = child.getId();
	        } catch (NoResultException e) {
	            // nothing present
	            parentField = null;
	        }
        }
		return fieldDescendants;
	}

	public Field create(Folder folder, String name, String memberName, FieldDisplayType fieldDisplayType,
        int fieldSize, int fieldLines, String valueType, boolean required, boolean disabled, boolean hiddenOnCreate,
        String userFilter, UserDO createdBy, String helpText, FieldKey parentField, String pattern) {
	    
	    // A direct pass-through to the repository. None of the processor checks or layout and
	    // event steps run, so callers must do them.
	    return fieldRepository.create(folder, name, memberName, fieldDisplayType, 
	             fieldSize, fieldLines, valueType, required, disabled, hiddenOnCreate,
	             userFilter, createdBy, helpText, parentField, pattern);
	}

	/**
	 * Finding a field throws ObjectAlreadyExistsException from inside the try. That exception is
	 * not caught by the catches below, so it reaches the caller. When no field exists, a folder
	 * layout with the same name also counts as taken. An unknown folder becomes SfSystemException.
	 */
	public void assertFieldDoesNotExist(FolderKey folderKey, String name) throws ObjectAlreadyExistsException {
		try {
			final Folder folder = (Folder) coreService.getFolderHandle(folderKey);
	        fieldRepository.findByFolderAndName(folder, name);
	        throw new ObjectAlreadyExistsException(name);
	    } catch (NoResultException e) {
	        final Collection folderLayouts = folderLayoutRepository.findFolderLayoutByFolderAndName(folderKey.getGuid(), name);

	        // to check if the name is already used for folderLayout
	        if (folderLayouts != null && folderLayouts.size() > 0) {
	            throw new ObjectAlreadyExistsException(name);
	        }
	    } catch (NoSuchObjectException e) {
	        throw new SfSystemException(e);
	    }
	}

	/**
	 * Returns nothing and only checks. FieldColumnNameAlreadyUsedException is not declared, so it
	 * is unchecked; it is thrown when a field in the folder already uses memberName. A null or
	 * unused memberName passes quietly.
	 */
	public void findByFolderAndMemberName(FolderKey folderKey, String memberName) throws NoResultException {
		if (memberName != null) {
			try {
				final Folder folder = (Folder) coreService.getFolderHandle(folderKey);
				fieldRepository.findByFolderAndMemberName(folder, memberName);
	            throw new FieldColumnNameAlreadyUsedException(folderKey, memberName);
			} catch (NoResultException e) {
				// do Nothing
			} catch (NoSuchObjectException e) {
				throw new SfSystemException(e);
			}
	    }
	}

	/**
	 * Check if a field is already present inside a given folder
	 * @param fieldName
	 * @param folder
	 * @return
	 */
	public boolean doesFieldExistInFolder(String fieldName, final Folder folder) {
		// Answers by exception: a found row means true and NoResultException means false.
		try {
	        fieldRepository.findByFolderAndName(folder, fieldName);
	        return true;
	    } catch (NoResultException e) {
	        return false;
	    }
	}
	
	/**
	 * Adds one row per role id without clearing existing ones, so callers that replace the list
	 * delete first, as processAssignedToFieldFilterValues does.
	 */
	public void setFieldRoles(String fieldId, List<String> selectedRoleIds) {
		for (String selectedRoleId : selectedRoleIds) {
			fieldRoleFilterRepo.create(fieldId, selectedRoleId);
		}
	}
	
	public List<String> getFilteredFieldRoles(FieldDO fieldDO) {
		// Looks up the role ids by the field's GUID; the rest of the FieldDO is not used.
		return fieldRoleFilterRepo.findByFieldId(fieldDO.getId().getGuid());
	}
	
	public void deleteFieldRoles(String fieldId) {
		// Removes every role row of the field in one repository call.
		fieldRoleFilterRepo.deleteFieldRoles(fieldId);
	}

	public Set<String> getStandardFields(FolderKey folderKey) throws NoSuchObjectException {
		// Returns the names of fields that are not deleted, not disabled and have no member name.
		FieldDO fields[] = getAllFields(folderKey, null);
		HashSet<String> fieldNames = new HashSet();
		
		for (FieldDO field : fields) {
			if (!field.getDeleted() && !field.getIsDisabled() && field.getMemberName() == null) {
				fieldNames.add(field.getName());
			}
		}

		return fieldNames;
	}

	/**
	 * Get number of flex fields for the display type, and return wheter we can create a new field.
	 * @param folderKey
	 * @param displayType
	 * @return
	 * @throws NoMoreFlexFieldsAvailableException 
	 */
	public boolean canCreateFlexField(FolderKey folderKey, String displayType) throws NoMoreFlexFieldsAvailableException {
	    // Never returns false. It returns true, or throws when the folder already holds 30 or more
	    // fields of this display type; the exception carries the display type in lower case.
	    int fieldCount = fieldRepository.findFieldsCountByFolderIdAndDisplayType(folderKey.getGuid(), displayType);
        if (fieldCount >= 30) {
            throw new NoMoreFlexFieldsAvailableException(folderKey, displayType.toLowerCase());
        }
        
        return true;
	}

	/**
	 * Get field names by folder and display type
	 * @param folderKey
	 * @param displayType
	 * @return
	 */
	public Set<String> getFieldNamesByFolderIdAndDisplayType(FolderKey folderKey, String displayType) {
	    // The set removes duplicate names that the repository list may hold.
	    final List<String> fieldNameList = fieldRepository.findFieldNamesByFolderIdAndDisplayType(folderKey.getGuid(), displayType);
		
		Set fieldNames = new HashSet();
		for (String fieldName : fieldNameList) {
			fieldNames.add(fieldName);
		}
		
		return fieldNames;
	}

	/**
     * Create status field
     * 
     * @param projectPath
     * @param folderPath
     * @param fieldName
     * @param statusValues
     * @param statusValueClasses
     * @param defaultValue
     * @param defaultValueClass
     */
	public void createStatusField(ProjectPath projectPath, String folderPath, String fieldName, String[] statusValues, 
	        String[] statusValueClasses, String defaultValue, String defaultValueClass) {
        // Resolves the folder by project and folder path, then creates a required, enabled String
        // dropdown with value classes, no member name and no help text. The folder key is always
        // built as a DocumentFolderKey. Every checked failure comes back wrapped in
        // SfSystemException, so this method declares none.
        try {
            Folder folder = coreService.findByPath(projectPath.getPathString(), folderPath);
            createDropdownWithClassField(new DocumentFolderKey(folder.getId()), fieldName, 
                null, "String", true, false, false,statusValues, 
                statusValueClasses, defaultValue, defaultValueClass, null);
        } catch (FieldValueAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidFieldValueException e) {
            throw new SfSystemException(e);
        } catch (DisabledAndRequiredException e) {
            throw new SfSystemException(e);
        } catch (InvalidDefaultFieldValueException e) {
            throw new SfSystemException(e);
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (FieldValueRequiredException e) {
            throw new SfSystemException(e);
        } catch (CannotDisableFieldException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (HiddenAndRequiredException e) {
            throw new SfSystemException(e);
        }
	}
}
