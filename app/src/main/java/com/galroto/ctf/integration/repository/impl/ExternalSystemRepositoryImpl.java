/*
 * Creates and lists ExternalSystem entities through BaseRepositoryImpl. Listing picks one of two
 * named queries depending on whether an adapter category was given, and builds it with the base
 * class's createNamedQueryWithCache.
 */
package com.galroto.ctf.integration.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.integration.model.ExternalSystem;
import com.galroto.ctf.integration.repository.ExternalSystemRepository;

import java.util.List;

import javax.persistence.TypedQuery;

public class ExternalSystemRepositoryImpl extends BaseRepositoryImpl<ExternalSystem> implements ExternalSystemRepository {

    public ExternalSystemRepositoryImpl() {
        super(ExternalSystem.class);
    }

    @Override
    public ExternalSystem create(String title, String description, String adapterName, String adapterCategory) {
        ExternalSystem externalSystem = new ExternalSystem();
        externalSystem.setTitle(title);
        externalSystem.setDescription(description);
        externalSystem.setAdapterName(adapterName);
        externalSystem.setAdapterCategory(adapterCategory);

        // The entity is persisted through the base class and the same instance is returned.
        super.create(externalSystem);
        return externalSystem;
    }

    @Override
    public List<ExternalSystem> listExternalSystems(String adapterCategory) {
        String namedQuery = "ExternalSystem.listExternalSystems";
        // A null category selects the query over all systems. Any other value, including an empty
        // string, selects the category-filtered query.
        if (adapterCategory == null) {
            namedQuery = "ExternalSystem.listAllExternalSystems";
        }
        TypedQuery<ExternalSystem> query = createNamedQueryWithCache(namedQuery, ExternalSystem.class);
        // The parameter is bound only when the category-specific query was chosen.
        if (adapterCategory != null) {
            query.setParameter("adapterCategory", adapterCategory);
        }
        return query.getResultList();
    }

}
