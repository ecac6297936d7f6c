/*
 * Builds and stores tracker units that belong to a project, and lists the units of a project by
 * its id. Storage goes through the generic base repository, which this class binds to TrackerUnit.
 */
package com.galroto.ctf.tracker.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.tracker.model.TrackerUnit;
import com.galroto.ctf.tracker.repository.TrackerUnitRepository;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.Date;
import java.util.List;

import javax.enterprise.context.Dependent;

@Dependent
public class TrackerUnitRepositoryImpl extends BaseRepositoryImpl<TrackerUnit> implements
        TrackerUnitRepository {
    public TrackerUnitRepositoryImpl() {
        // Passing the entity class tells the base repository which type it stores.
        super(TrackerUnit.class);
    }

    @Override
    public TrackerUnit create(ProjectKey project, String name, TrackerUnitKey baseUnit,
            int multiplier, int displayPosition, String createdByUserId) {
        TrackerUnit trackerUnit = new TrackerUnit();
        trackerUnit.setDateCreated(new Date());
        // Uses the same Date object as the creation time, so a new unit starts with equal created
        // and last-modified times.
        trackerUnit.setDateLastModified(trackerUnit.getDateCreated());
        trackerUnit.setVersion(100);
        trackerUnit.setProjectId(project.getGuid());
        trackerUnit.setName(name);
        // A null base unit leaves the field unset; otherwise only its guid is recorded.
        if (baseUnit != null) {
            trackerUnit.setBaseUnit(baseUnit.getGuid());
        }
        trackerUnit.setMultiplier(multiplier);
        trackerUnit.setDisplayPosition(displayPosition);

        // The created-by and last-modified-by values are set only after this base create call
        // returns.
        super.create(trackerUnit);

        // set created by and last modified by
        trackerUnit.setCreatedBy(createdByUserId);
        trackerUnit.setLastModifiedBy(createdByUserId);
        return trackerUnit;
    }

    @Override
    public List<TrackerUnit> findTrackerUnitsInProject(String projectId) {
        // Binds the projectId parameter of the named query; getResultList returns an empty list
        // when the project has no units.
        return getEntityManager().createNamedQuery("TrackerUnit.findByProjectId", TrackerUnit.class)
                .setParameter("projectId", projectId).getResultList();
    }

}
