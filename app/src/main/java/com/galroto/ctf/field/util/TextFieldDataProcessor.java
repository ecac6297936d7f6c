/*
 * Holds the settings of a text field, which carries one default string instead of a list of
 * values, and turns them into a stored field. The public constructor or setFieldDataProcessor
 * fills the inherited settings plus mDefaultTextValue. assertValidDefaultValues checks that
 * default against the required flag, and verifySpecific checks it against the configured maximum
 * text length. createField then builds the field through a container-provided FieldHelperBean and
 * puts the default on it, while synchronizeFieldSpecific and retrieveAndCopyFieldValues move that
 * default onto a FieldDO.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;

import java.lang.annotation.Annotation;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This class implements field specific logic that pertains to
 * text fields
 */
public class TextFieldDataProcessor extends FieldDataProcessor {

    /** The default text value */
    protected String mDefaultTextValue;

    /**
     * Leaves mDefaultTextValue null; setFieldDataProcessor is the path that fills it for an object
     * built this way.
     */
    protected TextFieldDataProcessor() {
        /* EMPTY - end */
    }

    /**
     * Constructor:
     */
    public TextFieldDataProcessor(
        FolderKey folderKey, String name,
        String memberName, int fieldSize,
        int fieldLines, String valueType,
        boolean isRequired, boolean isDisabled,
        boolean isHiddenOnCreate,
        String defaultValue,
        String helpText, String pattern) {
        // The base initialize takes no default value, so the default is stored separately on the
        // next line.
        initialize(folderKey, name, memberName, getDisplayType(),
                   fieldLines, fieldSize, valueType, isRequired,
                   isDisabled, isHiddenOnCreate,
                   helpText, pattern);
        mDefaultTextValue = defaultValue;
    }

    /**
     * @see FieldDataProcessor#assertValidDefaultValues
     */
    public void assertValidDefaultValues()
        throws InvalidDefaultFieldValueException {
        // if isRequired, make sure that it has a default value
        if (mRequired && StringUtil.isEmpty(mDefaultTextValue)) {
            // A required text field needs a non-empty default; unlike the multi-value version,
            // this override does not call the base class check first.
            throw
                new InvalidDefaultFieldValueException(mFolderKey, mName);
        }
    }

    /**
     * @see FieldDataProcessor#getDisplayType
     */
    public FieldDisplayType getDisplayType() {
        return FieldDisplayType.TEXT;
    }

    /**
     * @see FieldDataProcessor#setFieldDataProcessor
     */
    public void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        super.setFieldDataProcessor(field, parentFieldId, sameField);
        // This dereferences field directly, so the caller must pass a non-null FieldDO.
        mDefaultTextValue = field.getDefaultTextValue();
    }

    /**
     * @see FieldDataProcessor#createField
     */
    public com.galroto.ctf.field.model.Field createField()
        throws FieldValueAlreadyExistsException, NoSuchObjectException {
        // Lookup the folder.
        Folder folder = (Folder) ServiceUtil.getCoreService().getFolderHandle(mFolderKey);
        UserDO createdBy = ServiceUtil.getAuthenticationService().getCreatedByUser();

        // Create the field.
        FieldHelperBean fieldHelperBean;
        // The bean comes from CDI for this call only and is released in the finally block below,
        // even if create throws.
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class, new Annotation[0]);
        fieldHelperBean = instance.get();
        com.galroto.ctf.field.model.Field field;
        try {
            // Text fields pass null for the user filter and for the parent field key, because they
            // have no user list and no value hierarchy; mPattern is passed through unchanged.
            field =
                fieldHelperBean.create(
                    folder, mName, mMemberName, mFieldDisplayType,
                    mFieldSize, mFieldLines, mValueType,
                    mRequired, mDisabled,
                    mHiddenOnCreate, null,
                    createdBy, mHelpText,
                    null,
                    mPattern);

            // The default is set on the created model object after creation; no field values are
            // created for a text field.
            field.setDefaultTextValue(mDefaultTextValue);
        } finally {
            instance.destroy(fieldHelperBean);
        }

        return field;
    }

    /**
     * Compares the default's length with the configured limit; a null default skips the check.
     * With a limit of 100, a 101-character default throws and a 100-character default passes.
     */
    public void verifySpecific()
        throws
            FieldValueLengthException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException {
        // Make sure default text value is not too long
        if (mDefaultTextValue != null
            && mDefaultTextValue.length()
            > SfConfiguration.getConfiguration().getTextFlexFieldMaxLength()) {
            throw new
                FieldValueLengthException(mName,
                                          SfConfiguration.getConfiguration().getTextFlexFieldMaxLength());
        }
    }

    public void synchronizeFieldSpecific(FieldDO destField) {
        // Copying the default and clearing the value list leaves the FieldDO describing a text
        // field only.
        destField.setDefaultTextValue(mDefaultTextValue);
        destField.setFieldValues(null);
    }

    /**
     * Static method to get the list of field values.
     * @param fieldDO the FieldDO object.
     */
    public static void retrieveAndCopyFieldValues(FieldDO fieldDO) {
        // Turns a null default into an empty string so later readers get a non-null value; any
        // existing string, including an empty one, is left as it is.
        if (fieldDO.getDefaultTextValue() == null) {
            fieldDO.setDefaultTextValue("");
        }
    }
}
