package com.galroto.ctf.tracker.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.tracker.model.AutoAssign;
import com.galroto.ctf.tracker.model.Tracker;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;

import java.util.Collection;

/**
 * A {@link Repository} interface for persisting and retrieving {@link AutoAssign} specific object to
 * the underlying data store.
 *
 */
public interface AutoAssignRepository extends BaseRepository<AutoAssign> {
    /**
     * Builds and persists a new auto-assign entry under a freshly generated GUID id. The field is
     * stored by its string value, so lookups must pass the same AutoAssignField. No check is made
     * for an existing entry with the same field and value.
     */
    AutoAssign create(Tracker tracker, AutoAssignField autoAssignField, String autoAssignValue,
            String autoAssignUserId);
    /**
     * Finds {@link AutoAssign} object for a given tracker, auto assign field and its value ID.
     * 
     * <p>
     * This method throws {@link NoSuchObjectException} if the object is not found in the underlying
     * persistent store.
     * 
     * @param tracker
     *            {@link Tracker}
     * @param autoAssignField
     *            {@link AutoAssignField}
     * @param autoAssignValueId
     *            Value ID for the auto assign field
     * @return {@link AutoAssign} object for the given tracker, auto assign field and its value ID
     * @throws NoSuchObjectException
     *             If given auto assign object is not found in the persistent store
     */
    AutoAssign findByFieldAndValueId(Tracker tracker, AutoAssignField autoAssignField,
            String autoAssignValueId) throws NoSuchObjectException;

    /**
     * Finds the {@link AutoAssign} objects in the given project that assign to the given user.
     * 
     * @param projectPath
     * @param userId
     */
    Collection<AutoAssign> findByProjectAndUser(String projectPath, String userId);

    /**
     * Matches on the assigned user only, across all projects. An empty collection means there are
     * no entries.
     */
    Collection<AutoAssign> findByUser(String userId);

    @Override
    void remove(AutoAssign autoAssign);

}
