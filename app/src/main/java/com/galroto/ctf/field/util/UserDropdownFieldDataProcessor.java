/*
 * Configures a dropdown whose choices are users, not stored values, so it keeps a user filter and
 * a list of role filter strings in place of value arrays. It reuses the parent's createField flow
 * but overrides two steps: createFieldValues creates nothing, and createFieldRoleFilters stores
 * the role filters on the new field. The value, default-value and member-name checks are switched
 * off, and the check that remains is assertUserFilter, which accepts exactly two filter names.
 * setFieldDataProcessor and synchronizeFieldSpecific move the filter and the role list between
 * this object and a FieldDO.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserKey;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This class implements field specific logic that pertains to
 * userdropdown fields.
 */
public class UserDropdownFieldDataProcessor extends MultiValuesFieldDataProcessor {

    /**
     * Role filter strings handed to setFieldRoles when the field is created; the list is empty
     * after initialize and is replaced by the FieldDO's list on load.
     */
    private List<String> fieldRoleFilters;

    /**
     * Default Constructor:
     */
    protected UserDropdownFieldDataProcessor() {
        /** EMPTY - end default constructor */
    }

    /**
     * Constructor:
     */
    public UserDropdownFieldDataProcessor(
        FolderKey folderKey, String name, String memberName,
        int fieldSize, String valueType,
        boolean isRequired, boolean isDisabled,
        boolean isHiddenOnCreate,
        String userFilter, UserKey[] defaultValues,
        String helpText) {
        // This calls the 12-argument initialize below, not the parent's version, so mValues and
        // mDefaultValues are not filled here.
        initialize(folderKey, name, memberName, getDisplayType(),
                   fieldSize, valueType, isRequired, isDisabled,
                   isHiddenOnCreate, userFilter, defaultValues, helpText);
    }

    /**
     * Initialize the field data processor
     */
    protected void initialize(
        FolderKey folderKey,
        String name,
        String memberName, FieldDisplayType fieldDisplayType,
        int fieldSize,
        String valueType,
        boolean isRequired, boolean isDisabled,
        boolean isHiddenOnCreate, String userFilter,
        UserKey[] defaultValues, String helpText) {
        // Goes to the base initialize with the line count fixed at 1 and fieldSize as the size.
        super.initialize(folderKey, name, memberName, getDisplayType(), 1,
                         fieldSize, valueType, isRequired,
                         isDisabled, isHiddenOnCreate, helpText, null);
        // The parent's createField passes this filter to FieldHelperBean.create, and
        // assertUserFilter checks it.
        mUserFilter = userFilter;
        // Starting with an empty list means a newly built processor passes an empty list, not
        // null, to setFieldRoles.
        fieldRoleFilters = new ArrayList<String>();
    }

    /**
     * @see FieldDataProcessor#getDisplayType
     */
    public FieldDisplayType getDisplayType() {
        return FieldDisplayType.DROPDOWN;
    }

    /**
     * @see FieldDataProcessor#setFieldDataProcessor
     */
    public void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        // The base load reads values from the FieldDO; the lines below then force size 1 and copy
        // the user filter and role list, which needs a non-null field.
        super.setFieldDataProcessor(field, parentFieldId, sameField);
        mFieldDisplayType = getDisplayType();
        mFieldSize = 1;
        mUserFilter = field.getUserFilter();
        fieldRoleFilters = field.getFieldRoleFilters();
    }

    /**
     * @see FieldDataProcessor#synchronizeFieldSpecific
     */
    public void synchronizeFieldSpecific(FieldDO destField) {
        destField.setUserFilter(mUserFilter);
        destField.setFieldRoleFilters(fieldRoleFilters);
    }

    /**
     * Make sure that the user filter is valid
     */
    public void assertUserFilter() throws InvalidFieldUserFilterException {
        // The match is exact; a null filter fails both comparisons and throws, and so does any
        // other string.
        if (!("user_edit_permission".equals(mUserFilter))
            && !("user_roles".equals(mUserFilter))) {
            throw new InvalidFieldUserFilterException(mFolderKey, mName);
        }
    }

    /**
     * No length, disable or hierarchy checks apply to user fields.
     */
    public void verifySpecific()
        throws
            FieldValueLengthException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException {
        // EMPTY - no additional validation needed for user field type
    }

    /**
     * Values are not validated for user fields
     * @see MultiValuesFieldDataProcessor#assertValidValues
     */
    public void assertValidValues()
        throws InvalidFieldValueException, FieldValueRequiredException {
        // EMPTY - don't need to validate values
    }

    /**
     * Default values are not validated for user fields
     * @see MultiValuesFieldDataProcessor#assertValidDefaultValues
     */
    public void assertValidDefaultValues()
        throws InvalidDefaultFieldValueException {
        // EMPTY - don't need to validate default values
    }

    /**
     * Member names are not validated for user fields
     * @see MultiValuesFieldDataProcessor#assertMemberNameDoesNotExist
     */
    public void assertMemberNameDoesNotExist() {
        // EMPTY - don't need to validate member names
    }

    /**
     * @see MultiValuesFieldDataProcessor#createFieldValues
     */
    protected void
        createFieldValues(
            com.galroto.ctf.field.model.Field field)
        throws FieldValueAlreadyExistsException, NoSuchObjectException {
        // EMPTY - don't need to create field values
    }

    /**
     * The parent's createField calls this after createFieldValues and before releasing its own
     * bean; this method takes a separate FieldHelperBean and releases it in its own finally block.
     */
    @Override
    protected void createFieldRoleFilters(
        com.galroto.ctf.field.model.Field field) {
        FieldHelperBean fieldHelperBean;
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class, new Annotation[0]);
        fieldHelperBean = instance.get();
        try {
            fieldHelperBean.setFieldRoles(field.getId(), fieldRoleFilters);
        } finally {
            instance.destroy(fieldHelperBean);
        }
    }
}
