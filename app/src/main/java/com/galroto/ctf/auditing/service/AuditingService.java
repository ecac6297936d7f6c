/*
 * Declares the auditing operations: recording audit entries for changes to an object, recording
 * and pruning users' recent access, and reading an object's audit trail and history, optionally
 * with association and attachment events. It also pages admin and framework history, lists
 * recently used objects, repositories and projects, and fetches the latest change of one property.
 * Each method ends in a UserSessionKey varargs.
 */
package com.galroto.ctf.auditing.service;

import com.galroto.ctf.auditing.IAuditChange;
import com.galroto.ctf.auditing.RecentAccessType;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditHistoryList;
import com.jalvinex.sf.server.services.auditing.AuditList;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentProjectList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;

/**
 * Local business interface of the AuditingServiceImpl session bean.
 */
public interface AuditingService {

    String status();

    /**
     * Audits the input transaction.
     *
     * @param auditingChanges the changes to audit
     */
    void createAuditEntry(ObjectKey objectId, String operation, Collection auditingChanges, String comment,
            AuditChangeStatus status, UserSessionKey... sessionKey);

    /**
     * Audits the input transaction.
     *
     * @param auditingChange the change to audit
     */
    void createAuditEntry(String objectId, String operation, Object auditingChange, AuditChangeStatus status,
            UserSessionKey... sessionKey);

    /**
     * Records the user's recent access to the object.
     */
    void updateRecentAccess(UserKey userKey, ObjectKey objectKey, UserSessionKey... sessionKey);

    /**
     * Records the user's recent access to the integrated application object.
     */
    void updateIntAppObjectRecentAccess(UserKey userKey, ObjectKey objectKey, String title,
            UserSessionKey... sessionKey);

    /**
     * Purges recent access entries by the maximum number of entries.
     */
    void pruneRecentAccessByMaxEntries(UserSessionKey... sessionKey);

    /**
     * Purges recent access entries by maximum age and maximum number of entries.
     */
    void pruneRecentAccessByMaxAgeAndMaxEntries(Date pruneAllEntriesOlderThan, UserSessionKey... sessionKey);

    AuditList listAuditTrail(ObjectKey objectId, UserSessionKey... sessionKey);

    /**
     * Paged by pageSize and pageNumber; the filter may be rejected with
     * SearchQuerySyntaxException.
     */
    AuditHistoryList getAuditHistoryForAdminAndFrameworkEvents(Filter filter, int pageSize, int pageNumber,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Counts with the same filter as the paged call above, so a caller can size its pages: 45
     * entries at pageSize 20 need three pages.
     */
    int getAuditHistoryEntriesCountForAdminAndFrameworkEvents(Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    /**
     * A bare null first argument is ambiguous between this ObjectKey form and the Path form below
     * and needs a cast.
     */
    AuditHistoryList getAuditHistory(ObjectKey objectId, Filter filter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    AuditHistoryList getAuditHistory(ObjectKey objectId, Filter filter, boolean transformPfIdToPfPath,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Unlike the plain history calls, this form may also throw NoSuchObjectException.
     */
    AuditHistoryList getAuditHistoryIncludeAssociationAndAttachment(ObjectKey objectId, Filter filter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException;

    AuditHistoryList getAuditHistory(Path objectPath, Filter entityFilter, UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException;

    AuditHistoryList getAuditHistoryIncludeAssociationAndAttachment(Path objectPath, Filter entityFilter,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException, NoSuchObjectException;

    RecentObjectList listRecentObjects(UserSessionKey... sessionKey);

    /**
     * This overload and those of listRecentRepositories and listRecentProjects take a count of
     * entries; the forms without one take no size argument.
     */
    RecentObjectList listRecentObjects(int count, UserSessionKey... sessionKey);

    RecentObjectList listRecentRepositories(UserSessionKey... sessionKey);

    RecentObjectList listRecentRepositories(int count, UserSessionKey... sessionKey);

    RecentProjectList listRecentProjects(UserSessionKey... sessionKey);

    RecentProjectList listRecentProjects(int count, UserSessionKey... sessionKey);

    /**
     * Takes the user as a String key rather than the UserKey used by updateRecentAccess, plus the
     * access type and a trimCount.
     */
    void pruneRecentAccessForUser(String userKey, RecentAccessType type, int trimCount, UserSessionKey... sessionKey);

    /**
     * Paged by firstResult and pageSize rather than the pageNumber of
     * getAuditHistoryForAdminAndFrameworkEvents; getTotalAuditTransactionCount gives the total for
     * the same object.
     */
    List<AuditHistoryData> getAuditHistory(String objectId, int firstResult, int pageSize, UserSessionKey... sessionKey);

    int getTotalAuditTransactionCount(String objectId, UserSessionKey... sessionKey);

    /**
     * AuditChange implements IAuditChange, and its named query
     * AuditChange.findLatestAuditChangeForObject binds the same objectId and propertyName and
     * orders matches newest first.
     */
    IAuditChange getLatestAuditChangeForObject(String objectId, String propertyName, UserSessionKey... sessionKey);
}
