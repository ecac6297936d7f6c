/*
 * JPA-backed store for Field definitions built on BaseRepositoryImpl. create fills a new Field
 * from its arguments and persists it through the base class, and delete renames the field before
 * handing it to the base delete. The finders run named queries, either through
 * createNamedQueryWithCache or directly on the entity manager. Two finders turn Object[]
 * projection rows into partly filled Field objects whose Folder carries only an id, so callers
 * must not expect the other attributes to be set.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.repository.FieldRepository;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FieldKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@Dependent
public class FieldRepositoryImpl extends BaseRepositoryImpl<Field> implements FieldRepository {

    public FieldRepositoryImpl() {
        super(Field.class);
    }

    /**
     * fieldDisplayType must be non-null because its value string is read; a null parentField
     * simply leaves the parent unset.
     */
    @Override
    public Field create(Folder folder, String name, String memberName, FieldDisplayType fieldDisplayType, int fieldSize,
            int fieldLines, String valueType, boolean isRequired, boolean isDisabled, boolean isHiddenOnCreate,
            String userFilter, UserDO createdBy, String helpText, FieldKey parentField, String pattern) {
        Field field = new Field();
        field.setName(name);
        field.setMemberName(memberName);
        // Stores the display type's string value, not the enum, which matches the projection
        // finders below reading it back as a String.
        field.setDisplayType(fieldDisplayType.getValue());
        field.setDisplaySize(fieldSize);
        field.setDisplayLines(fieldLines);
        field.setValueType(valueType);
        field.setIsRequired(isRequired);
        field.setIsDisabled(isDisabled);
        field.setIsHiddenOnCreate(isHiddenOnCreate);
        field.setUserFilter(userFilter);
        field.setHelpText(helpText);
        field.setPattern(pattern);
        // Both the creation and last-modified dates start at the current date, and every new field
        // starts undeleted.
        field.setDateCreated(getCurrentDate());
        field.setDateLastModified(getCurrentDate());
        field.setDeleted(false);
        if (parentField != null) {
            field.setParentField(parentField.getGuid());
        }
        field.setFolder(folder);

        // A null creator is allowed and leaves both createdBy and lastModifiedBy null; otherwise
        // both hold the creator's guid string.
        String userId = (createdBy == null) ? null : createdBy.getId().getGuid();
        field.setCreatedBy(userId);
        field.setLastModifiedBy(userId);
        super.create(field);
        return field;
    }

    @Override
    public Field findByFolderAndName(Folder folder, String name) throws NoResultException {
        // Binds the Folder entity itself, not its id. getSingleResult throws NoResultException for
        // no match and NonUniqueResultException for several.
        return createNamedQueryWithCache("Field.findByFolderAndName", Field.class)
                .setParameter("folder", folder).setParameter("name", name).getSingleResult();
    }
    
    @Override
    public Field findByFolderAndMemberName(Folder folder, String memberName) throws NoResultException {
        // Same single-row lookup, matched on member name instead of display name.
        return createNamedQueryWithCache("Field.findByFolderAndMemberName", Field.class)
                .setParameter("folder", folder).setParameter("memberName", memberName).getSingleResult();
    }

    @Override
    public Field findChild(String fieldId) throws NoResultException {
        // Matches fields whose parentField equals the given id; two children of one parent make
        // getSingleResult throw NonUniqueResultException.
        return createNamedQueryWithCache("Field.findChild", Field.class)
                .setParameter("parentField", fieldId).getSingleResult();
    }

    /**
     * Overrides the base delete for fields only to change the name first; the entity must be a
     * Field, or the cast throws ClassCastException.
     */
    @Override
    public void delete(UserDO user, CTFObject entity) {
        // first rename the object with a prefix to ensure that it's unique & doesn't interfere with new field with same name
        Field field = (Field) entity;
        // For a field with id abc and name Priority, the name becomes $abc$Priority, which frees
        // Priority for a new field. The change is made on the passed object, so the caller's
        // instance also carries the new name.
        String deletedName = "$" + field.getId() + "$" + field.getName();
        field.setName(deletedName);
        super.delete(user, entity);
    }

    @Override
    public List<Field> findByFolderId(String folderId) throws NoSuchObjectException {
        // Projection query returning Object[] rows whose column order must match the indices
        // below: id, folder id, name, display type, size, lines, required, disabled, hidden on
        // create, deleted, user filter, parent field and pattern. Reordering the query's select
        // list without updating these indices breaks the casts.
        Query query = createNamedQueryWithCache("Field.findByFolderId");
        query.setParameter("folderId", folderId);
        List<Object[]> findByFolderIdRows = query.getResultList();
        List<Field> fieldList = new ArrayList<>();
        for (Object[] rows : findByFolderIdRows) {
            Field field = new Field();
            field.setId((String) rows[0]);
            // A bare Folder carrying only the id is attached, so no other folder data is loaded.
            Folder folder = new Folder();
            folder.setId((String) rows[1]);
            field.setFolder(folder);
            field.setName((String) rows[2]);
            field.setDisplayType((String) rows[3]);
            field.setDisplaySize((Integer) rows[4]);
            field.setDisplayLines((Integer) rows[5]);
            field.setIsRequired((Boolean) rows[6]);
            field.setIsDisabled((Boolean) rows[7]);
            field.setIsHiddenOnCreate((Boolean) rows[8]);
            field.setDeleted((Boolean) rows[9]);
            field.setUserFilter((String) rows[10]);
            field.setParentField((String) rows[11]);
            field.setPattern((String) rows[12]);
            // Member name, value type, help text, dates and creator are not in the row, so they
            // stay unset on these Field objects.
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public List<String> findByFolderIdWithMemberNames(String folderId, String memberName) throws NoSuchObjectException {
        // Untyped query whose results are returned unchecked as strings.
        Query query = createNamedQueryWithCache("Field.findByFolderIdWithMemberNames");
        query.setParameter("folderId", folderId);
        query.setParameter("memberName", memberName);
        return query.getResultList();
    }

    @Override
    public List<Field> findSimpleDisabledFieldListInternal(String projectId) throws NoSuchObjectException {
        // Each row holds only a folder id and a field name, so the returned Fields carry nothing
        // else; the query is narrowed by project id, not by folder id.
        Query query = createNamedQueryWithCache("Field.findSimpleDisabledFieldListInternal");
        query.setParameter("projectId", projectId);
        List<Object[]> dataList = query.getResultList();
        List<Field> fieldList = new ArrayList<>();
        for (Object[] row : dataList) {
            Field field = new Field();
            Folder folder = new Folder();
            folder.setId((String) row[0]);
            field.setFolder(folder);
            field.setName((String) row[1]);
            fieldList.add(field);
        }
        return fieldList;
    }

    @Override
    public List<FieldData> findAllFields(String folderId) throws NoSuchObjectException {
        // The list is returned unchecked as FieldData; if the named query yields another row type,
        // the failure surfaces only when a caller reads an element.
        Query query = createNamedQueryWithCache("Field.findAllFields");
        query.setParameter("folderId", folderId);
        return query.getResultList();

    }
    
    @Override
    public List<FieldData> findFlexibleFieldsByFolderId(String folderId) {
        // This method and the ones below create their queries directly on the entity manager
        // rather than through createNamedQueryWithCache.
        Query query = getEntityManager().createNamedQuery("Field.findFlexibleFieldsByFolderId");
        query.setParameter("folderId", folderId);
        return query.getResultList();
    }

    @Override
    public List<FieldData> findFlexibleFieldsByName(String name) {
        // The named query is Field.findFlexFieldsByName, which differs from the method name, so
        // search for that string when changing it.
        Query query = getEntityManager().createNamedQuery("Field.findFlexFieldsByName");
        query.setParameter("name", name);
        return query.getResultList();
    }

    @Override
    public int findFieldsCountByFolderIdAndDisplayType(String folderId, String displayType) {
        Query query = getEntityManager().createNamedQuery("Field.findFieldsCountByFolderIdAndDisplayType");
        query.setParameter("folderId", folderId);
        query.setParameter("displayType", displayType);
        // The count is read as a Number so any numeric result type works; intValue keeps only the
        // low 32 bits, so a count above Integer.MAX_VALUE would wrap.
        return ((Number) query.getSingleResult()).intValue();
    }
    
    @Override
    public List<String> findFieldNamesByFolderIdAndDisplayType(String folderId, String displayType) {
        // Same two filters as the count query above, returning the matching field names instead of
        // their number.
        Query query = getEntityManager().createNamedQuery("Field.findFieldNamesByFolderIdAndDisplayType");
        query.setParameter("folderId", folderId);
        query.setParameter("displayType", displayType);
        return query.getResultList();
    }

}
