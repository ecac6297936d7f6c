package com.galroto.ctf.common.repository;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Collection;
import java.util.Date;

import javax.persistence.EntityManager;

/**
 * Operations every repository of the persistence unit offers for its entity type.
 *
 * @param <T> the entity type
 */
public interface BaseRepository<T> {

    /**
     * @return the entity manager of the persistence unit
     */
    EntityManager getEntityManager();

    /**
     * Persists a new entity.
     *
     * @param entity the entity
     */
    void create(T entity);

    /**
     * Saves the changes of an entity.
     *
     * @param entity the entity
     */
    void edit(T entity);

    /**
     * Removes an entity from the database.
     *
     * @param entity the entity
     */
    void remove(T entity);

    /**
     * Marks an audited entity deleted, recording who deleted it and when. The row stays.
     *
     * @param user the user who deletes it; null records no user
     * @param entity the entity
     */
    void delete(UserDO user, CTFObject entity);

    /**
     * Records a change of an audited entity: checks the version the change was based on, then
     * counts the version up and records who changed it and when.
     *
     * @param user the user who changed it; null records no user
     * @param version the version the change was based on
     * @param entity the entity
     * @throws VersionMismatchException if the entity's version is not the given one
     */
    void touch(UserDO user, int version, CTFObject entity) throws VersionMismatchException;

    /**
     * @param id the id
     * @return the entity of that id
     * @throws javax.persistence.NoResultException if there is none
     */
    T find(String id);

    /**
     * @param id the id
     * @return the entity of that id
     * @throws NoSuchObjectException if there is none
     */
    T findById(String id) throws NoSuchObjectException;

    /**
     * @return all entities of the type
     */
    Collection<T> findAll();

    /**
     * Writes the pending changes to the database.
     */
    void flush();

    /**
     * @return the current date, for the dates stored with the entities
     */
    Date getCurrentDate();
}
