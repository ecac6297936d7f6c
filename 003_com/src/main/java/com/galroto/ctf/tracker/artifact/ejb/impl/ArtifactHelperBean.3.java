package com.galroto.ctf.tracker.artifact.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.artifact.model.Artifact;
import com.galroto.ctf.tracker.artifact.model.ArtifactMultiselect;
import com.galroto.ctf.tracker.artifact.repository.ArtifactMultiSelectRepository;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.beanutils.PropertyUtils;

/**
 * Validates incoming flex field values for an artifact and writes them onto the artifact bean or
 * into its multiselect rows.
 */
@Dependent
public class ArtifactHelperBean extends AbstractArtifactHelperBean {

    @Inject
    private ArtifactMultiSelectRepository artifactMultiSelectRepository;

    @EJB
    private FieldService fieldService;

    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    /*
     * Checks that a required field has a value (and that a required transition
     * field is not empty), then returns the key of the field value matching
     * the given value.
     */
    private FieldValueKey verifyRequiredAndGetFieldValueKey(String fieldValue, FieldDO fieldDO,
            boolean isRequiredTransitionField) throws InvalidFieldValueException, ArtifactFieldRequiredException,
            TransitionViolationException {

        // Field is required and no value was passed in
        if (fieldDO.getIsRequired() && (StringUtil.isEmpty(fieldValue) || fieldValue.equals("---"))) {
            throw new ArtifactFieldRequiredException(fieldDO.getFolderPath(), fieldDO.getName());
        }

        // An empty or null value becomes "", so the lookup below succeeds only if the field
        // defines a value equal to "".
        if (StringUtil.isEmpty(fieldValue)) {
            fieldValue = "";
        }
        if (isRequiredTransitionField && StringUtil.isEmpty(fieldValue)) {
            throw new TransitionViolationException(fieldDO.getFolderPath(), fieldDO.getName(), "");
        }

        return getFieldValueKey(fieldValue, fieldDO);

    }

    /**
     * Returns the key of the first value whose text matches exactly, including case. With no match
     * it throws InvalidFieldValueException.
     */
    private FieldValueKey getFieldValueKey(String fieldValue, FieldDO fieldDO) throws InvalidFieldValueException {

        // List of all values that the field supports
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();

        for (int i = 0; i < fieldValues.length; i++) {
            if (fieldValues[i].getValue().equals(fieldValue)) {
                return fieldValues[i].key();
            }
        }

        throw new InvalidFieldValueException(fieldDO.getName(), fieldValue);
    }

    /*
     * Updates the flex field values of the artifact.
     */
    private void updateFlexFields(Artifact artifact, TrackerKey trackerKey, ValueMap origFlexFieldValues,
            ValueMap newFlexFieldValues, FieldDO[] fields, List requiredFlexFieldNames,
            boolean skipTransitionFieldCheck, boolean allowInvalidValues, boolean isCreate)
            throws ArtifactFieldRequiredException, FieldValueLengthException, InvalidFieldValueException,
            TransitionViolationException, NoSuchObjectException {
        Map<String, Object[]> newFlexFieldValuesMap = new HashMap<String, Object[]>();
        Map<String, Object[]> origFlexFieldValuesMap = new HashMap<String, Object[]>();

        // Prepare the flex field values for processing
        for (FieldDO field : fields) {
            // only process flex fields here
            if ((!StringUtil.isEmpty(field.getMemberName()) && !field.getIsDisabled())) {
                // A child dropdown skips the required-value check here. When its value changes,
                // its emptiness is judged in verifyFieldValueHierarchy against the parent instead.
                boolean skipReqCheck = skipTransitionFieldCheck;
                // even if transition field requirements are not checked,
                // child fields are checked against parent fields
                // (or their default values)
                if (!skipReqCheck && FieldDisplayType.DROPDOWN.equals(field.getFieldDisplayType())
                        && field.getParentField() != null) {
                    skipReqCheck = true;
                }
                // Both maps are keyed by field GUID, and the hierarchy check looks up parent and
                // child values by that key.
                newFlexFieldValuesMap.put(field.getId().getGuid(), getFlexFieldValue(field, newFlexFieldValues,
                        requiredFlexFieldNames, skipReqCheck, false));
                // for original field values, do not check for valid
                // transition values (this also avoids issues with field
                // values
                // that are now disabled)
                if (origFlexFieldValues != null) {
                    // Original values skip both required checks, so a stored value that is now
                    // empty or out of workflow does not block the update.
                    origFlexFieldValuesMap.put(field.getId().getGuid(), getFlexFieldValue(field, origFlexFieldValues,
                            requiredFlexFieldNames, true, true));
                }

            }
        }

        // Process the flex fields.
        // NOTE This is necessary after the loop above, since other fields might
        // depend on updated field values
        for (int i = 0; i < fields.length; i++) {

            FieldDO field = fields[i];

            // Only process flex fields here
            if ((!StringUtil.isEmpty(field.getMemberName()) && !field.getIsDisabled())) {

                String fieldName = field.getName();
                FieldDisplayType fieldDisplayType = field.getFieldDisplayType();

                Object[] newFieldValues = newFlexFieldValuesMap.get(field.getId().getGuid());

                if (fieldDisplayType.equals(FieldDisplayType.TEXT)) {
                    // A text field holds exactly one value. Several values are reported joined
                    // with ", ".
                    if (newFieldValues.length > 1) {
                        throw new InvalidFieldValueException(fieldName, StringUtil.join((String[]) newFieldValues, ", "));
                    }

                    // Object to String conversion always works on String
                    // instances
                    if (newFieldValues[0] != null
                            && ((String) newFieldValues[0]).length() > configurationHelperBean.getConfiguration().getTextFlexFieldMaxLength()) {
                        throw new FieldValueLengthException(fieldName, configurationHelperBean.getConfiguration()
                                .getTextFlexFieldMaxLength());
                    }

                    Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
                    String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
                    String newValue = (String) newFieldValues[0];
                    // The pattern is checked only when the text changed. An unchanged stored value
                    // that no longer matches the pattern is kept. null followed by null counts as
                    // unchanged.
                    boolean hasTextChanged = origValue == null ? newValue != null : !origValue.equals(newValue);

                    if (!allowInvalidValues && hasTextChanged && !StringUtil.isEmpty(newValue)) {
                        if (!isValidText(field.getPattern(), newValue)) {
                            throw new InvalidFieldValueException(fieldName, newValue, "New value does not fit pattern: "
                                    + field.getPattern());
                        }
                    }

                    setTextFieldValue(artifact, field.getMemberName(), newValue);
                } else if (fieldDisplayType.equals(FieldDisplayType.DATE)) {
                    // An empty date arrives as a zero-length array, which clears the property.
                    if (newFieldValues.length == 0) {
                        setDateFieldValue(artifact, field.getMemberName(), null);
                    } else if (newFieldValues.length == 1) {
                        setDateFieldValue(artifact, field.getMemberName(), (Date) newFieldValues[0]);
                    } else if (newFieldValues.length > 1) {
                        throw new InvalidFieldValueException(fieldName, "Cannot insert multiple values into date field");
                    }

                    // Dropdown field
                } else if (fieldDisplayType.equals(FieldDisplayType.DROPDOWN)) {

                    // A dropdown hidden on create has no user input, so on create an empty value
                    // is replaced by getDefaultValues.
                    if ((field.getIsHiddenOnCreate() && isCreate)
                            && (StringUtil.isFieldsEmpty((String[]) newFieldValues))) {
                        newFieldValues = getDefaultValues(field, newFieldValues);
                    }

                    FieldValueKey[] newFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldName,
                            (String[]) newFieldValues, new UserSessionKey[0]);

                    Object[] origFieldValues = origFlexFieldValuesMap.get(field.getId().getGuid());
                    String origValue = origFieldValues == null ? null : (String) origFieldValues[0];
                    // Without a new value nothing can be compared, and a null original against a
                    // null new value counts as unchanged.
                    String newValue = newFieldValues == null ? null : (String) newFieldValues[0];
                    boolean hasChanged = origValue == null ? newValue != null : !origValue.equals(newValue);
                    boolean isFlexField = field.getMemberName() != null;
                    // The hierarchy is checked only for changed values, so an unchanged value
                    // survives even if its parent relationship was removed.
                    if (!allowInvalidValues && hasChanged && isFlexField) {
                        verifyFieldValueHierarchy(field, newFlexFieldValuesMap, newValue, newFieldValueKeys);
                    }

                    setFieldValue(artifact, field, newFieldValueKeys);

                    // Multiselect field
                } else if (fieldDisplayType.equals(FieldDisplayType.MULTISELECT)) {
                    if ((field.getIsHiddenOnCreate() && isCreate)
                            && (StringUtil.isFieldsEmpty((String[]) newFieldValues))) {
                        newFieldValues = getDefaultValues(field, newFieldValues);
                    }

                    FieldValueKey[] fieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldName,
                            (String[]) newFieldValues, new UserSessionKey[0]);
                    setFieldValue(artifact, field, fieldValueKeys);

                    // User field
                } else if (fieldDisplayType.equals(FieldDisplayType.USER)) {

                    UserKey[] userFlexFieldValues = (UserKey[]) newFieldValues;
                    // A user field whose name is absent from a non-null map gets the field's
                    // default users. A name present with an empty array clears the field.
                    if (newFlexFieldValues != null && !newFlexFieldValues.containsKey(fieldName)) {
                        userFlexFieldValues = fieldService.listDefaultUserIds(field.key(), new UserSessionKey[0]);
                    }

                    setUserFieldValue(artifact, field, userFlexFieldValues);
                }

                // Any other field type is not supported
                else {
                    throw new SfSystemException("Unexpected field type: " + fieldDisplayType);
                }
            }
        } // for fields
    }

    @SuppressWarnings("unchecked")
    private void verifyFieldValueHierarchy(FieldDO fieldDO, Map newFlexFieldValuesMap, String newValue,
            FieldValueKey[] newFieldValueKeys) throws ArtifactFieldRequiredException, NoSuchObjectException,
            InvalidFieldValueException {

        String fieldName = fieldDO.getName();
        boolean doValidationCheck = true;

        TrackerKey trackerKey = (TrackerKey) fieldDO.getFolderId();

        // A required field with an empty value fails outright. An optional one with an empty value
        // skips the whole hierarchy check.
        if (fieldDO.getIsRequired()) {
            if (StringUtil.isEmpty(newValue)) {
                throw new ArtifactFieldRequiredException(trackerKey, fieldName);
            }
        } else {
            if (StringUtil.isEmpty(newValue)) {
                doValidationCheck = false;
            }
        }

        if (doValidationCheck) {
            FieldValueKey parentFieldValueKey;
            FieldValueKey childFieldValueKey;
            boolean validHierarchy = false;
            FieldValueKey[] parentFieldValueKeys = null;
            FieldValueKey[] childFieldValueKeys = null;

            // If the field has a parent field, verify that the current field
            // value and parent field value
            // form a valid hierarchy. also validation field doesn't support
            // multiple values
            if (fieldDO.getParentField() != null) {
                // The parent's new values come from the map built in the first pass, and may be
                // absent if the parent is disabled or not a flex field.
                String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(fieldDO.getParentField().key()
                        .getGuid());
                // Dropdown field might have a null value
                if (flexFieldValues != null && flexFieldValues.length != 0 && !StringUtil.isEmpty(flexFieldValues[0])) {
                    parentFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, fieldDO.getParentField()
                            .getName(), flexFieldValues, new UserSessionKey[0]);
                }
                childFieldValueKeys = newFieldValueKeys;
            }

            // If the field has a child enabled field, verify that the current
            // field value and child field value
            // also form a valid hierarchy. also validation field doesn't
            // support multiple values
            else {
                // A field without a parent is checked as a parent against its child's new value,
                // if it has a child.
                FieldDO childFieldDO = fieldService.getChildFieldData(fieldDO.key(), new UserSessionKey[0]);
                if (childFieldDO != null) {
                    parentFieldValueKeys = newFieldValueKeys;
                    String[] flexFieldValues = (String[]) newFlexFieldValuesMap.get(childFieldDO.key().getGuid());
                    // Dropdown field might have a null value
                    if (flexFieldValues != null && flexFieldValues.length != 0
                            && !StringUtil.isEmpty(flexFieldValues[0])) {
                        childFieldValueKeys = fieldService.getFieldValueKeys(trackerKey, childFieldDO.getName(),
                                flexFieldValues, new UserSessionKey[0]);
                    }
                } else {
                    // Neither parent nor child field was passed in.
                    // Since the parent and child may be out of transition, no
                    // need to check.
                    // NOTE This takes care of disabled field values that were
                    // passed in to the method
                    validHierarchy = true;
                }
            }

            // Only the first value on each side takes part in the hierarchy check.
            parentFieldValueKey = getFirstValue(parentFieldValueKeys);
            childFieldValueKey = getFirstValue(childFieldValueKeys);

            // If the parent is not specified, but the child is, an error occurred
            if (parentFieldValueKey == null && childFieldValueKey != null) {
                InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
                e.setIsFieldHierarchyType(true);
                throw e;
            }

            // If one of the field values is not in the current transition
            // and/or the field
            // is not required, then we don't need validation checking.
            if (!fieldDO.getIsRequired() && (parentFieldValueKey == null || childFieldValueKey == null)) {
                validHierarchy = true;
            } else if (parentFieldValueKey != null) {

                // Without a child value there are no relationships to check
                Collection allRelationships = childFieldValueKey != null ? fieldService.getByChildValue(
                        childFieldValueKey, new UserSessionKey[0]) : new HashSet();

                for (Iterator i = allRelationships.iterator(); i.hasNext();) {
                    FieldValueRelationshipDO fvrd = (FieldValueRelationshipDO) i.next();
                    String parentGuid = fvrd.getParent().getId().getGuid();
                    // The hierarchy is valid if any relationship of the child value names this
                    // parent. For example, three relationships with parents A, B and C make parent
                    // B valid.
                    validHierarchy |= parentFieldValueKey.getGuid().equals(parentGuid);
                }
            }

            // If the current hierarchy is not valid, throw an exception
            if (!validHierarchy) {
                InvalidFieldValueException e = new InvalidFieldValueException(fieldName, "Invalid parent-child hierarchy");
                e.setIsFieldHierarchyType(true);
                throw e;
            }
        } // if
    }

    private FieldValueKey getFirstValue(FieldValueKey[] fieldValueKeys) {

        return fieldValueKeys != null && fieldValueKeys.length != 0 ? fieldValueKeys[0] : null;

    }

    public boolean isValidText(String validationPattern, String text) {

        if (!(StringUtil.isEmpty(validationPattern))) {
            try {
                String t = (text == null ? "" : text);
                // The whole text must match the pattern, because matches() is used rather than
                // find(). A null text is tested as "". The pattern is compiled on every call.
                Pattern p = Pattern.compile(validationPattern);
                Matcher m = p.matcher(t);

                return m.matches();
            } catch (PatternSyntaxException e) {
                // A malformed pattern is a configuration error, not a bad value, so it becomes a
                // system exception.
                throw new SfSystemException("Invalid validation pattern (" + validationPattern + ")");
            }
        } else {
            // if empty, validation will always be true (no pattern to validate
            // against)
            return true;
        }
    }

    /*
     * Extract field values kind of Flex Fields from flexFields parameter for
     * the passed fieldName. If no values found in the flexFields map function
     * returns field's default value.
     */
    private Object[] getFlexFieldValue(FieldDO field, ValueMap flexFields, List requiredFlexFieldNames,
            boolean skipTransitionFieldCheck, boolean skipWorkflowRequiredFieldCheck)
            throws ArtifactFieldRequiredException, TransitionViolationException {

        String fieldName = field.getName();
        FieldDisplayType fieldDisplayType = field.getFieldDisplayType();

        boolean fieldValueIsEmpty = false;

        Object[] flexFieldValues = null;

        if (flexFields != null) {
            flexFieldValues = flexFields.get(fieldName);
        }

        if ((flexFieldValues == null) || (flexFieldValues.length == 0)
                || (isArrayEmpty(flexFieldValues, fieldDisplayType))) {
            fieldValueIsEmpty = true;
        }

        // The required checks run before defaults are applied below, so a required field whose
        // name is missing from the map throws even when it has default values.
        if (fieldValueIsEmpty) {
            if (field.getIsRequired() && !skipTransitionFieldCheck) {
                throw new ArtifactFieldRequiredException((TrackerKey) field.getFolderId(), fieldName);
            } else if (requiredFlexFieldNames.contains(fieldName) && !skipWorkflowRequiredFieldCheck) {
                throw new TransitionViolationException(field.getFolderPath(), field.getName(), "");
            }
            // The empty placeholder matches each type so that later casts succeed. Multiselect and
            // user fields get zero-length arrays, which clears all their rows.
            if (FieldDisplayType.MULTISELECT.equals(fieldDisplayType)) {
                flexFieldValues = new String[0];
                // this is to make sure an empty array gets set
            } else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
                flexFieldValues = new UserKey[0];
            } else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
                flexFieldValues = new Date[0];
            } else {
                // Text and dropdown fields always get at least one element, which is why the
                // caller can read element 0 without a length check.
                flexFieldValues = new String[] { "" };
            }

        }

        if ((fieldDisplayType.equals(FieldDisplayType.DROPDOWN) || fieldDisplayType.equals(FieldDisplayType.MULTISELECT))
                && flexFields != null) {

            // Defaults apply only when the field's name is absent from the map. A name present
            // with an empty value keeps that empty value. No defaults apply when the map itself is
            // null.
            if (!flexFields.containsKey(fieldName)) {
                // if the field has default value and didn't get updated yet,
                // add default values
                List defaultValues = new ArrayList();
                FieldValueDO[] values = field.getFieldValues();
                for (int j = 0; j < values.length; j++) {
                    FieldValueDO value = values[j];
                    if (value.getIsDefault()) {
                        defaultValues.add(value.getValue());
                    }
                }

                // override default values if any
                if (defaultValues.size() != 0) {
                    flexFieldValues = (String[]) defaultValues.toArray(new String[defaultValues.size()]);
                }
            }
        }

        return flexFieldValues;
    }

    /**
     * Checks if the given array is empty. If fieldDisplayType is user field
     * then it checks for all the elements in the array for null else for all
     * the elements in the array for "".
     *
     * @param s
     *            array to check for emptiness
     * @param fieldDisplayType
     *            display type of the field the values belong to
     * @return true if the given array is empty else false
     */
    private boolean isArrayEmpty(Object[] s, FieldDisplayType fieldDisplayType) {
        // A null or zero-length array is always empty. Any other display type is rejected.
        if (s != null && s.length >= 1) {
            if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType)
                    || FieldDisplayType.MULTISELECT.equals(fieldDisplayType)
                    || FieldDisplayType.TEXT.equals(fieldDisplayType)) {
                for (int i = 0; i < s.length; i++) {
                    if (!(StringUtil.isEmpty((String) s[i]))) {
                        // For dropdowns "---" counts as no selection, so an array holding only ""
                        // and "---" is empty.
                        if (FieldDisplayType.DROPDOWN.equals(fieldDisplayType) && "---".equals(s[i])) {
                            continue;
                        }

                        return false;
                    }
                }
            } else if (FieldDisplayType.USER.equals(fieldDisplayType)) {
                for (int i = 0; i < s.length; i++) {
                    UserKey userId = (UserKey) s[i];
                    if (userId != null) {
                        return false;
                    }
                }
            } else if (FieldDisplayType.DATE.equals(fieldDisplayType)) {
                return false;
            } else {
                throw new SfSystemException("Unknown field type");
            }

            return true;
        }
        return true;
    }

    public void setTextFieldValue(Artifact artifact, String memberName, String textValue) {
        try {
            // BeanUtils converts the String to the property's type where a converter exists.
            BeanUtils.setProperty(artifact, memberName, textValue);
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    }

    public void setDateFieldValue(Artifact artifact, String memberName, Date date) {
        try {
            // PropertyUtils performs no type conversion, so the property must accept a Date. Null
            // clears it.
            PropertyUtils.setProperty(artifact, memberName, date);
        } catch (NoSuchMethodException e) {
            throw new SfSystemException(e);
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * This method will compare the passed values with the existing values,
     * removing unwanted values, again inserting the wanted values which are
     * new.
     *
     * @param artifact
     *            Artifact
     * @param fieldKey
     *            Field Key
     * @param fieldValueKey
     *            Field Value Keys
     */
    private void setMultiselectFieldValue(Artifact artifact, FieldKey fieldKey, FieldValueKey[] fieldValueKey) {
        String artifactId = artifact.getId();

        Set newValues = new HashSet();
        if (fieldValueKey != null) {
            for (int i = 0; i < fieldValueKey.length; i++) {
                newValues.add(fieldValueKey[i].getGuid());
            }
        }

        Collection artifactMultiSelectList = artifactMultiSelectRepository.findByArtifactAndFieldValueId(artifactId,
                fieldKey.getGuid());
        Iterator i = artifactMultiSelectList.iterator();
        // this is for removal of values.
        while (i.hasNext()) {
            ArtifactMultiselect local = (ArtifactMultiselect) i.next();
            String fieldValueId = local.getValueId();
            // Existing rows still wanted are kept and dropped from the pending set. Rows no longer
            // wanted are removed. Whatever remains in the set is created afterwards. Duplicate
            // keys collapse in the set, and a null array removes every row.
            if (newValues.contains(fieldValueId)) {
                newValues.remove(fieldValueId);
            } else {
                artifactMultiSelectRepository.remove(local);
            }
        }
        // this is for creation of values
        i = newValues.iterator();
        while (i.hasNext()) {
            String guid = (String) i.next();
            artifactMultiSelectRepository.create(artifactId, "field_value", guid);
        }
    }

    /**
     * This method will compare the passed values with the existing values,
     * removing unwanted values, again inserting the wanted values which are
     * new.
     *
     * @param artifact
     *            Artifact
     * @param field
     *            Field Data Object
     * @param userKeys
     *            User Keys
     */
    public void setUserFieldValue(Artifact artifact, FieldDO field, UserKey[] userKeys) throws InvalidFieldValueException {
        String artifactId = artifact.getId();

        Set newValues = new HashSet();
        if (userKeys != null) {
            for (int i = 0; i < userKeys.length; i++) {
                newValues.add(userKeys[i].getGuid());
            }
        }

        Collection artifactMultiSelectList = artifactMultiSelectRepository.findByArtifactAndUserFieldId(artifactId,
                field.getId().getGuid());
        Iterator i = artifactMultiSelectList.iterator();
        // this is for removal of values.
        while (i.hasNext()) {
            ArtifactMultiselect artifactMultiselect = (ArtifactMultiselect) i.next();
            String userId = artifactMultiselect.getValueId();
            if (newValues.contains(userId)) {
                newValues.remove(userId);
            } else {
                artifactMultiSelectRepository.remove(artifactMultiselect);
            }
        }
        // this is for creation of values
        i = newValues.iterator();
        while (i.hasNext()) {
            String guid = (String) i.next();
            // Only newly added users are validated. Kept users are not checked again. All removals
            // above have already been made when a validation fails here.
            validateUserFieldValue(new UserKey(guid), field);
            artifactMultiSelectRepository.createUserType(artifactId, field.getId().getGuid(), guid);
        }
    }

    /**
     * sets the field values for the passed field for the given artifact
     *
     * @param artifact
     *            represents artifact to set values for
     * @param fieldData
     *            field for which values are set
     * @param fieldValueKeys
     *            new values to set
     */
    public void setFieldValue(Artifact artifact, FieldDO fieldData, FieldValueKey[] fieldValueKeys) {
        String memberName = fieldData.getMemberName();

        // A member name of "multiselect" stores values as separate rows. Any other field stores
        // just the first key's GUID on the artifact property, or null when there are no keys, and
        // extra keys are ignored.
        if ("multiselect".equals(memberName)) {
            setMultiselectFieldValue(artifact, fieldData.key(), fieldValueKeys);
        } else {
            try {
                // A null member name falls back to the field's name as the property name.
                BeanUtils.setProperty(artifact, memberName != null ? memberName : fieldData.getName(),
                        (fieldValueKeys == null || fieldValueKeys.length == 0) ? null : fieldValueKeys[0].getGuid());
            } catch (SecurityException e) {
                throw new SfSystemException(e);
            } catch (IllegalAccessException e) {
                throw new SfSystemException(e);
            } catch (IllegalArgumentException e) {
                throw new SfSystemException(e);
            } catch (InvocationTargetException e) {
                throw new SfSystemException(e);
            }
        }
    }

    private String getTextFieldValue(Artifact artifact, String memberName) {
        try {
            // BeanUtils returns the property converted to a String.
            return BeanUtils.getProperty(artifact, memberName);
        } catch (NoSuchMethodException e) {
            throw new SfSystemException(e);
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    }

    private Date getDateFieldValue(Artifact artifact, String memberName) {
        try {
            // The cast requires the property to be of a Date type.
            return (Date) PropertyUtils.getProperty(artifact, memberName);
        } catch (NoSuchMethodException e) {
            throw new SfSystemException(e);
        } catch (SecurityException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        } catch (IllegalArgumentException e) {
            throw new SfSystemException(e);
        } catch (InvocationTargetException e) {
            throw new SfSystemException(e);
        }
    }

}
