package com.galroto.ctf.field.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.ejb.impl.FieldValueRelationshipHelperBean;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelperForClonedField;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This class implements common field specific logic that pertains to
 * fields with multiple values (i.e. item) namely,
 * dropdownlist, userdropdownlist, and multiselect fields.
 */
public abstract class MultiValuesFieldDataProcessor extends
    FieldDataProcessor {

    /** The values for a dropdownlist's or multiselect's field */
    protected String[] mValues;

    /** The default values for a dropdownlist's or multiselect's field */
    protected String[] mDefaultValues;

    /** The user filter of the field, e.g. "user_edit_permission" or "user_roles" */
    protected String mUserFilter;

    /** Field Value ids correspond to the values */
    protected String[] mSourceFieldValueIds;

    /** The helper for parent and child hierarchical relationships between field values */
    protected FieldValueHierarchyHelper mFieldValueHierarchyHelper;

    /**
     * Default Constructor:
     */
    protected MultiValuesFieldDataProcessor() {
        /** EMPTY - end default constructor */
    }

    /**
     * The display type passed up always comes from the subclass's getDisplayType(), and the field
     * size is fixed at 1. A null hierarchy helper means the field has no parent field.
     */
    protected void initialize(
        FolderKey folderKey, String name, String memberName,
        FieldDisplayType fieldDisplayType, int fieldLines,
        String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate,
        String[] values, String[] defaultValues,
        String helpText, FieldValueHierarchyHelper fieldValueHierarchyHelper) {
        super.initialize(folderKey, name, memberName, getDisplayType(),
                         fieldLines, 1, valueType, isRequired, isDisabled,
                         isHiddenOnCreate, helpText, null);
        mValues = values;
        mDefaultValues = defaultValues;
        // Initialize null arrays
        if (mValues == null) {
            // Null arrays become empty so later loops over values and default values never need a
            // null check.
            mValues = new String[0];
        }
        if (mDefaultValues == null) {
            mDefaultValues = new String[0];
        }
        mFieldValueHierarchyHelper = fieldValueHierarchyHelper;
    }

    protected FieldValueHierarchyHelper getFieldValueHierarchyHelper() {
        return mFieldValueHierarchyHelper;
    }

    /**
     * Make sure that individual default values are not equal
     * @throws InvalidDefaultFieldValueException the default values are invalid
     */
    public void assertValidDefaultValues() throws InvalidDefaultFieldValueException {
        super.assertValidDefaultValues();
        // Despite the helper's name, a non-null result is a repeated default value: {"a", "b",
        // "a"} yields "a" and the defaults are rejected.
        String uniqueDefaultValue = (String) uniqueValuesInArray(mDefaultValues);
        if (uniqueDefaultValue != null) {
            throw new InvalidDefaultFieldValueException(mFolderKey, mName);
        }
    }

    /**
     * Make sure that there are no values which are same.
     * This is used while the admin tries to add two same field values.
     * For example: if the admin tries to add "none" value to a field,
     * and if a "none" value already exists in that field, then an exception will be thrown.
     * @return the first value that occurs more than once, or null if all values are distinct.
     */
    protected Object uniqueValuesInArray(Object[] values) {
        // A null array counts as having no duplicates. Entries are compared with equals, so "None"
        // and "none" are distinct, while two null entries count as a repeat.
        if (values != null) {
            HashSet valueSet = new HashSet();
            for (int i = 0; i < values.length; ++i) {
                Object thisValue = values[i];
                // Stops at the first repeat, so only that value is reported.
                if (valueSet.contains(thisValue)) {
                    return thisValue;
                }
                valueSet.add(thisValue);
            }
        }
        return null;
    }

    /**
     * Make sure that individual default values are members of values.
     * If any default value is empty or is not matched by a member of values that
     * throws an InvalidDefaultFieldValueException.
     * @throws InvalidDefaultFieldValueException the default values are invalid
     */
    protected void assertDefaultValuesInValues() throws
        InvalidDefaultFieldValueException {
        // The match is exact string equality against the current values. An empty default is
        // rejected even when it appears among the values, and an empty default array passes.
        super.assertDefaultValuesInValues();

        // Build set of values
        HashSet valuesSet = new HashSet();
        for (int i = 0; i < mValues.length; ++i) {
            String value = mValues[i];
            valuesSet.add(value);
        }

        // Make sure that each default value is in the set
        for (int i = 0; i < mDefaultValues.length; ++i) {
            String value = mDefaultValues[i];
            if (StringUtil.isEmpty(value) || !valuesSet.contains(value)) {
                throw new
                    InvalidDefaultFieldValueException(mFolderKey, mName);
            }
        }
    }

    /**
     * @see FieldDataProcessor#assertValidValues
     */
    public void assertValidValues()
        throws InvalidFieldValueException, FieldValueRequiredException {
        super.assertValidValues();

        // Make sure that individual values are not empty, null or equals to "---" (null option to force select)
        for (int i = 0; i < mValues.length; ++i) {
            String value = mValues[i];
            // Blank entries are rejected one by one before the duplicate check, so {"", ""}
            // reports the empty value, not a duplicate.
            if (StringUtil.isEmpty(value) || value.equals("---")) {
                throw new InvalidFieldValueException(mName, value);
            }
        }

        // Example: {"low", "high", "low"} fails with "low".
        String uniqueValue = (String) uniqueValuesInArray(mValues);
        if (uniqueValue != null) {
            throw new InvalidFieldValueException(mName, uniqueValue);
        }

        // Make sure all values are in the hierarchy (unless we're cloning the hierarchy)
        if (mFieldValueHierarchyHelper != null && !(mFieldValueHierarchyHelper instanceof FieldValueHierarchyHelperForClonedField)) {
            // Every parent key in the hierarchy must be a value of the parent field, and every
            // child string must be one of this field's values. The first mismatch throws.
            Set<FieldValueKey> allFVK = new HashSet<FieldValueKey>();
            for (FieldValueDO fv : mFieldValueHierarchyHelper.getParentField().getFieldValues()) {
                allFVK.add(fv.key());
            }
            Set<String> allValues = new HashSet<String>(Arrays.asList(mValues));

            for (Map.Entry<FieldValueKey, List<String>> entry: mFieldValueHierarchyHelper.allRelationships()) {
                if (!allFVK.contains(entry.getKey())) {
                    // The error reports the parent value's GUID under "hierarchy field", not under
                    // this field's name.
                    throw new InvalidFieldValueException("hierarchy field", entry.getKey().getGuid());
                }

                for (String fv: entry.getValue()) {
                    if (!allValues.contains(fv)) {
                        throw new InvalidFieldValueException("hierarchy field value", fv);
                    }
                }
            }
        }
    }

    /**
     * @see FieldDataProcessor#createField
     */
    public com.galroto.ctf.field.model.Field createField()
        throws FieldValueAlreadyExistsException, NoSuchObjectException {
        // Lookup the folder.
        Folder folder = (Folder) ServiceUtil.getCoreService().getFolderHandle(mFolderKey);
        UserDO createdByUser = ServiceUtil.getAuthenticationService().getCreatedByUser();

        // Create the field.
        FieldHelperBean fieldHelperBean;
        // The bean instance is destroyed in the finally block, so it is released even when
        // creation or value creation throws.
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class, new Annotation[0]);
        fieldHelperBean = instance.get();
        com.galroto.ctf.field.model.Field field;
        try {
            // The parent field key is passed only when a hierarchy helper is set.
            field =
                fieldHelperBean.create(
                    folder, mName, mMemberName,
                    mFieldDisplayType, mFieldSize,
                    mFieldLines,
                    mValueType,
                    mRequired, mDisabled,
                    mHiddenOnCreate,
                    mUserFilter,
                    createdByUser, mHelpText,
                    mFieldValueHierarchyHelper != null ?
                        mFieldValueHierarchyHelper.getParentField().key() : null,
                    mPattern);

            // Create the field values.
            createFieldValues(field);
            // Runs after the values are created and while the field bean is still held. This base
            // class does nothing here.
            createFieldRoleFilters(field);
        } finally {
            instance.destroy(fieldHelperBean);
        }

        return field;
    }

    /**
     * A no-op hook; UserDropdownFieldDataProcessor overrides it to store role filters.
     */
    protected void createFieldRoleFilters(
        com.galroto.ctf.field.model.Field field) {
    }

    /**
     * Performs creation of the field values as part of createField().
     *
     * @param field the new Field
     * @throws FieldValueAlreadyExistsException the field value already exists
     * @throws NoSuchObjectException
     *     the parentField field value doesn't exist
     */
    protected void createFieldValues(com.galroto.ctf.field.model.Field field)
        throws
            FieldValueAlreadyExistsException, NoSuchObjectException {
        // Build set of default values
        HashSet defaultValueSet = new HashSet();
        // A value is marked default when its string equals any default value.
        for (int i = 0; i < mDefaultValues.length; ++i) {
            String value = mDefaultValues[i];
            defaultValueSet.add(value);
        }

        // Create the field values.
        FieldValueHelperBean fieldValueHelperBean;
        Instance<FieldValueHelperBean> instance = CDI.current().select(FieldValueHelperBean.class, new Annotation[0]);
        fieldValueHelperBean = instance.get();
        try {
            for (int i = 0; i < mValues.length; ++i) {
                String value = mValues[i];
                // Display order is 1-based in array order: {"a", "b"} gives "a" order 1 and "b"
                // order 2.
                fieldValueHelperBean.createFieldValue(new FieldKey(field.getId()), value, null, i + 1,
                                                      defaultValueSet.contains(value));
            }
        } finally {
            instance.destroy(fieldValueHelperBean);
        }
    }

    /**
     * @see FieldDataProcessor#setFieldDataProcessor
     */
    protected void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        // With a null field, the arrays and hierarchy helper keep their previous contents.
        super.setFieldDataProcessor(field, parentFieldId, sameField);
        if (field != null) {
            // Build values and default values arrays
            List values = new ArrayList();
            List<String> fieldValueIds = new ArrayList<String>();
            List defaultValues = new ArrayList();
            FieldValueDO[] fieldValues = field.getFieldValues();
            for (int i = 0; i < fieldValues.length; ++i) {
                FieldValueDO fieldValue = fieldValues[i];
                values.add(fieldValue.getValue());
                if (fieldValue.getId() != null) {
                    // mSourceFieldValueIds runs parallel to mValues, index for index. It holds
                    // null where a value has no id yet.
                    fieldValueIds.add(fieldValue.key().getGuid());
                } else {
                    fieldValueIds.add(null);
                }
                if (fieldValue.getIsDefault()) {
                    defaultValues.add(fieldValue.getValue());
                }
            }
            // This replaces the arrays set by initialize. Defaults keep the order of the stored
            // values.
            mValues = (String[]) values.toArray(new String[0]);
            mDefaultValues = (String[]) defaultValues.toArray(new String[0]);
            mSourceFieldValueIds = fieldValueIds.toArray(new String[0]);

            FieldValueHelperBean fieldValueHelperBean;
            Instance<FieldValueHelperBean> instance = CDI.current().select(FieldValueHelperBean.class, new Annotation[0]);
            fieldValueHelperBean = instance.get();

            FieldValueRelationshipHelperBean fieldValueRelationshipHelperBean;
            Instance<FieldValueRelationshipHelperBean> instance2 = CDI.current().select(FieldValueRelationshipHelperBean.class, new Annotation[0]);
            fieldValueRelationshipHelperBean = instance2.get();
            try {
                // Clone/push the value hierarchy into this field (create or add relationships)
                if (!sameField && field.getParentField() != null) {
                    try {
                        mFieldValueHierarchyHelper = new FieldValueHierarchyHelperForClonedField(parentFieldId, field.getFolderId(), mFolderKey);

                        Collection<FieldValueRelationshipDO> allRelationships = fieldValueRelationshipHelperBean.getAllFieldRelationshipsByChild(field.key());
                        for (FieldValueRelationshipDO fvrd: allRelationships) {
                            String value = fieldValueHelperBean.getFieldValueString(fvrd.getChild().key());
                            ((FieldValueHierarchyHelperForClonedField)mFieldValueHierarchyHelper).addRelationship(fvrd.getParent().key(), value);
                        }
                    } catch (NoSuchObjectException e) {
                        // Wrapped as an unchecked exception because this method declares no
                        // checked exceptions.
                        throw new SfSystemException(e);
                    }
                } else if (field.getParentField() != null) {
                    // We don't need to clone the hierarchy
                    mFieldValueHierarchyHelper = new FieldValueHierarchyHelper(field.getParentField());
                }
            } finally {
                instance.destroy(fieldValueHelperBean);
                instance2.destroy(fieldValueRelationshipHelperBean);
            }
        }
    }
}
