package com.jalvinex.sf.server.services.planning;

// H13 WORK IN PROGRESS
public class PlanningFolderList extends com.jalvinex.sf.server.services.core.DataList<PlanningFolderRow> {
}
