/*
 * Stores and reads a user's password history, keyed by the user's surrogate id, through the JPA
 * entity manager supplied by JPARepository. create builds a JPAPasswordHistory stamped with the
 * current time and registers it through newJPAObject. Reads use two named queries: one returns the
 * rows and one returns their count. Deletion removes an entity through the entity manager.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.user.domain.PasswordHistory;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.user.jpa.JPAPasswordHistory;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class JPAPasswordHistoryRepository extends JPARepository implements PasswordHistoryRepository {

    public PasswordHistory create(int surrogateUserId, String password) 
    {
        JPAPasswordHistory passwordHistory = new JPAPasswordHistory();

        passwordHistory.setUserSurrogateId(surrogateUserId );
        passwordHistory.setPassword(password);

        
        // The change date always comes from the server clock at creation time and is never
        // supplied by the caller.
        passwordHistory.setDateChanged(new Date());
       
        // newJPAObject registers the new entity, and the same instance is returned to the caller.
        newJPAObject(passwordHistory);
        return passwordHistory;
    }

    public Iterable<PasswordHistory>findByUserSurrogateId(int surrogateId) {
        TypedQuery<JPAPasswordHistory> query = 
            getEntityManager().createNamedQuery("findByUserSurrogateId", JPAPasswordHistory.class);
        query.setParameter("userSurrogateId", surrogateId);
        // The typed entity list is wrapped in an IterableAdapter so it can be returned as
        // Iterable<PasswordHistory>.
        return  new IterableAdapter<PasswordHistory>(query.getResultList());
    }
    
    public int countByUserSurrogateId(int userSurrogateId) {
        // The count query result is read as a Number and narrowed with intValue().
        TypedQuery <Number> query = getEntityManager().createNamedQuery("countByUserSurrogateId", Number.class);
        query.setParameter("userSurrogateId", userSurrogateId);
        try {
            Number countResult = query.getSingleResult(); 
            return countResult.intValue();
        } catch (NoResultException e) {            
            // No result row is reported as a count of 0 rather than an error.
            return 0;
        }
    }

    public void deletePasswordHistory(PasswordHistory passwordHistory) {
        // JPA remove requires a managed entity. Passing a detached one makes the entity manager
        // throw IllegalArgumentException.
        getEntityManager().remove(passwordHistory);
    }
}
