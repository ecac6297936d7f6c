/*
 * Builds the database query for a list of daily planning folder snapshots: the folder key, the
 * snapshot day and one count per measure and priority. getBaseQuery selects two single columns,
 * then loops over a table of five measures by six priorities. It names each member after the
 * matching PlanningFolderStatsSnapshotsRow property, so the query yields 32 selected members in
 * all.
 */
package com.jalvinex.sf.server.services.planning;

import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.fields.planning.PlanningFolderStatsSnapshotsFields;
import com.jalvinex.sf.server.services.core.CustomDataList;

/**
 * A list of the daily snapshots of the statistics of planning folders.
 *
 * @param <T> the row class, {@link PlanningFolderStatsSnapshotsRow}
 */
public class PlanningFolderStatsSnapshotsList<T> extends CustomDataList<T> {

    private static final long serialVersionUID = 1583849665020224900L;

    /**
     * The query of the list: the columns of {@link PlanningFolderStatsSnapshotsRow}.
     *
     * @param fields the snapshot table
     * @return the query
     */
    public static Query getBaseQuery(PlanningFolderStatsSnapshotsFields fields) {
        Query query = new Query();
        query.addSelect(query.addMember(fields.planningFolderId(), "planningFolderId"));
        // The table's date column is exposed as snapshotDate so that it lines up with the row's
        // snapshotDate property.
        query.addSelect(query.addMember(fields.date(), "snapshotDate"));
        // Prefixes for the member names; counts[i] is paired with columns[i], so this order must
        // match the order of the rows below.
        String[] counts = { "open", "actual", "estimated", "remaining", "storyPoints" };
        String[][] columns = {
            { fields.openPriority0(), fields.openPriority1(), fields.openPriority2(), fields.openPriority3(),
                fields.openPriority4(), fields.openPriority5() },
            { fields.actualPriority0(), fields.actualPriority1(), fields.actualPriority2(), fields.actualPriority3(),
                fields.actualPriority4(), fields.actualPriority5() },
            { fields.estimatedPriority0(), fields.estimatedPriority1(), fields.estimatedPriority2(),
                fields.estimatedPriority3(), fields.estimatedPriority4(), fields.estimatedPriority5() },
            { fields.remainingPriority0(), fields.remainingPriority1(), fields.remainingPriority2(),
                fields.remainingPriority3(), fields.remainingPriority4(), fields.remainingPriority5() },
            { fields.storyPointsPriority0(), fields.storyPointsPriority1(), fields.storyPointsPriority2(),
                fields.storyPointsPriority3(), fields.storyPointsPriority4(), fields.storyPointsPriority5() } };
        // Example: i = 3 and priority = 2 give the member "remainingPriority2". Its column is
        // fields.remainingPriority2().
        for (int i = 0; i < counts.length; i++) {
            for (int priority = 0; priority < columns[i].length; priority++) {
                // The priority index becomes part of the name, so each inner array must list its
                // columns from priority 0 upward.
                query.addSelect(query.addMember(columns[i][priority], counts[i] + "Priority" + priority));
            }
        }
        return query;
    }
}
