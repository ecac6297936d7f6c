package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.repository.FieldRepository;
import com.galroto.ctf.field.repository.FieldValueRepository;
import com.galroto.ctf.field.util.FieldValueDisplayOrderComparator;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class FieldValueHelperBean {

    @Inject
    private FieldValueRelationshipHelperBean fieldValueRelationHelper;

    @Inject
    private FieldRepository fieldRepository;

    @EJB
    private CoreService coreService;

    @Inject
    private FieldValueRepository fieldValueRepository;



    /**
     * Creates a FieldValue within this Field
     *
     * @param fieldKey     FieldKey key of Field to create value in
     * @param valueString  String new value for the field
     * @param valueClass   String valueClass for new field value
     * @param displayOrder int display order of this value
     * @param isDefaultValue  indicates if this new value is default value or not([true|false])
     * @return FieldValueDO containing resulting field value
     * @throws FieldValueAlreadyExistsException field value already exists for this field
     */

    public FieldValueDO createFieldValue(FieldKey fieldKey, String valueString,
                                         String valueClass, int displayOrder,
                                         boolean isDefaultValue)
            throws
            FieldValueAlreadyExistsException,
            NoSuchObjectException {
        // Passing null parents means no value relationships are created.
        return createFieldValue(fieldKey, valueString, valueClass, displayOrder,
                isDefaultValue, null);

    }

    /**
     * Creates a FieldValue within this Field
     *
     * @param fieldKey     FieldKey key of Field to create value in
     * @param valueString  String new value for the field
     * @param valueClass   String valueClass for new field value
     * @param displayOrder int display order of this value
     * @param isDefaultValue  indicates if this new value is default value or not([true|false])
     * @parm  parentFieldValues list of possible parent field value ids for this new value.
     * @return FieldValueDO containing resulting field value
     * @throws FieldValueAlreadyExistsException field value already exists for this field
     */
    public FieldValueDO createFieldValue(FieldKey fieldKey, String valueString,
                                         String valueClass, int displayOrder,
                                         boolean isDefaultValue, List parentFieldValues)
            throws
            FieldValueAlreadyExistsException,
            NoSuchObjectException {
        Field fieldLocal = getField(fieldKey);
        return internalCreateFieldValue(fieldLocal, valueString, valueClass, displayOrder,
                isDefaultValue, parentFieldValues);
    }

    /**
     * The result of findById is cast to Field with no check here.
     */
    public Field getField(FieldKey fieldKey) throws NoSuchObjectException {
        return fieldRepository.findById(fieldKey.getGuid());
    }


    /**
     * Creates a new FieldValue for this Field
     *
     * @param fieldLocal  Field to add resulting value to
     * @param value       String new value for the field
     * @param valueClass  String valueClass for new field value
     * @param displayOrder int display order of this value
     * @param isDefaultValue  indicates if this new value is default value or not([true|false])
     * @parm  parentFieldValues list of possible parent field value ids for this new value.
     * @return FieldValueDO of the resulting field value
     * @throws FieldValueAlreadyExistsException field value already exists for this field
     */
    private FieldValueDO internalCreateFieldValue(Field fieldLocal, String value,
                                                  String valueClass, int displayOrder,
                                                  boolean isDefaultValue, List parentFieldValues)
            throws
            FieldValueAlreadyExistsException {
        try {
            // A normal return from findByFieldAndValue means the value already exists for this
            // field; only NoResultException leads to creation.
            fieldValueRepository.findByFieldAndValue(fieldLocal, value);
            // the value already exists for this field
            throw new FieldValueAlreadyExistsException(fieldLocal.getName(), value);
        } catch (NoResultException e) {
            // if we got here then good
            try {
                // The value is stored in database form; getFieldValueData converts it back to user
                // form for the returned object.
                FieldValue fieldValue = fieldValueRepository.create(fieldLocal,
                        FieldValueUtil.getDatabaseValueFromUserValue(value),
                        valueClass, displayOrder, isDefaultValue);
                // Relationships are created after the value, since they need its new id. Each list
                // element must be a FieldValueKey, or the cast fails. A null or empty list creates
                // none.
                if (parentFieldValues != null) {
                    for (int i = 0; i < parentFieldValues.size(); i++) {
                        fieldValueRelationHelper.createFieldValueRelationship((FieldValueKey)
                        parentFieldValues.get(i), new FieldValueKey(fieldValue.getId()));
                    }
                }
                return getFieldValueData(fieldValue);
            } catch (NoSuchObjectException e1) {
                // By this point the value itself has already been created; a failed relationship
                // is rethrown unchecked as SfSystemException.
                throw new SfSystemException(e1);
            }
        }
    }

    /**
     * Returns List of FieldValues with the specified field
     * (if exist), sorted by display order
     *
     * @param fieldLocal Field to find value in
     * @return List of FieldValue objects associated with this field.
     */
    public List getFieldValues(Field fieldLocal) {
        List valueList = null;
        Collection valueLocals = fieldValueRepository.findByField(fieldLocal);
        // Copying into a new ArrayList lets the sort run without changing the collection the
        // repository returned.
        valueList = new ArrayList();
        for (Iterator iterator = valueLocals.iterator(); iterator.hasNext();) {
            FieldValue valueLocal = (FieldValue) iterator.next();
            valueList.add(valueLocal);
        }
        Collections.sort(valueList, new FieldValueDisplayOrderComparator());
        return valueList;
    }

    /**
     * Returns List of FieldValueData objects containing the values
     * of the specified field.
     *
     * @param fieldKey Field to find value in
     * @return List of FieldValueData objects associated with this field.
     */
    public List<FieldValueData> listFieldValues(FieldKey fieldKey)
            throws NoSuchObjectException {
        return fieldValueRepository.findByFieldKey(fieldKey.getGuid());
    }

    /**
     * Copies the id, the user-form value, the value class and the display order.
     */
    public static FieldValueDO getFieldValueData(FieldValue fieldValue) {
        FieldValueDO fieldValueDO = new FieldValueDO();
        fieldValueDO.setId(new FieldValueKey(fieldValue.getId()));

        fieldValueDO.setValue(
                FieldValueUtil.getUserValueFromDatabaseValue(fieldValue.getValue()));

        fieldValueDO.setValueClass(fieldValue.getValueClass());

        fieldValueDO.setDisplayOrder(fieldValue.getDisplayOrder());

        return fieldValueDO;
    }


    /**
     * Gets FieldValueData containing field value data for this field value
     *
     * @param fieldValueKey
     * @return FieldValueData containing field value data for this field value
     */

    public FieldValueDO getFieldValueData(FieldValueKey fieldValueKey)
            throws NoSuchObjectException {

        FieldValue fieldValueLocal = getFieldValue(fieldValueKey);
        return getFieldValueData(fieldValueLocal);
    }

    /**
     * Gets the field value as a String
     *
     * @param fieldValueKey
     * @return value of this field value as a string
     */
    public String getFieldValueString(FieldValueKey fieldValueKey)
            throws NoSuchObjectException {
        FieldValue fieldValueLocal = getFieldValue(fieldValueKey);
        return FieldValueUtil.getUserValueFromDatabaseValue(fieldValueLocal.getValue());
    }

    public String[] getFieldValueStrings(FieldValueKey[] flexFieldValueKeys)
            throws NoSuchObjectException {
        // The output array lines up index for index with the keys; one missing key throws
        // NoSuchObjectException and no partial array is returned.
        String[] flexFieldValues = new String[flexFieldValueKeys.length];
        for (int j = 0; j < flexFieldValueKeys.length; j++) {
            flexFieldValues[j] = getFieldValueString(flexFieldValueKeys[j]);
        }
        return flexFieldValues;
    }


    /**
     * Sets field value data for this field value
     *
     * @param fieldValueDO FieldValueDO containing value data to modify
     * @param displayOrder int new display order
     * @throws FieldValueAlreadyExistsException  if 'value' of field value is duplicate
     */
    public void setFieldValueData(FieldValueDO fieldValueDO, int displayOrder)
            throws VersionMismatchException, FieldValueAlreadyExistsException {
        FieldValue fieldValueLocal = null;
        try {
            // A missing value here is treated as a system error, not NoSuchObjectException.
            fieldValueLocal = fieldValueRepository.find(fieldValueDO.getId().getGuid());
        } catch (javax.persistence.NoResultException ne) {
            throw new SfSystemException(ne);
        }
        // see if there is another field value with this value
        try {
            Field field = fieldValueLocal.getField();
            // A match on the same id is the value keeping its own text, which is allowed; a match
            // on a different id is a duplicate.
            FieldValue findValueLocal = fieldValueRepository.findByFieldAndValue(field, fieldValueDO.getValue());
            // if here, then there is a field value with this value
            if (!findValueLocal.getId().equals(fieldValueDO.getId().getGuid())) {
                throw new FieldValueAlreadyExistsException(field.getName(), fieldValueDO.getValue());
            }
        } catch (javax.persistence.NoResultException ne) {
            // if not here, then there was no other field value with this value
        }
        // The entity is changed only after the duplicate check passes; the display order comes
        // from the parameter, not from the DO.
        fieldValueLocal.setValue(FieldValueUtil.getDatabaseValueFromUserValue(fieldValueDO.getValue()));
        fieldValueLocal.setValueClass(fieldValueDO.getValueClass());
        fieldValueLocal.setIsDefaultValue(fieldValueDO.getIsDefault());
        fieldValueLocal.setDisplayOrder(displayOrder);
    }

    /**
     * Gets FieldValueKey of the FieldValue with the specified field and value
     *
     * @param folderKey FolderKey select by
     * @param fieldName String name of the field to look in
     * @param valueString       String name of field value to find
     * @return FieldValueKey of the specified value
     * @throws com.jalvinex.sf.server.services.field.InvalidFieldValueException if value does not
     *                                                                            exist
     */
    public FieldValueKey getFieldValueKey(FolderKey folderKey, String fieldName,
                                          String valueString)
            throws InvalidFieldValueException, NoSuchObjectException {

        // The folder lookup sits outside the try, so only a missing field value becomes
        // InvalidFieldValueException.
        Folder folder = (Folder) coreService.getFolderHandle(folderKey);

        try {
            // The user value is converted to database form before the lookup, the same form
            // createFieldValue stores.
            FieldValue fieldValueLocal = fieldValueRepository.findByFolderAndNameAndValue(folder, 
                    fieldName, FieldValueUtil.getDatabaseValueFromUserValue(valueString));
            return new FieldValueKey(fieldValueLocal.getId());
        } catch (NoResultException e) {
            throw new InvalidFieldValueException(fieldName, valueString);
        }
    }

    public FieldValueKey[] getFieldValueKeys(FolderKey folderKey, String fieldName,
                                             String[] valueStrings)
            throws InvalidFieldValueException, NoSuchObjectException {
        // Stops at the first unknown value with InvalidFieldValueException, so no partial array is
        // returned.
        FieldValueKey[] fieldValueKeys = new FieldValueKey[valueStrings.length];
        for (int j = 0; j < valueStrings.length; j++) {
            fieldValueKeys[j] = getFieldValueKey(folderKey, fieldName, valueStrings[j]);
        }
        return fieldValueKeys;
    }



    /**
     * Delete a FieldValue
     *
     * @param fieldValueKey FieldValueKey to delete
     */
    public void deleteFieldValue(FieldValueKey fieldValueKey)
            throws NoSuchObjectException {

        // A null key is a no-op rather than an error.
        if (fieldValueKey == null) {
            return;
        }
        FieldValue fieldValueLocal = getFieldValue(fieldValueKey);
        fieldValueRepository.remove(fieldValueLocal);
    }

    public FieldValue getFieldValue(FieldValueKey fieldValueKey) throws NoSuchObjectException {
        try {
            return fieldValueRepository.find(fieldValueKey.getGuid());
        } catch (NoResultException ne) {
            // NoResultException from the lookup is rethrown as NoSuchObjectException, carrying the
            // key's guid.
            throw new NoSuchObjectException(fieldValueKey.getGuid(), ne);
        }
    }

    /**
     * Only a failed lookup by id falls back to the project's planning application folder. A failed
     * fallback, and NoSuchObjectException from resolving that folder, are both rethrown as
     * SfSystemException.
     */
    public FieldValue getFieldValue(String id, PlanningFolderDO planningFolderData) throws NoResultException {
        FieldValue statusValue = null;
        try {
            try {
                statusValue = fieldValueRepository.find(id);
            } catch (NoResultException ne) {
                // fall back to the empty Status value of the project's planning application
                try {
                    FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(
                            planningFolderData.getPath().getProjectPath());
                    // An empty session-key array is passed, so no session is supplied for this
                    // lookup.
                    FolderKey planningAppFolderKey = coreService.getFolderKey(planningAppFolderPath,
                            new UserSessionKey[0]);
                    Folder folder = (Folder) coreService.getFolderHandle(planningAppFolderKey);
                    statusValue = fieldValueRepository.findByFolderAndNameAndValue(folder, "Status",
                            FieldValueUtil.getDatabaseValueFromUserValue(""));
                } catch (NoResultException ex) {
                    throw new SfSystemException(ex);
                }
            }
        } catch (NoSuchObjectException nf) {
            throw new SfSystemException(nf);
        }
        return statusValue;
    }

    public List<FieldValueData> getByArtifactIdAndValueType(ArtifactKey artifactKey, String valueType) throws
            NoSuchObjectException {
        return fieldValueRepository.findByArtifactIdAndValueType(
                artifactKey.getGuid(), valueType);
    }
}
