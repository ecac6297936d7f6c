package com.galroto.ctf.tracker.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.galroto.ctf.tracker.model.Tracker;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A {@link Repository} interface for persisting and retrieving {@link Tracker} specific object to
 * the underlying data store.
 * 
 */
public interface TrackerRepository extends BaseRepository<Tracker> {
    /**
     * Creates a tracker at the given folder path within the given tracker unit. The auto-assign
     * field and autoAssignFieldId go together as one setting, the same pairing
     * AutoAssignRepository uses for its lookups.
     */
    Tracker create(FolderPath parentFolderPath, String name, String title,
            String description, AutoAssignField autoAssignField, String trackerIcon,
            TrackerUnitKey trackerUnitId, boolean autosumForeignChildren);

    /**
     * Retrieves all the trackers whose {@link TrackerUnitKey} is the given one.
     * 
     * @param trackerUnitId
     *            Id of the tracker unit containing the trackers to be retrieved
     * @return Collection containing the {@link Tracker} objects of the tracker unit
     */
    Collection<Tracker> findTrackersByUnitId(String trackerUnitId);

    /**
     * Takes a field name and a project id, and returns ids as plain strings rather than Tracker
     * objects.
     */
    List<String> findTrackersWithFieldDisabled(String fieldName, String projectId);

    /**
     * Narrows BaseRepository's remove to take a Tracker.
     */
    @Override
    void remove(Tracker tracker);

    /**
     * Retrieves all the tracker data object in a tracker with the required folder information.
     * 
     * @param projectPath
     *            Path of the project containing trackers to be retrieved
     * @return List containing {@link TrackerData} in the project
     */
    List<TrackerData> findAllTrackersWithFolderInfo(String projectPath);

    /**
     * Narrowed form of findAllTrackersWithFolderInfo, limited to the given tracker paths.
     */
    List<TrackerData> findTrackersWithFolderInfo(String projectPath, Set<String> accessibleTrackerPaths);

    List<TrackerData> findAllTrackersForSoap(String projectPath);

    /**
     * Same as findAllTrackersForSoap, but limited to the given tracker paths.
     */
    List<TrackerData> findTrackersForSoap(String projectPath, Set<String> accessibleTrackerPaths);

    /**
     * Same as findAllTrackers, but limited to the given tracker paths.
     */
    List<TrackerData> findTrackers(String projectPath, Set<String> accessibleTrackerPaths);

    List<TrackerData> findAllTrackers(String projectPath);

    /**
     * Looks up the status values of one tracker of a project. The result is field values, not
     * trackers.
     */
    List<FieldValueData> findStatusValues(String projectPath, String trackerPath);

    /**
     * Find the effort fields for a set of trackers
     * 
     * @param projectPath
     * @param accessibleTrackerPaths
     */
    Map<String, List<FieldData>> findEffortFields(String projectPath, Set<String> accessibleTrackerPaths);

    /**
     * Find the effort fields for all trackers in a project
     * 
     * @param projectPath
     */
    Map<String, List<FieldData>> findAllEffortFields(String projectPath);

    /**
     * Retrieves summary info of the artifacts in tracker and returns it as {@link TrackerSummaryData}
     * object.
     * 
     * @param projectPath
     * @param trackerPath
     * @return {@link TrackerSummaryData} object containing the total number of closed artifacts and
     *         the total number of all artifacts in the given tracker.
     */
    TrackerSummaryData findTrackerSummary(String projectPath, String trackerPath);

    /**
     * Retrieves the active trackers among the given ids in the given project
     * 
     * @param projectId
     * @param trackerIds
     */
    List<String> findActiveTrackersByIds(String projectId, List<String> trackerIds);

    /**
     * Retrieves summary info of the artifacts in all the trackers for the given project
     * 
     */
    Map<String, TrackerSummaryData> findAllTrackersSummary(String projectPath);

    /**
     * Retrieves summary info of the artifacts in the given trackers in a project
     * 
     */
    Map<String, TrackerSummaryData> findTrackersSummary(String projectPath, Set<String> accessibleTrackerPaths);

    /**
     * Get a list of paginated artifacts
     * 
     * @param userId
     * @param trackerId
     * @param fieldKeys
     * @param filters
     * @param orders
     * @param preference
     */
    PaginatedData<ArtifactData> findArtifactsByTrackerId(String userId, String trackerId, List<String> fieldKeys, List<Filterable> filters,
            List<SortBy> orders, ResultPreference preference);

}
