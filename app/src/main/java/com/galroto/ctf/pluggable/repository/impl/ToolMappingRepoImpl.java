/*
 * Stores, finds and deletes mappings that pair a mapping id with a tool id. Its named queries run
 * directly on the base class's entity manager, without the cached-query helper used elsewhere.
 * create persists a new mapping using both ids exactly as the caller supplies them.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.ToolMapping;
import com.galroto.ctf.pluggable.repository.ToolMappingRepo;

import java.util.List;

import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class ToolMappingRepoImpl extends BaseRepositoryImpl<ToolMapping> implements ToolMappingRepo {

    public ToolMappingRepoImpl() {
        super(ToolMapping.class);
    }

    @Override
    public ToolMapping create(String id, String toolId) {
        ToolMapping toolMapping = new ToolMapping();
        toolMapping.setId(id);
        toolMapping.setToolId(toolId);
        super.create(toolMapping);
        return toolMapping;
    }

    @Override
    public ToolMapping findById(final String id) {
        TypedQuery<ToolMapping> query = getEntityManager().createNamedQuery("ToolMapping.findById", ToolMapping.class);
        query.setParameter("id", id);

        // getSingleResult throws NoResultException when nothing matches, so callers must handle
        // that rather than test for null.
        return query.getSingleResult();
    }

    @Override
    public ToolMapping findByToolId(String toolId) {
        TypedQuery<ToolMapping> query = getEntityManager().createNamedQuery("ToolMapping.findByToolId", ToolMapping.class);
        query.setParameter("tool_id", toolId);
        return query.getSingleResult();
    }

    @Override
    public void deleteById(final String id) {
        Query namedQuery = getEntityManager().createNamedQuery("ToolMapping.deleteById");
        namedQuery.setParameter("id", id);
        // The delete runs as a bulk update query, so a missing id just affects zero rows without
        // an exception, and the returned count is discarded.
        namedQuery.executeUpdate();
    }

    @Override
    public List<ToolMapping> findByToolIds(List<String> toolIds) {
        TypedQuery<ToolMapping> query = getEntityManager().createNamedQuery("ToolMapping.findByToolIds", ToolMapping.class);
        // The whole list is bound to a single parameter, which JPA accepts as a collection-valued
        // parameter for an IN expression.
        query.setParameter("toolIds", toolIds);
        return query.getResultList();
    }

    @Override
    public ToolMapping findByIdOrToolId(String mappingId, String toolId) {
        TypedQuery<ToolMapping> query = getEntityManager().createNamedQuery("ToolMapping.findByIdOrToolId", ToolMapping.class);
        query.setParameter("id", mappingId);
        query.setParameter("tool_id", toolId);
        // Both ids are bound at once, and getSingleResult throws NonUniqueResultException if the
        // query finds more than one mapping.
        return query.getSingleResult();
    }
}
