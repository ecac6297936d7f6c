/*
 * Creates trackers and reads tracker, field and artifact data through the JPA entity manager
 * inherited from the base repository, turning project and tracker paths into lists, maps and
 * summary objects. Most lookups run a named query bound to a project path. The variants that take
 * a set of accessible tracker paths build native SQL whose placeholder is replaced by one or more
 * quoted IN lists, and return an empty result without querying when that set is null or empty. The
 * summary methods run a status query and a priority query, then fold both row sets into
 * TrackerSummaryData objects keyed by tracker path. Artifact list pages are delegated to
 * ArtifactListPageQuery, and any failure is logged with every argument and rethrown.
 */
package com.galroto.ctf.tracker.repository.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.query.module.tracker.listpage.ArtifactListPageQuery;
import com.galroto.ctf.tracker.model.Tracker;
import com.galroto.ctf.tracker.repository.TrackerRepository;
import com.google.common.collect.Lists;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

/**
 * The repository implementation data access methods on all entity related to {@link Tracker}.
 */
@Dependent
public class TrackerRepositoryImpl extends BaseRepositoryImpl<Tracker> implements TrackerRepository {

    /**
     * The logger is obtained for the TrackerRepository interface, so messages appear under the
     * interface name rather than under this implementation class.
     */
    private static final Logger LOG = Logger.getLogger(TrackerRepository.class);

    /**
     * Hands Tracker.class to the base repository, matching the entity type given as its generic
     * parameter.
     */
    public TrackerRepositoryImpl() {
        super(Tracker.class);
    }

    /**
     * Builds a new Tracker with a freshly generated key, the planning tool turned off and all
     * effort and points switches enabled, passes it to the base create, and returns that same
     * instance.
     */
    @Override
    public Tracker create(FolderPath parentFolderPath,
            String name,
            String title,
            String description,
            AutoAssignField autoAssignField,
            String trackerIcon,
            TrackerUnitKey trackerUnitId,
            boolean autosumForeignChildren) {
        Tracker tracker = new Tracker();
        // The GUID string of a newly generated TrackerKey becomes the entity id, so the id is
        // fixed before the entity reaches the base create.
        tracker.setId(TfKeyGenerator.generateOldWay(TrackerKey.class).getGuid());
        // autoAssignField is dereferenced unconditionally, so callers must pass a non-null value;
        // only its string form is stored on the entity.
        tracker.setAutoAssignField(autoAssignField.getValueAsString());
        tracker.setPlanningToolEnabled(false);
        // The planning tool flag and its field are set together, so a new tracker never starts
        // with a planning field selected.
        tracker.setPlanningToolField(null);
        tracker.setIcon(trackerIcon);
        // All four disabled flags start false, meaning estimated, actual and remaining effort and
        // points are active on a new tracker; the listing and summary queries below read these
        // same columns.
        tracker.setActualEffortDisabled(false);
        tracker.setRemainingEffortDisabled(false);
        tracker.setEstimatedEffortDisabled(false);
        tracker.setPointsDisabled(false);
        tracker.setAutosumForeignChildren(autosumForeignChildren);

        // The unit is optional; when trackerUnitId is null, the unit id on the entity is simply
        // left unset.
        if (trackerUnitId != null) {
            tracker.setTrackerUnitId(trackerUnitId.getGuid());
        }
        // The caller receives the object that was passed to super.create, so any state the base
        // create sets on it is visible in the return value.
        super.create(tracker);
        return tracker;
    }

    /**
     * Takes the unit id as a plain string, unlike create, which takes a TrackerUnitKey, and
     * returns whatever the named query yields for it.
     */
    @Override
    public Collection<Tracker> findTrackersByUnitId(String trackerUnitId) {
        TypedQuery<Tracker> query = getEntityManager().createNamedQuery("Tracker.findByTrackerUnitId", Tracker.class);
        query.setParameter("trackerUnitId", trackerUnitId);
        return query.getResultList();
    }

    /**
     * Binds both the field name and the project id to the named query and returns its string
     * results unchanged.
     */
    @Override
    public List<String> findTrackersWithFieldDisabled(final String fieldName, final String projectId) {
        TypedQuery<String> query = getEntityManager()
                .createNamedQuery("Tracker.findTrackersWithFieldDisabled", String.class);
        query.setParameter("fieldName", fieldName);
        query.setParameter("projectId", projectId);

        return query.getResultList();
    }

    /**
     * Named-query form of the folder-info lookup. It is bound only to the project path, so no
     * accessible-path filter applies here.
     */
    @Override
    public List<TrackerData> findAllTrackersWithFolderInfo(String projectPath) {
        TypedQuery<TrackerData> query = getEntityManager()
                .createNamedQuery("Tracker.findAllTrackersWithFolderInfo", TrackerData.class);
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Restricts the folder-info lookup to the given tracker paths by splicing them into native
     * SQL. A null or empty set short-circuits to an empty list, so the SQL never receives an empty
     * IN clause.
     */
    @Override
    public List<TrackerData> findTrackersWithFolderInfo(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyList();
        }
        // Each effort flag stored as '1' is returned as the text 'true'. The marker
        // TRACKER-PATHS-QUERY-STRING is replaced further down and must stay spelled exactly as in
        // the replace call.
        String queryString = "SELECT       f.id AS id,"
                + "       f.title AS title,"
                + "       f.path AS pathString,"
                + "       f.project_id AS projectId,"
                + "       p.path AS projectPathString,"
                + "       f2.path AS parentFolderPathString,"
                + "       f.parent_folder_id AS parentFolderId,"
                + "       t.icon AS icon,"
                + "       (case when t.remaining_effort_disabled <> '1' then 'false' else 'true' end)  AS remainingEffortDisabled,"
                + "       (case when t.estimated_effort_disabled <> '1' then 'false' else 'true' end)  AS estimatedEffortDisabled,"
                + "       (case when t.actual_effort_disabled <> '1' then 'false' else 'true' end)  AS actualEffortDisabled"
                + " FROM       folder f,"
                + "       folder f2,"
                + "       project p,"
                + "       tracker t"
                + " WHERE       t.id=f.id "
                + " AND f.project_id=p.id "
                + " AND f.parent_folder_id=f2.id "
                + " AND f.is_deleted <> '1' "
                + " AND p.path=:projectPath "
                + " AND ( TRACKER-PATHS-QUERY-STRING )"
                + " ORDER BY       f.display_position ASC";
        // Guava splits the paths into consecutive chunks of at most 1000, which bounds each IN
        // list; 2500 paths give chunks of 1000, 1000 and 500.
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        // Chunks are joined as ' f.path in ( ... ) or f.path in ( ... ) '. With one chunk, only
        // the prefix and suffix wrap it, so paths a and b give ' f.path in ( 'a', 'b' ) '. The set
        // is non-empty at this point, so at least one chunk is always added.
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            // Each path has its quotes doubled and is then wrapped in single quotes, with ', '
            // between paths; a path it's becomes 'it''s'.
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        // The second argument names the SQL result-set mapping that shapes the rows returned as
        // TrackerData. Only projectPath is a bound parameter; the paths are literal text in the
        // statement.
        Query query = getEntityManager().createNativeQuery(
                queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()),
                "Tracker.findTrackersWithFolderInfo");
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Named-query variant for the SOAP listing, bound only to the project path.
     */
    @Override
    public List<TrackerData> findAllTrackersForSoap(String projectPath) {
        TypedQuery<TrackerData> query = getEntityManager()
                .createNamedQuery("Tracker.findAllTrackersForSoap", TrackerData.class);
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Uses the same path-chunking scheme as findTrackersWithFolderInfo. The SQL also joins sfuser
     * twice, once for the creator and once for the last modifier, and adds dates, description,
     * unit id and the autosum flag.
     */
    @Override
    public List<TrackerData> findTrackersForSoap(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyList();
        }
        // Creator and last modifier are matched with plain equality joins, so a folder whose
        // created_by_id or last_modified_by_id has no sfuser row is left out of the result.
        String queryString = "SELECT       f.id AS id,"
                + "       f.title AS title,"
                + "       f.description AS description,"
                + "       f.path AS pathString,"
                + "       f.project_id AS projectId,"
                + "       p.path AS projectPath,"
                + "       f2.path AS parentFolderPathString,"
                + "       f.parent_folder_id AS parentFolderId,"
                + "       f.date_created AS dateCreated,"
                + "       f.date_last_modified AS dateLastModified,"
                + "       u.username AS createdByUsername,"
                + "       u.full_name AS createdByFullName,"
                + "       u2.username AS lastModifiedByUsername,"
                + "       u2.full_name AS lastModifiedByFullName,"
                + "       t.icon AS icon,"
                + "       t.tracker_unit_id AS trackerUnitId,"
                + "       (case when t.autosum_foreign_children <> '1' then 'false' else 'true' end)  AS autosumForeignChildren"
                + " FROM       folder f,"
                + "       folder f2,"
                + "       sfuser u,"
                + "       project p,"
                + "       tracker t,"
                + "       sfuser u2"
                + " WHERE       t.id=f.id "
                + " AND f.project_id=p.id "
                + " AND f.parent_folder_id=f2.id "
                + " AND f.created_by_id=u.id "
                + " AND f.last_modified_by_id=u2.id "
                + " AND f.is_deleted <> '1' "
                + " AND p.path=:projectPath "
                + " AND ( TRACKER-PATHS-QUERY-STRING )"
                + " ORDER BY       f.display_position ASC";
        // Chunking and quoting are the same as in the other path-filtered queries; see the worked
        // example in findTrackersWithFolderInfo.
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        // The Tracker.findTrackersForSoap mapping shapes the rows, and projectPath is the only
        // bound parameter.
        Query query = getEntityManager().createNativeQuery(
                queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()), "Tracker.findTrackersForSoap");
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * The lightest path-filtered listing returns id, title, path, icon and unit id only, with no
     * parent-folder join, ordered by display position.
     */
    @Override
    public List<TrackerData> findTrackers(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyList();
        }

        String queryString = " select t.id               as trackerId,"
                + "         f.title            as title,"
                + "         f.path             as pathString,"
                + "         t.icon             as icon,"
                + "        t.tracker_unit_id  as trackerUnitId "
                + " from   folder    f,"
                + "         tracker   t,"
                + "         project   p "
                + " where  t.id = f.id"
                + "         and f.project_id = p.id"
                + "         and f.is_deleted <> '1'"
                + "         and p.path = :projectPath "
                + "         and ( TRACKER-PATHS-QUERY-STRING ) "
                + " order by f.display_position asc";
        // Same chunking and quoting as the queries above.
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        Query query = getEntityManager().createNativeQuery(
                queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()), "Tracker.findTrackers");
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Named-query variant bound only to the project path.
     */
    @Override
    public List<TrackerData> findAllTrackers(String projectPath) {
        TypedQuery<TrackerData> query = getEntityManager()
                .createNamedQuery("Tracker.findAllTrackers", TrackerData.class);
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * trackerPath is bound under the parameter name folderPath, which is the name the named query
     * expects.
     */
    @Override
    public List<FieldValueData> findStatusValues(String projectPath, String trackerPath) {
        TypedQuery<FieldValueData> query = getEntityManager()
                .createNamedQuery("Tracker.findStatusFieldValues", FieldValueData.class);
        query.setParameter("projectPath", projectPath);
        query.setParameter("folderPath", trackerPath);
        return query.getResultList();
    }

    /**
     * Collects the effort-related fields of the given trackers and groups them by tracker path. A
     * null or empty set yields an empty map without any query.
     */
    @Override
    public Map<String, List<FieldData>> findEffortFields(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyMap();
        }

        // Only non-deleted fields named estimatedEffort, actualEffort, remainingEffort or points,
        // in non-deleted trackers, are returned; an is_disabled value of '1' is returned as the
        // text 'true'.
        String queryString = " select fld.id            as id,"
                + "         fld.name          as name,"
                + "         fld.folder_id     as folderId,"
                + "         f.path            as folderPath,"
                + "         (case when fld.is_disabled <> '1' then 'false' else 'true' end) "
                + "  as isDisabled "
                + " from   folder    f,"
                + "         tracker   t,"
                + "         project   p,"
                + "         field     fld "
                + " where  t.id = f.id"
                + "         and fld.folder_id = t.id"
                + "         and fld.name in ( 'estimatedEffort', 'actualEffort', 'remainingEffort', 'points' )"
                + "         and f.project_id = p.id"
                + "         and f.is_deleted <> '1'"
                + "         and fld.is_deleted <> '1'"
                + "         and p.path = :projectPath "
                + "         and ( TRACKER-PATHS-QUERY-STRING ) "
                + " order by f.display_position asc";

        // Same chunking and quoting as the other path-filtered queries.
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        Query query = getEntityManager().createNativeQuery(
                queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()),
                "Tracker.findEffortFields");
        query.setParameter("projectPath", projectPath);
        // Rows come back shaped by the Tracker.findEffortFields mapping and are then regrouped by
        // folder path.
        List<FieldData> fields = query.getResultList();
        return getTrackerToFieldsMap(fields);
    }

    /**
     * Project-wide variant with no path filter, grouped the same way through
     * getTrackerToFieldsMap.
     */
    @Override
    public Map<String, List<FieldData>> findAllEffortFields(String projectPath) {
        TypedQuery<FieldData> query = getEntityManager()
                .createNamedQuery("Tracker.findAllEffortFields", FieldData.class);
        query.setParameter("projectPath", projectPath);
        List<FieldData> fields = query.getResultList();
        return getTrackerToFieldsMap(fields);
    }

    /**
     * Groups fields by their folder path and keeps query order inside each list. The outer HashMap
     * does not keep tracker order, so the query's ORDER BY survives only within each list. For
     * example, rows (A, estimatedEffort), (B, points), (A, actualEffort) give A ->
     * [estimatedEffort, actualEffort] and B -> [points]. An empty input gives an empty map.
     */
    private Map<String, List<FieldData>> getTrackerToFieldsMap(List<FieldData> fields) {
        Map<String, List<FieldData>> trackerToFieldsMap = new HashMap<>();
        fields.forEach(field -> {
            List<FieldData> list = trackerToFieldsMap.get(field.getFolderPath());
            if (list == null) {
                list = new ArrayList<>();
                trackerToFieldsMap.put(field.getFolderPath(), list);
            }
            list.add(field);
        });
        return trackerToFieldsMap;
    }

    /**
     * Builds one tracker's summary. Status rows fill the open and closed counts, points and
     * project details, and a second query fills the open counts for priorities 0 to 5. Any count
     * that neither query returns stays at the value TrackerSummaryData starts with.
     */
    @Override
    public TrackerSummaryData findTrackerSummary(String projectPath, String trackerPath) {
        TrackerSummaryData summary = new TrackerSummaryData();
        summary.setPath(trackerPath);
        summary.setProjectPath(projectPath);

        // Each status row is read as [status class, points sum, artifact count, project id,
        // project title, tracker unit name].
        List<Object[]> pointsSummary = findTrackerSummaryByStatus(projectPath, trackerPath);
        // With no status rows, the project details would never be set, so a separate query fetches
        // them. getSingleResult throws if that query finds no row or more than one.
        if (pointsSummary.isEmpty()) {
            Query q = getEntityManager().createNamedQuery("Tracker.findTrackerDetailsForSummary");
            q.setParameter("trackerPath", trackerPath);
            q.setParameter("projectPath", projectPath);
            Object[] row = (Object[]) q.getSingleResult();
            summary.setProjectId((String) row[0]);
            summary.setProjectTitle((String) row[1]);
            summary.setTrackerUnitName((String) row[2]);
        }
        // Every row writes the project fields again, and the status class decides which pair of
        // setters receives the sum and the count.
        pointsSummary.forEach(row -> {
            summary.setProjectId((String) row[3]);
            summary.setProjectTitle((String) row[4]);
            summary.setTrackerUnitName((String) row[5]);
            // Only 'Open' and 'Close' are accepted; any other class aborts the whole summary with
            // SfSystemException. A null class makes the string switch throw a
            // NullPointerException.
            switch ((String) row[0]) {
                case "Open":
                    // Numeric columns are read through Number because the driver may return
                    // Integer, Long or BigDecimal. intValue drops any fraction and keeps only the
                    // low 32 bits of larger values.
                    summary.setOpenPoints(((Number) row[1]).intValue());
                    summary.setOpen(((Number) row[2]).intValue());
                    break;

                case "Close":
                    summary.setClosedPoints(((Number) row[1]).intValue());
                    summary.setClosed(((Number) row[2]).intValue());
                    break;

                default:
                    throw new SfSystemException("Unknown artifact status while finding tracker summary");
            }
        });

        // Priority rows are read as [priority, open count]; a priority outside 0 to 5 aborts with
        // SfSystemException.
        List<Object[]> priorityCounts = findTrackerOpenCountsByPriority(projectPath, trackerPath);
        priorityCounts.forEach(row -> {
            switch (((Number) row[0]).intValue()) {
                case 0:
                    summary.setOpenPriority0(((Number) row[1]).intValue());
                    break;
                case 1:
                    summary.setOpenPriority1(((Number) row[1]).intValue());
                    break;
                case 2:
                    summary.setOpenPriority2(((Number) row[1]).intValue());
                    break;
                case 3:
                    summary.setOpenPriority3(((Number) row[1]).intValue());
                    break;
                case 4:
                    summary.setOpenPriority4(((Number) row[1]).intValue());
                    break;
                case 5:
                    summary.setOpenPriority5(((Number) row[1]).intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown artifact priority while finding tracker summary");
            }
        });

        return summary;
    }

    /**
     * Returns raw Object[] rows from the named status query, in the column order that
     * findTrackerSummary reads.
     */
    private List<Object[]> findTrackerSummaryByStatus(String projectPath, String trackerPath) {
        Query q = getEntityManager().createNamedQuery("Tracker.findTrackerSummaryByStatus");
        q.setParameter("trackerPath", trackerPath);
        q.setParameter("projectPath", projectPath);
        return q.getResultList();
    }

    /**
     * Returns raw [priority, count] rows from the named query, consumed by findTrackerSummary.
     */
    private List<Object[]> findTrackerOpenCountsByPriority(String projectPath, String trackerPath) {
        Query q = getEntityManager().createNamedQuery("Tracker.findTrackerOpenCountsByPriority");
        q.setParameter("trackerPath", trackerPath);
        q.setParameter("projectPath", projectPath);
        return q.getResultList();
    }

    /**
     * Project-wide summary: both named queries run first, then prepareAndGetTrackerSummary merges
     * their rows by tracker path.
     */
    @Override
    public Map<String, TrackerSummaryData> findAllTrackersSummary(String projectPath) {
        List<Object[]> summaryByStatusList = findAllTrackersSummaryByStatus(projectPath);
        List<Object[]> summaryByPriorityList = findAllTrackersOpenCountsByPriority(projectPath);
        return prepareAndGetTrackerSummary(projectPath, summaryByStatusList, summaryByPriorityList);
    }

    /**
     * Rows must follow the [path, class, points sum, count] layout that
     * prepareAndGetTrackerSummary reads.
     */
    private List<Object[]> findAllTrackersSummaryByStatus(String projectPath) {
        Query q = getEntityManager().createNamedQuery("Tracker.findAllTrackersSummaryByStatus");
        q.setParameter("projectPath", projectPath);
        return q.getResultList();
    }

    /**
     * Rows must follow the [path, priority, count] layout that prepareAndGetTrackerSummary reads.
     */
    private List<Object[]> findAllTrackersOpenCountsByPriority(String projectPath) {
        Query q = getEntityManager().createNamedQuery("Tracker.findAllTrackersOpenCountsByPriority");
        q.setParameter("projectPath", projectPath);
        return q.getResultList();
    }

    /**
     * Performs the same merge as findAllTrackersSummary, but over the native path-filtered
     * queries. With a null or empty path set, both helpers return empty lists and the result is an
     * empty map.
     */
    @Override
    public Map<String, TrackerSummaryData> findTrackersSummary(String projectPath,
            Set<String> accessibleTrackerPaths) {
        List<Object[]> summaryByStatusList = findTrackersSummaryByStatus(projectPath, accessibleTrackerPaths);
        List<Object[]> summaryByPriorityList = findTrackersOpenCountsByPriority(projectPath, accessibleTrackerPaths);
        return prepareAndGetTrackerSummary(projectPath, summaryByStatusList, summaryByPriorityList);
    }

    /**
     * Prepare the Tracker summary by accumulating the status and priority data of each tracker.
     *
     * @param projectPath           the path of the project to find tracker summary
     * @param summaryByStatusData   artifacts count and points count group by status on all trackers
     * @param summaryByPriorityData artifacts count group by priority on all trackers
     * @return the Tracker summary objects keyed by tracker path
     */
    private Map<String, TrackerSummaryData> prepareAndGetTrackerSummary(String projectPath,
            List<Object[]> summaryByStatusData, List<Object[]> summaryByPriorityData) {
        // The LinkedHashMap keeps trackers in the order they first appear, first in the status
        // rows and then in the priority rows.
        Map<String, TrackerSummaryData> summaryMap = new LinkedHashMap<>();
        summaryByStatusData.forEach(row -> {
            // putIfAbsent followed by get creates a summary on a tracker's first row and reuses it
            // for later rows, so an Open row and a Close row for one path fill the same object.
            summaryMap.putIfAbsent((String) row[0], new TrackerSummaryData());
            TrackerSummaryData summary = summaryMap.get((String) row[0]);
            // Path and project path are set on every row, so a summary created in either loop
            // carries both.
            summary.setPath((String) row[0]);
            summary.setProjectPath(projectPath);
            // The layout is [path, class, points sum, count]. An Open row (/t, Open, 8, 3) sets
            // openPoints 8 and open 3, and any class other than Open or Close throws.
            switch ((String) row[1]) {
                case "Open":
                    summary.setOpenPoints(((Number) row[2]).intValue());
                    summary.setOpen(((Number) row[3]).intValue());
                    break;

                case "Close":
                    summary.setClosedPoints(((Number) row[2]).intValue());
                    summary.setClosed(((Number) row[3]).intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown artifact status while finding trackers summary");
            }
        });

        // A priority row [path, priority, count] may name a tracker that has no status row; that
        // tracker then gets its own entry with only priority counts set.
        summaryByPriorityData.forEach(row -> {
            summaryMap.putIfAbsent((String) row[0], new TrackerSummaryData());
            TrackerSummaryData summary = summaryMap.get((String) row[0]);
            summary.setPath((String) row[0]);
            summary.setProjectPath(projectPath);
            switch (((Number) row[1]).intValue()) {
                case 0:
                    summary.setOpenPriority0(((Number) row[2]).intValue());
                    break;
                case 1:
                    summary.setOpenPriority1(((Number) row[2]).intValue());
                    break;
                case 2:
                    summary.setOpenPriority2(((Number) row[2]).intValue());
                    break;
                case 3:
                    summary.setOpenPriority3(((Number) row[2]).intValue());
                    break;
                case 4:
                    summary.setOpenPriority4(((Number) row[2]).intValue());
                    break;
                case 5:
                    summary.setOpenPriority5(((Number) row[2]).intValue());
                    break;
                default:
                    throw new SfSystemException("Unknown artifact priority while finding trackers summary");
            }
        });

        return summaryMap;
    }

    /**
     * Native status aggregation per tracker path and status class, limited to non-deleted items in
     * non-deleted folders of the project.
     */
    private List<Object[]> findTrackersSummaryByStatus(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyList();
        }
        // Points count as 0 when the tracker has points disabled or the artifact autosums its
        // points, so such rows add nothing to sum1 but are still counted. The column order path,
        // valueClass, sum1, counts matches what prepareAndGetTrackerSummary reads.
        String queryString = " select f.path                as path,"
                + "         fv.value_class        as valueClass,"
                + "         sum ("
                + "              case when t.points_disabled = '1' or a.autosumming_points = '1'"
                + "                   then 0"
                + "                   else a.points"
                + "              end"
                + "         )                     as sum1,"
                + "         count(fv.value_class) as counts"
                + "   from   artifact a inner join item i"
                + "         on a.id = i.id and"
                + "                                                 i.is_deleted <> '1'"
                + "                    inner join field_value fv on fv.id = a.status_fv"
                + "                    inner join folder f       on i.folder_id = f.id and"
                + "                                                 f.is_deleted <> '1'"
                + "                    inner join project p      on f.project_id = p.id"
                + "                    inner join tracker t      on t.id = f.id "
                + " where  p.path = :projectPath and"
                + "         ( TRACKER-PATHS-QUERY-STRING ) "
                + " group by f.path, fv.value_class ";

        // Same chunking and quoting as above. No result mapping is named, so each multi-column row
        // comes back as an Object[].
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        Query query = getEntityManager()
                .createNativeQuery(queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()));
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Counts only artifacts whose status class is Open, grouped by tracker path and priority, with
     * the same deletion filters as the status query.
     */
    private List<Object[]> findTrackersOpenCountsByPriority(String projectPath, Set<String> accessibleTrackerPaths) {
        if (accessibleTrackerPaths == null || accessibleTrackerPaths.size() == 0) {
            return Collections.emptyList();
        }
        // Unlike the status query, this one does not join tracker, so the project and path filters
        // alone decide which folders are counted.
        String queryString = " select f.path            as path,"
                + "         a.priority        as priority,"
                + "         count(a.priority) as counts"
                + "   from   artifact a inner join item i"
                + "         on a.id = i.id and"
                + "                                                 i.is_deleted <> '1'"
                + "                    inner join field_value fv on fv.id = a.status_fv and "
                + "                                                 fv.value_class = 'Open' "
                + "                    inner join folder f       on i.folder_id = f.id and"
                + "                                                 f.is_deleted <> '1'"
                + "                    inner join project p      on f.project_id = p.id  "
                + " where  p.path = :projectPath and"
                + "         ( TRACKER-PATHS-QUERY-STRING ) "
                + " group by f.path, a.priority ";

        // Same chunking and quoting; rows come back as Object[] in the order path, priority,
        // counts.
        List<List<String>> parts = Lists.partition(new ArrayList<>(accessibleTrackerPaths), 1000);
        StringJoiner sj = new StringJoiner(" ) or f.path in ( ", " f.path in ( ", " ) ");
        parts.forEach(part -> {
            StringJoiner pathString = new StringJoiner("', '", "'", "'");
            part.forEach(s -> pathString.add(escapeSqlLiteral(s)));
            sj.add(pathString.toString());
        });
        Query query = getEntityManager()
                .createNativeQuery(queryString.replace("TRACKER-PATHS-QUERY-STRING", sj.toString()));
        query.setParameter("projectPath", projectPath);
        return query.getResultList();
    }

    /**
     * Doubles single quotes so a value can be placed inside a quoted SQL literal.
     */
    private static String escapeSqlLiteral(String value) {
        // A null path stays null, and StringJoiner.add then appends the text null between the
        // surrounding quotes.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Builds an ArtifactListPageQuery from the entity manager and every caller argument and
     * returns the executed page. Any exception, checked or unchecked, is logged with all arguments
     * and rethrown as SfSystemException carrying the original cause.
     */
    @Override
    public PaginatedData<ArtifactData> findArtifactsByTrackerId(String currentUserId, String trackerId,
            List<String> selectedColumns, List<Filterable> filterables, List<SortBy> sortColumns,
            ResultPreference resultPreference) {
        try {
            ArtifactListPageQuery query = ArtifactListPageQuery
                    .create(getEntityManager(), trackerId, currentUserId, selectedColumns,
                            filterables, sortColumns, resultPreference);
            return query.execute();
        } catch (Exception e) {
            // The log message puts each argument on its own line using its toString form, so a
            // null list prints as null.
            StringBuilder detailedMessage = new StringBuilder();
            detailedMessage
                    .append("Exception while querying for artifacts with arguments { ")
                    .append(System.lineSeparator())
                    .append("   Tracker ID : ").append(trackerId)
                    .append(System.lineSeparator())
                    .append("   User ID    : ").append(currentUserId)
                    .append(System.lineSeparator())
                    .append("   Select     : ").append(selectedColumns)
                    .append(System.lineSeparator())
                    .append("   Filter on  : ").append(filterables)
                    .append(System.lineSeparator())
                    .append("   Sort by    : ").append(sortColumns)
                    .append(System.lineSeparator())
                    .append("   Preference : ").append(resultPreference)
                    .append(System.lineSeparator())
                    .append("}")
                    .append(System.lineSeparator());
            LOG.error(detailedMessage.toString(), e);
            // The thrown message names only the tracker id; the full argument dump goes to the
            // log.
            throw new SfSystemException("Unable to fetch the artifacts for tracker : " + trackerId, e);
        }
    }

    /**
     * Binds the whole id list to a single parameter of the named query and returns its string
     * results; that query alone decides which trackers count as active.
     */
    @Override
    public List<String> findActiveTrackersByIds(String projectId, List<String> trackerIds) {
        Query query = getEntityManager().createNamedQuery("Tracker.findActiveFoldersById");
        query.setParameter("projectId", projectId);
        query.setParameter("trackerIds", trackerIds);
        return query.getResultList();
    }
}
