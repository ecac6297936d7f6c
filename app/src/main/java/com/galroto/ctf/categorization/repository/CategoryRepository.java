package com.galroto.ctf.categorization.repository;

import com.galroto.ctf.categorization.model.Category;
import com.galroto.ctf.common.repository.BaseRepository;

import java.util.Collection;

/**
 * Both finders join through Folder, so a category whose folder is marked deleted is not found.
 */
public interface CategoryRepository extends BaseRepository<Category> {

	/**
	 * Find SubCategories of a given parent Category.
	 * 
	 * @param path
	 *            the project path
	 * @param parentpath
	 *            the path of the parent category
	 * @return the non deleted child categories
	 */
	Collection<Category> findChildCategories(String path, String parentpath);

	/**
	 * Find Non Deleted Category by category Id.
	 * 
	 * @param folderId
	 *            the category id
	 * @return the category
	 */
	Category findNonDeletedCategoryById(String folderId);

	/**
	 * Create a new Category.
	 * 
	 * @return the new category
	 */
	Category create();

}
