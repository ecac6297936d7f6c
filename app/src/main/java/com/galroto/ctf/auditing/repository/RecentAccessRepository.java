/*
 * Contract for recording which objects a user recently reached, and for reading, counting and
 * removing those records, including finding records older than a date.
 */
package com.galroto.ctf.auditing.repository;

import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.auditing.model.RecentAccess;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.Collection;
import java.util.Date;

public interface RecentAccessRepository {

    public RecentAccess create(UserKey userKey, ObjectKey objectKey, RecentAccessType type);

    /**
     * accessType is matched by its text form.
     */
    public Collection<RecentAccess> findByUserAndType(String userId, RecentAccessType accessType)
            throws NoSuchObjectException;

    /**
     * Returns entries created strictly before the given date.
     */
    public Collection<RecentAccess> findAllAgedRecentAccessEntries(Date dateCreated) throws NoSuchObjectException;

    public int getRecentObjectCount(String userId, RecentAccessType accessType);

    public void remove(RecentAccess recentAccess);
}
