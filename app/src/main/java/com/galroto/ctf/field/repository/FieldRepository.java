/*
 * Contract for persisting Field definitions and querying them per folder, by name, by member name,
 * by parent field or by display type. Some finders return Field entities and others return
 * FieldData objects, plain strings or a count. Single-row lookups signal absence with
 * NoResultException, while several folder queries declare NoSuchObjectException.
 */
package com.galroto.ctf.field.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.field.model.Field;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldKey;

import java.util.List;

import javax.persistence.NoResultException;

public interface FieldRepository extends BaseRepository<Field> {

    /**
     * Takes every attribute of a new field in one call; parentField and createdBy may be null, and
     * the other values are copied onto the new Field.
     */
    Field create(Folder folder, String name, String memberName, FieldDisplayType fieldDisplayType, int fieldSize, 
        int fieldLines, String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
        String userFilter, UserDO createdBy, String helpText, FieldKey parentField, String pattern);

    Field findByFolderAndName(Folder folder, String name) throws NoResultException;
    
    Field findByFolderAndMemberName(Folder folder, String memberName) throws NoResultException;

    /**
     * Looks up the field whose parent is the given field id, so at most one child per parent is
     * expected.
     */
    Field findChild(String fieldId) throws NoResultException;

    List<Field> findByFolderId(String folderId) throws NoSuchObjectException;

    List<String> findByFolderIdWithMemberNames(String folderId, String memberName) throws NoSuchObjectException;
   
    List<Field> findSimpleDisabledFieldListInternal(String projectId) throws NoSuchObjectException;
    
    List<FieldData> findAllFields(String folderId) throws NoSuchObjectException;
    
    List<FieldData> findFlexibleFieldsByFolderId(String folderId);

    List<FieldData> findFlexibleFieldsByName(String name);

    /**
     * Returns only the number of matches, for callers that do not need the fields themselves.
     */
    int findFieldsCountByFolderIdAndDisplayType(String folderId, String displayType);

    List<String> findFieldNamesByFolderIdAndDisplayType(String folderId, String displayType);
}
