package com.galroto.ctf.tracker.ejb;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.PaginatedData;
import com.galroto.ctf.dataobject.tracker.ArtifactData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.dataobject.tracker.TrackerSummaryData;
import com.galroto.ctf.query.ResultPreference;
import com.galroto.ctf.query.SortBy;
import com.galroto.ctf.query.filter.Filterable;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.core.LockInfo;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.DisabledAndRequiredException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldException;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueHierarchyHelper;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.FieldValueRequiredException;
import com.jalvinex.sf.server.services.field.HiddenAndRequiredException;
import com.jalvinex.sf.server.services.field.InvalidDefaultFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFieldPatternException;
import com.jalvinex.sf.server.services.field.InvalidFieldUserFilterException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.InvalidFlagFieldHierarchyException;
import com.jalvinex.sf.server.services.field.InvalidParentFieldException;
import com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.services.tracker.CannotDeleteFieldException;
import com.jalvinex.sf.server.services.tracker.CannotDisableFieldException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.FieldValueInUseException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface for tracker, field and artifact-move operations, addressed by project,
 * tracker, folder or field keys. The constant below is implicitly public static final, as every
 * interface field is.
 */
public interface TrackerHelper {
    /**
     * Portable EJB lookup name in the application-scoped java:app namespace: module "tracker",
     * bean "TrackerHelperBean", then this interface's fully qualified name after the '!'. Renaming
     * the module, the bean class or this interface requires updating this string, or lookups by it
     * fail with a naming exception.
     */
    String LOCAL_JNDI_NAME = "java:app/tracker/TrackerHelperBean!com.galroto.ctf.tracker.ejb.TrackerHelper";

    /**
     * Initializes this bean with the project and folder provided.
     */
    public void initialize(ProjectKey key, FolderKey folderKey);


    /**
     * Create a new tracker.
     */
    public TrackerDO createTrackerFolder(final ProjectKey projectKey, final String folderName, final String folderTitle,
            final String folderDescription, final String icon, final TrackerUnitKey trackerUnitId,
            final boolean autosumForeignChildren) throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException;
    
    /**
     * Throws NoSuchObjectException when the tracker cannot be found. prepareForDeleteTracker below
     * declares no checked exception.
     */
    public void deleteTracker(TrackerKey tracker) throws NoSuchObjectException;
    
    /**
     * closeAllArtifacts is one flag for the whole tracker. No checked exception is declared, so
     * any failure can only surface as an unchecked one.
     */
    public void prepareForDeleteTracker(TrackerKey tracker, boolean closeAllArtifacts);

    /**
     * The target is given both as a key and as trackerUrlName, and sessionKey is passed
     * explicitly. Callers must handle a name conflict, a missing object, a bad user name and a
     * planning folder rule violation as separate checked exceptions.
     */
    public ArtifactDO moveArtifact(ArtifactKey artifactKey, TrackerKey targetTrackerKey, 
            String trackerUrlName, SessionKey sessionKey)
            throws ObjectAlreadyExistsException, NoSuchObjectException, InvalidUsernameException,
            PlanningFolderRuleViolationException;
    
    /**
     * Adds a flex field to a Tracker.
     * 
     * @param tracker   The tracker inside which to create this field.
     * @param fieldname The name field to be created
     * @param isRequired After creation, can this field ever be left empty?
     * @param isDisabled After creation, should this field be disabled from user edits? 
     * @param isHidden After creation, should this field be hidden from users? 
     * @param defaultValue default field value, if applicable
     * 
     * @return A <code>FieldDO</code> representing the newly created field.
     * 
     * @throws com.jalvinex.sf.server.services.field.NoMoreFlexFieldsAvailableException when the user tries to create a new flex
     * field and the number of flex fields for this artifact type has been exceeded.
     * @throws FieldValueAlreadyExistsException when the user tries to add a user-created value with the same name as an already existing field value.
     * @throws FieldValueRequiredException when the user specifies a field type that requires user-created values is specified 
     *              without any user-created values.
     * @throws InvalidFieldValueException  field value is invalid
     * @throws DisabledAndRequiredException when special field is both disabled and required
     * @throws HiddenAndRequiredException when special field is both hidden and required
     * @throws FieldValueLengthException when one of the field's values exceeds the field's length parameter 
     * @throws NoSuchObjectException if the tracker does not exist.
     * @throws ObjectAlreadyExistsException if a field with this name already exists.
     */
    public FieldDO addDateField(TrackerKey tracker, String fieldname, boolean isRequired,
            boolean isDisabled, boolean isHidden, String defaultValue)
            throws NoMoreFlexFieldsAvailableException, FieldValueAlreadyExistsException,
            FieldValueRequiredException, ObjectAlreadyExistsException,
            InvalidFieldValueException, InvalidDefaultFieldValueException,
            DisabledAndRequiredException, FieldValueLengthException,
            NoSuchObjectException, HiddenAndRequiredException;
    
    /**
     * Adds a flex field to a Tracker.
     * 
     * @param trackerKey The tracker inside which to create this field.
     * @param fieldName The name field to be created
     * @param displayType The display type for this field
     * @param isRequired After creation, can this field ever be left empty?
     * @param isHidden After creation, should this field be hidden from users? 
     * @param isDisabled After creation, should this field be disabled from user edits? Note: A field can only be disabled if it is not required and 
     *                   the field type requires user-created values
     * @param users Only for single/multi select user -- the user keys to be associated with this field
     * @param filter Only for single/multi select user -- the filter to be used for this field
     * @param defaultValue default field value, if applicable
     * 
     * @return A <code>FieldDO</code> representing the newly created field.
     * 
     * @throws NoMoreFlexFieldsAvailableException when the user tries to create a new flex
     * field and the number of flex fields for this artifact type has been exceeded.
     * @throws FieldValueAlreadyExistsException when the user tries to add a user-created value with the same name as an already existing field value.
     * @throws FieldValueRequiredException when the user specifies a field type that requires user-created values is specified 
     *              without any user-created values.
     * @throws FieldValueLengthException when one of the field's values exceeds the field's length parameter
     * @throws InvalidFieldValueException if field value is invalid 
     * @throws DisabledAndRequiredException when special field is both disabled and required
     * @throws HiddenAndRequiredException when special field is both hidden and required
     * @throws NoSuchObjectException if the tracker does not exist.
     * @throws ObjectAlreadyExistsException if a field with this name already exists.
     * @throws InvalidFieldUserFilterException if for a single/multi select user field a user filter was provided that could not be evaluated
     */
    public FieldDO addUserField(TrackerKey trackerKey,
                String fieldName, int displayType, boolean isRequired, boolean isHidden, boolean isDisabled,
                UserKey[] users, String filter, String defaultValue) 
                throws NoMoreFlexFieldsAvailableException,
                    FieldValueAlreadyExistsException, FieldValueRequiredException,
                    ObjectAlreadyExistsException, InvalidFieldValueException,
                    InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException,
                    InvalidFieldUserFilterException, HiddenAndRequiredException;
    
    /**
     * Adds a flex field to a Tracker.
     * 
     * @param tracker   The tracker inside which to create this field.
     * @param fieldName The name field to be created
     * @param displayType The <code>FieldDisplayType</code> for this field
     * @param minLength The required length of this field.
     * @param maxLength The maximum allowed length for this field.
     * @param isRequired After creation, can this field ever be left empty?
     * @param isHidden After creation, should this field be hidden from users? 
     * @param isDisabled After creation, should this field be disabled from user edits? Note: A field can only be disabled if it is not required and 
     *                   the field type requires user-created values
     * @param fieldValues field values to add to the flex field
     * @param validRegexes the valid regexes for the field
     * @param invalidRegex the invalid regex for the field
     * @param hierarchyHelper hierarchy helper for field values
     * @param defaultValue default field value, if applicable
     * 
     * @return A <code>FieldDO</code> representing the newly created field.
     * 
     * @throws NoMoreFlexFieldsAvailableException when the user tries to create a new flex
     * field and the number of flex fields for this artifact type has been exceeded.
     * @throws FieldValueAlreadyExistsException when the user tries to add a user-created value with the same name as an already existing field value.
     * @throws FieldValueRequiredException when the user specifies a field type that requires user-created values is specified 
     *              without any user-created values.
     * @throws FieldValueLengthException when one of the field's values exceeds the field's length parameter
     * @throws InvalidFieldValueException if field value is invalid 
     * @throws DisabledAndRequiredException when special field is both disabled and required
     * @throws HiddenAndRequiredException when special field is both hidden and required
     * @throws NoSuchObjectException if the tracker does not exist.
     * @throws ObjectAlreadyExistsException if a field with this name already exists.
     * @throws CannotDisableFieldException if try to disable a field which is required or does not allow user-defined  
     *          values.
     * @throws InvalidFlagFieldHierarchyException if the argument to setUserCreatedValues is an instance of 
     *          FlagFieldHierarchyHelper and the hierarchical structure of the user-defined field values is wrong. For 
     *          example, if two sibling values have the same name or if a value is added before its parent.
     * @throws InvalidFieldPatternException if some of the pattern
     *              criteria is invalid
     */
    public FieldDO addField(TrackerKey tracker,
                String fieldName, FieldDisplayType displayType, int minLength, int maxLength, boolean isRequired, boolean isHidden, boolean isDisabled,
                String[] fieldValues, String[] validRegexes, String invalidRegex, FieldValueHierarchyHelper hierarchyHelper, String defaultValue) throws NoMoreFlexFieldsAvailableException,
                FieldValueAlreadyExistsException, FieldValueRequiredException,
                ObjectAlreadyExistsException, InvalidFieldValueException,
                InvalidDefaultFieldValueException, DisabledAndRequiredException, FieldValueLengthException, NoSuchObjectException, 
                CannotDisableFieldException, InvalidFieldPatternException, InvalidFlagFieldHierarchyException, 
                HiddenAndRequiredException;

    /**
     * Delete a any flex field or (alternatively) the assigned to field.
     * @param field
     * @throws NoSuchObjectException
     * @throws CannotDeleteFieldException
     */
    public void deleteField(FieldKey field) throws NoSuchObjectException, CannotDeleteFieldException;

    /**
     * Get the data object for the Tracker.
     * 
     * @param tracker key for the tracker
     * @return <code>TrackerDO</code> containing data for the tracker
     * @throws NoSuchObjectException 
     */
    public TrackerDO getTrackerData(final TrackerKey tracker) throws NoSuchObjectException;
    
    /**
     * Overload of the method above that takes an explicit getCustomFields flag.
     */
    public TrackerDO getTrackerData(final TrackerKey tracker, final boolean getCustomFields) throws NoSuchObjectException;

    /**
     * Raw Map: the signature fixes neither key nor value types, so callers must cast entries and
     * the compiler cannot check them. getFlexFieldMap below has the same shape.
     */
    public Map getCustomFieldMap(TrackerKey tracker) throws NoSuchObjectException;
    
    public Map getFlexFieldMap(TrackerKey tracker) throws NoSuchObjectException;
    
    
    /**
     * Update the tracker set its properties to the tracker data object instance.
     * 
     * @param tracker the <code>TrackerDO</code> instance containing tracker data
     * @throws VersionMismatchException If the update has already occured
     * @throws NoSuchObjectException If the user or tracker have been deleted
     * @throws PlanningToolFieldMissingException if we're going to turn on the planning tool but the Taskboard fields aren't there
     */
    void setTrackerData(final TrackerDO tracker) throws VersionMismatchException, NoSuchObjectException, 
                    InvalidUsernameException, PlanningToolFieldMissingException;

    /**
     * Update the tracker set its properties to the tracker data object instance.
     * 
     * @param tracker the <code>TrackerDO</code> instance containing tracker data
     * @param forceFieldUpdate whether to force the field update
     * @throws VersionMismatchException If the update has already occured
     * @throws NoSuchObjectException If the user or tracker have been deleted
     * @throws PlanningToolFieldMissingException if we're going to turn on the planning tool but the Taskboard fields aren't there
     */
    public void setTrackerData(final TrackerDO tracker, final boolean forceFieldUpdate) throws VersionMismatchException, NoSuchObjectException, 
        InvalidUsernameException, PlanningToolFieldMissingException;
    
    /**
     * Five boolean parameters in a row. Swapping any two still compiles, so callers must keep the
     * declared order. No checked exceptions are declared.
     */
    public void setEffortFieldsDisableData(final TrackerKey trackerKey, boolean isDisableAction, boolean estimatedEffortDisabled, boolean actualEffortDisabled, boolean remainingEffortDisabled);
    
    /**
     * Declares no checked exceptions, unlike setTrackerData.
     */
    public void setPointsFieldDisableData(final TrackerKey tracker, boolean pointsDisabled);
    
    
    /**
     * checks if the specified field value is assigned to an active artifact
     * @param tracker
     * @param fieldName
     * @param fieldValue
     * @throws NoSuchObjectException 
     */
    public boolean isFieldValueInUse(TrackerKey tracker, String fieldName, String fieldValue) throws NoSuchObjectException;

    /**
     * We have to reset the field to the default value (for example, if it's the "assigned to" field)
     * @param tracker
     * @param fieldName
     * @param fieldValue
     * @throws FieldException
     * @throws NoSuchObjectException 
     */
    public void resetDeletedArtifactsField(TrackerKey tracker,
			String fieldName, String fieldValue) throws FieldException, NoSuchObjectException;
    
    /**
     * Retrieve the auto assign to field for the tracker
     * @param trackerKey
     * @return auto assign field.
     */
    public AutoAssignField getAutoAssignField(TrackerKey trackerKey) throws NoSuchObjectException; 
    
    /**
     * Updates an existing field from the FieldDO, using the same FieldValueHierarchyHelper type
     * that addField takes. Unlike addField, it also declares VersionMismatchException,
     * FieldValueInUseException and DependencyViolationException. Callers must handle these
     * conflicts on top of the validation failures.
     */
    public void setFieldData(FieldDO field, FieldValueHierarchyHelper helper) throws VersionMismatchException, FieldException, FieldValueAlreadyExistsException,
        FieldValueRequiredException, NoSuchObjectException, InvalidFieldValueException, InvalidDefaultFieldValueException,
        DisabledAndRequiredException, CannotDisableFieldException, FieldValueInUseException, FieldValueLengthException,
        ObjectAlreadyExistsException, InvalidFieldUserFilterException, DependencyViolationException, 
        InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;

    /**
     * Returns a List<String> and declares no checked exceptions.
     */
    public List<String> getFieldDescendants(FieldDO field);
            
    /**
     * Returns the lock info of that tracker
     * @param tracker tracker key of tracker to be locked
     * @return tracker lock information
     * @throws NoSuchObjectException if tracker was not found (e.g. because it is marked for deletion)
     */
    public LockInfo getTrackerLockInfo(final TrackerKey tracker) throws NoSuchObjectException;
    
    /**
     * One of four project-to-project copy calls, with copyApplicationSettings,
     * copyApplicationItems and reconcileApplicationData. reconcileApplicationData is documented to
     * run after data has been copied.
     */
    public void copyApplicationFolders(ProjectKey sourceProject, ProjectKey targetProject) throws RBACPermissionDeniedException, NoSuchObjectException;
    
    /*
     * Copies application settings from one project to another.
     * 
     * @param sourceProject -- source project
     * @param targetProject -- target project
     */
    public void copyApplicationSettings(ProjectKey sourceProject, ProjectKey targetProject) throws NoSuchObjectException, RBACPermissionDeniedException,
                FieldValueAlreadyExistsException, InvalidFieldValueException, FieldValueRequiredException, DisabledAndRequiredException,
                InvalidDefaultFieldValueException, ObjectAlreadyExistsException, FieldValueLengthException, CannotDisableFieldException, 
                InvalidFieldPatternException, InvalidParentFieldException, InvalidFlagFieldHierarchyException, HiddenAndRequiredException;
    
    /*
     * Reconciles application data between the source project and the target project
     * after data has been copied from one to the other.
     * 
     * @param sourceProject -- source project.
     * @param targetProject -- target project.
     */
    public void reconcileApplicationData(ProjectKey sourceProject, ProjectKey targetProject) throws NoSuchObjectException, RBACPermissionDeniedException;

    /**
     * This creates a copy of a tracker within the same project.
     * 
     * @param targetProjectKey The project key of the project containing the target and source tracker.
     * @param sourceTrackerFolderKey the key for the tracker folder to copy.
     * @param targetTrackerFolderName the name or ID of the new tracker folder.
     * @param targetTrackerFolderTitle the title of the new tracker folder. 
     * @param targetTrackerName the short name or prefix of the new tracker.
     * 
     * @return a TrackerDO representing the newly created tracker.
     * @throws ObjectAlreadyExistsException if there is an already existing tracker or folder.
     * @throws NoSuchObjectException if the source tracker does not exist.  
     */
    public TrackerDO cloneTracker(final ProjectKey targetProjectKey, final TrackerKey sourceTrackerFolderKey,
            final String targetTrackerFolderName, final String targetTrackerFolderTitle, final String targetTrackerName)
            throws ObjectAlreadyExistsException, NoSuchObjectException;
    
    /**
     * This creates a copy of a tracker.  This could be copied across "sub-projects"
     * 
     * @param targetProjectKey The project key of the target projects.
     * @param trackerKey the key for the tracker to clone
     * @param newTrackerName the name or ID of the new tracker
     * @param newTrackerTitle the title of the new tracker
     * @param newTrackerShortName the short name or prefix to attach to the artifacts of the new tracker
     *
     * @return a TrackerDO representing the newly created tracker
     * @throws ObjectAlreadyExistsException if there is an already existing tracker or a conflicting short name.
     * @throws NoSuchObjectException if the source tracker does not exist.  
     */
    public TrackerDO cloneTrackerAcrossProject(final ProjectKey targetProjectKey, final TrackerKey trackerKey, 
            final String newTrackerName, final String newTrackerTitle,
            final String newTrackerShortName) throws ObjectAlreadyExistsException, NoSuchObjectException;
    
    /**
     * Copies and reconciles Tracker data (i.e. fields) from one project to another.
     * @param sourceProject -- source project to copy from
     * @param targetProject -- target project to copy to
     */
    public void copyApplicationItems(ProjectKey sourceProject, ProjectKey targetProject) throws NoSuchObjectException, RBACPermissionDeniedException;
    
    /**
     * Only this overload takes a filter and the liveTrackersOnly flag. It is also the only one
     * declaring SearchQuerySyntaxException, so a filter can be rejected as a query syntax error.
     */
    public TrackerList listTrackers(ProjectKey project, Filter filter, boolean liveTrackersOnly)
        throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException;
    
    public TrackerList listTrackers(ProjectKey project) throws RBACPermissionDeniedException, NoSuchObjectException;
    
    /**
     * Takes the user as a UserDO and returns a List of TrackerData, where listTrackers returns a
     * TrackerList. getTrackersForSoap below has the same shape.
     */
    public List<TrackerData> listTrackersWithRBAC(ProjectKey projectKey, UserDO user) throws RBACPermissionDeniedException, NoSuchObjectException;

    public List<TrackerData> getTrackersForSoap(ProjectKey project, UserDO user) throws RBACPermissionDeniedException, NoSuchObjectException;
    
    /**
     * Gets list of trackers for which the user has Boards access
     * @param projectKey -- project key
     * @param user -- user we are checking for
     * @param trackersOnly -- whether only active trackers to be checked for or not.
     * @return list of trackers
     */
    public List<TrackerData> getTrackersForBoards(ProjectKey projectKey, UserDO user, boolean trackersOnly) throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * Issue an event for a mass update of artifacts a single tracker that is targeted on a modification
     * of the removedIds and/or insertedIds property
     * @param trackerDO The tracker
     * @param origArts The original artifacts
     * @param updArts The updated artifacts
     * @param modifiedProps The updated properties list
     * @param originalSessionId The orginal session id of the action that initiated this event. Note that this must be
     * the original sessionIdthat is retrieved from the current session.
     */
    public void triggerMassUpdateArtifactsEvent(TrackerDO trackerDO, ArtifactDO[] origArts, ArtifactDO[] updArts, Map modifiedProps, String originalSessionId);

    /**
     * Issue the event for a mass update of artifacts within one or two planning folders, containing
     * one or more trackers that is targeted on a modification of the removedIds and/or insertedIds property
     * @param origPlanFldr The original planning folder
     * @param updPlanFldr The updated planning folder
     * @param origArts The original artifacts
     * @param updArts The updated artifacts
     * @param modifiedProps The updated properties list
     * @param originalSessionId The orginal session id of the action that initiated this event. Note that this must be
     * the original sessionIdthat is retrieved from the current session.
     */
    public void triggerMassUpdateArtifactsEvent(PlanningFolderDO origPlanFldr, PlanningFolderDO updPlanFldr, ArtifactDO[] origArts,
            ArtifactDO[] updArts, Map modifiedProps, String originalSessionId);
    
    /**
     * Returns a List<String> and declares no checked exceptions, unlike the other listing methods
     * here.
     */
    public List<String> listTrackersWithFieldDisable(ProjectKey projectKey, String fieldName);

    /**
     * Sets the passed tracker unit to base tracker unit, based on the current unit.
     * @param trackerUnitKey the tracker unit key
     * @throws NoSuchObjectException 
     * @throws PlanningToolFieldMissingException 
     * @throws InvalidUsernameException 
     * @throws VersionMismatchException 
     */
    public void setTrackerUnitToBaseUnitBasedOnCurrentUnit(TrackerUnitKey trackerUnitKey) throws NoSuchObjectException, VersionMismatchException, InvalidUsernameException, PlanningToolFieldMissingException;
    
    /**
     * Lists the trackers of the project without checking permissions.
     */
    public List<TrackerData> listTrackersWithoutPermissionCheck(ProjectKey projectKey) throws RBACPermissionDeniedException, NoSuchObjectException;

    /**
     * This gets a list of artifacts inside a tracker.  
     * 
     * @param trackerId the tracker id
     * @param query the query
     * @param columns the columns to return
     * @param userFilters the filters to apply
     * @param userSortBy the sort order
     * @param preferences the result preferences
     */
    public PaginatedData<ArtifactData> getArtifacts(
            final String trackerId, final String query, final List<String> columns, final List<Filterable> userFilters,
            final List<SortBy> userSortBy, final ResultPreference preferences);
    
    /**
     * Gets a summary about the tracker identified by the given project and folder path
     * @param targetProjectPath The project path
     * @param trackerFolderPath The tracker folder path
     * @param user The current user
     * @return the summary containing the aggregated values (counters, sums)
     */
    public TrackerSummaryData getTrackerSummary(ProjectPath targetProjectPath, FolderPath trackerFolderPath, UserDO user) 
        throws RBACPermissionDeniedException;
    
    /**
     * Gets summaries about the trackers of the given project
     * @param targetProjectPath The project path
     * @param operation The operation to check
     * @param user The current user
     * @return the summaries containing the aggregated values (counters, sums)
     */
    public Map<String, TrackerSummaryData> getTrackersSummary(ProjectPath targetProjectPath,
            Operation operation, UserDO user) throws RBACPermissionDeniedException;

	/**
	 * Project and tracker ids are plain strings here, not the key types used elsewhere in this
	 * interface, so the compiler cannot catch a swapped or wrong kind of id.
	 */
	public List<String> getActiveTrackerByIds(String project, List<String> trackerIds);
}
