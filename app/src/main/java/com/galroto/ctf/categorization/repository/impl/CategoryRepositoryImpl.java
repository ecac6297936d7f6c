/*
 * Repository for Category, built on BaseRepositoryImpl bound to the Category class. Both queries
 * use named queries declared on Category, so they return only categories whose matching Folder row
 * is not deleted. create persists a Category that holds nothing but its generated id.
 */
package com.galroto.ctf.categorization.repository.impl;

import com.galroto.ctf.categorization.model.Category;
import com.galroto.ctf.categorization.repository.CategoryRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class CategoryRepositoryImpl extends BaseRepositoryImpl<Category>
		implements CategoryRepository {

	public CategoryRepositoryImpl() {
		super(Category.class);
	}

	@Override
	public Category findNonDeletedCategoryById(String id) {
		TypedQuery<Category> query = getEntityManager().createNamedQuery(
				"Category.findNonDeletedCategoryById", Category.class);
		query.setParameter("id", id);
		// getSingleResult throws NoResultException when no non-deleted category has this id, and
		// NonUniqueResultException when more than one row matches.
		return query.getSingleResult();
	}
	

	@Override
	public Category create() {
		Category category = new Category();
		// The same instance that was passed to the base create is returned to the caller.
		super.create(category);
		return category;
	}
	
	@Override
	public Collection<Category> findChildCategories(String path, String parentPath) {
		TypedQuery<Category> query = getEntityManager()
				.createNamedQuery("Category.findChildCategories",
						Category.class);
		query.setParameter("path", path);
		query.setParameter("parentpath", parentPath);
		// This returns an empty list when the parent has no non-deleted direct children in that
		// project.
		return query.getResultList();
	}
}
