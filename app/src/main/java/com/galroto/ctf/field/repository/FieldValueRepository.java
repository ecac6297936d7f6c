/*
 * Contract for the selectable values of a Field. A value is created with its member name, sort
 * order and disabled flag, and can be found by field, by artifact and field, by exact value text,
 * or by folder and field name. The entity finders return FieldValue or raw Collections, while the
 * id-based ones return FieldValueData lists.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.model.FieldValue;

import java.util.Collection;
import java.util.List;

import javax.persistence.NoResultException;

public interface FieldValueRepository extends BaseRepository<FieldValue> {

    FieldValue create(Field field, String value, String memberName, int sortOrder, boolean isDisabled) throws NoResultException;

    Collection findByField(Field field);

    Collection findByArtifactAndField(String artifactId, String fieldId);

    FieldValue findByFieldAndValue(Field field, String value) throws NoResultException;

    /**
     * Finds a value from its folder, field name and value text when no Field entity is at hand.
     */
    FieldValue findByFolderAndNameAndValue(Folder folder, String name, String value) throws NoResultException;

    List<FieldValueData> findByFieldKey(String fieldId);

    List<FieldValueData> findByFolderKey(String folderId);

    List<FieldValueData> findByArtifactIdAndValueType(String artifactId, String valueType);

}
