/*
 * Contract for parent–child links between two field values. A link is created from two
 * FieldValueKeys and can be searched from either side, by value id or by field id, with finders
 * returning raw Collections of FieldValueRelationship.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.field.model.FieldValueRelationship;
import com.jalvinex.sf.server.types.FieldValueKey;

import java.util.Collection;

public interface FieldValueRelationshipRepository extends BaseRepository<FieldValueRelationship> {

    FieldValueRelationship create(FieldValueKey parentField, FieldValueKey childField);

    Collection findByParentValue(String fieldValueId);

    Collection findByChildValue(String fieldValueId);

    Collection findByChildField(String fieldId);

    Collection findByParentField(String fieldId);

}
