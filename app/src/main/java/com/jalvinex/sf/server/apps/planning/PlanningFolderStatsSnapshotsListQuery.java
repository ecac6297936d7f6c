/*
 * Builds and runs planning folder stats snapshot queries on the shared query generator, without
 * keeping any state between calls. Each method starts from the base query supplied by
 * PlanningFolderStatsSnapshotsList, adds where clauses and bind-variable values, and executes the
 * query into a new list. One method returns a single folder's snapshots inside a window taken from
 * that folder's own start and end dates, ordered by snapshot date. The other fetches exact
 * folder-and-date pairs in one query by joining per-pair conditions with OR.
 */
package com.jalvinex.sf.server.apps.planning;

import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.AndCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.BetweenClause;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.planning.PlanningFolderStatsSnapshotsFields;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderStatsSnapshotsList;
import com.jalvinex.sf.server.types.PlanningFolderKey;

import java.util.Date;
import java.util.List;

public class PlanningFolderStatsSnapshotsListQuery {
  private PlanningFolderStatsSnapshotsListQuery() {
  }

  /**
   * The two flags choose the date filter: both give a BetweenClause on start and end, start alone
   * gives a strict greater-than, end alone gives a strict less-than, and neither leaves only the
   * folder-id filter. A bind value is set only for a variable that a clause actually uses.
   */
  public static PlanningFolderStatsSnapshotsList getPlanningFolderStatsSnapshots(PlanningFolderDO pfData,
                                                                                 boolean useStartDate,
                                                                                 boolean useEndDate) {
    PlanningFolderStatsSnapshotsFields pfssFields = new PlanningFolderStatsSnapshotsFields();
    Query query = PlanningFolderStatsSnapshotsList.getBaseQuery(pfssFields);
    FieldElement pfIdField = query.getFieldElement("planningFolderId");
    FieldElement dateField = query.getFieldElement("snapshotDate");
    // The folder guid is compared as a literal value, while the date bounds go through bind
    // variables.
    query.addWhere(new EqualityClause(pfIdField, EqualityClause.EQUALS, pfData.key().getGuid()));
    BindVariable startDateVar = new BindVariable("pfss_startDate");
    BindVariable endDateVar = new BindVariable("pfss_endDate");
    if (useStartDate && useEndDate) {
      query.addWhere(new BetweenClause(dateField, startDateVar, endDateVar));
      query.setBindVariableValue(startDateVar.getName(), pfData.getStartDate());
      // The end bound passes through DateUtil.getCeilOfDate in both branches that use it. The
      // start bound is used exactly as the folder stores it.
      query.setBindVariableValue(endDateVar.getName(), DateUtil.getCeilOfDate(pfData.getEndDate()));
    } else if (useStartDate) {
      // This branch compares strictly, whereas the branch with both flags set uses BetweenClause.
      query.addWhere(new EqualityClause(dateField, EqualityClause.GREATER_THAN, startDateVar));
      query.setBindVariableValue(startDateVar.getName(), pfData.getStartDate());
    } else if (useEndDate) {
      query.addWhere(new EqualityClause(dateField, EqualityClause.LESS_THAN, endDateVar));
      query.setBindVariableValue(endDateVar.getName(), DateUtil.getCeilOfDate(pfData.getEndDate()));
    }
    query.addOrderByColumn(dateField, 0);
    return (PlanningFolderStatsSnapshotsList)query.execute(new PlanningFolderStatsSnapshotsList());
  }

  /**
   * Each entry must be an Object[] with a PlanningFolderKey at index 0 and a Date at index 1. Any
   * other shape throws ClassCastException. A null or empty list returns an empty result without
   * building a query, so an empty OR is never added.
   */
  public static PlanningFolderStatsSnapshotsList getLatestPlanningFolderStatsSnapshots(List entries) {
    if (entries == null || entries.size() == 0) {
      return new PlanningFolderStatsSnapshotsList();
    }
    PlanningFolderStatsSnapshotsFields pfssFields = new PlanningFolderStatsSnapshotsFields();
    Query query = PlanningFolderStatsSnapshotsList.getBaseQuery(pfssFields);
    OrCombiner orCombiner = new OrCombiner();
    for (Object entryObject : entries) {
      Object[] entry = (Object[])entryObject;
      String pfId = ((PlanningFolderKey)entry[0]).getGuid();
      Date snapshotDate = (Date)entry[1];
      AndCombiner andCombiner = new AndCombiner();
      FieldElement pfIdField = query.getFieldElement("planningFolderId");
      FieldElement pfssDateField = query.getFieldElement("snapshotDate");
      // The variable name includes the folder guid, so each pair's date gets its own name within
      // the one query.
      BindVariable snapshotDateVar = new BindVariable("pfssDate_" + pfId);
      andCombiner.add(new EqualityClause(pfIdField, EqualityClause.EQUALS, pfId));
      andCombiner.add(new EqualityClause(pfssDateField, EqualityClause.EQUALS, snapshotDateVar));
      query.setBindVariableValue(snapshotDateVar.getName(), snapshotDate);
      // Each folder-and-date pair becomes one AND group, and a row matches if it satisfies any
      // group.
      orCombiner.add(andCombiner);
    }
    query.addWhere(orCombiner);
    return (PlanningFolderStatsSnapshotsList)query.execute(new PlanningFolderStatsSnapshotsList());
  }
}
