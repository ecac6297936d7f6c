/*
 * This is a CDI dependent-scoped PageComponent repository built on BaseRepositoryImpl. create
 * fills a new entity and passes it to the base create. findPageComponents runs the entity's named
 * query through the base class's caching query helper.
 */
package com.galroto.ctf.page.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.page.model.PageComponent;
import com.galroto.ctf.page.repository.PageComponentRepository;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class PageComponentRepositoryImpl extends BaseRepositoryImpl<PageComponent>
		implements PageComponentRepository {

	public PageComponentRepositoryImpl() {
		super(PageComponent.class);
	}

	@Override
	public PageComponent create(String pageType, int displayPos, int visibilityCode)
					throws NoSuchObjectException {
		PageComponent pageComponent = new PageComponent();
		pageComponent.setComponentType(pageType);
		pageComponent.setDisplayOrder(displayPos);
		pageComponent.setVisibility(visibilityCode);
		// The id is not assigned here; it comes from the entity's PAGECOMPONENT_SEQ generator.
		super.create(pageComponent);
		return pageComponent;
	}

	@Override
	public Collection<PageComponent> findPageComponents(String pageId) {
		TypedQuery<PageComponent> query =
				this.createNamedQueryWithCache("PageComponent.findPageComponents", PageComponent.class);
		// This name must match the :pageid placeholder in PageComponent.findPageComponents, or
		// binding fails at run time.
		query.setParameter("pageid", pageId);
	
		return query.getResultList();
	}
}
