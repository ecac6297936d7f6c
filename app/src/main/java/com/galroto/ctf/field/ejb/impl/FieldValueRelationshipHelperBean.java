package com.galroto.ctf.field.ejb.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.model.FieldValue;
import com.galroto.ctf.field.model.FieldValueRelationship;
import com.galroto.ctf.field.repository.FieldValueRelationshipRepository;
import com.galroto.ctf.field.repository.FieldValueRepository;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.NullClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FieldFields;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldList;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueRelationshipKey;
import com.jalvinex.sf.server.types.FieldValueUtil;
import com.jalvinex.sf.server.types.FolderKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Dependent-scoped helper that reads and writes parent/child links between field values and
 * returns them as data objects.
 */
@Dependent
public class FieldValueRelationshipHelperBean {

    @Inject
    private FieldValueRepository fieldValueRepository;

    @Inject
    private FieldValueRelationshipRepository fieldValueRelationshipRepository;

    /**
     * Stores the pair and returns it as a data object with both ends loaded.
     */
    public FieldValueRelationshipDO createFieldValueRelationship(FieldValueKey parentFieldKey, FieldValueKey childFieldKey)
        throws NoSuchObjectException {
        FieldValueRelationship fieldValueRelationship = fieldValueRelationshipRepository.create(parentFieldKey, childFieldKey);
        return getFieldValueRelationshipData(fieldValueRelationship);
    }

    /**
     * Get the base data for the fieldValueRelationship.
     */
    private FieldValueRelationshipDO getFieldValueRelationshipData(FieldValueRelationship fieldValueRelationship)
        throws NoSuchObjectException {
        FieldValueRelationshipDO fieldValueRelationshipDO = new FieldValueRelationshipDO();
        fieldValueRelationshipDO.setId(new FieldValueRelationshipKey(fieldValueRelationship.getId()));
        // Parent and child are each loaded again by key, and either lookup can throw
        // NoSuchObjectException.
        fieldValueRelationshipDO.setParent(getFieldValueData(new FieldValueKey(fieldValueRelationship.getParentFieldValue())));
        fieldValueRelationshipDO.setChild(getFieldValueData(new FieldValueKey(fieldValueRelationship.getChildFieldValue())));
        return fieldValueRelationshipDO;
    }

    /**
     * Gets the FieldValueDO from the FieldValueKey
     */
    public FieldValueDO getFieldValueData(FieldValueKey fieldValueKey) throws NoSuchObjectException {
        FieldValue fieldValueLocal = getFieldValue(fieldValueKey);
        return getFieldValueData(fieldValueLocal);
    }

    /**
     * Gets the FieldValue entity for the given FieldValueKey
     */
    public FieldValue getFieldValue(FieldValueKey fieldValueKey) throws NoSuchObjectException {
        try {
            return fieldValueRepository.find(fieldValueKey.getGuid());
        }
        catch (NoResultException ex) {
            // The repository reports a missing row as NoResultException. Here it becomes
            // NoSuchObjectException carrying the guid.
            throw new NoSuchObjectException(fieldValueKey.getGuid(), ex);
        }
    }

    /**
     * Static and without repository access, so it works on an entity that is already loaded. The
     * stored value is converted to its user-facing form.
     */
    public static FieldValueDO getFieldValueData(FieldValue fieldValue) {
        FieldValueDO fieldValueDO = new FieldValueDO();
        fieldValueDO.setId(new FieldValueKey(fieldValue.getId()));
        fieldValueDO.setValue(FieldValueUtil.getUserValueFromDatabaseValue(fieldValue.getValue()));
        fieldValueDO.setValueClass(fieldValue.getValueClass());
        fieldValueDO.setDisplayOrder(fieldValue.getDisplayOrder());
        return fieldValueDO;
    }

    /**
     * Returns a copy of the given collection of FieldValueRelationship entities
     * as FieldValueRelationshipDOs (data objects)
     *
     * @param fieldValueRelationshipLocals collection of FieldValueRelationship entities
     * @return Returned list will be the same size as the original collection.
     */
    @SuppressWarnings("unchecked")
    private Collection getFieldValueRelationshipsData(Collection fieldValueRelationshipLocals) throws NoSuchObjectException {
        // The output keeps the input's iteration order, and an empty input gives an empty list. If
        // the parent or child of any one relationship cannot be loaded, the whole conversion stops
        // with NoSuchObjectException.
        List result = new ArrayList();
        for (Iterator it = fieldValueRelationshipLocals.iterator(); it.hasNext(); ) {
            FieldValueRelationship fieldValueRelationshipLocal = (FieldValueRelationship)it.next();
            result.add(getFieldValueRelationshipData(fieldValueRelationshipLocal));
        }
        return result;
    }

    /**
     * Get the FieldValueRelationship given the FieldValueRelationshipKey
     */
    public FieldValueRelationship getFieldValueRelationship(FieldValueRelationshipKey fieldValueRelationshipKey)
        throws NoSuchObjectException {
        try {
            return fieldValueRelationshipRepository.find(fieldValueRelationshipKey.getGuid());
        }
        catch (NoResultException e) {
            // A missing relationship is reported with its key in the message.
            throw new NoSuchObjectException("No field value relationship for key: " +
                fieldValueRelationshipKey, e);
        }
    }

    /**
     * Returns all relationships for which the given value is a parent
     *
     * @param fieldValueKey FieldValueKey of parent
     * @return Collection of all FieldValueRelationshipDOs for the given field value's children.
     */
    @SuppressWarnings("unchecked")
    public Collection getByParentValue(FieldValueKey fieldValueKey) throws NoSuchObjectException {
        return getFieldValueRelationshipsData(fieldValueRelationshipRepository.findByParentValue(fieldValueKey.getGuid()));
    }

    /**
     * Returns all relationships for which the given value is a child
     *
     * @param fieldValueKey FieldValueKey of child
     * @return Collection of all FieldValueRelationshipDOs for the given field value's parents.
     */
    @SuppressWarnings("unchecked")
    public Collection getByChildValue(FieldValueKey fieldValueKey) throws NoSuchObjectException {
        return getFieldValueRelationshipsData(fieldValueRelationshipRepository.findByChildValue(fieldValueKey.getGuid()));
    }

    /**
     * Returns all of the valid parent/child relationships for the given field
     *
     * @param fieldKey FieldKey of child field
     * @return Collection of all FieldValueRelationshipDOs for the given field
     */
    @SuppressWarnings("unchecked")
    public Collection getAllFieldRelationshipsByChild(FieldKey fieldKey) throws NoSuchObjectException {
        return getFieldValueRelationshipsData(fieldValueRelationshipRepository.findByChildField(fieldKey.getGuid()));
    }

    /**
     * Returns all of the valid parent/child relationships for the given field
     *
     * @param fieldKey FieldKey of parent field
     * @return Collection of all FieldValueRelationshipDOs for the given field
     */
    @SuppressWarnings("unchecked")
    public Collection getAllFieldRelationshipsByParent(FieldKey fieldKey) throws NoSuchObjectException {
        return getFieldValueRelationshipsData(fieldValueRelationshipRepository.findByParentField(fieldKey.getGuid()));
    }

    /**
     * Returns the fields which can be used as parent fields. The list will contain only fields of type DROPDOWN
     * that have the parentFieldId = null, have no field value used as a child, are not disabled and are not deleted.
     *
     * @param folderKey the key of the folder where the requirement was created.
     * @return the FieldList that can be used for parent.
     */
    public FieldList listValidParentFields(FolderKey folderKey) throws NoSuchObjectException {
        FieldFields fields = new FieldFields();
        Query query = new Query();
        FieldElement fieldIdEl = query.addMember(fields.id(), "id");
        FieldElement fieldFolderIdEl = query.addMember(fields.folder().id(), "folderId");
        FieldElement fieldNameEl = query.addMember(fields.name(), "name");
        FieldElement fieldDisabledEl = query.addMember(fields.isDisabled(), "isDisabled");
        FieldElement fieldDeletedEl = query.addMember(fields.deleted(), "deleted");
        FieldElement fieldTypeEl = query.addMember(fields.displayTypeValue(), "displayType");
        FieldElement fieldMemberNameEl = query.addMember(fields.memberName(), "memberName");

        query.addWhere(new EqualityClause(fieldFolderIdEl, EqualityClause.EQUALS, folderKey.getGuid()));
        query.addWhere(new EqualityClause(fieldDisabledEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(fieldDeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(fieldTypeEl, EqualityClause.EQUALS, FieldDisplayType.DROPDOWN.getValue()));
        query.addWhere(new NullClause(fieldMemberNameEl, NullClause.IS_NOT_NULL));

        // The query [on the field database table] will only return fields not disabled, not deleted,
        // of type dropdown and the member name null.
        // The next query will get all the field IDs for the field values that are already used as a child in some
        // relation. This means that these fields cannot be used as parent fields as well, because that would create
        // a circular dependency. It has to be for the same folder as we are separating the configuration by folder
        // completely.
        query.addSelect(fieldIdEl);
        query.addSelect(fieldNameEl);

        Query subQuery = new Query();

        FieldElement field2FolderIdEl = subQuery.addMember(fields.folder().id(), "folderId2", "ff", true);
        FieldElement field2ParentIdEl = subQuery.addMember(fields.parentField().id(), "parentFieldId2","ff", true);
        FieldElement field2DisabledEl = subQuery.addMember(fields.isDisabled(), "isDisabled2", "ff", true);
        FieldElement field2DeletedEl = subQuery.addMember(fields.deleted(), "deleted2", "ff", true);

        // The subquery filters on the same folder guid as the outer query, so fields in other
        // folders never affect the result.
        subQuery.addWhere(new EqualityClause(field2FolderIdEl, EqualityClause.EQUALS, folderKey.getGuid()));
        subQuery.addWhere(new EqualityClause(field2DisabledEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        subQuery.addWhere(new EqualityClause(field2DeletedEl, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        subQuery.addWhere(new NullClause(field2ParentIdEl, NullClause.IS_NOT_NULL));

        // The subquery returns only the parent field ids of enabled, non-deleted fields. The
        // InClause below checks the outer field id against that list.
        subQuery.addSelect(field2ParentIdEl);

        query.addWhere(new InClause(fieldIdEl, subQuery, true));
                
        FieldList fieldList = new FieldList();
        // Only id and name are selected, so each field in the returned FieldList carries just
        // those two members.
        return (FieldList)query.execute(fieldList);
    }

    /**
     * Deletes a FieldValueRelationship from the database.
     *
     * @param fieldValueRelationshipKey the key of the FieldValueRelationship.
     * @throws NoSuchObjectException
     */
    public void deleteFieldValueRelationship(FieldValueRelationshipKey fieldValueRelationshipKey)
        throws NoSuchObjectException {
        // A null key is a no-op. A key with no stored row throws NoSuchObjectException instead.
        if (fieldValueRelationshipKey == null) {
            return;
        }
        FieldValueRelationship fieldValueRelationship = getFieldValueRelationship(fieldValueRelationshipKey);
        fieldValueRelationshipRepository.remove(fieldValueRelationship);
    }
    
    /**
     * Brings the stored relationships of this child field in line with the configuration in fvhh.
     * Stored pairs still in the configuration are kept, the others are deleted, and only
     * configured pairs not already kept are created. The deletion loop must run first, because it
     * fills the set of kept pairs that the creation loop checks.
     */
    public void updateFieldValueMapping(FieldDO fieldDO, FieldValueHierarchyHelper fvhh) throws NoSuchObjectException {

        // Holds the getRelationshipCode strings of stored pairs that stay. Only membership is
        // used.
        Set<String> existentRelationshipsToRemain = new TreeSet<String>();

        // Get a list of all children existing relationships and delete those no longer in
        // the current configuration.
        Collection<FieldValueRelationshipDO> existingRelationships = getAllFieldRelationshipsByChild(fieldDO.key());

        // Map of text values with their FieldValueDO
        Map<String, FieldValueDO> valuesMap = new HashMap<String, FieldValueDO>();
        // Keyed by the user-facing text, because fvhh names children by text. If two values share
        // a text, the last one in getFieldValues wins.
        for (FieldValueDO fieldValue : fieldDO.getFieldValues()) {
            valuesMap.put(fieldValue.getValue(), fieldValue);
        }

        for (FieldValueRelationshipDO fieldValueRelationshipDO : existingRelationships) {
            // A stored child is matched by its text value and its parent by key, which is the form
            // fvhh checks against.
            if (fvhh.containsRelationship(fieldValueRelationshipDO.getChild().getValue(),
                                          fieldValueRelationshipDO.getParent().key())) {
                existentRelationshipsToRemain.add(getRelationshipCode(fieldValueRelationshipDO.getChild().getValue(),
                        fieldValueRelationshipDO.getParent().key()));
            } else {
                deleteFieldValueRelationship(fieldValueRelationshipDO.key());
            }
        }

        // Adds all relationships set in the configuration
        for (Map.Entry<FieldValueKey, List<String>> entry: fvhh.allRelationships()) {
            for (String childValue: entry.getValue()) {
                if (!existentRelationshipsToRemain.contains(getRelationshipCode(childValue,
                        entry.getKey()))) {
                    // Every configured child value must match the text of one of fieldDO's values.
                    // Otherwise valuesMap.get returns null and key() throws NullPointerException.
                    createFieldValueRelationship(entry.getKey(), valuesMap.get(childValue).key());
                }
            }
        }
    }


    /**
     * Builds the key for one child/parent pair, used only for set membership. For child "High" and
     * parent guid "fv1001" the code is "High-fv1001".
     */
    private String getRelationshipCode(String childValue, FieldValueKey parentKey) {
        return childValue + "-" + parentKey.getGuid();
    }
}
