package com.galroto.ctf.categorization.repository;

import com.galroto.ctf.categorization.model.CategoryLink;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Collection;

/**
 * The id passed to the finder is matched against obj_id, the stored project id.
 */
public interface CategoryLinkRepository {

	/**
	 * Find CategoryLinks by Project id.
	 * 
	 * @param id
	 *            the project id
	 * @return the category links of the project
	 */
	Collection<CategoryLink> findCategoryLinksByProject(String id);

	/**
	 * Create a new CategoryLink.
	 * 
	 * @param projKey
	 *            the project to link
	 * @return the new category link
	 */
	CategoryLink create(ProjectKey projKey);
}
