/*
 * Handles single-select dropdown fields by keeping the option values inherited from
 * MultiValuesFieldDataProcessor alongside a parallel array of value classes and an optional
 * default class. setFieldDataProcessor loads these from an existing FieldDO. The assert methods
 * check required values, newlines, default membership and a single default. createFieldValues
 * persists each value through a FieldValueHelperBean obtained from CDI and then adds a "---" none
 * entry for non-Boolean fields. verifySpecific blocks disabling the autosumming fields while
 * artifacts use them and makes dependent fields match their parent's flags.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.ejb.impl.FieldValueHelperBean;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * The DropdownFieldDataProcessor is a specialized implementation of FieldDataProcessor
 * which supports data processing for fields that are of select field (dropdown) values. 
 *
 */
public class DropdownFieldDataProcessor extends MultiValuesFieldDataProcessor {

    private final static Logger smLogger =
        Logger.getLogger(DropdownFieldDataProcessor.class);

    /**
     * Holds the value class of each entry in mValues at the same index; assertValidValues replaces
     * it with all nulls when the lengths differ.
     */
    protected String[] mValueClasses;
    /**
     * Holds the class of the default value; when it is set, assertValidDefaultValues requires
     * exactly one default value.
     */
    protected String mDefaultValueClass;
    
    protected DropdownFieldDataProcessor () {
        // Ensures mValueClasses is non-null after this constructor, so later length comparisons
        // and indexing do not fail on null.
        if (mValueClasses == null) {
            mValueClasses = new String[0];
        }
    }
    
    public DropdownFieldDataProcessor (FolderKey folderKey,
                                       String name,
                                       String memberName,
                                       String valueType,
                                       boolean isRequired,
                                       boolean isDisabled,
                                       boolean isHiddenOnCreate,
                                       String[] values,
                                       String defaultValue,
                                       String helpText,
                                       FieldValueHierarchyHelper fieldValueHierarchyHelper) {
        // Wraps a single default value in a one-element array, or passes null when there is none;
        // value classes stay unset here and assertValidValues fills them with nulls later.
        initialize(folderKey,
                   name,
                   memberName,
                   getDisplayType(),
                   1,
                   valueType,
                   isRequired,
                   isDisabled,
                   isHiddenOnCreate,
                   values,
                   defaultValue == null ? null : new String[] { defaultValue },
                   helpText,
                   fieldValueHierarchyHelper);
    }
    
    @Override
    public FieldDisplayType getDisplayType () {
        return FieldDisplayType.DROPDOWN;
    }
    
    @Override
    public void setFieldDataProcessor(FieldDO field, String parentFieldId, boolean sameField) {
        // The superclass loads the shared settings first; display type, line count and size are
        // then overwritten with dropdown constants, whatever the source field held.
        super.setFieldDataProcessor(field, parentFieldId, sameField);

        mFieldDisplayType = getDisplayType();
        mFieldLines = 1;
        mFieldSize = 1;
        
        // Load the value classes and default value class
        List valuesClasses = new ArrayList ();
        List defaultValuesClasses = new ArrayList ();
        // Collects every value's class in order and, separately, the classes of values flagged as
        // default. For values A (class x, default) and B (class y), the value classes become [x,
        // y] and the default class becomes x; only the first default's class is kept.
        FieldValueDO[] fieldValues = field.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            valuesClasses.add(fieldValue.getValueClass());
            if (fieldValue.getIsDefault()) {
                defaultValuesClasses.add(fieldValue.getValueClass());
            }
        }
        setValueClasses((String[])valuesClasses.toArray(new String[0]));
        // If no value is flagged as default, mDefaultValueClass keeps whatever it held before.
        if (defaultValuesClasses.size() > 0) {
            setDefaultValueClass((String)defaultValuesClasses.get(0));
        }
        
    }
    
    @Override
    public void assertValidValues()
            throws FieldValueRequiredException, InvalidFieldValueException {
        // Make sure that we have some values if the field is required
        if (mRequired && mValues.length == 0) {
            throw new FieldValueRequiredException (mFolderKey, mName);
        }
        
        // Make sure that the values are acceptable
        super.assertValidValues();
        
        // Make sure that we have a place to store the value 
        // classes...if not, stuff it full of nulls
        if (mValueClasses == null || 
            mValues.length != mValueClasses.length) {
            smLogger.debug ("valuesClasses array is null or wrong size. " +
                                "Creating blank one.");
            mValueClasses = new String[mValues.length];
            Arrays.fill(mValueClasses, null);
        }
        
        // Make sure the values don't have new line in them
        for (int i = 0; i < mValues.length; i++) {
            String value = mValues[i];
            if (value != null && value.indexOf('\n') != -1) {
                throw new InvalidFieldValueException 
                    (mName, mValues[i]);
            }
        }
    }
    
    @Override
    public void assertValidDefaultValues()
    throws InvalidDefaultFieldValueException {
        // The checks run in a fixed order: superclass rules first, then membership in the value
        // list, then the single-select limit.
        super.assertValidDefaultValues();
        
        // Make sure the default value is in the list of values
        assertDefaultValuesInValues();
        
        // Make sure we don't have multiple default values for a
        // single select field
        if (mDefaultValues.length > 1) {
            throw new InvalidDefaultFieldValueException
                (mFolderKey, mName);
        }
        
        // A default value class requires exactly one default value
        if (mDefaultValueClass != null && mDefaultValues.length != 1) {
            throw new InvalidDefaultFieldValueException
                (mFolderKey, mName);
        }
    }
    
    /**
     * Creates one stored field value per entry in mValues, in order, and then a "---" entry at
     * display order 0 for non-Boolean fields. Display orders start at 1 for normal fields and at 0
     * for Boolean ones: a Boolean field with [true, false] gets 0 and 1, while a three-option list
     * gets 1, 2 and 3. mValueClasses must be at least as long as mValues, as assertValidValues
     * arranges.
     */
    @Override
    public void createFieldValues(Field field)
        throws FieldValueAlreadyExistsException,
               NoSuchObjectException {
        
        // Old-to-new field value id mapping
        Map<String, String> valuesMap = new HashMap<String, String> ();
        
        // Boolean fields get no '---' value
        boolean hasBooleanValueType = ("Boolean".equals(field.getValueType()));
        
        // Populate a values set so we know which values are the default values
        HashSet defaultValuesSet = new HashSet();
        // Membership in this set decides each value's default flag, and duplicate defaults
        // collapse into one entry.
        for (int i = 0; i < mDefaultValues.length; i++) {
            String value = mDefaultValues[i];
            defaultValuesSet.add(value);
        }

        // Set default value for boolean. Select [false] default.
        if (hasBooleanValueType && defaultValuesSet.size() == 0) {
            defaultValuesSet.add("false");
        }
        
        // Get the field value helper
        Instance<FieldValueHelperBean> fieldValueHelperBeanInstance 
            = CDI.current().select(FieldValueHelperBean.class);
        FieldValueHelperBean fieldValueHelper = fieldValueHelperBeanInstance.get();
        try {
            // The hierarchy helper is optional; without it, values are created with no parent
            // values.
            FieldValueHierarchyHelper fvhh = getFieldValueHierarchyHelper();
            for (int i = 0; i < mValues.length; i++) {
                String value = mValues[i];
                String valueClass = mValueClasses[i];
                // Boolean field doesn't have "---" to represent none selected so
                // we adjust the displayOrder of these 2 field values to 0 and 1 instead
                // of 1 and 2
                int displayOrder = 
                    (hasBooleanValueType ? i : i + 1);
                
                FieldValueDO fieldValueDO =
                    fieldValueHelper.createFieldValue(new FieldKey(field.getId()),
                                               value,
                                               valueClass,
                                               displayOrder,
                                               defaultValuesSet.contains(value),
                                               fvhh == null ?
                                                    null :
                                                    fvhh.getParentFieldValuesForValue(value));
                // When source value ids exist, the i-th source id maps to the new value's GUID, so
                // mSourceFieldValueIds must be at least as long as mValues.
                if (mSourceFieldValueIds != null) {
                    valuesMap.put(mSourceFieldValueIds[i], fieldValueDO.key().getGuid());
                }
            }
            
            // Update the object maps
            if (valuesMap.size() > 0) {
                ApplicationRegistryService appRegService =
                    ServiceUtil.getApplicationRegistryService();
                CoreUtil.addInObjectsMap(mFolderKey,
                                         (FolderKey) appRegService.getObjectKey(field.getFolder().getId()),
                                         valuesMap);
            }
                           
            // Add the "---" (none) value, which is the default
            // when no default values are given
            if (!hasBooleanValueType) {
                // The none entry becomes the default only when no default values were given.
                boolean isNullDefault = false;
                if (mDefaultValues.length == 0) {
                    isNullDefault = true;
                }
                
                String nullValueClass = null;
                // For optional fields the none entry takes the first value's class; for required
                // fields, or when there are no classes, it gets null.
                if (!mRequired && mValueClasses != null && mValueClasses.length > 0) {
                    nullValueClass = mValueClasses[0];
                }

                fieldValueHelper.createFieldValue(new FieldKey(field.getId()),
                                           "---",
                                           nullValueClass,
                                           0,
                                           isNullDefault);
            }
        } finally {
            // Destroys the CDI instance in finally, so it is released even when value creation
            // throws partway through.
            fieldValueHelperBeanInstance.destroy(fieldValueHelper);
        }
    }
    
    @Override
    public void verifySpecific ()
    throws FieldValueLengthException, 
               CannotDisableFieldException,
               InvalidFlagFieldHierarchyException {
        
        // Make sure user's are not disabling the autosumming field
        // if some artifact is using it
        if ("autosumming".equals(mName) && mDisabled) {
            TrackerService trackerService = ServiceUtil.getTrackerService();
            List artifacts = trackerService.listArtifactsWithAutosummingOn(mFolderKey, new UserSessionKey[0]);
            if (!artifacts.isEmpty()) {
                throw new CannotDisableFieldException 
                    (mFolderKey, "autosumming");
            }
        }
        
        // The same rule applies to the field named autoSummingPoints, checked against artifacts
        // that have auto-summing points on.
        if ("autoSummingPoints".equals(mName) && mDisabled) {
            TrackerService trackerService = ServiceUtil.getTrackerService();
            List artifacts = trackerService.listArtifactsWithAutoSummingPointsOn(mFolderKey, new UserSessionKey[0]);
            if (!artifacts.isEmpty()) {
                throw new CannotDisableFieldException 
                    (mFolderKey, "autoSummingPoints");
            }
        }


        // A dependent field must match its parent's disabled,
        // hidden-on-create and required flags
        if (mFieldValueHierarchyHelper != null &&
            mFieldValueHierarchyHelper.getParentField() != null) {
            boolean parentIsDisabledField =
                    mFieldValueHierarchyHelper.getParentField().getIsDisabled();
            boolean parentIsRequired =
                    mFieldValueHierarchyHelper.getParentField().getIsRequired();
            boolean parentIsHiddenOnCreate =
                    mFieldValueHierarchyHelper.getParentField().getIsHiddenOnCreate();


            if (mDisabled != parentIsDisabledField) {
                throw new InvalidFlagFieldHierarchyException (mFolderKey, mName, "disabled");
            }
            if (mHiddenOnCreate != parentIsHiddenOnCreate) {
                throw new InvalidFlagFieldHierarchyException (mFolderKey, mName, "hiddenOnCreate");
            }
            if (mRequired != parentIsRequired) {
                throw new InvalidFlagFieldHierarchyException (mFolderKey, mName, "required");
            }
        }
    }
    
    @Override
    public void synchronizeFieldSpecific (FieldDO destField) {
        // Nothing special to process here
    }

    /**
     * Stores a copy of the array, so later changes to the caller's array do not alter the
     * processor; null becomes an empty array.
     */
    public void setValueClasses (String[] valueClasses) {
        if (valueClasses == null) {
            mValueClasses = new String[0];
        } else {
            mValueClasses = Arrays.copyOf(valueClasses, valueClasses.length);
        }
    }
    
    public void setDefaultValueClass (String defaultValueClass) {
        mDefaultValueClass = defaultValueClass;
    }
    
    /**
     * Reloads the stored values of destFieldDO's field and replaces its FieldValueDO array with
     * those that are not empty or "---", keeping id, value, class, default flag and display order.
     * If the lookup returns null or nothing, the destination's existing values are left as they
     * were. A NoSuchObjectException is rethrown as SfSystemException, and the helper is destroyed
     * in every case.
     */
    public static void retrieveAndCopyFieldValues (FieldDO destFieldDO) {

        Instance<FieldValueHelperBean> fieldValueHelperBeanInstance 
            = CDI.current().select(FieldValueHelperBean.class);
        FieldValueHelperBean fieldValueHelper = fieldValueHelperBeanInstance.get();
        try{
            List<FieldValueData> fieldValuesList = fieldValueHelper.listFieldValues(destFieldDO.key());
            if (fieldValuesList != null && fieldValuesList.size() != 0) {
                List filteredValues = new ArrayList();
                Iterator fieldValuesIterator = fieldValuesList.iterator();
                while (fieldValuesIterator.hasNext()) {
                    FieldValueData fieldValue = (FieldValueData) fieldValuesIterator.next();

                    String value = fieldValue.getValue();
                    if (!isEmptyValue(value)) {
                        FieldValueDO newDO = new FieldValueDO ();

                        newDO.setId(new FieldValueKey (fieldValue.getId()));
                        newDO.setValue (value);
                        newDO.setValueClass(fieldValue.getValueClass());
                        newDO.setIsDefault(fieldValue.isDefaultValue());
                        newDO.setDisplayOrder(fieldValue.getDisplayOrder());

                        filteredValues.add (newDO);
                    }
                }

                FieldValueDO[] filteredFieldValueDO =
                        (FieldValueDO[]) filteredValues.toArray(new FieldValueDO[0]);
                destFieldDO.setFieldValues (filteredFieldValueDO);
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException (e);
        } finally {
            fieldValueHelperBeanInstance.destroy(fieldValueHelper);
        }
    }

    /**
     * Returns true when the value is empty per StringUtil.isEmpty, or when its database form from
     * FieldValueUtil equals "---", the marker used for the none entry.
     */
    public static boolean isEmptyValue (String value) {
        String dbNullValue = FieldValueUtil.getDatabaseValueFromUserValue(value);
        return (StringUtil.isEmpty(value) || "---".equals(dbNullValue));
    }

    /**
     * Returns the first value that repeats an earlier one, or the first "None" unless this field
     * is named status; it returns null when all values pass or the array is null. For [High, Low,
     * High] it returns High. Every element must be non-null, because toString is called on it.
     */
    @Override
    protected Object uniqueValuesInArray (Object[] array) {
        if (array != null) {
            HashSet valueSet = new HashSet();
            for (int i = 0; i < array.length; i++) {
                Object value = array[i];
                if (valueSet.contains(value) ||
                    ("None".equals(value.toString()) && 
                     !"status".equals(getName()))) {
                    return value;
                }
                valueSet.add(value);
            }
        }
        return null;
    }
}
