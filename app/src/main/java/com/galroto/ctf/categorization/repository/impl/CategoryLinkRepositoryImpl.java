/*
 * Repository for CategoryLink, built on BaseRepositoryImpl bound to the CategoryLink class. It
 * reads links by stored object id through a named query, and it creates links that record a
 * project's guid.
 */
package com.galroto.ctf.categorization.repository.impl;

import com.galroto.ctf.categorization.model.CategoryLink;
import com.galroto.ctf.categorization.repository.CategoryLinkRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class CategoryLinkRepositoryImpl extends
		BaseRepositoryImpl<CategoryLink> implements CategoryLinkRepository {

	public CategoryLinkRepositoryImpl() {
		super(CategoryLink.class);

	}

	@Override
	public Collection<CategoryLink> findCategoryLinksByProject(String id) {
		TypedQuery<CategoryLink> query = getEntityManager()
				.createNamedQuery("CategoryLink.findCategoryLinksByProject",
						CategoryLink.class);
		query.setParameter("objId", id);
		// When no link has that id, getResultList returns an empty list rather than null.
		return query.getResultList();
	}

	@Override
	public CategoryLink create(ProjectKey projectKey) {
		CategoryLink cLink = new CategoryLink();
		// The guid is stored as objId, so findCategoryLinksByProject must be given that same guid
		// to find this link again.
		cLink.setProject(projectKey.getGuid());
		super.create(cLink);
		return cLink;
	}

}
