package com.galroto.ctf.pluggable.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.pluggable.model.IntegratedAppCategory;

import java.util.Collection;

/**
 * findByCategory is documented to return the first match, so this contract does not require
 * category names to be unique. create takes only the category name.
 */
public interface IntegratedAppCategoryRepo extends BaseRepository<IntegratedAppCategory> {

    /**
     * Methods that creates a new category of the integration applications
     *
     * @param name - Name of the category
     * @return - Returns a new instance of {@link IntegratedAppCategory}
     */
    IntegratedAppCategory create(String name);

    /**
     * This method returns list of all categories
     *
     * @return - Returns a collection of {@link IntegratedAppCategory}
     */
    Collection<IntegratedAppCategory> findAllCategories();

    /**
     * This method returns category with a given category
     *
     * @param name - Name of the category
     * @return - Returns the first object(Can be implemented as single object) of type {@link IntegratedAppCategory}
     */
    IntegratedAppCategory findByCategory(String name);
}
