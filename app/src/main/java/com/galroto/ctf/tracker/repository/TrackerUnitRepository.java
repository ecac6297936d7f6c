package com.galroto.ctf.tracker.repository;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.List;

/**
 * A {@link Repository} interface for persisting and retrieving {@link TrackerUnit} specific object
 * to the underlying data store.
 * 
 */
public interface TrackerUnitRepository extends BaseRepository<TrackerUnit> {
    TrackerUnit create(ProjectKey project, String name, TrackerUnitKey baseUnit,
            int multiplier, int displayPosition, String createdByUserId);

    /**
     * Takes the project key as a String, unlike create, which takes a ProjectKey. May throw
     * NoSuchObjectException.
     */
    List<TrackerUnit> findTrackerUnitsInProject(String projectKey) throws NoSuchObjectException;

    /**
     * Narrows BaseRepository's remove to take a TrackerUnit.
     */
    @Override
    void remove(TrackerUnit trackerUnit);

}
