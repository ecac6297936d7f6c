package com.jalvinex.sf.server.services.planning;

// H13 WORK IN PROGRESS
public class PlanningFolderRow extends com.jalvinex.sf.server.services.core.DataRow {
}
