package com.galroto.ctf.ejb.common.domain;

import com.galroto.ctf.server.user.jpa.JPAObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.TypedQuery;

/**
 * Base of the JPA repositories of the service beans: the entity manager of the persistence unit
 * "ctf-model" and the operations on the JPA objects.
 */
public abstract class JPARepository implements Repository {

    /** Query hint that puts the results of a query into the second-level query cache. */
    private static final String HINT_CACHEABLE = "org.hibernate.cacheable";

    @PersistenceContext(unitName = "ctf-model")
    private EntityManager entityManager;

    /**
     * @return the entity manager of the persistence unit
     */
    protected EntityManager getEntityManager() {
        return entityManager;
    }

    /**
     * Persists a new JPA object.
     *
     * @param jpaObject the object
     */
    protected void newJPAObject(JPAObject jpaObject) {
        getEntityManager().persist(jpaObject);
    }

    /**
     * Saves the changes of a JPA object, which may be detached.
     *
     * @param jpaObject the object
     */
    protected void updateJPAObject(JPAObject jpaObject) {
        getEntityManager().merge(jpaObject);
    }

    /**
     * Removes a JPA object from the database.
     *
     * @param jpaObject the object
     */
    protected void removeJPAObject(JPAObject jpaObject) {
        EntityManager em = getEntityManager();
        em.remove(em.contains(jpaObject) ? jpaObject : em.merge(jpaObject));
    }

    /**
     * Detaches a JPA object, so later changes to it are not saved.
     *
     * @param jpaObject the object
     */
    protected void detachJPAObject(JPAObject jpaObject) {
        getEntityManager().detach(jpaObject);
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
