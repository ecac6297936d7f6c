package com.jalvinex.sf.server.services.planning;

// H13 WORK IN PROGRESS
public class PlanningFolderStatsSnapshotsList extends com.jalvinex.sf.server.services.core.DataList<PlanningFolderStatsSnapshotsRow> {
}
