package com.jalvinex.sf.server.services.planning;

// H13 WORK IN PROGRESS
public class PlanningFolderStatsSnapshotsRow extends com.jalvinex.sf.server.services.core.DataRow {
}
