/*
 * Creates, finds and lists integrated application categories. create persists a new entity that
 * holds only the category name. findByCategory looks one up by that name through a named query.
 * findAllCategories returns every stored category through the base repository's findAll.
 */
package com.galroto.ctf.pluggable.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.pluggable.model.IntegratedAppCategory;
import com.galroto.ctf.pluggable.repository.IntegratedAppCategoryRepo;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class IntegratedAppCategoryRepoImpl extends
        BaseRepositoryImpl<IntegratedAppCategory> implements
        IntegratedAppCategoryRepo {

    public IntegratedAppCategoryRepoImpl() {
        super(IntegratedAppCategory.class);
    }

    public IntegratedAppCategory create(String category) {
        IntegratedAppCategory iAC = new IntegratedAppCategory();
        iAC.setCategory(category);
        super.create(iAC);
        return iAC;
    }

    public IntegratedAppCategory findByCategory(String category) {
        TypedQuery<IntegratedAppCategory> query = getEntityManager()
                .createNamedQuery("IntegratedAppCategory.findByCategory",
                        IntegratedAppCategory.class);
        query.setParameter("category", category);
        // Throws NoResultException for an unknown category and NonUniqueResultException if more
        // than one category has that name; create does not check for an existing name first.
        return query.getSingleResult();
    }

    public Collection<IntegratedAppCategory> findAllCategories() {

        return findAll();
    }

}
