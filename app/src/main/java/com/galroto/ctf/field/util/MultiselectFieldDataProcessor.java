package com.galroto.ctf.field.util;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;

import java.lang.annotation.Annotation;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * This class implements field specific logic that pertains to
 * multiselect fields.
 */
public class MultiselectFieldDataProcessor extends MultiValuesFieldDataProcessor {

    /**
     * Default Constructor:
     */
    protected MultiselectFieldDataProcessor() {
        /** EMPTY - end default constructor */
    }

    /**
     * Constructor:
     */
    public MultiselectFieldDataProcessor(
        FolderKey folderKey, String name, int fieldLines,
        String valueType, boolean isRequired,
        boolean isDisabled, boolean isHiddenOnCreate,
        String[] values, String[] defaultValues, String helpText) {
        // The member name is always "multiselect", and no hierarchy helper is given.
        initialize(folderKey, name, "multiselect", getDisplayType(),
                   fieldLines, valueType, isRequired, isDisabled,
                   isHiddenOnCreate, values, defaultValues, helpText, null);
    }

    /**
     * @see FieldDataProcessor#getDisplayType
     */
    public FieldDisplayType getDisplayType() {
        return FieldDisplayType.MULTISELECT;
    }

    /**
     * @see FieldDataProcessor#setFieldDataProcessor
     */
    public void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        super.setFieldDataProcessor(field, parentFieldId, sameField);
        // Reapplied after the base copy, so a processor loaded from a stored field always has the
        // multiselect display type, member name and size 1.
        mFieldDisplayType = getDisplayType();
        mMemberName = "multiselect";
        mFieldSize = 1;
    }

    /**
     * @see FieldDataProcessor#assertValidValues
     */
    public void assertValidValues()
        throws FieldValueRequiredException, InvalidFieldValueException {
        // Make sure a required field has values
        if (mRequired && mValues.length == 0) {
            throw new FieldValueRequiredException(mFolderKey, mName);
        }

        super.assertValidValues();

        // Make sure that individual values contain no line breaks
        if (mValues != null) {
            for (int i = 0; i < mValues.length; ++i) {
                String value = mValues[i];
                // A value such as "a\nb" is rejected; only the newline character is checked.
                if ((value != null) && (value.indexOf('\n') != -1)) {
                    throw new InvalidFieldValueException(mName, mValues[i]);
                }
            }
        }
    }

    /**
     * @see FieldDataProcessor#assertValidDefaultValues
     */
    public void assertValidDefaultValues()
        throws InvalidDefaultFieldValueException {
        super.assertValidDefaultValues();

        // Beyond the base duplicate check, every default must be a non-empty member of the values.
        assertDefaultValuesInValues();
    }

    /**
     * @see FieldDataProcessor#assertMemberNameDoesNotExist
     */
    public void assertMemberNameDoesNotExist() {
        // EMPTY - no need to do validation of member name
        // because it is always "multiselect"
    }

    public void verifySpecific()
        throws
            FieldValueLengthException,
            CannotDisableFieldException, InvalidFlagFieldHierarchyException {
        // EMPTY - no field specific validation needed here
    }

    public void synchronizeFieldSpecific(FieldDO destField) {
        // EMPTY - nothing specific to be done for this field type.
    }

    /**
     * Static method to get the list of field values.
     * @param destFieldDO the FieldDO object.
     */
    public static void retrieveAndCopyFieldValues(FieldDO destFieldDO) {

        FieldValueHelperBean  fieldValueHelperBean;
        Instance<FieldValueHelperBean> instance = CDI.current().select(FieldValueHelperBean.class, new Annotation[0]);
        fieldValueHelperBean = instance.get();
        try {

            List<FieldValueData> fieldValuesList = fieldValueHelperBean.listFieldValues(destFieldDO.key());

            if ( fieldValuesList != null && fieldValuesList.size() != 0 ) {

                FieldValueDO newDO = null;

                List filteredValues = new ArrayList();

                Iterator fieldValuesIterator = fieldValuesList.iterator();

                while ( fieldValuesIterator.hasNext() ) {

                    FieldValueData fieldValue = (FieldValueData) fieldValuesIterator.next();
                    String value = fieldValue.getValue();
                    // Empty values are dropped, so the result may be shorter than the stored list.
                    // Display orders are copied as stored and may have gaps, such as 1 and 3.
                    if ( !isEmptyValue(value) ) {
                        newDO = new FieldValueDO();
                        newDO.setId(new FieldValueKey(fieldValue.getId()));
                        newDO.setValue(value);
                        newDO.setValueClass (fieldValue.getValueClass());
                        newDO.setIsDefault (fieldValue.isDefaultValue());
                        newDO.setDisplayOrder(fieldValue.getDisplayOrder());
                        filteredValues.add(newDO);
                    }
                }

                // Convert the ArrayList into Array Object.
                FieldValueDO[] filteredFieldValueDO = (FieldValueDO[]) filteredValues.toArray(new FieldValueDO[0]);

                // Now, map it to field.
                destFieldDO.setFieldValues(filteredFieldValueDO);

            }

        } catch (NoSuchObjectException e) {
            // NoSuchObjectException is rethrown as an unchecked SfSystemException.
            throw new SfSystemException(e);
        }

        finally{
            instance.destroy(fieldValueHelperBean);
        }
    }

    /**
     * Utility method to to find out whether the field value is empty.
     * @param value the String
     * @return boolean true / false.
     */
    private static boolean isEmptyValue(String value) {
        return ( StringUtil.isEmpty(value) );
    }
}
