/*
 * Implements authorized-keys persistence on the shared JPA base repository. Creation fills a new
 * entity with the user name and key text and hands it to the base create. Lookup by user name runs
 * the named query AuthorizedKeys.findByUsername.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.scm.model.AuthorizedKeys;
import com.galroto.ctf.scm.repository.AuthorizedKeysRepository;
import com.jalvinex.sf.server.types.AuthorizedKeysKey;

import javax.persistence.TypedQuery;

public class AuthorizedKeysRepositoryImpl extends BaseRepositoryImpl<AuthorizedKeys> implements AuthorizedKeysRepository {

    public AuthorizedKeysRepositoryImpl() {
        super(AuthorizedKeys.class);
    }
    
    public AuthorizedKeys create(final AuthorizedKeysKey id, final String userName, final String authorizedKeys) {
        AuthorizedKeys aKeys = new AuthorizedKeys();
        aKeys.setUserName(userName);
        aKeys.setAuthorizedKeys(authorizedKeys);
        super.create(aKeys);
        return aKeys;
    }

    public AuthorizedKeys findByUsername(String userName) {
        AuthorizedKeys aKeys = null;
        TypedQuery<AuthorizedKeys> query = getEntityManager()
            .createNamedQuery("AuthorizedKeys.findByUsername", AuthorizedKeys.class);
        query.setParameter("userName", userName);
        // getSingleResult throws NoResultException when the user has no record and
        // NonUniqueResultException when several match, so callers get an exception, never null.
        aKeys = query.getSingleResult();
        return aKeys;
    }
}
