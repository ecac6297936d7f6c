package com.galroto.ctf.planning.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.planning.model.PlanningFolderStatsSnapshots;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.Date;

/**
 * Repository for the statistics snapshots of planning folders.
 */
public interface PlanningFolderStatsSnapshotRepository extends BaseRepository<PlanningFolderStatsSnapshots> {

    /**
     * Stores a new snapshot of the statistics of a planning folder: the open and closed counts and,
     * for each of the six priorities 0 to 5, the open count, the estimated, actual and remaining
     * effort and the story points.
     */
    public PlanningFolderStatsSnapshots create(PlanningFolderKey planningFolderId, int open, int closed,
            int openPriority0, int openPriority1, int openPriority2, int openPriority3, int openPriority4,
            int openPriority5, int estPriority0, int estPriority1, int estPriority2, int estPriority3,
            int estPriority4, int estPriority5, int actPriority0, int actPriority1, int actPriority2,
            int actPriority3, int actPriority4, int actPriority5, int remPriority0, int remPriority1,
            int remPriority2, int remPriority3, int remPriority4, int remPriority5, int storyPointsPriority0,
            int storyPointsPriority1, int storyPointsPriority2, int storyPointsPriority3, int storyPointsPriority4,
            int storyPointsPriority5, Date snapshotDate);
}
