/*
 * JPA-backed store for field-to-role links. create persists a FieldRoleFilter built from a field
 * id and a role id, and findByFieldId reads the role ids of a field. Three delete methods remove
 * links in bulk with JPQL update statements instead of loading entities.
 */
package com.galroto.ctf.field.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.field.model.FieldRoleFilter;
import com.galroto.ctf.field.repository.FieldRoleFilterRepository;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.Query;

@Dependent
public class FieldRoleFilterRepositoryImpl extends BaseRepositoryImpl<FieldRoleFilter> implements
        FieldRoleFilterRepository {

    /**
     * Class-wide logger, used only by findByFieldId.
     */
    private static final Logger smLogger = Logger.getLogger(FieldRoleFilterRepositoryImpl.class);

    public FieldRoleFilterRepositoryImpl() {
        super(FieldRoleFilter.class);
    }

    @Override
    public void create(String fieldId, String roleId) {
        // Only the field and role ids are set before the base create persists the object.
        FieldRoleFilter fieldRoleUser = new FieldRoleFilter();
        fieldRoleUser.setFieldId(fieldId);
        fieldRoleUser.setRoleId(roleId);
        super.create(fieldRoleUser);
    }

    @Override
    public List<String> findByFieldId(String fieldId) {
        List<String> fieldRoleFilterList = null;
        Query query = createNamedQueryWithCache("FieldRoleFilter.findByFieldId");
        // The parameter is bound inside the try, so any NoResultException raised in this block is
        // logged and turned into a null return instead of a list.
        try {
            query.setParameter("fieldId", fieldId);
            fieldRoleFilterList = (ArrayList) query.getResultList();
        } catch (NoResultException ex) {
            smLogger.warn("No matching roles found for fieldId:" + fieldId);
            return null;
        }
        return fieldRoleFilterList;
    }

    @Override
    public void deleteByTrackerIdAndFieldName(String trackerId, String fieldName) {
        // executeUpdate needs an active transaction and runs in the database without touching
        // FieldRoleFilter entities already loaded in the persistence context, so those can still
        // appear until refreshed.
        Query query = getEntityManager().createNamedQuery("FieldRoleFilter.deleteByTrackerIdAndFieldName");
        query.setParameter("trackerId", trackerId);
        query.setParameter("fieldName", fieldName);
        query.executeUpdate();
    }

    @Override
    public void deleteFieldRoles(String fieldId) {
        // Removes every link of the field in one statement; the affected row count returned by
        // executeUpdate is discarded.
        Query deleteQuery = getEntityManager().createNamedQuery("FieldRoleFilter.deleteFieldRoles");
        deleteQuery.setParameter("fieldId", fieldId);
        deleteQuery.executeUpdate();
    }

    @Override
    public void deleteFieldRolesByRoleId(String roleId) {
        // Same bulk removal, keyed on role id instead of field id.
        Query deleteQuery = getEntityManager().createNamedQuery("FieldRoleFilter.deleteFieldRolesByRoleId");
        deleteQuery.setParameter("roleId", roleId);
        deleteQuery.executeUpdate();
    }

}
