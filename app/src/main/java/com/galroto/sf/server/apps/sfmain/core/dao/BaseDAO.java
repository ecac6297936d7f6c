package com.galroto.sf.server.apps.sfmain.core.dao;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.server.user.domain.User;

import java.util.Collection;
import java.util.Date;

import javax.ejb.EJB;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.criteria.CriteriaQuery;

/**
 * Base of the data access objects: the entity manager of the persistence unit "ctf-model" and the
 * operations common to all entity types. Subclasses may override {@link #postCreate(Object)} to
 * complete a new entity once it is persisted.
 *
 * @param <K> the type of the entity's id
 * @param <T> the entity type
 */
public abstract class BaseDAO<K, T> implements DataAccessObject<K, T> {

    @PersistenceContext(unitName = "ctf-model")
    protected EntityManager entityManager;

    @EJB
    private AuthenticationService authenticationService;

    private final Class<T> entityClass;

    /**
     * @param entityClass the entity type of the DAO
     */
    protected BaseDAO(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    /**
     * @return the entity manager of the persistence unit
     */
    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * @return the entity type of the DAO
     */
    protected Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * Persists a new entity, then calls {@link #postCreate(Object)} with it.
     */
    @Override
    public T create(T entity) {
        getEntityManager().persist(entity);
        postCreate(entity);
        return entity;
    }

    /**
     * Called by {@link #create(Object)} once the entity is persisted and has its id. Does nothing
     * unless overridden.
     *
     * @param entity the new entity
     */
    public void postCreate(T entity) {
    }

    @Override
    public T findById(K id) {
        return (id == null) ? null : getEntityManager().find(entityClass, id);
    }

    @Override
    public Collection<T> findAll() {
        CriteriaQuery<T> criteria = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
        criteria.select(criteria.from(entityClass));
        return getEntityManager().createQuery(criteria).getResultList();
    }

    @Override
    public void update(T entity) {
        getEntityManager().merge(entity);
    }

    @Override
    public void delete(T entity) {
        EntityManager em = getEntityManager();
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    /**
     * @return the current date, for the dates stored with the entities
     */
    protected Date getCurrentDate() {
        return new Date();
    }

    /**
     * @return the user to record as creator of new entities, null if there is no current user
     */
    protected User createdByUserPOJO() {
        return authenticationService.isActiveSession() ? authenticationService.getCreatedByUserPOJO() : null;
    }
}
