package com.galroto.sf.server.apps.sfmain.core.dao;

import java.util.Collection;

/**
 * Operations of a data access object over one entity type.
 *
 * @param <K> the type of the entity's id
 * @param <T> the entity type
 */
public interface DataAccessObject<K, T> {

    /**
     * Persists a new entity.
     *
     * @param entity the entity
     * @return the persisted entity
     */
    T create(T entity);

    /**
     * @param id the id
     * @return the entity of that id, null if there is none
     */
    T findById(K id);

    /**
     * @return all entities of the type
     */
    Collection<T> findAll();

    /**
     * Saves the changes of an entity.
     *
     * @param entity the entity
     */
    void update(T entity);

    /**
     * Removes an entity from the database.
     *
     * @param entity the entity
     */
    void delete(T entity);
}
