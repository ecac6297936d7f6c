/*
 * Maps pf_stats_snapshots, a table of dated statistic rows for planning folders, to logical field
 * names. describe registers 33 columns: id, date, planningFolderId, then five groups of six
 * counts, one count per priority 0 through 5. Each accessor passes its own logical name to field
 * and returns the value as a String. The table declares no links. planningFolderId is only a
 * key-typed column, so no accessor here leads to PlanningFolderFields.
 */
package com.jalvinex.sf.server.fields.planning;

import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.TableSchema;

/**
 * Fields of the pf_stats_snapshots table: daily snapshots of the statistics of planning folders.
 */
public class PlanningFolderStatsSnapshotsFields extends AbstractFields {

    /**
     * Used both by the no-argument constructor and by schema.table, so the root instance and the
     * schema agree on the type name.
     */
    private static final String TYPE = "Planning.PlanningFolderStatsSnapshots";

    /**
     * Starts at the table itself under TYPE; the constructor below takes the path of a link
     * instead.
     */
    public PlanningFolderStatsSnapshotsFields() {
        super(TYPE);
    }

    /**
     * @param path the path of the link that reached this table
     */
    public PlanningFolderStatsSnapshotsFields(String path) {
        super(path);
    }

    /**
     * Column order follows a fixed pattern, prefix then priority digit: openPriority3 maps to
     * open_priority_3, and so on for actual, estimated, remaining and storyPoints. A new priority
     * level needs one column line per group plus matching accessors, each with the same logical
     * name.
     */
    protected void describe(TableSchema schema) {
        schema.table(TYPE, "pf_stats_snapshots")
            .column("id", "id", "GuidKey")
            .column("date", "snapshot_date", "Date")
            .column("planningFolderId", "planning_folder_id", "PlanningFolderKey")
            .column("openPriority0", "open_priority_0", "Integer")
            .column("openPriority1", "open_priority_1", "Integer")
            .column("openPriority2", "open_priority_2", "Integer")
            .column("openPriority3", "open_priority_3", "Integer")
            .column("openPriority4", "open_priority_4", "Integer")
            .column("openPriority5", "open_priority_5", "Integer")
            .column("actualPriority0", "actual_priority_0", "Integer")
            .column("actualPriority1", "actual_priority_1", "Integer")
            .column("actualPriority2", "actual_priority_2", "Integer")
            .column("actualPriority3", "actual_priority_3", "Integer")
            .column("actualPriority4", "actual_priority_4", "Integer")
            .column("actualPriority5", "actual_priority_5", "Integer")
            .column("estimatedPriority0", "estimated_priority_0", "Integer")
            .column("estimatedPriority1", "estimated_priority_1", "Integer")
            .column("estimatedPriority2", "estimated_priority_2", "Integer")
            .column("estimatedPriority3", "estimated_priority_3", "Integer")
            .column("estimatedPriority4", "estimated_priority_4", "Integer")
            .column("estimatedPriority5", "estimated_priority_5", "Integer")
            .column("remainingPriority0", "remaining_priority_0", "Integer")
            .column("remainingPriority1", "remaining_priority_1", "Integer")
            .column("remainingPriority2", "remaining_priority_2", "Integer")
            .column("remainingPriority3", "remaining_priority_3", "Integer")
            .column("remainingPriority4", "remaining_priority_4", "Integer")
            .column("remainingPriority5", "remaining_priority_5", "Integer")
            .column("storyPointsPriority0", "story_points_priority_0", "Integer")
            .column("storyPointsPriority1", "story_points_priority_1", "Integer")
            .column("storyPointsPriority2", "story_points_priority_2", "Integer")
            .column("storyPointsPriority3", "story_points_priority_3", "Integer")
            .column("storyPointsPriority4", "story_points_priority_4", "Integer")
            .column("storyPointsPriority5", "story_points_priority_5", "Integer");
    }

    public String id() {
        return field("id");
    }

    /**
     * The logical name date maps to the column snapshot_date, so this accessor differs from its
     * column name.
     */
    public String date() {
        return field("date");
    }

    /**
     * Returns the raw PlanningFolderKey value as a String. The schema declares no link to follow
     * from it.
     */
    public String planningFolderId() {
        return field("planningFolderId");
    }

    /**
     * First of six open counts, for priorities 0 to 5, columns open_priority_0 to open_priority_5.
     */
    public String openPriority0() {
        return field("openPriority0");
    }

    public String openPriority1() {
        return field("openPriority1");
    }

    public String openPriority2() {
        return field("openPriority2");
    }

    public String openPriority3() {
        return field("openPriority3");
    }

    public String openPriority4() {
        return field("openPriority4");
    }

    public String openPriority5() {
        return field("openPriority5");
    }

    /**
     * First of six actual counts, columns actual_priority_0 to actual_priority_5.
     */
    public String actualPriority0() {
        return field("actualPriority0");
    }

    public String actualPriority1() {
        return field("actualPriority1");
    }

    public String actualPriority2() {
        return field("actualPriority2");
    }

    public String actualPriority3() {
        return field("actualPriority3");
    }

    public String actualPriority4() {
        return field("actualPriority4");
    }

    public String actualPriority5() {
        return field("actualPriority5");
    }

    /**
     * First of six estimated counts, columns estimated_priority_0 to estimated_priority_5.
     */
    public String estimatedPriority0() {
        return field("estimatedPriority0");
    }

    public String estimatedPriority1() {
        return field("estimatedPriority1");
    }

    public String estimatedPriority2() {
        return field("estimatedPriority2");
    }

    public String estimatedPriority3() {
        return field("estimatedPriority3");
    }

    public String estimatedPriority4() {
        return field("estimatedPriority4");
    }

    public String estimatedPriority5() {
        return field("estimatedPriority5");
    }

    /**
     * First of six remaining counts, columns remaining_priority_0 to remaining_priority_5.
     */
    public String remainingPriority0() {
        return field("remainingPriority0");
    }

    public String remainingPriority1() {
        return field("remainingPriority1");
    }

    public String remainingPriority2() {
        return field("remainingPriority2");
    }

    public String remainingPriority3() {
        return field("remainingPriority3");
    }

    public String remainingPriority4() {
        return field("remainingPriority4");
    }

    public String remainingPriority5() {
        return field("remainingPriority5");
    }

    /**
     * First of six story point counts, columns story_points_priority_0 to story_points_priority_5.
     * Each count is registered as Integer but comes back as a String through field.
     */
    public String storyPointsPriority0() {
        return field("storyPointsPriority0");
    }

    public String storyPointsPriority1() {
        return field("storyPointsPriority1");
    }

    public String storyPointsPriority2() {
        return field("storyPointsPriority2");
    }

    public String storyPointsPriority3() {
        return field("storyPointsPriority3");
    }

    public String storyPointsPriority4() {
        return field("storyPointsPriority4");
    }

    public String storyPointsPriority5() {
        return field("storyPointsPriority5");
    }
}
