/*
 * This is a CDI dependent-scoped Page repository on BaseRepositoryImpl. create sets the two flags
 * on a new Page and passes it to the base create. The finder runs
 * Page.findPageByParentAndDisplayPosition and expects exactly one match.
 */
package com.galroto.ctf.page.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.page.model.Page;
import com.galroto.ctf.page.repository.PageRepository;
import com.jalvinex.sf.server.types.FolderPath;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class PageRepositoryImpl extends BaseRepositoryImpl<Page>
		implements PageRepository {

	public PageRepositoryImpl() {
		super(Page.class);
	}

	@Override
	public Page create(FolderPath parentFolderPath, String title,
			boolean visible, boolean freeForm) {
		Page page = new Page();
		page.setVisible(visible);
		page.setFreeForm(freeForm);
		// The id is left to the entity's PAGE_SEQ generator.
		super.create(page);
		return page;
	}

	@Override
	public Page findPageByParentAndDisplayPosition(String pageKey,
			int displayPosition) {
		TypedQuery<Page> query = this.getEntityManager().createNamedQuery("Page.findPageByParentAndDisplayPosition", Page.class);
		// pageKey is bound to f.parentFolder.id, so callers pass the parent folder's key, not the
		// key of the page being looked up.
		query.setParameter("parentFolder", pageKey);
		query.setParameter("displayPosition", displayPosition);
		// Under standard JPA, getSingleResult throws NoResultException when no live folder sits at
		// that position and NonUniqueResultException when more than one does.
		return query.getSingleResult();
	}

}
