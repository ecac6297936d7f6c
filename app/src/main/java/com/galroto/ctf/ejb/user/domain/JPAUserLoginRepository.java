/*
 * Persists and reads per-user login records, holding last login, previous last login and failed
 * login count, through the JPA entity manager from JPARepository. create fills a new JPAUserLogin
 * and registers it with newJPAObject. The single-record lookups by surrogate id, exact username or
 * the lower-case username query each use a named query and return null when nothing matches. The
 * bulk lookup takes a list of surrogate ids and returns an Iterable. setUserLogin writes changes
 * back through updateJPAObject.
 */
package com.galroto.ctf.ejb.user.domain;

import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.user.domain.UserLogin;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.user.jpa.JPAUserLogin;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class JPAUserLoginRepository extends JPARepository implements UserLoginRepository {

    /**
     * All four values are copied onto the entity as given. Nothing is defaulted here, so callers
     * decide the starting failed-login count and dates.
     */
    public UserLogin create(int userSurrogateId, Date dateLastLogin, Date datePreviousLastLogin, int failedLoginCounter) {
        JPAUserLogin userLogin = new JPAUserLogin();

        userLogin.setUserSurrogateId(userSurrogateId);
        userLogin.setLastLogin(dateLastLogin);
        userLogin.setPreviousLastLogin(datePreviousLastLogin);
        userLogin.setFailedLoginCount(failedLoginCounter);
        newJPAObject(userLogin);
        return userLogin;
    }

    public UserLogin findByUserSurrogateId(int userSurrogateId) {
        // This uses the named query "findByUserSurrogateId2", which is a different query from the
        // password history repository's "findByUserSurrogateId".
        TypedQuery<JPAUserLogin> query = getEntityManager().createNamedQuery("findByUserSurrogateId2", JPAUserLogin.class);
        query.setParameter("userSurrogateId", userSurrogateId);
        try {
            // No match returns null. More than one match makes getSingleResult throw
            // NonUniqueResultException, which is not caught here.
            return (UserLogin) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public UserLogin findByUsername(String username) {
        TypedQuery<JPAUserLogin> query = getEntityManager().createNamedQuery("findByUserName", JPAUserLogin.class);
        query.setParameter("username", username);
        try {
            return (UserLogin) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    /**
     * The username is bound unchanged. Any lowercasing comes from the "findByUserNameLowerCase"
     * query, not from this method.
     */
    public UserLogin findByUsernameLowerCase(String username) {
        TypedQuery<JPAUserLogin> query = getEntityManager().createNamedQuery("findByUserNameLowerCase",
                JPAUserLogin.class);
        query.setParameter("username", username);
        try {
            // As with the other single lookups, a missing row yields null, while several matching
            // rows raise an uncaught NonUniqueResultException.
            return (UserLogin) query.getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

    public Iterable<UserLogin> findUserLoginsByUserSurrogateIds(List<Integer> userSurrogateIds)
    {
        // A null or empty id list returns an empty list without running the query.
        if(userSurrogateIds == null || userSurrogateIds.size()==0)
        {
            return Collections.emptyList();
        }
        TypedQuery<JPAUserLogin> query = getEntityManager().createNamedQuery("findUserLoginsByUserSurrogateIds", JPAUserLogin.class);
        query.setParameter("userSurrogateIds", userSurrogateIds);
        // The entity list is wrapped in an IterableAdapter to expose it as Iterable<UserLogin>.
        return  new IterableAdapter<UserLogin>(query.getResultList());
    }

    public void setUserLogin(UserLogin userLogin) {
        // Only JPAUserLogin instances are accepted. Any other UserLogin implementation fails the
        // cast with a ClassCastException.
        updateJPAObject((JPAUserLogin) userLogin);
    }

}
