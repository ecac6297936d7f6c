/*
 * This is the contract for PageComponent storage. It adds creating a component from its type,
 * order and visibility, and listing the components attached to a page by id.
 */
package com.galroto.ctf.page.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.page.model.PageComponent;

import java.util.Collection;

public interface PageComponentRepository extends BaseRepository<PageComponent> {
	public PageComponent create(String componentType, int displayOrder, int visibility) throws NoSuchObjectException;
	public Collection<PageComponent> findPageComponents(String parentPageId);
}
