/*
 * Contract for destination blacklist storage: add a row for a transport and destination pair on
 * behalf of a user, fetch one pair, or list every row of a transport.
 */
package com.galroto.ctf.messaging.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.messaging.model.DestinationBlacklist;

import java.util.Collection;

public interface DestinationBlacklistRepository extends
    BaseRepository<DestinationBlacklist> {

    DestinationBlacklist create(String transportName, String destination,
            String userId);

    /**
     * Throws NoSuchObjectException when no row matches, rather than returning null.
     */
    public DestinationBlacklist findByDestination(String transport,
            String destination) throws NoSuchObjectException;

    public Collection<DestinationBlacklist> findByTransport(String transport);
}
