/*
 * Stores one vault record per user and project, holding a value string, through the entity manager
 * inherited from JPARepository. create builds a JPAUserVault and registers it with newJPAObject,
 * update changes the value and last-modified date on the given object, delete removes it, and
 * findUserVault runs the named query "findUserVault". A null vault makes update and delete do
 * nothing, and a lookup with no match gives null rather than an exception.
 */
package com.galroto.ctf.ejb.uservault.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVault;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.uservault.jpa.JPAUserVault;

import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * JPA Implementation for UserVaultRepository.
 *
 */
@Dependent
public class JPAUserVaultRepository extends JPARepository implements UserVaultRepository {

    private static final Logger smLogger = Logger.getLogger(JPAUserVaultRepository.class);

    @Override
    public UserVault create(final User user, final String projectId, final String value) {
        final JPAUserVault userVault = new JPAUserVault(user, projectId);
        userVault.setValue(value);
        // One Date instance is used for both stamps, so a new vault's creation and last-modified
        // dates are equal until its first update.
        final Date current = new Date();
        userVault.setDateCreated(current);
        userVault.setDateLastModified(current);
        newJPAObject(userVault);
        return userVault;
    }

    @Override
    public void update(final UserVault userVault, final String value) {
        // A null vault is skipped silently, so callers may pass a lookup result straight in.
        if (userVault != null) {
            userVault.setValue(value);
            userVault.setDateLastModified(new Date());
        }
    }

    @Override
    public void delete(final UserVault userVault) {
        if (userVault != null) {
            getEntityManager().remove(userVault);
        }
    }

    @Override
    public UserVault findUserVault(final User user, final String projectId) {
        TypedQuery<JPAUserVault> query = null;
        query = getEntityManager().createNamedQuery("findUserVault", JPAUserVault.class);
        query.setParameter("user", user);
        query.setParameter("projectId", projectId);
        try {
            // getSingleResult throws NoResultException when no row matches and
            // NonUniqueResultException when more than one does; only the first is caught here.
            return (UserVault) query.getSingleResult();
        } catch (NoResultException ex) {
            // The miss is logged as a warning and null is returned; UserVaultHelper.getUserVault
            // treats null as the signal to create a vault from a template.
            smLogger.warn("No uservault found for user: " + user + " and projectId: " + projectId);
            return null;
        }
    }

}
