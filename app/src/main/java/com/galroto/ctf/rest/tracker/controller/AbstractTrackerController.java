/*
 * Shared base for tracker REST controllers that turns request input into service calls. It
 * resolves string ids into project, tracker, artifact and field objects, and checks the caller's
 * rights before acting. Each permission check resolves an id to an object key and checks its type,
 * then asks access control for a general permission at a project or folder path, throwing a
 * permission-denied exception when refused. Request entities for flex fields, filters and sorts
 * become value maps, AND/OR filter trees and sorters. Unknown field names are gathered while
 * building and reported in one input error at the end. Two static date formatters are shared
 * across threads and only used inside synchronized blocks.
 */
package com.galroto.ctf.rest.tracker.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.tracker.entities.FilterEntity;
import com.galroto.ctf.rest.tracker.entities.FlexFieldEntity;
import com.galroto.ctf.rest.tracker.entities.SortEntity;
import com.galroto.ctf.rest.tracker.validator.TrackerValidator;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.BooleanFilterable;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.DateFilterable;
import com.jalvinex.sf.common.filter.FieldValueFilter;
import com.jalvinex.sf.common.filter.FieldValueFilterable;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.FilterOrCombiner;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.filter.MultiselectFilterable;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.NumericFilterable;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TeamType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.persistence.NoResultException;

public abstract class AbstractTrackerController extends AbstractController {
    /**
     * The logger is created for TrackerController rather than for this abstract class, so entries
     * from every subclass appear under that class name.
     */
    public static final Logger smLogger = Logger.getLogger(TrackerController.class);

    /**
     * Operations handed to the permission helpers below; VIEW_ARTIFACT and EDIT_ARTIFACT are
     * checked here against an artifact's containing folder path.
     */
    public static final Operation CREATE_TRACKER_PERM = TrackerAppFolderType.CATEGORY_CREATE.CREATE_TRACKER;
    public static final Operation ADMIN_TRACKER_PERM = TrackerType.CATEGORY_ADMIN.ADMIN;
    public static final Operation VIEW_TRACKER_PERM = TrackerType.CATEGORY_VIEW.VIEW;
    public static final Operation UPDATE_TRACKER_PERM = TrackerType.CATEGORY_EDIT.EDIT;
    public static final Operation DELETE_TRACKER_PERM = TrackerType.CATEGORY_DELETE.DELETE;
    public static final Operation CREATE_ARTIFACT = TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT;
    public static final Operation DELETE_ARTIFACT = ArtifactType.CATEGORY_DELETE.DELETE;
    public static final Operation VIEW_ARTIFACT = ArtifactType.CATEGORY_VIEW.VIEW;
    public static final Operation EDIT_ARTIFACT = ArtifactType.CATEGORY_EDIT.EDIT;
    /**
     * Type marker that getFlexFields and the artifact filter accept for plain string values, next
     * to the DATE and USER display types.
     */
    public static final String FIELD_VALUE_TYPE_STRING = "String";
    /**
     * Full timestamp with milliseconds and a numeric zone offset; tried first by getDateFromValue.
     * SimpleDateFormat keeps parse state and is not thread-safe, so every parse of this shared
     * instance runs inside a synchronized block.
     */
    public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");

    /**
     * Fallback pattern used when the full timestamp does not parse; its pattern text is also the
     * one quoted in the date error messages.
     */
    public static final SimpleDateFormat DATE_ONLY_FORMAT = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Services are filled in by the injection container; the helpers below call them directly, so
     * an instance built without injection has null services.
     */
    @Inject
    protected TrackerService trackerService;
    @Inject
    protected TrackerValidator validator;
    @Inject
    protected AccessControlService accessControlService;
    @Inject
    protected CoreService coreService;
    @Inject
    protected FieldService fieldService;
    @Inject
    protected TeamService teamService;
    @Inject
    protected RBACService rbacService;
    
    /**
     * Derives a tracker name that is valid and, when a project is given, not yet taken. The name
     * is normalised by SfNameHandler and then passed to makeUniqueFolderName within the project's
     * tracker application folder. When prjKey is null only the normalisation is done, and a null
     * result skips the uniqueness step.
     */
    protected String getTrackerName(ProjectKey prjKey, String trackerName, String trackerTitle, UserSessionKey sessionKey) throws SfApplicationException {
    	// The explicit name wins whenever it is non-null, even if it is empty; the title is only
    	// used when the name is null.
    	String result = trackerName != null ? SfNameHandler.convertToValidSfName(trackerName) : SfNameHandler.convertToValidSfName(trackerTitle);
    	if (result != null && prjKey != null) {
        	ProjectPath prjPath = coreService.getProjectPath(prjKey, sessionKey);
		    // Uniqueness is checked among the siblings in the folder that holds all trackers of
		    // this project, not among all folders.
		    FolderKey fk = coreService.getFolderKey(TrackerApplication.getApplicationFolder(prjPath), sessionKey);
		    result = coreService.makeUniqueFolderName(fk, result, sessionKey);
		}
		return result;
    }

    /**
     * Checks a project-level permission where the project may be given by path or by guid (see
     * getProjectKey). A project that cannot be resolved, including an id of another object type,
     * is logged and reported as invalid "projectId" input, not as a not-found error. A refused
     * permission throws RBACPermissionDeniedException carrying the operation.
     */
    protected void validateUserHasPermissionOnProject(String projectId, Operation operation, UserSessionKey sessionKey) throws SfApplicationException {
        try {
            ProjectKey objectKey = getProjectKey(projectId, sessionKey);
            ProjectPath projectPath = coreService.getProjectPath(objectKey, sessionKey);
            if (!accessControlService.hasGeneralPermission(projectPath,
                    	operation, sessionKey)) {
                throw new RBACPermissionDeniedException(operation);
            }
        } catch (NoSuchObjectException e) {
            // Logged at warn before being replaced, so the original not-found details survive only
            // in the log.
            smLogger.warn(e.getErrorMessage(), e);
            throw new InvalidInputException("projectId", "Invalid project");
        }
    }

    /**
     * Accepts only tracker or artifact ids; any other object type is reported as not found, so
     * callers cannot tell a wrong type from a missing object. The permission is checked at folder
     * level, within the project of that folder.
     */
    protected void validateUserHasPermission(String objectId, Operation operation, UserSessionKey sessionKey) throws SfApplicationException {
        ObjectKey objectKey = coreService.getObjectKey(objectId, sessionKey);
        if (!objectKey.getObjectType().equals(TrackerType.getType())
                && !objectKey.getObjectType().equals(ArtifactType.getType())) {
            throw new NoSuchObjectException(objectId);
        }

        Path path = coreService.getObjectPath(objectKey, sessionKey);
        // Folder paths are used as they are; any other path is cast to ItemPath and its containing
        // folder is taken, so an artifact is checked at the folder it lives in.
        FolderPath folderPath =
                (path instanceof FolderPath) ? (FolderPath) path : ((ItemPath) path).getFolderPath();
        if (!accessControlService.hasGeneralPermission(folderPath.getProjectPath(),
              operation, folderPath, sessionKey)) {
          throw new RBACPermissionDeniedException(operation);    	
        }
    }

    /**
     * Same folder-level check for planning folder ids: anything that is not a planning folder is
     * reported as not found. The operation is the caller's choice and is checked at the planning
     * folder's own path.
     */
    protected void validateUserHasTrackerViewPermission(String planningFolderId, Operation operation, UserSessionKey sessionKey) throws SfApplicationException {
        ObjectKey objectKey = coreService.getObjectKey(planningFolderId, sessionKey);
        if (!objectKey.getObjectType().equals(PlanningFolderType.getType())) {
            throw new NoSuchObjectException(planningFolderId);
        }
        // The cast relies on a planning folder resolving to a folder path.
        FolderPath folderPath = (FolderPath)coreService.getObjectPath(objectKey, sessionKey);
        if (!accessControlService.hasGeneralPermission(folderPath.getProjectPath(), operation, folderPath, sessionKey)) {
            throw new RBACPermissionDeniedException(operation);
        }
    }

    /**
     * Allows a dependency between two artifacts only when the caller can view both and can edit at
     * least one of them. Example: view on both and edit only on the parent passes; edit on both
     * but no view on the child is denied. All four permission lookups run before the decision.
     */
    protected void checkUserHasPermissionForDependency(String childId, String parentId, UserSessionKey sessionKey) throws SfApplicationException {
        ObjectKey objectKey = coreService.getObjectKey(childId, sessionKey);
        if (!objectKey.getObjectType().equals(ArtifactType.getType())) {
            throw new NoSuchObjectException(childId);
        }
        ItemPath childPath = (ItemPath) coreService.getObjectPath(objectKey, sessionKey);
        // The key variable is reused for the parent; the child's path was already taken from it
        // above.
        objectKey = coreService.getObjectKey(parentId, sessionKey);
        if (!objectKey.getObjectType().equals(ArtifactType.getType())) {
            throw new NoSuchObjectException(parentId);
        }
        ItemPath parentPath = (ItemPath) coreService.getObjectPath(objectKey, sessionKey);

        boolean childView = accessControlService.hasGeneralPermission(childPath.getProjectPath(),
                VIEW_ARTIFACT, childPath.getFolderPath(), sessionKey);
        boolean parentView = accessControlService.hasGeneralPermission(parentPath.getProjectPath(),
                VIEW_ARTIFACT, parentPath.getFolderPath(), sessionKey);
        boolean childEdit = accessControlService.hasGeneralPermission(childPath.getProjectPath(),
                EDIT_ARTIFACT, childPath.getFolderPath(), sessionKey);
        boolean parentEdit = accessControlService.hasGeneralPermission(parentPath.getProjectPath(),
                EDIT_ARTIFACT, parentPath.getFolderPath(), sessionKey);
        // The empty branch is the success path; only the else throws, and its exception names no
        // operation.
        if (childView && parentView && (childEdit || parentEdit)) {
            //do nothing if permission is present
        } else {
            throw new RBACPermissionDeniedException();
        }

    }

    /**
     * Ids that begin with the projects branch path string are parsed as project paths; any other
     * id is looked up as a guid. Either way the resolved object must be a project, or
     * NoSuchObjectException is thrown with the id as given.
     */
    protected ProjectKey getProjectKey(String projectId, UserSessionKey sessionKey)
            throws SfApplicationException {
        ObjectKey objectKey = null;
        if(projectId.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())){
            ProjectPath tmpPath = new ProjectPath(projectId);
            objectKey = coreService.getObjectKey(tmpPath,sessionKey);
        }else{ //assumed that guid notation
            objectKey = coreService.getObjectKey(projectId,sessionKey);
        }
        if (!objectKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectId);
        }
        return (ProjectKey) objectKey;
    }

    /**
     * The id is wrapped in a TrackerKey without any type check; a wrong or unknown id fails inside
     * the tracker service.
     */
    protected TrackerDO getTrackerData(String trackerId, UserSessionKey sessionKey)
            throws SfApplicationException {
        return trackerService.getTrackerData(new TrackerKey(trackerId), sessionKey);
    }

    /**
     * Fetches field data for an id and hides deleted fields as not found. A JPA NoResultException
     * from the lookup is translated, so callers see NoSuchObjectException for both cases. The
     * deleted-field exception is thrown inside the try but is not caught by the NoResultException
     * handler.
     */
    protected FieldDO getFieldDO(String fieldId, UserSessionKey sessionKey)
            throws SfApplicationException {
        try {
            FieldDO fieldDO = fieldService.getFieldData(new FieldKey(fieldId), sessionKey);
            if (fieldDO.getDeleted()) {
                throw new NoSuchObjectException(fieldId);
            }

            return fieldDO;
        } catch (NoResultException e) {
            throw new NoSuchObjectException(fieldId);
        }
    }

    /**
     * As with getTrackerData, the id is wrapped in an ArtifactKey without a type check.
     */
    protected ArtifactDO getArtifactDO(String artifactId, UserSessionKey sessionKey)
            throws SfApplicationException {
        return trackerService.getArtifactData(new ArtifactKey(artifactId), sessionKey);
    }

    /**
     * Thin wrapper that converts flex field entities before calling the tracker service. Invalid
     * flex input, such as an unknown type, a bad date or an unknown user, therefore fails before
     * anything is created.
     */
    protected ArtifactDO createArtifact(TrackerKey trackerKey,
            PlanningFolderKey planningFolderKey, TeamKey teamKey, String title, String description,
            String group, String category, String status, String customer, int proirity, int estimatedEffort,
            int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedTo, ReleaseKey releaseKey,
            FlexFieldEntity[] flexFieldsArray, Set<String> tagIds, UserSessionKey sessionKey)
            throws SfApplicationException {

        // Conversion happens first, so the service receives only typed values (dates, user keys,
        // string arrays).
        ValueMap flexFields = getFlexFields(flexFieldsArray, sessionKey);

        ArtifactDO artifactDO = trackerService.createArtifact(trackerKey, planningFolderKey,
                teamKey, title, description, group, category, status, customer, proirity,
                estimatedEffort, remainingEffort, autosumming, points, autoSummingPoints, assignedTo, releaseKey, flexFields, null, tagIds, sessionKey);

        return artifactDO;
    }
    /**
     * Like createArtifact, but the service creates the new artifact and links it to sourceArtfKey
     * with the given dependency type and comment in one call.
     */
    protected ArtifactDO createDependent(ArtifactKey sourceArtfKey, TrackerKey trackerKey,
            PlanningFolderKey planningFolderKey, TeamKey teamKey, String title, String description,
            String group, String category, String status, String customer, int proirity, int estimatedEffort,
            int remainingEffort, boolean autosumming, int points, boolean autoSummingPoints, String assignedTo, ReleaseKey releaseKey, 
            FlexFieldEntity[] flexFieldsArray,String dependencyType,String dependentComment, Set<String> tagIds, UserSessionKey sessionKey)
            throws SfApplicationException {

        ValueMap flexFields = getFlexFields(flexFieldsArray, sessionKey);
        ArtifactDO artifactDO = trackerService.createNewArtifactWithRelation(trackerKey,
                planningFolderKey, teamKey, title, description, group, category, status, customer, proirity,
                estimatedEffort, remainingEffort, autosumming, points, autoSummingPoints, assignedTo, releaseKey, flexFields, null, sourceArtfKey, dependencyType, dependentComment, tagIds, sessionKey);

        return artifactDO;
    }


    /**
     * Moves an artifact to another planning folder. It returns false when the artifact is already
     * there and true after the service has been asked to move it.
     */
    protected boolean moveArtifact(String artifactId, PlanningFolderKey destPlanningFolderKey, UserSessionKey sessionKey)
            throws SfApplicationException {
        // Edit permission is checked before the no-op test, so a caller without rights is denied
        // even when nothing would change.
        validateUserHasPermission(artifactId, EDIT_ARTIFACT, sessionKey);
        //check if the artifact is already in the destination folder
        boolean alreadyArtifactExistsInGivenFolder = this.isArtifactInGivenPlanningFolder(artifactId, destPlanningFolderKey.getGuid(), sessionKey);
        if(alreadyArtifactExistsInGivenFolder){
            //tell the caller that nothing was changed
            return false;
        }
        // Only reached when the current folder differs, including when the artifact has no
        // planning folder yet.
        trackerService.changePlanningFolder(new ArtifactKey(artifactId), destPlanningFolderKey, sessionKey);
        return true;
    }

    /**
     * Compares the guid of the artifact's current planning folder with the given id as plain
     * strings. Fetching the artifact comes first, so an unknown id fails there rather than
     * returning false.
     */
    protected boolean isArtifactInGivenPlanningFolder(String artifactId, String planningFolderId, UserSessionKey sessionKey) throws SfApplicationException{
    	ArtifactDO artifactDO = getArtifactDO(artifactId, sessionKey);
    	// An artifact outside any planning folder is never in the given one.
    	if( artifactDO.getPlanningFolderId() == null){
            return false;
        }
        if(artifactDO.getPlanningFolderId().getGuid().equals(planningFolderId)){
            return true;
        }else{
            return false;
        }
    }
    

    /**
     * Converts request flex fields into a ValueMap keyed by field name. DATE entries use only
     * their first value, parsed by getDateFromValue; USER entries resolve usernames to user keys,
     * and every name must exist. String entries copy all values as an array. Any other type string
     * rejects the whole request, even if earlier entries were valid. A null or empty array gives
     * an empty map.
     */
    protected ValueMap getFlexFields(FlexFieldEntity[] flexfields, UserSessionKey sessionKey) {
        ValueMap valueMap = new ValueMap();

        if (flexfields == null || flexfields.length == 0) {
            return valueMap;
        }
        
        // Entries are processed in array order; a later entry with the same name is written to the
        // map after the earlier one.
        for(FlexFieldEntity entity : flexfields){
        	String fieldName = entity.getName();
        	Set<String> values = entity.getValues();
        	String fieldType = entity.getType();
            if(FieldDisplayType.DATE.getValue().equals(fieldType)){
                // Only the first value in the set's iteration order is used, so a DATE entry must
                // carry at least one value.
                valueMap.putDate(fieldName, getDateFromValue(fieldName, values.iterator().next()));
            } else if (FieldDisplayType.USER.getValue().equals(fieldType)) {
                // getUserKeys throws on any unknown username, so one bad name stops the whole
                // conversion.
                valueMap.putUserKeys(fieldName, getUserKeys(values,sessionKey));
            } else if (FIELD_VALUE_TYPE_STRING.equals(fieldType)) {
                // A null value set is stored as null rather than as an empty array.
                valueMap.putValues(fieldName,
                   values == null ? null: values.toArray(new String[values.size()]));
            }else{
                // The type comparison is exact, so a type string that differs only in case from an
                // accepted one lands here.
                throw new InvalidInputException("flexfields", fieldType
                    + " Invalid display type. Allowed types are(String, USER, DATE).");
            }
        }

        return valueMap;
    }

    /**
     * Resolves usernames to user keys with a single lookup call. It fails with a "defaultUsers"
     * input error when nothing is found, or when the number found differs from the number asked
     * for. The keys follow the order of the returned list, not the order of the input set. A null
     * or empty set returns an empty array without calling the service.
     */
    public  UserKey[] getUserKeys(Set<String> usernames,UserSessionKey sessionKey) {
      if (usernames != null && usernames.size() != 0) {         
        UserList userList = 
            ServiceUtil.getUserService()
                 .listUsersByUsernames(
                        usernames.toArray(new String[usernames.size()]), true, sessionKey);
        // check validity of the users
        if (userList == null || userList.size() < 1) {
          // A null list or one with no rows means none of the names matched.
          throw new InvalidInputException("defaultUsers", "Invalid users");
        }
        // Example: three names given and two found: the set difference below leaves the third
        // name, which is appended to the message.
        if (userList.size() != usernames.size()) {
          // check which users are not valid
          // build a hash set of all the valid usernames
          HashSet<String> foundUsers = new HashSet<String>();
          for (Iterator iterator = userList.iterator(); iterator
              .hasNext();) {
            UserRow userRow = (UserRow) iterator.next();
            foundUsers.add(userRow.getUsername());
  
          }
          // take difference to get invalid user string
          HashSet<String> badUsers = new HashSet<String>();
          for (String username : usernames) {
            // Null or empty names count toward the size comparison above but are left out of the
            // listed names.
            if (username != null && username.length() > 0 && !foundUsers.contains(username)) {
              badUsers.add(username);
            }
          }
          
          throw new InvalidInputException("defaultUsers", "Invalid users"
              + StringUtil.join(badUsers.toArray(new String[badUsers.size()]), ","));
        }
        // The counts match at this point, so there is one key per requested name.
        UserKey[] userKeys = new UserKey[userList.size()];
        for (int i=0; i < userList.size(); i++) {
          UserRow row = (UserRow)userList.get(i);
          userKeys[i] = row.getId();
        }
        return userKeys;
      }
      return new UserKey[0];
    }

    /**
     * Parses a date value, first as a full timestamp and then as a plain date, and returns null
     * for a null value. DateFormat.parse(String) may stop before the end of the text, so a
     * timestamp without a zone offset fails the first pattern and then parses as the plain date,
     * dropping its time part. Failing both patterns, or yielding a year below 1000, raises a
     * "flexfields" input error naming the field.
     */
    public static Date getDateFromValue(String fieldName, String value) {
        if (value == null) {
            return null;
        }
        Date date = null;
        try {
            // The shared formatter keeps state during parsing, so concurrent requests must not use
            // it at the same time.
            synchronized (DATE_FORMAT) {
                date = DATE_FORMAT.parse(value);
            }
        } catch (ParseException e) {
            try {
                synchronized (DATE_ONLY_FORMAT) {
                    date = DATE_ONLY_FORMAT.parse(value);
                }
            } catch (ParseException e2) {
                // The message quotes only the plain-date pattern, even though the full timestamp
                // is also accepted.
                throw new InvalidInputException("flexfields", "Invalid value for field: "
                        + fieldName + " Date must be entered in "
                        + DATE_ONLY_FORMAT.toLocalizedPattern() + " format.");
            }
        }
        // The calendar uses the default time zone and locale, the same ones the formatters used to
        // parse.
        Calendar cal = new GregorianCalendar();
        cal.setTime(date);
        // With a four-letter year pattern a short year is taken literally, so a two-digit year
        // parses to a year below 100 and is rejected here.
        if (cal.get(Calendar.YEAR) < 1000) {
            throw new InvalidInputException("flexfields", "Invalid value for field: "
                    + fieldName + " Date must be entered in "
                    + DATE_ONLY_FORMAT.toLocalizedPattern() + " format.");
        }
        return date;
    }

    /**
     * Pseudo column names that processDateTypeFields turns into before/after filters on the
     * last-modified and submitted dates.
     */
    private class ArtifactFilterFields {
        public static final String FILTER_MODIFIED_BEFORE = "modifiedBefore";

        public static final String FILTER_MODIFIED_AFTER = "modifiedAfter";

        public static final String FILTER_SUBMITTED_BEFORE = "submittedBefore";

        public static final String FILTER_SUBMITTED_AFTER = "submittedAfter";
    }

    /**
     * Builds an AND combiner with one OR group per filter entity. Each entity adds at most one
     * condition to its group. Built-in column names are matched first, then custom fields by
     * display name through the given field list. Multiselect and user custom fields add their
     * filter straight to the outer AND combiner instead, leaving their OR group empty. Entities
     * whose type is neither "String" nor "DATE" contribute only an empty group. Unknown names are
     * collected and thrown together after the loop.
     */
    protected Filter getArtifactFilter(FieldDO[] fields,List<FilterEntity> filterEntity,
            UserSessionKey sessionKey)
            throws SfApplicationException {
        // Same text as FIELD_VALUE_TYPE_STRING; the type comparison is case-sensitive.
        final String typeString = "String";
        List<String> invalidFields = new ArrayList<String>();
        // Keyed by display name; if two fields share a name, the later one in the array replaces
        // the earlier.
        Map<String, FieldDO> fieldMemberNameMap = new HashMap<String, FieldDO>();
        for (FieldDO fieldDO : fields) {
            fieldMemberNameMap.put(fieldDO.getName(), fieldDO);
        }
        FilterAndCombiner artifactFilterAnd = new FilterAndCombiner();
        // A null or empty list returns an AND combiner with no members.
        if (filterEntity != null && filterEntity.size() > 0) {
        for(FilterEntity entity :filterEntity){
            // A fresh OR group per entity; it is added to the outer AND combiner at the end of
            // each iteration even if nothing was put into it.
            FilterOrCombiner artifactFilter = new FilterOrCombiner();
            String fieldName = entity.getColumn();
            String match = entity.getValue();
            String filterType = entity.getType();
            
            
            if (typeString.equals(filterType)) {
                // Built-in names are tested before custom fields, so a custom field whose name
                // equals a built-in column is never reached here. id, title and description use
                // substring (contains) matching; the other built-in string columns use equality.
                if ("id".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newContainsFilter(ArtifactListFilter.ID, match));

                } else if ("statusClass".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS, match));
                } else if ("status".equals(fieldName)) {
                    // Status is a field-value column; its string view is matched by equality with
                    // the given text.
                    FieldValueFilterable statusFilter = ArtifactListFilter.STATUS;
                    artifactFilter.add(StringFilter
                            .newEqualsFilter(statusFilter.getStringFilterable(), match));
                }
                else if ("autosumming".equals(fieldName)) {
                    BooleanFilterable autosummingFilter = ArtifactListFilter.AUTOSUMMING;
                    // Boolean.valueOf yields true only for "true" in any case; any other text,
                    // including null, filters for false.
                    Boolean autosumming = Boolean.valueOf(match);
                    artifactFilter.add(BooleanFilter.newEqualsFilter(autosummingFilter, autosumming));  
                }
                else if ("autoSummingPoints".equals(fieldName)) {
                    BooleanFilterable autosummingFilter = ArtifactListFilter.AUTO_SUMMING_POINTS;
                    Boolean autosumming = Boolean.valueOf(match);
                    artifactFilter.add(BooleanFilter.newEqualsFilter(autosummingFilter, autosumming));  
                }
                
                else if ("points".equals(fieldName)) {
                    // Numeric columns parse with Integer.valueOf, so non-numeric text throws
                    // NumberFormatException, which is not collected as an invalid field and leaves
                    // the method.
                    Integer points = Integer.valueOf(match);
                    artifactFilter.add(NumericFilter.newEqualFilter(ArtifactListFilter.POINTS, points));  
                }else if ("assignedToUsername".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.ASSIGNED_TO_USERNAME, match));
                } 
                else if ("assignedToFullname".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.ASSIGNED_TO_FULLNAME, match));
                } 
                else if ("submittedByUsername".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.SUBMITTED_BY_USERNAME, match));
                } 
                else if ("submittedByFullname".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(ArtifactListFilter.SUBMITTED_BY_FULLNAME, match));
                } 
                else if ("category".equals(fieldName)) {
                    FieldValueFilterable categoryFilter = ArtifactListFilter.CATEGORY;
                    artifactFilter.add(StringFilter.newEqualsFilter(categoryFilter.getStringFilterable(), match));
                } 
                
                else if ("priority".equals(fieldName)) {
                    Integer priority = Integer.valueOf(match);
                    artifactFilter.add(NumericFilter.newEqualFilter(ArtifactListFilter.PRIORITY, priority));
                }  
                else if ("remainingEffort".equals(fieldName)) {
                    Integer remainingEffort = Integer.valueOf(match);
                    artifactFilter.add(NumericFilter.newEqualFilter(ArtifactListFilter.REMAINING_EFFORT, remainingEffort));
                } 
                else if ("actualEffort".equals(fieldName)) {
                    Integer actualEffort = Integer.valueOf(match);
                    artifactFilter.add(NumericFilter.newEqualFilter(ArtifactListFilter.ACTUAL_EFFORT, actualEffort));
                } 
                else if ("estimatedEffort".equals(fieldName)) {
                    Integer estimatedEffort = Integer.valueOf(match);
                    artifactFilter.add(NumericFilter.newEqualFilter(ArtifactListFilter.ESTIMATED_EFFORT, estimatedEffort));
                }
                
                else if ("customer".equals(fieldName)) {
                    FieldValueFilterable customerFilter = ArtifactListFilter.CUSTOMER;
                    artifactFilter.add(StringFilter.newEqualsFilter(customerFilter.getStringFilterable(), match));
                }
                
                else if ("artifactGroup".equals(fieldName)) {
                    FieldValueFilterable groupFilter = ArtifactListFilter.ARTIFACT_GROUP;
                    artifactFilter.add(StringFilter.newEqualsFilter(groupFilter.getStringFilterable(), match));
                }
                
                else if ("title".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newContainsFilter(ArtifactListFilter.TITLE, match));
                } else if ("description".equals(fieldName)) {
                    artifactFilter.add(
                        StringFilter.newContainsFilter(ArtifactListFilter.DESCRIPTION, match));
                } else if ("resolvedInReleaseTitle".equals(fieldName)) {
                    // Release and planning-folder/team columns come from ArtifactDetailListFilter
                    // rather than ArtifactListFilter and are matched by equality.
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.RESOLVED_IN_RELEASE_TITLE, match));
                } else if ("reportedInReleaseTitle".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.REPORTED_IN_RELEASE_TITLE, match));
                } else if ("resolvedInReleaseId".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.RESOLVED_IN_RELEASE_ID, match));
                } else if ("reportedInReleaseId".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.REPORTED_IN_RELEASE_ID, match));
                } else if ("planningFolderId".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.PLANNING_FOLDER_ID, match));
                } else if ("teamId".equals(fieldName)) {
                    artifactFilter.add(StringFilter.newEqualsFilter(
                        ArtifactDetailListFilter.TEAM_ID, match));
                }
                else if (fieldMemberNameMap.containsKey(fieldName)) {
                    // This filter object is only used as a source of filterables, looked up by the
                    // field's member name through the FilterableCollection cast.
                    ArtifactDetailArrangedListFilter filter = new ArtifactDetailArrangedListFilter();
                    FieldDO fieldDO = fieldMemberNameMap.get(fieldName);
                    String memberName = fieldDO.getMemberName();
                    // A custom field without a member name cannot be filtered and is reported as
                    // invalid.
                    if (memberName == null) {
                      invalidFields.add(fieldName);
                    } else if (memberName.equals("multiselect")) {
                      // Multiselect values are matched by the id of the field value
                      // whose text equals the given value.
                      MultiselectFilterable multiselectFilterable =
                          ((FilterableCollection) filter).getMultiselectFilterable("multiselect");
                      String fieldValueId = null;
                      FieldValueDO[] fieldValues = fieldDO.getFieldValues();
                      // There is no break, so if several values share the text the id of the last
                      // one wins.
                      for (int j = 0; j < fieldValues.length; j++) {
                        FieldValueDO fieldValue = fieldValues[j];
                        if (fieldValue.getValue().equals(match)) {
                          fieldValueId = fieldValue.getId().getGuid();
                        }
                      }
                      // With no matching value text the name is recorded as invalid; the filter
                      // built below with a null id is never returned, because the invalid-field
                      // exception is thrown after the loop.
                      if (fieldValueId == null) {
                        invalidFields.add(fieldName);
                      }
                      Filter searchFilter =
                          ArtifactMultiselectFilter.newInFilter(multiselectFilterable,
                              new String[] { fieldValueId });
                      // Added to the outer AND combiner, not to this entity's OR group.
                      artifactFilterAnd.add(searchFilter);
                    } else if (memberName.startsWith("fv")) {// fv = field value.
                      FieldValueFilterable fieldValueFilterable =
                          ((FilterableCollection) filter).getFieldValueFilterable(memberName);
                      Filter searchFilter =
                          FieldValueFilter.newInFilter(fieldValueFilterable,
                              new String[] { match });
                      artifactFilter.add(searchFilter);
                    } else if (memberName.equals("user")) {// user is of
                                                             // multiSelect type.
                      MultiselectFilterable multiselectFilterable =
                          ((FilterableCollection) filter).getMultiselectFilterable(memberName);
                      try {
                        // A value that is a known username is replaced by that user's guid;
                        // otherwise the raw value is passed on unchanged.
                        match = ServiceUtil.getUserService().getUserKey(match, sessionKey).getGuid();
                      } catch (InvalidUsernameException e) {
                        // not a username, the value is used as given
                      }
                      Filter searchFilter =
                          ArtifactMultiselectFilter.getMultiSelectUserFieldFilter(
                        	  multiselectFilterable, new String[] { match }, fieldDO.getId());
                      // As with multiselect, the user filter joins the outer AND combiner
                      // directly.
                      artifactFilterAnd.add(searchFilter);
                    } else { // any other member is matched as a string
                      StringFilterable stringFilteragle =
                          ((FilterableCollection) filter).getStringFilterable(memberName);
                          Filter searchFilter =
                          StringFilter.newEqualsFilter(stringFilteragle, match);
                          artifactFilter.add(searchFilter);
                    }
                  } else {
                    invalidFields.add(fieldName);
                  }
             }
              else if ("DATE".equals(filterType)) {
                // Date filters go to the same OR group; bad names and unparsable dates end up in
                // invalidFields rather than being thrown here.
                processDateTypeFields(fieldName, match, artifactFilter, fieldMemberNameMap, invalidFields);
            }
            artifactFilterAnd.add(artifactFilter);
         }
         // Thrown only after every entity has been processed, so the message lists all bad names,
         // comma-separated, in the order they were met.
         if (invalidFields.size() > 0) {
           throw new InvalidInputException("filter", "Invalid fieldnames : "
                 + StringUtil.join(invalidFields.toArray(new String[invalidFields.size()]), ","));
         }      
        
            
        } 
        
       
        // Callers get the AND combiner even when it has no members.
        return artifactFilterAnd;
    }

    /**
     * Chooses a filter for one field by testing the filterable kinds in a fixed order: string,
     * field value, boolean, then numeric. The first kind that knows the field's name wins, and
     * null is returned when none does. The match value is converted for the chosen kind.
     */
    protected Filter getFilter(FilterableCollection filterables, FieldDO field, String matchValue, String filterType) throws SfApplicationException {
        Filter result = null;
        String fieldName = field.getName();
        if (filterables.isStringFilterable(fieldName)) {
            StringFilterable filterable = filterables.getStringFilterable(fieldName);
            // Same rule as getArtifactFilter: id, title and description use substring matching,
            // every other string column equality.
            boolean createContainsFilter = "title".equals(fieldName) || "description".equals(fieldName) ||  "id".equals(fieldName);
            result = (createContainsFilter) ? StringFilter.newContainsFilter(filterable, matchValue) : StringFilter.newEqualsFilter(filterable, matchValue);
        } else if (filterables.isFieldValueFilterable(fieldName)) {
            FieldValueFilterable filterable = filterables.getFieldValueFilterable(fieldName);
            result = FieldValueFilter.newEqualsFilter(filterable, matchValue);
        } else if (filterables.isBooleanFilterable(fieldName)) {
            BooleanFilterable filterable = filterables.getBooleanFilterable(fieldName);
            // Any text other than "true" in some case becomes false.
            Boolean matchBoolean = Boolean.valueOf(matchValue);
            result = BooleanFilter.newEqualsFilter(filterable, matchBoolean);
        } else if (filterables.isNumericFilterable(fieldName)) {
            NumericFilterable filterable = filterables.getNumericFilterable(fieldName);
            // Non-numeric text throws NumberFormatException out of this method.
            Integer matchInteger = Integer.valueOf(matchValue);
            result = NumericFilter.newEqualFilter(filterable, matchInteger);
        }
        if (result == null && field != null) {
            field.getMemberName();
        }
        return result;
    }

    /**
     * Adds one date condition to the entity's OR group. The four pseudo names from
     * ArtifactFilterFields become before/after filters; lastModifiedDate and submittedDate become
     * on-date filters. Custom fields whose member name starts with "d" also get an on-date filter.
     * A parse failure is turned into an invalid-field entry, so the caller reports it alongside
     * any other bad names.
     */
    private void processDateTypeFields(String fieldName, String match, FilterOrCombiner artifactFilter, Map<String, FieldDO> fieldMemberNameMap, List<String> invalidFields) 
            throws SfApplicationException {
        try {
            // Each branch parses with getDateFromValue, which accepts a full timestamp or a plain
            // date; a null match yields a null date.
            if (ArtifactFilterFields.FILTER_MODIFIED_BEFORE.equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newBeforeFilter(ArtifactListFilter.LAST_MODIFIED_DATE,
                    filterDate));
            } else if (ArtifactFilterFields.FILTER_MODIFIED_AFTER.equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newAfterFilter(ArtifactListFilter.LAST_MODIFIED_DATE,
                    filterDate));
            } else if (ArtifactFilterFields.FILTER_SUBMITTED_BEFORE.equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newBeforeFilter(ArtifactListFilter.SUBMITTED_DATE,
                    filterDate));
            } else if (ArtifactFilterFields.FILTER_SUBMITTED_AFTER.equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newAfterFilter(ArtifactListFilter.SUBMITTED_DATE,
                    filterDate));
            } else if ("lastModifiedDate".equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newOnFilter(ArtifactListFilter.LAST_MODIFIED_DATE,
                    filterDate));
            } else if ("submittedDate".equals(fieldName)) {
                Date filterDate = getDateFromValue(fieldName, match);
                artifactFilter.add(DateFilter.newOnFilter(ArtifactListFilter.SUBMITTED_DATE,
                    filterDate));
            } else if (fieldMemberNameMap.containsKey(fieldName)) {
                ArtifactDetailArrangedListFilter filter = new ArtifactDetailArrangedListFilter();
                FieldDO fieldDO = fieldMemberNameMap.get(fieldName);
                String memberName = fieldDO.getMemberName();
                // A custom field without a member name is reported as invalid.
                if (memberName == null) {
                  invalidFields.add(fieldName);
                } else  if (memberName.startsWith("d")) {//d=date.
                  DateFilterable dateFilterable =
                      ((FilterableCollection) filter).getDateFilterable(memberName);
                  Date filterDate = null;
                    filterDate = getDateFromValue(fieldName, match);
                  Filter searchFilter = DateFilter.newOnFilter(dateFilterable, filterDate);
                  artifactFilter.add(searchFilter);
                }
              } else {
                invalidFields.add(fieldName);
              }

        } catch (InvalidInputException e) {
            // The parser's own message is dropped; only the field name reaches the combined error.
            invalidFields.add(fieldName);
        }
    }

    /**
     * Builds a sorter from sort entities, or returns null when there are none. Eight built-in
     * columns are accepted, plus any custom field whose display name is in the given field list.
     * Unknown names are collected and thrown together. A LinkedHashMap keeps the first position of
     * each column while a repeat overwrites its direction. Example: title ascending, priority
     * descending, title descending gives comparators for title descending and then priority
     * descending.
     */
    protected DataListSorter getDataListSorter(FieldDO[] fields, List<SortEntity> sort) {
      if (sort == null || sort.isEmpty()) {
        return null;
      } else {      
        DataListSorter sorter = new DataListSorter();
        List<String> invalidFields = new ArrayList<String>();
    
        Map<String, FieldDO> fieldMemberNameMap = new HashMap<String, FieldDO>();
        // Only the display names are used here; the FieldDO values are not read.
        for (FieldDO fieldDO : fields) {
          fieldMemberNameMap.put(fieldDO.getName(), fieldDO);
        }
    
        // Insertion order decides the comparator order below; a duplicate column keeps its first
        // position.
        LinkedHashMap<String, DataListSortOrder> columnSortOrderMap =
            new LinkedHashMap<String, DataListSortOrder>();
    
        for (SortEntity sortEntity : sort) {
        	String columnName = sortEntity.getColumn();
          boolean order = sortEntity.getIsAscending();
          if ("id".equals(columnName)) {
            columnSortOrderMap.put("id", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("title".equals(columnName)) {
            columnSortOrderMap.put("title", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("description".equals(columnName)) {
            columnSortOrderMap.put("description", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("priority".equals(columnName)) {
            columnSortOrderMap.put("priority", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("lastModifiedDate".equals(columnName)) {
            columnSortOrderMap.put("lastModifiedDate", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("submittedDate".equals(columnName)) {
            columnSortOrderMap.put("submittedDate", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("submittedByUsername".equals(columnName)) {
            columnSortOrderMap.put("submittedByUsername", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          }else if ("submittedByFullname".equals(columnName)) {
            columnSortOrderMap.put("submittedByFullname", order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          } else if (fieldMemberNameMap.containsKey(columnName)) {
            columnSortOrderMap.put(columnName, order ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
          } else {
            invalidFields.add(columnName);
          }
        }
          // All bad names are reported together, comma-separated, before any comparator is added.
          if (!invalidFields.isEmpty()) {
            throw new InvalidInputException("sort", "Invalid sort fieldnames: "
                  + StringUtil.join(invalidFields.toArray(new String[invalidFields.size()]), ","));
          }

        // Comparators are added in the map's insertion order.
        Iterator<Map.Entry<String, DataListSortOrder>> iter =
            columnSortOrderMap.entrySet().iterator();
        while (iter.hasNext()) {
          Map.Entry<String, DataListSortOrder> entry = iter.next();
          sorter.addComparator(new ColumnComparator(entry.getKey(), entry.getValue()));
        }
        return sorter;
      }
    }
    
    /**
     * Restricts artifacts to a planning folder, optionally including all folders beneath it, and
     * optionally to a list of teams. The planning folder's data is fetched first, so an unknown
     * folder id fails before any filter is built. Only a "teamId" column is acted on; any other
     * column or value in the entity is ignored.
     */
    protected Filter getArtifactFilter(FilterEntity filterEntities, UserSessionKey sessionKey, boolean recursive, String planningFolderId) throws NoSuchObjectException, SearchQuerySyntaxException, RBACPermissionDeniedException {
        FolderDO folderData = coreService.getFolderData(new PlanningFolderKey(planningFolderId), sessionKey);
        FilterAndCombiner combiner = new FilterAndCombiner();
        String filterName = filterEntities.getColumn();
        String filterValue = filterEntities.getValue();
        
        //Filter by Planning Folder
        if (recursive) {
        	// The list of planning folders under this folder's path is used only for the ids of
        	// its rows.
        	PlanningFolderList childPlanningFoldersList = 
        			ServiceUtil.getPlanningFolderService().getPlanningFolderList(folderData.getPath(),
        			null, true, true, false, sessionKey);
            
            int idsIndex = 0;
            // One slot more than the row count, so the given folder itself fits in the last place.
            // Example: two child folders give three ids: both children, then the given folder.
            String[] ids = new String[childPlanningFoldersList.getRowCount() + 1];

            for (Iterator it = childPlanningFoldersList.iterator(); it.hasNext(); ) {
                PlanningFolderRow pfRow = (PlanningFolderRow)it.next();
                ids[idsIndex++] = pfRow.getId().getGuid();
            }
            // The given folder is included so its own artifacts are matched along with those of
            // the folders beneath it.
            ids[idsIndex++] = planningFolderId;

            combiner.add(StringFilter.newInFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, ids));
        } else {
            // Without recursion only artifacts directly in the given folder match.
            combiner.add(StringFilter.newEqualsFilter(ArtifactDetailListFilter.PLANNING_FOLDER_ID, planningFolderId));
        }
        
        //Filter by Team ID
        if ("teamId".equals(filterName) && !StringUtil.isEmpty(filterValue)) {
            // Every id is checked to be a team before the filter is added; the first id that is
            // not one throws NoSuchObjectException.
            validateTeamIds(filterValue.split(","), sessionKey);
            combiner.add(StringFilter.newInFilter(ArtifactDetailListFilter.TEAM_ID, filterValue.split(",")));
        }
        
        return combiner;
    }

    /*
     * Ensures that every given id refers to a team.
     */
    private void validateTeamIds(String[] teamIds, UserSessionKey sessionKey) throws NoSuchObjectException {
        // Compares type names rather than type objects, and stops at the first id that resolves to
        // something other than a team.
        for (String teamId: teamIds) {
            ObjectKey objectKey = coreService.getObjectKey(teamId, sessionKey);
            if (!objectKey.getObjectType().getObjectTypeName().equals(TeamType.getType().getObjectTypeName())) {
                throw new NoSuchObjectException(teamId);
            }
        }

    }
}
