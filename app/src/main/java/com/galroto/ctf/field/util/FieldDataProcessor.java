package com.galroto.ctf.field.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.ejb.impl.FieldHelperBean;
import com.galroto.ctf.field.model.Field;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * Base class for field processors, one subclass per FieldDisplayType. It holds the properties
 * common to every field type, and getFieldDataProcessor acts as its factory. Subclasses supply
 * creation, type-specific verification and type-specific synchronization.
 */
public abstract class FieldDataProcessor {
    /**
     * Equals the minimum size that initialize enforces, so passing it gives the smallest allowed
     * size.
     */
    protected static final int SIZE_NOT_SPECIFIED = 1;

    /**
     * Equals the minimum line count that initialize enforces.
     */
    protected static final int LINES_NOT_SPECIFIED = 1;

    /** The folder in which the field being created will reside. */
    protected FolderKey mFolderKey;

    /** The name of the field being created. */
    protected String mName;

    /** The member name this field maps to. */
    protected String mMemberName;

    /** The display type of the field to create. */
    protected FieldDisplayType mFieldDisplayType;

    /** The display size of the new field on screen. */
    protected int mFieldSize;

    /** The number of lines the new field should display on screen. */
    protected int mFieldLines;

    /** The type of value the field stores. */
    protected String mValueType;

    /** Whether or not the field is required. */
    protected boolean mRequired;

    /** Whether or not the field is disabled. */
    protected boolean mDisabled;

    /**
     * Whether or not the field is hidden when an item in the folder is
     * created.
     */
    protected boolean mHiddenOnCreate;

    /** A string containing instructions to users about the field. */
    protected String mHelpText;

    /** the regular expression by which the field is controlled. */
    protected String mPattern;

    protected FieldDataProcessor() {
    }

    /**
     * Stores the common properties and normalizes them on the way in. Line count and size are
     * raised to at least 1, and help text over 1500 characters is cut. Data loaded from a FieldDO
     * also passes through here, so stored values get the same normalization.
     */
    protected void initialize(FolderKey folderKey, String name, String memberName,
            FieldDisplayType fieldDisplayType, int fieldLines, int fieldSize, String valueType,
            boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate, String helpText,
            String pattern) {
        mFolderKey = folderKey;
        mName = name;
        mMemberName = memberName;
        mFieldDisplayType = fieldDisplayType;

        // Zero or negative line counts become 1. For example, -3 is stored as 1.
        mFieldLines = fieldLines;
        // fix any bogus line numbers
        if (mFieldLines < 1) {
            mFieldLines = 1;
        }

        // Zero or negative sizes become 1, the same as lines.
        mFieldSize = fieldSize;
        if (mFieldSize < 1) {
            mFieldSize = 1;
        }

        // just copy value type
        mValueType = valueType;
        // remaining properties
        mRequired = isRequired;
        mDisabled = isDisabled;
        mHiddenOnCreate = isHiddenOnCreate;
        // truncate help text longer than 1500 characters
        if (helpText != null && helpText.length() > 1500) { // 1499 truncate
            mHelpText = helpText.substring(0, 1499);
        }
        else {
            mHelpText = helpText;
        }
        mPattern = pattern;
    }

    /**
     * Returns the type of field this instance is capable of representing.
     * 
     * @return a FieldDisplayType object
     */
    public abstract FieldDisplayType getDisplayType();

    /**
     * Sets this instance's properties according to the data contained in a
     * FieldDO object passed in
     * 
     * @param field
     *            the FieldDO to housing the field data retrieved from the
     *            database
     */
    protected void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        // A null field leaves every property as it was.
        if (field != null) {
            // Guards against loading one display type's data into a processor of another type.
            // Without it, the processor's own type would win silently when synchronizeField writes
            // back.
            if (!getDisplayType().equals(field.getFieldDisplayType())) {
                throw new SfSystemException("Attempting to set a FieldDataProcessor of type "
                        + getDisplayType() + " with a field of type "
                        + field.getFieldDisplayType());
            }

            initialize(field.getFolderId(), field.getName(), field.getMemberName(), field
                    .getFieldDisplayType(), field.getDisplayLines(), field.getDisplaySize(), field
                    .getValueType(), field.getIsRequired(), field.getIsDisabled(), field
                    .getIsHiddenOnCreate(), field.getHelpText(), field.getPattern());
        }
    }

    /**
     * Method ensures that this field's required state is not
     * <code>true</code> while it's disabled
     * 
     * @throws DisabledAndRequiredException
     *             if this field is both required and disabled
     */
    public void assertNotRequiredAndDisabled() throws DisabledAndRequiredException {
        // make sure the field not required and disabled
        if (mRequired && mDisabled) {
            throw new DisabledAndRequiredException(mFolderKey, mName);
        }
    }

    /**
     * Method ensures that this field's required state is not
     * <code>true</code> while it's hidden on create
     * 
     * @throws HiddenAndRequiredException
     *             if this field is both required and hidden on create
     */
    public void assertNotRequiredAndHiddenOnCreate() throws HiddenAndRequiredException {
        // make sure the field not required and hidden on create
        if (mRequired && mHiddenOnCreate) {
            throw new HiddenAndRequiredException(mFolderKey, mName);
        }
    }

    /**
     * Method ensures that the values assigned to this field instance are legal.
     * 
     * @throws InvalidFieldValueException
     *             if there is a problem with a values assigned to list-valued
     *             fields
     * @throws FieldValueRequiredException
     *             if this field is required but no values have been specified
     */
    public void assertValidValues() throws InvalidFieldValueException, FieldValueRequiredException {
        // intentionally left blank
    }

    /**
     * Method ensures that the default value of this field is still valid, given
     * the possible values assigned to this field.
     * 
     * @throws InvalidDefaultFieldValueException
     *             if there is a problem with the default value given the
     *             possible values assigned to list-valued fields
     */
    public void assertValidDefaultValues() throws InvalidDefaultFieldValueException {
        // intentionally left blank
    }

    /**
     * Throws {@link InvalidDefaultFieldValueException} if given values do not
     * contain given default values
     * 
     * @throws InvalidDefaultFieldValueException
     *             if given values do not contain given default values
     */
    protected void assertDefaultValuesInValues() throws InvalidDefaultFieldValueException {
        // intentionally left blank
    }

    /**
     * Throws InvalidFieldPatternException if can't parse pattern string
     * 
     * @throws InvalidFieldPatternException
     *             if can't parse pattern string
     */
    public void assertPatternIsValid() throws InvalidFieldPatternException {
        // Null or empty patterns skip all checks. A pattern is accepted only when a member name is
        // set and the display type is TEXT, and both are checked before its syntax.
        if (!StringUtil.isEmpty(mPattern)) {
            if (mMemberName == null) {
                throw new InvalidFieldPatternException(
                        "The pattern field value can only be set on flex fields.");
            }
            if (getDisplayType() != FieldDisplayType.TEXT) {
                throw new InvalidFieldPatternException(
                        "The pattern argument must be null/empty for non-text fields.");
            }
            try {
                // The compiled pattern is discarded. The call only validates the syntax, and the
                // parser's message is passed on in the thrown exception.
                Pattern.compile(mPattern);
            }
            catch (PatternSyntaxException pse) {
                throw new InvalidFieldPatternException(pse.getMessage());
            }
        }
    }

    /**
     * Method ensures that the field instance's name does not conflict with
     * existing names of fields in the associated folder.
     * 
     * @throws ObjectAlreadyExistsException
     *             if there is already a field with this name in the given
     *             folder
     */
    public void assertFieldDoesNotExist() throws ObjectAlreadyExistsException {
        // The helper bean is looked up through CDI on each call and destroyed in the finally
        // block, so the instance is released even when the check throws.
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
        FieldHelperBean fieldHelperBean = instance.get();
        try {
            fieldHelperBean.assertFieldDoesNotExist(mFolderKey, mName);
        }
        finally {
            instance.destroy(fieldHelperBean);
        }
    }

    /**
     * Method will do a lookup on members name to see if a field is already
     * attached to this member field.
     */
    public void assertMemberNameDoesNotExist() {
        // The bean lifecycle is the same as in assertFieldDoesNotExist: it is released in the
        // finally block even if the lookup throws.
        Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
        FieldHelperBean fieldHelperBean = instance.get();
        try {
            fieldHelperBean.findByFolderAndMemberName(mFolderKey, mMemberName);
        }
        finally {
            instance.destroy(fieldHelperBean);
        }

    }

    /**
     * Creates and returns a new field from the previously set fields
     * describing the field to be constructed.
     * 
     * @return the newly created field
     * @throws FieldValueAlreadyExistsException
     *             if any of the values being added to a list- or multivalued
     *             field already exist
     * @throws NoSuchObjectException
     *             if the folder does not exist or no user is associated with
     *             the creation of this new field
     */
    public abstract Field createField() throws FieldValueAlreadyExistsException, NoSuchObjectException;

    /**
     * Builds a FieldDO from the given Field, populating its field data before
     * returning.
     * 
     * @param srcField
     *            the field to copy data from
     * @return the newly created FieldDO object containing field data for this
     *         field in the database
     */
    public static FieldDO getFieldData(Field srcField) {
        // Builds a FieldDO from a stored Field entity. The order matters: the display type is set
        // before synchronizeFieldValues runs, because that call dispatches on it. The folder key
        // is also needed before the assignedTo check reads its object type.
        CoreService coreService = ServiceUtil.getCoreService();
        FieldDO fieldDO = new FieldDO();
        // copy meta data
        CoreUtil.copyMetaDataFromCTFObject(fieldDO, srcField);

        fieldDO.setName(srcField.getName());
        fieldDO.setMemberName(srcField.getMemberName());
        fieldDO.setFieldDisplayType(FieldDisplayType.getFieldDisplayType(srcField.getDisplayType()));
        fieldDO.setDisplaySize(srcField.getDisplaySize());
        fieldDO.setDisplayLines(srcField.getDisplayLines());
        fieldDO.setValueType(srcField.getValueType());
        fieldDO.setIsRequired(srcField.getIsRequired());
        fieldDO.setIsDisabled(srcField.getIsDisabled());
        fieldDO.setIsHiddenOnCreate(srcField.getIsHiddenOnCreate());
        fieldDO.setDeleted(srcField.getDeleted());
        fieldDO.setUserFilter(srcField.getUserFilter());

        Folder folder = srcField.getFolder();
        FolderPath folderPath = coreService.getFolderPath(folder);
        fieldDO.setFolderPath(folderPath);

        FolderKey folderKey = coreService.getFolderKey(folder);
        fieldDO.setFolderId(folderKey);

        fieldDO.setDefaultTextValue(srcField.getDefaultTextValue());
        fieldDO.setHelpText(srcField.getHelpText());
        fieldDO.setPattern(srcField.getPattern());

        // set the parent field if has one
        if (srcField.getParentField() != null) {
            try {
                // Loads the parent as a full FieldDO. A missing parent is wrapped in
                // SfSystemException, so this method declares no checked exception.
                fieldDO.setParentField(ServiceUtil.getFieldService().getFieldData(
                        new FieldKey(srcField.getParentField()), new UserSessionKey[0]));
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

        // for assignToField we need to set the roles
        if (TrackerType.getType().equals(folderKey.getObjectType())
                && "assignedTo".equals(fieldDO.getName())) {
            Instance<FieldHelperBean> instance = CDI.current().select(FieldHelperBean.class);
            FieldHelperBean fieldHelperBean = instance.get();

            try {
                fieldDO.setFieldRoleFilters(fieldHelperBean.getFilteredFieldRoles(fieldDO));
            }
            finally {
                instance.destroy(fieldHelperBean);
            }
        }

        // Field values are loaded last, after every property they depend on is set.
        synchronizeFieldValues(fieldDO);

        return fieldDO;
    }

    /**
     * Updates the destination FieldDO data so that the fields it houses
     * represent the state of this processor.
     * 
     * @param destFieldDO
     *            the data object whose fields are updated to mirror those of
     *            this processor
     */
    public void synchronizeField(FieldDO destFieldDO) {
        // display type -- can't change it don't even try
        destFieldDO.setFieldDisplayType(getDisplayType());

        // all of these we can always change
        destFieldDO.setDisplayLines(mFieldLines);
        destFieldDO.setIsDisabled(mDisabled);
        destFieldDO.setIsHiddenOnCreate(mHiddenOnCreate);
        destFieldDO.setIsRequired(mRequired);
        destFieldDO.setMemberName(mMemberName);
        destFieldDO.setValueType(mValueType);
        destFieldDO.setHelpText(mHelpText);
        destFieldDO.setPattern(mPattern);
        destFieldDO.setDisplaySize(mFieldSize);

        // these we may change in subclasses
        destFieldDO.setDefaultTextValue(null);
        destFieldDO.setFieldValues(null);

        synchronizeFieldSpecific(destFieldDO);
        synchronizeFieldValues(destFieldDO);
    }

    /**
     * Retrieves and copies the field values according to the field's display
     * type.
     * 
     * @param destFieldDO
     */
    private static void synchronizeFieldValues(FieldDO destFieldDO) {
        // Dispatches on the display type already stored in destFieldDO. Every type other than
        // DROPDOWN, MULTISELECT and TEXT goes to the user processor, including DATE and FOLDER.
        if (FieldDisplayType.DROPDOWN.equals(destFieldDO.getFieldDisplayType())) {
            DropdownFieldDataProcessor.retrieveAndCopyFieldValues(destFieldDO);
        }
        else if (FieldDisplayType.MULTISELECT.equals(destFieldDO.getFieldDisplayType())) {
            MultiselectFieldDataProcessor.retrieveAndCopyFieldValues(destFieldDO);
        }
        else if (FieldDisplayType.TEXT.equals(destFieldDO.getFieldDisplayType())) {
            TextFieldDataProcessor.retrieveAndCopyFieldValues(destFieldDO);
        }
        else {
            UserFieldDataProcessor.retrieveAndCopyFieldValues(destFieldDO);
        }
    }

    /**
     * Method verifies any properties for this field type that cannot be
     * verified by the schema.
     * 
     * @throws FieldValueLengthException
     *             if values exceed defined length in schema
     * @throws CannotDisableFieldException
     *             if the field cannot be disabled
     * @throws InvalidFlagFieldHierarchyException
     */
    public abstract void verifySpecific() throws FieldValueLengthException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException;

    /**
     * Updates the destination FieldDO data so that the fields it houses
     * represent the state of this field. Each subclass will overide method, and
     * synchronize based off of its' needs in each subclass.
     * 
     * @param destFieldDO
     *            the data object whose fields are updated to mirror those of
     *            this processor
     */
    public abstract void synchronizeFieldSpecific(FieldDO destFieldDO);

    /**
     * Method determines whether a field is a custom field: a text or dropdown
     * field that is not mapped to a system member.
     * 
     * @param fieldDisplayType
     *            the {@link FieldDisplayType} of the field.
     * @param memberName
     * @return true for text or dropdown fields without a member name, false
     *         otherwise.
     */
    public static boolean isCustomField(FieldDisplayType fieldDisplayType, String memberName) {
        // An unknown or null display type fails every equals test and reaches the exception at the
        // end. New display types must be added to one of these branches.
        if (FieldDisplayType.TEXT.equals(fieldDisplayType)
                || FieldDisplayType.DROPDOWN.equals(fieldDisplayType)) {
            // also if not a system field
            return (memberName == null);
        }
        else if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)
                || FieldDisplayType.USER.equals(fieldDisplayType)
                || FieldDisplayType.DATE.equals(fieldDisplayType)
                || FieldDisplayType.FOLDER.equals(fieldDisplayType)) {
            // don't care about these..
            return false;
        }
        else {
            throw new SfSystemException("Unexpected FieldDisplayType: " + fieldDisplayType);
        }
    }

    /**
     * Provide clients with a properly typed {@link FieldDataProcessor} as a
     * factory of processors. If you add a new FieldDataProcessor you will need
     * to update this code and {@link FieldDisplayType} to support it.
     * 
     * @param field
     *            the field whose data the processor is populated with
     * @param parentFieldId
     * @param sameField
     * @return the processor
     */
    public static FieldDataProcessor getFieldDataProcessor(FieldDO field, String parentFieldId,
            boolean sameField) {
        // The field must not be null, since its display type is read before any null check. A
        // DROPDOWN field must also have a name for the assignedTo test.
        FieldDisplayType fieldDisplayType = field.getFieldDisplayType();

        // Creates an empty processor of the right type, then fills it from the FieldDO.
        FieldDataProcessor fieldProcessor = getFieldDataProcessor(fieldDisplayType, field);
        fieldProcessor.setFieldDataProcessor(field, parentFieldId, sameField);

        return fieldProcessor;
    }

    private static FieldDataProcessor getFieldDataProcessor(FieldDisplayType fieldDisplayType,
            FieldDO fieldDO) {
        FieldDataProcessor fieldProcessor;

        if (FieldDisplayType.TEXT.equals(fieldDisplayType)) {
            // if is text field
            fieldProcessor = new TextFieldDataProcessor();
        }
        else if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)
                && fieldDO.getName().equals("assignedTo")) {
            // special case constructing an assignedTo field as dropdown
            fieldProcessor = new UserDropdownFieldDataProcessor();
        }
        else if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)) {
            // else if is dropdown
            fieldProcessor = new DropdownFieldDataProcessor();
        }
        else if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
            fieldProcessor = new MultiselectFieldDataProcessor();
        }
        else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
            fieldProcessor = new UserFieldDataProcessor();
        }
        else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
            fieldProcessor = new DateFieldDataProcessor();
        }
        else if (FieldDisplayType.FOLDER.equals(fieldDisplayType)) {
            fieldProcessor = new FolderFieldDataProcessor();
        }
        else {
            // Unsupported or null display types fail here instead of returning null.
            throw new SfSystemException(
                    "Called getFieldDataProcessor with unsupported FieldDisplayType: "
                            + fieldDisplayType);
        }
        return fieldProcessor;
    }

    /**
     * @return the folderKey
     */
    public FolderKey getFolderKey() {
        return mFolderKey;
    }

    /**
     * @return the name
     */
    public String getName() {
        return mName;
    }
}
