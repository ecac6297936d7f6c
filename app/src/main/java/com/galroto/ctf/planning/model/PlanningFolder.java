/*
 * Maps the planning_folder table, which holds only the planning data of a folder; the folder's
 * title, path, parent and deleted flag live in the folder table under the same id. The class
 * itself is a plain bean in which each field maps to one column, the folder type loads eagerly,
 * and no setter validates its value. Most of the class is named queries. Native SQL covers
 * iteration lists, audit history and effort summaries over a folder subtree. JPQL covers lookups
 * by path, tracker unit or ids, snapshot candidates, velocity, project-wide summaries and one
 * level of child folders.
 */
package com.galroto.ctf.planning.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The native summary queries below select a folder subtree through :pfPath plus a LIKE pattern
 * :likePfPath that the caller builds, are scoped to :projectId, and skip deleted items. An effort
 * or points value counts only when the tracker has that field enabled and the artifact is not
 * autosummed; otherwise it adds 0, while the artifact still adds 1 to count. Example: a 5-hour
 * artifact in a tracker with estimated effort disabled gives count 1 and estimatedEffort 0. Flags
 * are compared as <> '1'. The by-priority effort query sums points only for Open artifacts, and
 * summaryOpenByPriority counts Open artifacts without joining tracker.
 */
@Entity
@Table(name = "planning_folder")
@NamedNativeQueries({

	// Lists the started iterations of a release. These are the non-deleted children of :parentPfId
	// whose type name is 'iteration' and whose start_date is at or before now, returned as id,
	// title and start date as YYYY-MM-DD text, oldest first. An iteration that starts tomorrow, or
	// one with no start date, is left out. findChildIterationIds applies the same filter but
	// returns only ids, unordered. findByArtifactMovedFromPlannedIteration returns the old and new
	// values of every planningFolder audit change for :artifactId, in creation order.
	@NamedNativeQuery(name = "PlanningFolder.releaseBurndownIterations",
	query = " select f.id, f.title, to_char(pf.start_date, 'YYYY-MM-DD') "
			+ " from planning_folder pf inner join folder f on f.id = pf.id"
			+ "                          inner join planning_folder_type pft"
			+ "                          on pft.surrogate_id = pf.planning_folder_type_surr_id "
			+ " where f.parent_folder_id = :parentPfId and "
			+ "       pf.start_date <= current_timestamp and "
			+ "       f.is_deleted <> '1' and "
			+ "       pft.name = 'iteration' "
			+ " order by pf.start_date"),

	@NamedNativeQuery(name = "PlanningFolder.findByArtifactMovedFromPlannedIteration",
	query = " select ac.old_value , ac.new_value "
			+ " from audit_change ac , audit_entry ae "
			+ " where ae.object_id= :artifactId and "
			+ "ac.property_name='planningFolder' and ae.id = ac.audit_entry_id ORDER BY ae.date_created ASC "),

	@NamedNativeQuery(name = "PlanningFolder.findChildIterationIds",
	query = " select f.id from planning_folder pf inner join folder f on f.id = pf.id"
			+ "                          inner join planning_folder_type pft"
			+ "                          on pft.surrogate_id = pf.planning_folder_type_surr_id "
			+ " where f.parent_folder_id = :parentPfId and "
			+ "       pf.start_date <= current_timestamp and "
			+ "       f.is_deleted <> '1' and "
			+ "       pft.name = 'iteration' "),

	@NamedNativeQuery(name = "PlanningFolder.summaryAndStatusCounts",
	query = " select count(1) as count, fv.value_class as statusClass ,"
			+ "          sum(case when t.estimated_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then  a.estimated_effort else 0 end)"
			+ "              else 0 end) as estimatedEffort, "
			+ "          sum(case when t.remaining_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then  a.remaining_effort  else 0 end)"
			+ "              else 0 end) as remainingEffort, "
			+ "          sum(case when t.actual_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then a.actual_effort else 0 end)"
			+ "              else 0 end) as actualEffort, "
			+ "          sum(case when t.points_disabled <> '1' then "
			+ "                    (case when a.autosumming_points <> '1' then a.points else 0 end) "
			+ "               else 0 end) as points"
			+ " from artifact a "
			+ "      inner join item i on i.id = a.id and i.is_deleted <> '1' "
			+ "      inner join field_value fv on fv.id = a.status_fv "
			+ "      inner join planning_folder pf on pf.id = i.planning_folder_id "
			+ "    inner join tracker t on i.folder_id = t.id "
			+ "    inner join folder f on f.id = pf.id and (f.path = :pfPath OR f.path "
			+ "                                                        LIKE :likePfPath) "
			+ "     and f.project_id = :projectId "
			+ " group by fv.value_class  "
			+ "  order by fv.value_class desc"),

	@NamedNativeQuery(name = "PlanningFolder.summaryOpenByPriority",
	query = " select count(1) as count, a.priority as priority"
			+ " from artifact a "
			+ "      inner join item i on i.id = a.id and i.is_deleted <> '1' "
			+ "      inner join field_value fv on fv.id = a.status_fv and fv.value_class = 'Open' "
			+ "      inner join folder f on f.id = i.planning_folder_id and "
			+ "              (f.path = :pfPath OR f.path LIKE :likePfPath) "
			+ "      and f.project_id = :projectId "
			+ " group by a.priority  "
			+ "  order by a.priority asc"),

	@NamedNativeQuery(name = "PlanningFolder.summaryEffortsAndPointsByPriority",
	query = "select  a.priority priority, "
			+ "           sum(case when t.estimated_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then  a.estimated_effort else 0 end)"
			+ "              else 0 end) as estimatedEffort, "
			+ "          sum(case when t.remaining_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then  a.remaining_effort  else 0 end)"
			+ "              else 0 end) as remainingEffort, "
			+ "          sum(case when t.actual_effort_disabled <> '1' then "
			+ "                    (case when a.autosumming <> '1' then a.actual_effort else 0 end)"
			+ "              else 0 end) as actualEffort, "
			+ "          sum(case when t.points_disabled <> '1' then "
			+ "                    (case when a.autosumming_points <> '1' then "
			+ "                        (case when fv.value_class = 'Open' then a.points else 0 end)"
			+ "                    else 0 end) "
			+ "               else 0 end) as points"
			+ " from artifact a inner join item i on i.id = a.id and i.is_deleted <> '1' "
			+ "                 inner join field_value fv on fv.id = a.status_fv "
			+ "                 inner join planning_folder pf on pf.id = i.planning_folder_id "
			+ "                  inner join folder f on f.id = pf.id "
			+ "                                     and (f.path = :pfPath OR f.path LIKE :likePfPath) "
			+ "                 inner join tracker t on i.folder_id = t.id and f.project_id = :projectId"
			+ " group by a.priority  "
			+ "  order by a.priority asc")
})

@NamedQueries({
		// The lookups by path, by tracker unit and by id set all skip deleted folders, and
		// findActiveFoldersById also limits results to :projectId. findPlanningFolderVelocity sums
		// the points of artifacts in :pfId whose status class is 'Close' and whose tracker has
		// points enabled. It leaves out any artifact that is the target of a non-deleted
		// ArtifactDependency whose non-deleted origin is in the same folder. Example: a closed
		// 3-point parent and its closed 2-point child in one folder give 3. With no matching rows,
		// SUM yields null, not 0. The ByProject summaries repeat the native ones for each folder
		// of :projectId instead of over a subtree.
		@NamedQuery(name = "PlanningFolder.findByPath",
		query = "SELECT plf "
				+ "FROM PlanningFolder plf, Folder f, Project p "
				+ "WHERE f.project.id = p.id "
				+ "AND p.path = :projectPath "
				+ "AND f.path = :folderPath "
				+ "AND plf.id = f.id "
				+ "AND f.deleted = FALSE"),

		@NamedQuery(name = "PlanningFolder.findPlanningFolderByUnitId",
		query = " SELECT pf "
				+ " FROM   PlanningFolder pf, "
				+ "        Folder f "
				+ " WHERE  pf.id = f.id and "
				+ "        f.deleted = false and "
				+ "        pf.trackerUnitId = :trackerUnitId"),

		@NamedQuery(name = "PlanningFolder.findActiveFoldersById",
		query = "SELECT plf "
				+ "FROM PlanningFolder plf, Folder f, Project p "
				+ "WHERE f.project.id = p.id "
				+ " AND f.id = plf.id "
				+ "AND f.deleted = FALSE "
				+ " AND p.id = :projectId "
				+ "AND f.id in :pfIds"),

		@NamedQuery(name = "PlanningFolder.findNewPfToSnapshot",
		query = " SELECT f.id as planId, f.path as path "
				+ "FROM Folder f "
				+ "WHERE f.id like 'plan%' "
				+ "      and f.deleted = FALSE"
				+ "      and f.dateCreated BETWEEN :previousDate and :snapshotDate "
				+ "      and f.project.id = :projectId order by f.path desc"),

		@NamedQuery(name = "PlanningFolder.findPlanningFolderVelocity",
		query =
		"SELECT SUM(a.points) AS sumPoints "
				+ "FROM   Artifact a, "
				+ "       Item i, "
				+ "       Tracker t, "
				+ "       Folder f, "
				+ "       FieldValue fv "
				+ "WHERE  a.id = i.id "
				+ "       AND i.deleted = FALSE "
				+ "       AND i.folder.id = t.id "
				+ "       AND t.pointsDisabled = FALSE "
				+ "       AND i.planningFolder = f.id "
				+ "       AND f.deleted = FALSE "
				+ "       AND fv.id = a.status "
				+ "       And fv.valueClass = 'Close' "
				+ "       and f.id = :pfId "
				+ "       AND a.id NOT IN "
				+ "               (SELECT child.id "
				+ "                FROM  Artifact artf, "
				+ "                      Item child, "
				+ "                      Item parent, "
				+ "                      Relationship r "
				+ "                WHERE artf.id = child.id "
				+ "                      AND r.targetId = child.id "
				+ "                      AND child.deleted = FALSE "
				+ "                      And r.deleted = false "
				+ "                      AND r.relationshipTypeName = 'ArtifactDependency' "
				+ "                      AND parent.id = r.originId "
				+ "                      AND parent.deleted = false "
				+ "                      AND child.planningFolder = f.id "
				+ "                      AND parent.planningFolder = f.id "
				+ "                 ) "
		),

		@NamedQuery(name = "PlanningFolder.summaryAndStatusCountsByProject",
		query = "select pf.id as pf_id, f.path as pf_path, count(1) as count, fv.valueClass as statusClass , "
				+ "        sum ( "
				+ "               case when t.estimatedEffortDisabled = true or a.autosumming = true "
				+ "                    then 0 "
				+ "                    else a.estimatedEffort "
				+ "               end "
				+ "        ) as estimated_effort, "
				+ "        sum ( "
				+ "               case when t.remainingEffortDisabled = true or a.autosumming = true "
				+ "                    then 0 "
				+ "                    else a.remainingEffort "
				+ "               end "
				+ "        ) as remaining_effort, "
				+ "        sum ( "
				+ "               case when t.actualEffortDisabled = true or a.autosumming = true "
				+ "                    then 0 "
				+ "                    else a.actualEffort "
				+ "               end "
				+ "        ) as actual_effort, "
				+ "        sum ( "
				+ "               case when t.pointsDisabled = true or a.autoSummingPoints = true "
				+ "                    then 0 "
				+ "                    else a.points "
				+ "               end "
				+ "        ) as points "
				+ " from Artifact a, "
				+ "       Item i,"
				+ "      FieldValue fv, "
				+ "     PlanningFolder pf, "
				+ "     Tracker t, "
				+ "     Folder f "
				+ " where i.id = a.id "
				+ "       and i.deleted = false "
				+ "         and  fv.id = a.status "
				+ "       and pf.id = i.planningFolder "
				+ "       and i.folder.id = t.id "
				+ "       and f.id = pf.id and f.deleted = false "
				+ "       and f.project.id = :projectId "
				+ " group by fv.valueClass, pf.id, f.path  "
				+ "  order by f.path desc"
		),

		@NamedQuery(name = "PlanningFolder.summaryOpenByPriorityByProject",
		query = " select f.id as pf_id, f.path as pf_path, count(1) as count, a.priority as priority "
				+ "  from Artifact a, "
				+ "      Item i, "
				+ "      FieldValue fv, "
				+ "      Folder f"
				+ " where "
				+ "     i.id = a.id "
				+ "    and i.deleted = false "
				+ "    and fv.id = a.status "
				+ "    and fv.valueClass = 'Open' "
				+ "      and f.id = i.planningFolder "
				+ "   and  f.deleted = false "
				+ "   and f.project.id = :projectId "
				+ " group by a.priority, f.id, f.path "
				+ "  order by f.path desc"
		),

		@NamedQuery(name = "PlanningFolder.summaryEffortsAndPointsByPriorityAndProject",
		query =
		"select  pf.id as pf_id, f.path as pf_path, a.priority as priority, "
				+ "   sum ( "
				+ "     case when t.estimatedEffortDisabled = true or a.autosumming = true "
				+ "         then 0 "
				+ "         else a.estimatedEffort "
				+ "     end "
				+ "     ) as estimated_effort, "
				+ " sum ( "
				+ "     case when t.remainingEffortDisabled = true or a.autosumming = true "
				+ "         then 0 "
				+ "         else a.remainingEffort "
				+ "     end "
				+ "     ) as remaining_effort, "
				+ " sum ( "
				+ "     case when t.actualEffortDisabled = true or a.autosumming = true "
				+ "         then 0 "
				+ "         else a.actualEffort "
				+ "     end "
				+ "     ) as actualeffort, "
				+ " sum ( "
				+ "     case when t.pointsDisabled = true or a.autoSummingPoints = true "
				+ "       or fv.valueClass != 'Open' "
				+ "         then 0 "
				+ "         else a.points "
				+ "     end "
				+ "     ) as points "
				+ " from Artifact a, "
				+ "      Item i, "
				+ "     FieldValue fv, "
				+ "     PlanningFolder pf, "
				+ "     Folder f, "
				+ "     Tracker t"
				+ " where i.id = a.id "
				+ "       and i.deleted = false "
				+ "         and fv.id = a.status "
				+ "       and pf.id = i.planningFolder "
				+ "        and f.id = pf.id "
				+ "        and f.deleted = false "
				+ "      and i.folder.id = t.id "
				+ "       and f.project.id = :projectId "
				+ " group by a.priority, pf.id, f.path  "
				+ "  order by f.path desc"

		),

		@NamedQuery(name = "PlanningFolder.getPfList",
		query = "SELECT "
				+ "      f.id AS id, "
				+ "      p.path AS projectPathString, "
				+ "      f.path AS pathString, "
				+ "      f.title AS title, "
				+ "      f.displayPosition AS displayPosition, "
				+ "      pft.name AS planningFolderTypeName, "
				+ "      fv.valueClass as statusClass"
				+ " FROM "
				+ "      PlanningFolderType pft, "
				+ "      Folder f, "
				+ "      PlanningFolder pf, "
				+ "      Folder f2, "
				+ "      Project p, "
				+ "      FieldValue fv"
				+ " WHERE "
				+ "      pf.id = f.id "
				+ "       AND f.project.id = p.id "
				+ "       AND fv.id = pf.status "
				+ "       AND f.parentFolder = f2.id "
				+ "       AND pf.planningFolderType = pft.surrogateId "
				+ "       AND f.deleted = false "
				+ "       AND f.id LIKE 'plan%' "
				+ "       AND p.id = :projectId "
				// Only one level down: the planning folders below the given parent path
				+ "       AND f2.path = :parentPfPath "
				+ "ORDER BY "
				+ "      displayPosition ASC"
		)

})
public class PlanningFolder implements Serializable
{

	private static final long	serialVersionUID	= 1L;

	// Equals the id of the matching folder row, and the queries join the two tables on this shared
	// id. findNewPfToSnapshot and getPfList pick planning folders by ids starting with 'plan'.
	// findNewPfToSnapshot takes those created between :previousDate and :snapshotDate inclusive,
	// ordered by path descending. getPfList returns the children of :parentPfPath, ordered by
	// displayPosition.
	@Id
	@NotNull
	@Column(name = "id")
	private String				id;

	// findPlanningFolderByUnitId matches on this column and returns only folders that are not
	// marked deleted.
	@Column(name = "tracker_unit_id")
	private String				trackerUnitId;

	// The iteration queries compare start_date with current_timestamp, so a null start date keeps
	// an iteration out of their results. PlanningFolderValidator.validateDates, not this class,
	// requires both dates together and in order.
	@Column(name = "start_date")
	private Date				startDate;

	@Column(name = "end_date")
	private Date				endDate;

	// Holds a field_value id, not a status name; getPfList joins it to field_value to report the
	// status class.
	@Column(name = "status_fv")
	private String				status;

	// Primitive, so a new entity holds 0. The allowed range of -1 to 999999 is checked by
	// PlanningFolderValidator.validateCapacity, not by setCapacity.
	@Column(name = "capacity")
	private int					capacity;

	// Follows the same pattern as capacity, with validatePointsCapacity allowing -1 to 9999.
	@Column(name = "points_capacity")
	private int					pointsCapacity;

	// validateBurndownViewMode accepts an empty value or the text of BurndownViewMode EFFORT or
	// POINTS, while this field itself stores any string.
	@Column(name = "burndown_view_mode")
	private String				burndownViewMode;

	// Loaded together with the planning folder rather than lazily. The join column holds the
	// type's surrogate id, which the queries match against pft.surrogate_id, and the type name
	// 'iteration' is what the iteration queries filter on.
	@OneToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "planning_folder_type_surr_id")
	private PlanningFolderType	planningFolderType;

	public String getId()
	{
		return this.id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	public String getTrackerUnitId()
	{
		return this.trackerUnitId;
	}

	public void setTrackerUnitId(String trackerUnitId)
	{
		this.trackerUnitId = trackerUnitId;
	}

	public Date getStartDate()
	{
		return this.startDate;
	}

	// Keeps the caller's Date object itself, so later changes to that object change this entity's
	// start date too.
	public void setStartDate(Date startDate)
	{
		this.startDate = startDate;
	}

	public Date getEndDate()
	{
		return this.endDate;
	}

	public void setEndDate(Date endDate)
	{
		this.endDate = endDate;
	}

	public String getStatus()
	{
		return this.status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public int getCapacity()
	{
		return this.capacity;
	}

	public void setCapacity(int capacity)
	{
		this.capacity = capacity;
	}

	public int getPointsCapacity()
	{
		return this.pointsCapacity;
	}

	public void setPointsCapacity(int pointsCapacity)
	{
		this.pointsCapacity = pointsCapacity;
	}

	public String getBurndownViewMode()
	{
		return this.burndownViewMode;
	}

	public void setBurndownViewMode(String burndownViewMode)
	{
		this.burndownViewMode = burndownViewMode;
	}

	public PlanningFolderType getPlanningFolderType()
	{
		return this.planningFolderType;
	}

	public void setPlanningFolderType(PlanningFolderType planningFolderType)
	{
		this.planningFolderType = planningFolderType;
	}
}
