/*
 * Builds and persists one statistics snapshot row for a planning folder. The single create method
 * copies the open and closed counts into a new entity, along with six priority buckets, 0 through
 * 5, for each of the open, estimated, actual, remaining and story-point figures. It assigns the
 * entity a generated id, hands it to the base repository's create, and then returns it.
 */
package com.galroto.ctf.planning.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.planning.model.PlanningFolderStatsSnapshots;
import com.galroto.ctf.planning.repository.PlanningFolderStatsSnapshotRepository;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.Date;

import javax.enterprise.context.Dependent;

/**
 * Dependent scope gives each injection point its own instance; the class declares no fields of its
 * own.
 */
@Dependent
public class PlanningFolderStatsSnapshotRepositoryImpl extends BaseRepositoryImpl<PlanningFolderStatsSnapshots>
    implements PlanningFolderStatsSnapshotRepository
{
    /**
     * Supplies the entity class token that the base repository constructor takes.
     */
    public PlanningFolderStatsSnapshotRepositoryImpl() {
        super(PlanningFolderStatsSnapshots.class);
    }
    
    /**
     * All thirty-two counters are positional ints of the same type, so the compiler cannot catch
     * swapped arguments. After the open and closed totals, each group runs priority 0 to 5 in
     * order: open, estimated, actual, remaining, then story points.
     */
    public PlanningFolderStatsSnapshots create(PlanningFolderKey planningFolderId, int open,  int closed, int openPriority0, int openPriority1, int openPriority2,
            int openPriority3, int openPriority4, int openPriority5, int estPriority0, int estPriority1, int estPriority2, int estPriority3, int estPriority4, 
            int estPriority5, int actPriority0, int actPriority1, int actPriority2, int actPriority3, int actPriority4, int actPriority5, 
            int remPriority0, int remPriority1, int remPriority2, int remPriority3, int remPriority4, int remPriority5,
            int storyPointsPriority0, int storyPointsPriority1, int storyPointsPriority2, int storyPointsPriority3, int storyPointsPriority4, int storyPointsPriority5, Date snapshotDate)
    {
        PlanningFolderStatsSnapshots planningFolderStatsSnapshots = new PlanningFolderStatsSnapshots();
        // Each call mints a new guid from the given prefix, so calling create twice with identical
        // figures stores two separate snapshots rather than updating one.
        planningFolderStatsSnapshots.setId(GuidKey.newKey("plfs").getGuid());
        // Only the key's guid string is stored; a null planningFolderId throws
        // NullPointerException here before anything is persisted.
        planningFolderStatsSnapshots.setPlanningFolderId(planningFolderId.getGuid());
        planningFolderStatsSnapshots.setOpen(open);
        planningFolderStatsSnapshots.setClosed(closed);
        planningFolderStatsSnapshots.setOpenPriority0(openPriority0);
        planningFolderStatsSnapshots.setOpenPriority1(openPriority1);
        planningFolderStatsSnapshots.setOpenPriority2(openPriority2);
        planningFolderStatsSnapshots.setOpenPriority3(openPriority3);
        planningFolderStatsSnapshots.setOpenPriority4(openPriority4);
        planningFolderStatsSnapshots.setOpenPriority5(openPriority5);
        planningFolderStatsSnapshots.setEstimatedPriority0(estPriority0);
        planningFolderStatsSnapshots.setEstimatedPriority1(estPriority1);
        planningFolderStatsSnapshots.setEstimatedPriority2(estPriority2);
        planningFolderStatsSnapshots.setEstimatedPriority3(estPriority3);
        planningFolderStatsSnapshots.setEstimatedPriority4(estPriority4);
        planningFolderStatsSnapshots.setEstimatedPriority5(estPriority5);
        planningFolderStatsSnapshots.setActualPriority0(actPriority0);
        planningFolderStatsSnapshots.setActualPriority1(actPriority1);
        planningFolderStatsSnapshots.setActualPriority2(actPriority2);
        planningFolderStatsSnapshots.setActualPriority3(actPriority3);
        planningFolderStatsSnapshots.setActualPriority4(actPriority4);
        planningFolderStatsSnapshots.setActualPriority5(actPriority5);
        planningFolderStatsSnapshots.setRemainingPriority0(remPriority0);
        planningFolderStatsSnapshots.setRemainingPriority1(remPriority1);
        planningFolderStatsSnapshots.setRemainingPriority2(remPriority2);
        planningFolderStatsSnapshots.setRemainingPriority3(remPriority3);
        planningFolderStatsSnapshots.setRemainingPriority4(remPriority4);
        planningFolderStatsSnapshots.setRemainingPriority5(remPriority5);
        planningFolderStatsSnapshots.setStoryPointsPriority0(storyPointsPriority0);
        planningFolderStatsSnapshots.setStoryPointsPriority1(storyPointsPriority1);
        planningFolderStatsSnapshots.setStoryPointsPriority2(storyPointsPriority2);
        planningFolderStatsSnapshots.setStoryPointsPriority3(storyPointsPriority3);
        planningFolderStatsSnapshots.setStoryPointsPriority4(storyPointsPriority4);
        planningFolderStatsSnapshots.setStoryPointsPriority5(storyPointsPriority5);
        // The snapshot date is taken from the caller, not from the clock, so back-dated or future
        // snapshots are stored as given.
        planningFolderStatsSnapshots.setSnapshotDate(snapshotDate);
        // Persisting happens last, after every field is set, and the same instance is returned so
        // the caller sees the generated id.
        super.create(planningFolderStatsSnapshots);
        return planningFolderStatsSnapshots;
    }
}
