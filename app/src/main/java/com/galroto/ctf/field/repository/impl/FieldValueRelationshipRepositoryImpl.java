/*
 * JPA-backed store for parent–child links between field values. create stores the guid strings of
 * two FieldValueKeys under a newly generated id. Four finders run typed named queries on the
 * entity manager, matching either side by value id or by field id.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.field.model.FieldValueRelationship;
import com.galroto.ctf.field.repository.FieldValueRelationshipRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FieldValueRelationshipKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

@Dependent
public class FieldValueRelationshipRepositoryImpl extends BaseRepositoryImpl<FieldValueRelationship> implements
        FieldValueRelationshipRepository {

    public FieldValueRelationshipRepositoryImpl() {
        super(FieldValueRelationship.class);
    }

    @Override
    public FieldValueRelationship create(FieldValueKey parentField, FieldValueKey childField) {
        FieldValueRelationship fieldValueRelationship = new FieldValueRelationship();
        // The id comes from TfKeyGenerator for FieldValueRelationshipKey; both keys must be
        // non-null because their guids are read.
        fieldValueRelationship.setId(TfKeyGenerator.generate(FieldValueRelationshipKey.class).getGuid());
        fieldValueRelationship.setParentFieldValue(parentField.getGuid());
        fieldValueRelationship.setChildFieldValue(childField.getGuid());
        super.create(fieldValueRelationship);
        return fieldValueRelationship;
    }

    @Override
    public Collection findByParentValue(String fieldValueId) {
        // The typed query yields a List of FieldValueRelationship, which is returned through the
        // interface's raw Collection, so callers must cast the elements themselves.
        return getEntityManager().createNamedQuery("FieldValueRelationship.findByParentValue",
                FieldValueRelationship.class).setParameter("parentFieldValue", fieldValueId).getResultList();
    }

    @Override
    public Collection findByChildValue(String fieldValueId) {
        // Mirror of findByParentValue, matching on the child side.
        return getEntityManager().createNamedQuery("FieldValueRelationship.findByChildValue",
                FieldValueRelationship.class).setParameter("childFieldValue", fieldValueId).getResultList();
    }

    @Override
    public Collection findByChildField(String fieldId) {
        // Both field-level finders bind the same parameter name, fieldId, and differ only in the
        // named query they run.
        return getEntityManager().createNamedQuery("FieldValueRelationship.findByChildField",
                FieldValueRelationship.class).setParameter("fieldId", fieldId).getResultList();
    }

    @Override
    public Collection findByParentField(String fieldId) {
        return getEntityManager().createNamedQuery("FieldValueRelationship.findByParentField",
                FieldValueRelationship.class).setParameter("fieldId", fieldId).getResultList();
    }

}
