/*
 * Maps the tracker table to an entity that holds only tracker-specific columns: unit id,
 * auto-assign and planning field names, icon and several boolean flags. Each tracker is matched to
 * the Folder row with the same id, which carries the title, path, position, project and deleted
 * flag, so most named queries join Tracker t to Folder f on t.id = f.id and select by project
 * path. The queries look trackers up by one column, list a project's trackers as TrackerData,
 * FieldData or FieldValueData objects, or total artifacts per status class and open priority for
 * one tracker or for all trackers of a project. The result-set mappings bind aliased native result
 * columns to the same data-object constructors.
 */
package com.galroto.ctf.tracker.model;

import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.tracker.TrackerData;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The status summaries hinge on FieldValue.valueClass: an artifact's status column holds a
 * FieldValue id, and the queries group by that value's class rather than by its text. For example,
 * artifacts whose statuses have classes Open, Open and Closed make findTrackerSummaryByStatus
 * return two rows, Open with counts 2 and Closed with counts 1. The all-trackers variant also
 * groups by folder path, giving one row per path and class. The two OpenCountsByPriority queries
 * keep only the exact class 'Open' and never join Tracker. findStatusFieldValues lists a tracker's
 * values for the field named status, skipping null classes, in display order.
 */
@Entity
@Table(name = "tracker")
@NamedQueries({
                  // findByTrackerUnitId joins the folder and drops trackers whose folder is marked
                  // deleted. The single-column lookups that follow read only the tracker table, so
                  // they also return trackers of deleted folders and of every project.
                  // findTrackersWithFieldDisabled returns folder ids, not Tracker objects, for any
                  // folder in the project that owns a disabled field of the given name.
                  // findActiveFoldersById takes a collection of tracker ids and returns the subset
                  // that exist, belong to the given project and are not deleted.
                  @NamedQuery(name = "Tracker.findByTrackerUnitId",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t," +
                                             "         Folder f " +
                                             " WHERE  t.id = f.id and" +
                                             "         f.deleted <> '1' and" +
                                             "         t.trackerUnitId = :trackerUnitId"),
                  @NamedQuery(name = "Tracker.findByAutoAssignField",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.autoAssignField = :autoAssignField"),
                  @NamedQuery(name = "Tracker.findByPlanningToolEnabled",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.planningToolEnabled = :planningToolEnabled"),
                  @NamedQuery(name = "Tracker.findByPlanningToolField",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.planningToolField = :planningToolField"),
                  @NamedQuery(name = "Tracker.findByIcon",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.icon = :icon"),
                  @NamedQuery(name = "Tracker.findByRemainingEffortDisabled",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.remainingEffortDisabled = :remainingEffortDisabled"),
                  @NamedQuery(name = "Tracker.findByEstimatedEffortDisabled",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.estimatedEffortDisabled = :estimatedEffortDisabled"),
                  @NamedQuery(name = "Tracker.findByActualEffortDisabled",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.actualEffortDisabled = :actualEffortDisabled"),
                  @NamedQuery(name = "Tracker.findByPointsDisabled",
                              query =
                                      " SELECT t " +
                                             " FROM   Tracker t " +
                                             " WHERE  t.pointsDisabled = :pointsDisabled"),

                  @NamedQuery(name = "Tracker.findTrackersWithFieldDisabled",
                              query =
                                      " SELECT folder.id " +
                                             " FROM   Folder folder," +
                                             "         Field field " +
                                             " WHERE  field.folder.id = folder.id" +
                                             "         AND field.isDisabled = TRUE" +
                                             "         AND field.name = :fieldName" +
                                             "         AND folder.project.id = :projectId"),

                  @NamedQuery(name = "Tracker.findAllTrackers",
                              query =
                                      " select new com.galroto.ctf.dataobject.tracker.TrackerData(" +
                                             "            f.id, " +
                                             "            f.title, " +
                                             "            f.path, " +
                                             "            t.icon, " +
                                             "            t.trackerUnitId" +
                                             "         ) " +
                                             "from   Folder     f," +
                                             "         Tracker    t," +
                                             "         Project    p " +
                                             " where  t.id = f.id" +
                                             "         and f.project.id = p.id" +
                                             "         and f.deleted <> '1'" +
                                             "         and p.path = :projectPath   order by f.displayPosition asc"),

                  // Find Summary Information =========================================================================================

                  @NamedQuery(name = "Tracker.findStatusFieldValues", query =
                              " select new com.galroto.ctf.dataobject.field.FieldValueData(" +
                                                 "            flv.id," +
                                                 "            flv.field.id," +
                                                 "            flv.value," +
                                                 "            flv.valueClass" +
                                                 "        ) " +
                                                 " from   Folder     f," +
                                                 "         Tracker    t," +
                                                 "         Project    p," +
                                                 "         Field      fld," +
                                                 "         FieldValue flv " +
                                                 " where  t.id = f.id" +
                                                 "         and fld.folder.id = t.id" +
                                                 "         and flv.field.id = fld.id" +
                                                 "         and fld.name in ( 'status' )" +
                                                 "         and f.project.id = p.id" +
                                                 "         and f.deleted <> '1'" +
                                                 "         and fld.deleted <> '1'" +
                                                 "         and flv.valueClass is not null" +
                                                 "         and p.path = :projectPath " +
                                                 "         and f.path = :folderPath   order by t.id, flv.displayOrder asc"),
                  @NamedQuery(name = "Tracker.findAllEffortFields", query =
                              " select new com.galroto.ctf.dataobject.field.FieldData(" +
                                              "            fld.id," +
                                              "            fld.name," +
                                              "            fld.folder.id," +
                                              "            f.path," +
                                              "            fld.isDisabled" +
                                              "        ) " +
                                              " from   Folder    f," +
                                              "         Tracker   t," +
                                              "         Project   p," +
                                              "         Field     fld " +
                                              " where  t.id = f.id" +
                                              "         and fld.folder.id = t.id" +
                                              "         and fld.name in ( 'estimatedEffort', 'actualEffort', 'remainingEffort', 'points' )" +
                                              "         and f.project.id = p.id" +
                                              "         and f.deleted <> '1'" +
                                              "         and fld.deleted <> '1'" +
                                              "         and p.path = :projectPath   order by t.id, f.displayPosition asc"),

        // Find Summary Information For a Single Tracker =========================================================================================

                  @NamedQuery(name = "Tracker.findTrackerDetailsForSummary", query =
                              " select f.project.id      as projectId," +
                                                          "         f.project.title   as projectTitle," +
                                                          "         tu.name           as trackerUnitName" +
                                                          "  from   Tracker t," +
                                                          "         Folder f," +
                                                          "         TrackerUnit tu" +
                                                          "  where  t.id = f.id and" +
                                                          "         f.deleted = false and" +
                                                          "         t.trackerUnitId = tu.id and" +
                                                          "         f.path = :trackerPath and" +
                                                          "         f.project.path = :projectPath "),

                  @NamedQuery(name = "Tracker.findTrackerSummaryByStatus", query =
                              " select fv.valueClass          as statusClass," +
                                                          "         sum (                case when t.pointsDisabled = true or a.autoSummingPoints = true                     then 0                     else a.points                end         )                      as sum1," +
                                                          "         count(fv.valueClass)   as counts,         i.folder.project.id    as projectId,         i.folder.project.title as projectTitle,         tu.name                as trackerUnitName" +
                                                          "  from   Artifact a," +
                                                          "         Item i," +
                                                          "         Tracker t," +
                                                          "         TrackerUnit tu," +
                                                          "         FieldValue fv" +
                                                          "  where  a.id = i.id and" +
                                                          "         i.deleted = false and" +
                                                          "         i.folder.deleted = false and" +
                                                          "         i.folder.id = t.id and" +
                                                          "         i.folder.path = :trackerPath and" +
                                                          "         i.folder.project.path = :projectPath and" +
                                                          "         t.trackerUnitId = tu.id and" +
                                                          "         fv.id = a.status" +
                                                          "  group by fv.valueClass, i.folder.project.id, i.folder.project.title, tu.name "),

                  @NamedQuery(name = "Tracker.findTrackerOpenCountsByPriority", query =
                              " select a.priority             as priority," +
                                                          "         count(a.priority)      as counts" +
                                                          "  from   Artifact a," +
                                                          "         Item i," +
                                                          "         FieldValue fv" +
                                                          "  where  a.id = i.id and" +
                                                          "         i.deleted = false and" +
                                                          "         i.folder.deleted = false and" +
                                                          "         i.folder.path = :trackerPath and" +
                                                          "         i.folder.project.path = :projectPath and" +
                                                          "         fv.id = a.status and" +
                                                          "         fv.valueClass = 'Open'" +
                                                          "  group by a.priority "),

        //         Find Summary Information For All Trackers Within a Project =========================================================================================

                  @NamedQuery(name = "Tracker.findAllTrackersSummaryByStatus", query =
                              " select i.folder.path          as path," +
                                                          "        fv.valueClass          as statusClass," +
                                                          "         sum (                case when t.pointsDisabled = true or a.autoSummingPoints = true                     then 0                     else a.points                end         )                      as sum1," +
                                                          "         count(fv.valueClass)   as counts" +
                                                          "  from   Artifact a," +
                                                          "         Item i," +
                                                          "         Tracker t," +
                                                          "         FieldValue fv" +
                                                          "  where  a.id = i.id and" +
                                                          "         i.deleted = false and" +
                                                          "         i.folder.deleted = false and" +
                                                          "         i.folder.id = t.id and" +
                                                          "         fv.id = a.status and" +
                                                          "         i.folder.project.path = :projectPath " +
                                                          " group by i.folder.path, fv.valueClass "),

                  @NamedQuery(name = "Tracker.findAllTrackersOpenCountsByPriority", query =
                              " select i.folder.path          as path," +
                                                          "         a.priority             as priority," +
                                                          "         count(a.priority)      as counts" +
                                                          "  from   Artifact a," +
                                                          "         Item i," +
                                                          "         FieldValue fv" +
                                                          "  where  a.id = i.id and" +
                                                          "         i.deleted = false and" +
                                                          "         i.folder.deleted = false and" +
                                                          "         fv.id = a.status and" +
                                                          "         fv.valueClass = 'Open' and" +
                                                          "         i.folder.project.path = :projectPath " +
                                                          " group by i.folder.path, a.priority "),

                  @NamedQuery(name = "Tracker.findAllTrackersWithFolderInfo",
                              query =
                                      " SELECT new com.galroto.ctf.dataobject.tracker.TrackerData(" +
                                                     "            f.id," +
                                                     "           f.title," +
                                                     "           f.path," +
                                                     "           f.project.id," +
                                                     "           f.project.path," +
                                                     "           f2.path," +
                                                     "           f.parentFolder.id," +
                                                     "           t.icon," +
                                                     "           t.remainingEffortDisabled," +
                                                     "           t.estimatedEffortDisabled," +
                                                     "           t.actualEffortDisabled" +
                                                     "       ) " +
                                                     " FROM" +
                                                     "       Folder f," +
                                                     "       Folder f2," +
                                                     "       Project p," +
                                                     "       Tracker t" +
                                                     " WHERE" +
                                                     "       t.id = f.id " +
                                                     " AND f.project.id = p.id " +
                                                     " AND f.parentFolder.id = f2.id " +
                                                     " AND f.deleted = false " +
                                                     " AND p.path=:projectPath" +
                                                     " ORDER BY" +
                                                     "       f.displayPosition ASC"),

                  @NamedQuery(name = "Tracker.findAllTrackersForSoap",
                              query =
                                      " SELECT new com.galroto.ctf.dataobject.tracker.TrackerData(" +
                                                     "        f.id," +
                                                     "       f.title," +
                                                     "       f.description," +
                                                     "       f.path," +
                                                     "       f.project.id," +
                                                     "       p.path," +
                                                     "       f2.path," +
                                                     "       f.parentFolder.id," +
                                                     "       f.dateCreated," +
                                                     "       f.dateLastModified," +
                                                     "       u.username," +
                                                     "       u.fullName," +
                                                     "       u2.username," +
                                                     "       u2.fullName," +
                                                     "       t.icon," +
                                                     "       t.trackerUnitId," +
                                                     "       t.autosumForeignChildren " +
                                                     "       ) " +
                                                     " FROM  Folder f," +
                                                     "       Folder f2," +
                                                     "       JPAUser u," +
                                                     "       Project p," +
                                                     "       Tracker t," +
                                                     "       JPAUser u2" +
                                                     " WHERE t.id = f.id" +
                                                     "       AND f.project.id = p.id" +
                                                     "       AND f.parentFolder.id = f2.id" +
                                                     "       AND f.createdBy = u.id" +
                                                     "       AND f.lastModifiedBy = u2.id" +
                                                     "       AND f.deleted = false" +
                                                     "       AND p.path=:projectPath" +
                                                     " ORDER BY f.displayPosition ASC"),

                  @NamedQuery(name = "Tracker.findActiveFoldersById",
                              query =
                                      "SELECT t.id " +
                                      " FROM Tracker t," +
                                      "      Folder f " +
                                      " WHERE f.id = t.id AND f.deleted = FALSE " +
                                      "       AND f.project.id = :projectId" +
                                      "        AND f.id in :trackerIds")

})
@SqlResultSetMappings(value = {
                                  @SqlResultSetMapping(name = "Tracker.findEffortFields",
                                                       classes = { @ConstructorResult(targetClass = FieldData.class,
                                                                                      columns = {
                                                                                                    @ColumnResult(name = "id"),
                                                                                                        @ColumnResult(name = "name"),
                                                                                                        @ColumnResult(name = "folderId"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "folderPath"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "isDisabled",
                                                                                                                         type = String.class)
                                                                                                }) }),

                                  @SqlResultSetMapping(name = "Tracker.findTrackers",
                                                       classes = { @ConstructorResult(targetClass = TrackerData.class,
                                                                                      columns = {
                                                                                                    @ColumnResult(name = "trackerId"),
                                                                                                        @ColumnResult(name = "title"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "pathString"),
                                                                                                        @ColumnResult(name = "icon"),
                                                                                                        @ColumnResult(name = "trackerUnitId")
                                                                                                }) }),

                                  @SqlResultSetMapping(name = "Tracker.findTrackersWithFolderInfo",
                                                       classes = { @ConstructorResult(targetClass = TrackerData.class,
                                                                                      columns = {
                                                                                                    @ColumnResult(name = "id"),
                                                                                                        @ColumnResult(name = "title"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "pathString"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "projectId"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "projectPathString"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "parentFolderPathString"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "parentFolderId"),
                                                                                                        @ColumnResult(name = "icon"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "remainingEffortDisabled",
                                                                                                                         type = String.class),
                                                                                                        @ColumnResult(
                                                                                                                         name = "estimatedEffortDisabled",
                                                                                                                         type = String.class),
                                                                                                        @ColumnResult(
                                                                                                                         name = "actualEffortDisabled",
                                                                                                                         type = String.class)
                                                                                                }) }),

                                  @SqlResultSetMapping(name = "Tracker.findTrackersForSoap",
                                                       classes = { @ConstructorResult(targetClass = TrackerData.class,
                                                                                      columns = {
                                                                                                    @ColumnResult(name = "id"),
                                                                                                        @ColumnResult(name = "title"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "description"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "pathString"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "projectId"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "projectPath"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "parentFolderPathString"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "parentFolderId"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "dateCreated"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "dateLastModified"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "createdByUsername"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "createdByFullName"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "lastModifiedByUsername"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "lastModifiedByFullName"),
                                                                                                        @ColumnResult(name = "icon"),
                                                                                                        @ColumnResult(name = "trackerUnitId"),
                                                                                                        @ColumnResult(
                                                                                                                         name = "autosumForeignChildren",
                                                                                                                         type = String.class)
                                                                                                }) })

}
)
public class Tracker implements Serializable {
    // A fixed serial version lets serialised Tracker objects be read back only while the field set
    // stays compatible with it.
    private static final long serialVersionUID = 1L;

    // Holds the same value as the matching Folder id. Most listing and summary queries reach
    // title, path, project and deletion through that equality, so a Tracker whose id has no Folder
    // row is absent from their results. The queries test deletion in two forms: as f.deleted <>
    // '1' in the first listings, and as deleted = false in the summary, folder-info and SOAP
    // queries.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Id of this tracker's TrackerUnit row. findTrackerDetailsForSummary and
    // findTrackerSummaryByStatus inner-join TrackerUnit on it to return the unit name, so a null
    // or unmatched value makes both return no rows for this tracker. findAllTrackers and
    // findAllTrackersForSoap pass the raw id into TrackerData without that join.
    @Column(name = "tracker_unit_id")
    private String trackerUnitId;

    // Matched exactly by findByAutoAssignField; AutoAssign rows carry their own copy of a field
    // name in a separate column, and nothing here keeps the two in step.
    @Column(name = "auto_assign_field")
    private String autoAssignField;

    // A primitive, so it is false on a new Tracker until set; findByPlanningToolEnabled compares
    // it with the bound boolean.
    @Column(name = "planning_tool_enabled")
    private boolean planningToolEnabled;

    // Matched exactly by findByPlanningToolField. Its setter is independent of the planning flag,
    // so this class does not tie the field name to whether the flag is on.
    @Column(name = "planning_tool_field")
    private String planningToolField;

    // Projected into TrackerData by findAllTrackers, findAllTrackersWithFolderInfo and
    // findAllTrackersForSoap. Each select new list must match a TrackerData constructor in
    // argument count, order and type. The three queries pass five, eleven and seventeen values,
    // and the result-set mappings of the same names list the same numbers of ColumnResults in the
    // same order. Adding a column to one of them means changing the matching constructor and the
    // mapping together.
    @Column(name = "icon")
    private String icon;

    // Projected with the estimated and actual effort flags by findAllTrackersWithFolderInfo, in
    // the order remaining, estimated, actual. The native mapping
    // Tracker.findTrackersWithFolderInfo reads these three columns with type String, while the
    // JPQL query selects the boolean attributes.
    @Column(name = "remaining_effort_disabled")
    private boolean remainingEffortDisabled;

    // Matched by findByEstimatedEffortDisabled; like the other effort flags it is a primitive, so
    // it is false on a new Tracker.
    @Column(name = "estimated_effort_disabled")
    private boolean estimatedEffortDisabled;

    // Selected last in the folder-info listing; findByActualEffortDisabled returns matching
    // trackers from every project, including those whose folder is deleted.
    @Column(name = "actual_effort_disabled")
    private boolean actualEffortDisabled;

    // Read directly by both status summary queries. For each artifact the summed value is 0 when
    // this flag is true or the artifact's autoSummingPoints is true, and otherwise its points.
    // Example: Open artifacts with 3 and 5 points and a Closed one with 2 give sum1 values of 8
    // and 2. With this flag set the sums become 0 and 0, while counts stay 2 and 1. If only the
    // 5-point Open artifact has autoSummingPoints set, Open gives a sum1 of 3.
    @Column(name = "points_disabled")
    private boolean pointsDisabled;

    // Selected last by findAllTrackersForSoap, which inner-joins the parent folder and both the
    // creating and last-modifying JPAUser rows. A tracker missing any of these is left out of that
    // listing, and findAllTrackersWithFolderInfo drops trackers without a parent folder the same
    // way. The native mapping Tracker.findTrackersForSoap types this column as String.
    @Column(name = "autosum_foreign_children")
    private boolean autosumForeignChildren;

    public String getId() {
        return id;
    }

    // JPA treats a managed entity's primary key as fixed, so set the id once, before persist, to
    // the id of the matching Folder.
    public void setId(String id) {
        this.id = id;
    }

    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    // Stored as given, with no lookup; a missing unit shows up only when the summary queries join
    // TrackerUnit.
    public void setTrackerUnitId(String trackerUnitId) {
        this.trackerUnitId = trackerUnitId;
    }

    public String getAutoAssignField() {
        return this.autoAssignField;
    }

    public void setAutoAssignField(String autoAssignField) {
        this.autoAssignField = autoAssignField;
    }

    // Named with get rather than is, which does not affect mapping: because Id sits on a field,
    // JPA reads and writes the fields directly, not these accessors.
    public boolean getPlanningToolEnabled() {
        return this.planningToolEnabled;
    }

    public void setPlanningToolEnabled(boolean planningToolEnabled) {
        this.planningToolEnabled = planningToolEnabled;
    }

    public String getPlanningToolField() {
        return this.planningToolField;
    }

    public void setPlanningToolField(String planningToolField) {
        this.planningToolField = planningToolField;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public boolean getRemainingEffortDisabled() {
        return remainingEffortDisabled;
    }

    // The three effort setters are independent of one another and of the isDisabled value on the
    // Field rows that findAllEffortFields lists under the names estimatedEffort, actualEffort,
    // remainingEffort and points.
    public void setRemainingEffortDisabled(boolean remainingEffortDisabled) {
        this.remainingEffortDisabled = remainingEffortDisabled;
    }

    public boolean getEstimatedEffortDisabled() {
        return estimatedEffortDisabled;
    }

    public void setEstimatedEffortDisabled(boolean estimatedEffortDisabled) {
        this.estimatedEffortDisabled = estimatedEffortDisabled;
    }

    public boolean getActualEffortDisabled() {
        return actualEffortDisabled;
    }

    public void setActualEffortDisabled(boolean actualEffortDisabled) {
        this.actualEffortDisabled = actualEffortDisabled;
    }

    public boolean getPointsDisabled() {
        return pointsDisabled;
    }

    // The status summaries see a new value only after it is flushed, since they read the column
    // from the database, not this object.
    public void setPointsDisabled(boolean pointsDisabled) {
        this.pointsDisabled = pointsDisabled;
    }

    public boolean getAutosumForeignChildren() {
        return autosumForeignChildren;
    }

    // Only stored here; among these queries, only the SOAP listing reads it back.
    public void setAutosumForeignChildren(boolean autosumForeignChildren) {
        this.autosumForeignChildren = autosumForeignChildren;
    }

}
