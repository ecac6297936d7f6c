/*
 * JPA repository for DestinationBlacklist built on BaseRepositoryImpl, which supplies the entity
 * manager, the current date and the generic create. create fills a new entity with a generated id,
 * the pair, audit fields and a cleared deleted flag, then persists it. The two finders run the
 * entity's named queries by name and bind their parameters. @Dependent scope gives each injection
 * point its own instance.
 */
package com.galroto.ctf.messaging.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.messaging.model.DestinationBlacklist;
import com.galroto.ctf.messaging.repository.DestinationBlacklistRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.DestinationBlacklistKey;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class DestinationBlacklistRepositoryImpl extends
    BaseRepositoryImpl<DestinationBlacklist> implements
    DestinationBlacklistRepository {

    /**
     * Hands the entity class to the base repository for its generic operations.
     */
    public DestinationBlacklistRepositoryImpl() {
        super(DestinationBlacklist.class);
    }

    @Override
    public DestinationBlacklist create(String transport, String destination,
            String currentUserId) {
        final DestinationBlacklist destinationBl = new DestinationBlacklist();
        // The primary key is the GUID of a key generated for DestinationBlacklistKey.
        destinationBl
            .setId(TfKeyGenerator
                .generateOldWay(DestinationBlacklistKey.class)
                .getGuid());
        destinationBl.setTransportName(transport);
        destinationBl.setDestination(destination);
        // One timestamp is reused, so a new row's created and last-modified dates are equal.
        Date now = getCurrentDate();
        destinationBl.setDateCreated(now);
        destinationBl.setDateLastModified(now);
        // New rows start at version 100, as in MessagingTemplateRepositoryImpl.
        destinationBl.setVersion(100);
        destinationBl.setDeleted(false);
        // The same user is recorded as creator and last modifier; a null id is accepted because
        // both columns are nullable.
        destinationBl.setCreatedBy(currentUserId);
        destinationBl.setLastModifiedBy(currentUserId);
        // The same instance that is handed to the base create is returned.
        super.create(destinationBl);
        return destinationBl;
    }

    @Override
    public DestinationBlacklist findByDestination(String transport,
            String destination) throws NoSuchObjectException {
        TypedQuery<DestinationBlacklist> query = getEntityManager()
            .createNamedQuery("DestinationBlacklist.findByDestination",
                DestinationBlacklist.class);
        query.setParameter("transportName", transport);
        query.setParameter("destination", destination);
        try {
            // Only a missing row is turned into NoSuchObjectException; a NonUniqueResultException
            // from duplicate pairs propagates unchanged.
            return query.getSingleResult();
        } catch (NoResultException e) {
            throw new NoSuchObjectException("No Destination black list found");
        }
    }

    @Override
    public Collection<DestinationBlacklist> findByTransport(String transport) {
        TypedQuery<DestinationBlacklist> query = getEntityManager()
            .createNamedQuery("DestinationBlacklist.findByTransport",
                DestinationBlacklist.class);
        query.setParameter("transportName", transport);
        // Yields an empty list, not an exception, when the transport has no rows.
        return query.getResultList();
    }

}
