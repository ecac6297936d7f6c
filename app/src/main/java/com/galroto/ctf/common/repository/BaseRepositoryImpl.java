package com.galroto.ctf.common.repository;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.NoResultException;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaQuery;

/**
 * Base of the repositories: the entity manager of the persistence unit "ctf-model" and the
 * operations common to all entity types.
 *
 * @param <T> the entity type
 */
public abstract class BaseRepositoryImpl<T> implements BaseRepository<T> {

    /** Query hint that puts the results of a query into the second-level query cache. */
    private static final String HINT_CACHEABLE = "org.hibernate.cacheable";

    @PersistenceContext(unitName = "ctf-model")
    private EntityManager entityManager;

    private final Class<T> entityClass;

    /**
     * @param entityClass the entity type of the repository
     */
    protected BaseRepositoryImpl(Class<T> entityClass) {
        this.entityClass = entityClass;
    }

    @Override
    public EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * @return the entity type of the repository
     */
    protected Class<T> getEntityClass() {
        return entityClass;
    }

    /**
     * Inserts the entity at once, so that the row exists for the rest of the transaction (a caller
     * may refresh it to read what the database assigned).
     */
    @Override
    public void create(T entity) {
        getEntityManager().persist(entity);
        getEntityManager().flush();
    }

    @Override
    public void edit(T entity) {
        getEntityManager().merge(entity);
    }

    @Override
    public void remove(T entity) {
        EntityManager em = getEntityManager();
        em.remove(em.contains(entity) ? entity : em.merge(entity));
    }

    @Override
    public void delete(UserDO user, CTFObject entity) {
        entity.setDeleted(true);
        recordModification(user, entity);
    }

    @Override
    public void touch(UserDO user, int version, CTFObject entity) throws VersionMismatchException {
        if (entity.getVersion() != version) {
            throw new VersionMismatchException(entity.getId());
        }
        recordModification(user, entity);
    }

    /**
     * Counts the version up and records the modifying user and the date.
     */
    private void recordModification(UserDO user, CTFObject entity) {
        entity.setVersion(entity.getVersion() + 1);
        entity.setDateLastModified(getCurrentDate());
        if (user != null) {
            entity.setLastModifiedBy(user.getId().getGuid());
        }
    }

    @Override
    public T find(String id) {
        T entity = getEntityManager().find(entityClass, id);
        if (entity == null) {
            throw new NoResultException("No " + entityClass.getSimpleName() + " with id " + id);
        }
        return entity;
    }

    @Override
    public T findById(String id) throws NoSuchObjectException {
        T entity = (id == null) ? null : getEntityManager().find(entityClass, id);
        if (entity == null) {
            throw new NoSuchObjectException(id);
        }
        return entity;
    }

    @Override
    public Collection<T> findAll() {
        CriteriaQuery<T> criteria = getEntityManager().getCriteriaBuilder().createQuery(entityClass);
        criteria.select(criteria.from(entityClass));
        return getEntityManager().createQuery(criteria).getResultList();
    }

    @Override
    public void flush() {
        getEntityManager().flush();
    }

    @Override
    public Date getCurrentDate() {
        return new Date();
    }

    /**
     * @param name the name of a named query
     * @return the query, with its results kept in the query cache
     */
    protected Query createNamedQueryWithCache(String name) {
        return getEntityManager().createNamedQuery(name).setHint(HINT_CACHEABLE, Boolean.TRUE);
    }

    /**
     * @param name the name of a named query
     * @param resultClass the type of the results
     * @return the query, with its results kept in the query cache
     */
    protected <R> TypedQuery<R> createNamedQueryWithCache(String name, Class<R> resultClass) {
        return getEntityManager().createNamedQuery(name, resultClass).setHint(HINT_CACHEABLE, Boolean.TRUE);
    }

    /**
     * Splits values into chunks of at most the given size, e.g. for IN lists the database limits.
     *
     * @param values the values
     * @param chunkSize the largest chunk
     * @return the chunks, in the order of the values
     */
    protected List<Collection<String>> splitCollection(Collection<String> values, int chunkSize) {
        List<Collection<String>> chunks = new ArrayList<Collection<String>>();
        Collection<String> chunk = new ArrayList<String>(chunkSize);
        for (Iterator<String> it = values.iterator(); it.hasNext();) {
            chunk.add(it.next());
            if (chunk.size() == chunkSize || !it.hasNext()) {
                chunks.add(chunk);
                chunk = new ArrayList<String>(chunkSize);
            }
        }
        return chunks;
    }
}
