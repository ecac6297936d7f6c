package com.jalvinex.sf.client.util;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.relationship.service.RelationshipService;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.client.apps.sfmain.ImportResultData;
import com.jalvinex.sf.client.apps.tracker.ImportArtifactsAction;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.client.apps.tracker.TrackerFieldsUtil;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.ArtifactField;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseRow;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderList;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipList;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningAppFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.poi.openxml4j.exceptions.InvalidFormatException;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * Abstract class to be extended when importing data from import file into trackers
 * 
 */
public abstract class ImportDataHandler {

    private static final Logger smLogger = Logger.getLogger(ImportDataHandler.class);

    private static final String AUTO_SUMMING_TRUE = "Artifact.autosumming.export.value.true";

    private static final String AUTO_SUMMING_FALSE = "Artifact.autosumming.export.value.false";

    private static final String NOBODY_TEXT = "common.nobody.text";

    /**
     * Caches permission results per handler instance, keyed by tracker and operation category.
     * Each permission is then checked once per import, not once per row.
     */
    private Map<String, Boolean> permissionsMap = new HashMap<String, Boolean>();

    /**
     * These are static and shared by all handlers. populateMap fills them only while they are
     * empty, so they are built once per JVM.
     */
    private static Map<String, Boolean> booleanMap = new HashMap<String, Boolean>();

    private static List<String> noneUserLocaleList = new ArrayList<String>();

    private static List<String> idLocaleList = new ArrayList<String>();

    private List<ImportResultData> resultList;

    public Map<String, Boolean> getBooleanMap() {
        return booleanMap;
    }

    public List<String> getNoneUserLocaleList() {
        return noneUserLocaleList;
    }

    /**
     * @return the idLocaleList
     */
    public List<String> getIdLocaleList() {
        return idLocaleList;
    }

    public List<ImportResultData> getResultList() {
        return resultList;
    }

    public void setResultList(List<ImportResultData> list) {
        resultList = list;
    }

    /**
     * Put string error into a map object. If error with same index exists, add new error on the top
     * 
     * @param index index key of error map
     * @param errorMessage Error message
     * @param errorMap error map
     * @param e exception associated with error, if any
     */
    protected void putError(int index, String errorMessage, Map<Integer, String> errorMap,
            Exception e) {
        // Errors for the same row are joined, with the earlier message first. For example, "A"
        // then "B" gives "A. <br/>B".
        String error = errorMap.get(index);
        if (!StringUtil.isEmpty(error)) {
            errorMessage = error + ". <br/>" + errorMessage;
        }
        errorMap.put(index, errorMessage);
        // The exception is logged only when one is given, and only at debug level (see
        // logException).
        if (e != null) {
            logException(errorMessage + " for row " + index, e);
        }
    }

    /**
     * Logs exception if debugging enabled
     * 
     * @param msg error message
     * @param e exception
     */
    protected void logException(String msg, Exception e) {
        // Log exception only if logging is in debug mode
        if (smLogger.isDebugEnabled()) {
            smLogger.error(msg, e);
        }
    }

    /**
     * Method to get the localized string from bundle
     * 
     * @param request HttpServletRequest
     * @param key property key
     * @param args arguments, if any
     * @return localized string
     */
    protected String getLocalizedString(HttpServletRequest request, String key, Object[] args) {
        return MessageUtil.renderString(request, "tracker", key, args);
    }

    /**
     * Populates the action errors for any validation issues in import columns
     * 
     * @param actionErrors ActionError object
     * @param importFormFile file object
     * @param request HttpServletRequest
     * @param placeHolderMap placeholder map
     * @param sessionKey UserSessionKey
     * @throws IOException
     * @throws InvalidFormatException exception
     */
    public abstract void validateData(ActionErrors actionErrors, final FormFile importFormFile,
            HttpServletRequest request, final Map<String, String> placeHolderMap,
            UserSessionKey sessionKey) throws IOException, InvalidFormatException;

    /**
     * Parses import file and create or updates artifacts for each row in file
     * 
     * @param actionErrors ActionError object
     * @param importFormFile file object
     * @param trackerKey TrackerKey
     * @param request HttpServletRequest
     * @param comment comment
     * @param errorMap map for audit transaction details
     * @param fileColumnList list of all columns in import file
     * @param flexFieldMap map for custom fields
     * @param placeHolderMap placeholder map
     * @param massUpdateProgress progress status of mass update
     * @param sessionKey UserSessionKey
     * @return integer value signifying number of imported artifacts
     * @throws IOException, InvalidFormatException exception
     */
    public abstract int importDataFromFile(ActionErrors actionErrors, final FormFile importFormFile,
            final TrackerKey trackerKey, HttpServletRequest request, String comment,
            Map<Integer, String> errorMap, List<String> fileColumnList,
            Map<String, FieldDO> flexFieldMap, Map<String, String> placeHolderMap,
            MassUpdateProgress massUpdateProgress, UserSessionKey sessionKey) throws IOException,
            InvalidFormatException;

    /**
     * Parses the import file column "columnName" and its corresponding "value" into respective
     * fields of the ArtifactDO object.
     * 
     * @param index integer value for the row number, out of artifacts to be import or updated
     * @param columnName column name of import file
     * @param value corresponding column value
     * @param artifactDO ArtifactDO object
     * @param flexFieldMap map for custom fields
     * @param errorMap map for audit transaction details
     * @param teamMap map of team names and team keys
     * @param planningFolderMap map of planning folder names and planning folder keys
     * @param releaseMap map of the release names and release keys
     * @param request HttpServletRequest
     * @param userSessionKey UserSessionKey object
     */
    public void parseDataToBean(int index, String columnName, String value, ArtifactDO artifactDO,
            Map<String, FieldDO> flexFieldMap, Map<Integer, String> errorMap,
            Map<String, String> teamMap, Map<String, String> planningFolderMap,
            Map<String, String> releaseMap, HttpServletRequest request, UserSessionKey userSessionKey) {
        try {
            UserService userService = ServiceUtil.getUserService();
            CoreService coreService = ServiceUtil.getCoreService();
            ArtifactField fieldImportAbstractImpl = ArtifactField.getInstance(columnName,
                    booleanMap, teamMap, planningFolderMap, releaseMap,
                    noneUserLocaleList, userService, coreService, userSessionKey);
            // Standard columns are resolved by ArtifactField first. Flex fields are tried only
            // when it returns null, and anything else is reported as an invalid column.
            if (fieldImportAbstractImpl != null) {
                fieldImportAbstractImpl.setValue(artifactDO, value, null);
            } else if (flexFieldMap.containsKey(columnName)) {
                // custom flex fields
                setFlexFieldValues(flexFieldMap.get(columnName), artifactDO, value, userService,
                        userSessionKey, request, false);
            } else {
                putError(index, getLocalizedString(request, "import.artifacts.result.invalidValue",
                        new String[] { columnName, "" }), errorMap, null);
            }
        } catch (Exception e) {
            String dateMessage = "";
            // Adds the date hint only for ParseException on a flex field whose member name is "d"
            // plus one or two digits, such as "d1" or "d12". matches() must cover the whole name,
            // so "d123" or "date" do not qualify.
            if (e instanceof ParseException
                    && !StringUtil.isEmpty(flexFieldMap.get(columnName).getMemberName())
                    && flexFieldMap.get(columnName).getMemberName().matches("[d]([0-9]{1,2})")) {
                dateMessage = " Date pattern unmatched with your profile settings.";
            }
            putError(index, getLocalizedString(request, "import.artifacts.result.invalidValue",
                    new String[] { columnName, e.getMessage() + dateMessage }), errorMap, e);
        }
    }

    /**
     * Sets the custom field values
     * 
     * @param field field DO object
     * @param artifact artifactDO object
     * @param value value corresponding to the column name
     * @param userService UserService handle
     * @param sessionKey UserSessionKey object
     * @param request HttpServletRequest
     * @param isDefaultUser boolean value to signify whether the user field were set to default
     * @throws InvalidUsernameException
     * @throws ParseException
     */
    private void setFlexFieldValues(FieldDO field, ArtifactDO artifact, String value,
            UserService userService, UserSessionKey sessionKey, HttpServletRequest request,
            boolean isDefaultUser) throws InvalidUsernameException, ParseException {
        ValueMap flexFieldMap = artifact.getFlexFields();
        // Empty values and fields without a member name are skipped, so the flex field keeps
        // whatever it held before.
        if (!StringUtil.isEmpty(field.getMemberName()) && !StringUtil.isEmpty(value)) {
            // The member name prefix picks the value type. The checks run in this order, and the
            // first match wins.
            if (field.getMemberName().startsWith("fv")) {
                // Single select (Dropdown fields)
                flexFieldMap.put(field.getName(), value);
            } else if (field.getMemberName().startsWith("text")) {
                // Text field
                flexFieldMap.put(field.getName(), value);
            } else if (field.getMemberName().startsWith("user")) {
                // User field
                String[] userArray = value.split(",");
                List<UserKey> userIds = new ArrayList<UserKey>();
                // When the default is being applied, the values are user guids built by
                // setDefaultValue. Otherwise they are full names typed in the file, and each is
                // looked up. An unknown name throws, which fails the whole field.
                if (!isDefaultUser) {

                    for (String fullName : userArray) {
                        userIds.add(userService.getUserDataForFullname(fullName,
                                new UserSessionKey[] { sessionKey }).key());
                    }
                    flexFieldMap.put(field.getName(), userIds
                            .toArray(new UserKey[userIds.size()]));
                } else {
                    for (String userId : userArray) {
                        userIds.add(new UserKey(userId));
                    }
                    flexFieldMap.put(field.getName(), userIds
                            .toArray(new UserKey[userIds.size()]));
                }
            } else if (field.getMemberName().startsWith("multiselect")) {
                // Trailing empty strings are dropped by split, so "a,b," gives ["a", "b"].
                flexFieldMap.put(field.getName(), value.split(","));
            } else if (field.getMemberName().matches("[d]([0-9]{1,2})")) {
                // Date field
                String datePattern = DateUtil.getDatePattern(request, ServiceUtil
                        .getAuthenticationService().getCurrentUserData(new UserSessionKey[] { sessionKey }));
                // The pattern comes from the current user's profile, so file dates must be written
                // in that user's format. A new formatter is built per call.
                SimpleDateFormat formatter = new SimpleDateFormat(datePattern);
                flexFieldMap.put(field.getName(), formatter.parse(value));
            }
        }
    }

    /**
     * Creates or updates artifact with the details provided from the import file
     * 
     * @param index index of artifact row details in import file
     * @param artifact ArtifactDO object
     * @param comment comment
     * @param trackerKey TrackerKey object
     * @param associatedArtfId Associated artifact id
     * @param trackerService TrackerService handle
     * @param errorMap map for audit transaction details
     * @param placeHolderMap placeholder map
     * @param request HttpServletRequest object
     * @param userSessionKey UserSessionKey object
     * @return ArtifactDo object
     */
    public ArtifactDO createOrUpdateArtifact(int index, ArtifactDO artifact, String comment,
            TrackerKey trackerKey, String associatedArtfId, TrackerService trackerService,
            Map<Integer, String> errorMap, Map<String, String> placeHolderMap,
            HttpServletRequest request, UserSessionKey userSessionKey) {
        CoreService coreService = ServiceUtil.getCoreService();
        try {
            // A null id means the row creates a new artifact. Any id means the row updates the
            // existing artifact with that id.
            if (artifact.getId() == null) {
                // create new artifact
                artifact = trackerService.createArtifact(trackerKey, artifact.getPlanningFolderId(),
                        artifact.getTeamId(), artifact.getTitle(), artifact.getDescription(),
                        artifact.getGroup(), artifact.getCategory(), artifact.getStatus(),
                        artifact.getCustomer(), artifact.getPriority(), artifact
                                .getEstimatedEffort(), artifact.getRemainingEffort(), artifact
                                .getAutosumming(), artifact.getPoints(), artifact
                                .getAutoSummingPoints(), artifact.getAssignedTo(), artifact
                                .getReleaseId(), artifact.getFlexFields(), null, null, false,
                        false, true, new UserSessionKey[] { userSessionKey });
                if (!StringUtil.isEmpty(comment)) {
                    try {
                    AuditingService auditingService = ServiceUtil.getAuditingService();
                    String artfId = artifact.getId().getGuid();
                    // Tries at most 3 times, one second apart, so this waits about 3 seconds at
                    // most. The comment is added next even if no audit transaction has appeared by
                    // then.
                    for (int i = 0; i < 3
                            && auditingService.getTotalAuditTransactionCount(artfId,
                                    new UserSessionKey[] { userSessionKey }) < 1; i++) {
                        // Wait until the creation has been audited before adding the comment
                        Thread.sleep(1000);

                    }
                    // This runs only for newly created artifacts. On update the comment goes to
                    // setArtifactData instead.
                    trackerService.setArtifactCommentAndAttachments(artifact.key(), comment, null,
                            new UserSessionKey[] { userSessionKey });
                    } catch (Exception e) {
                        // The artifact exists, so a comment failure does not fail the row
                        logException("Error while adding the comment for artifact : "
                                + artifact.getId().getGuid(), e);
                    }
                }
            } else {
                // set path and update existing artifact
                artifact.setPath(coreService.getItemPath(new ArtifactKey(artifact.getId()),
                        new UserSessionKey[] { userSessionKey }));
                trackerService.setArtifactData(artifact, comment, null, false, false, true,
                        new UserSessionKey[] { userSessionKey });
            }
            return artifact;
        } catch (Exception e) {
            // create/update failed
            if (artifact.getId() == null) {
                putError(index, getLocalizedString(request,
                        "import.artifacts.result.createArtifactFailed",
                        new String[] { e.getMessage() }), errorMap, e);
            } else {
                putError(index, getLocalizedString(request,
                        "import.artifacts.result.updateArtifactFailed",
                        new String[] { artifact.getId().getGuid(), e.getMessage() }), errorMap, e);
            }
            // A null return means create or update failed. The reason has already been put into
            // errorMap under this row index.
            return null;
        }
    }

    /**
     * Maps a placeholder from the file to a real id. If there is no mapping, or it is empty, the
     * value is returned as given.
     */
    public String getValueFromPlaceHolder(Map<String, String> placeHolderMap, String value) {
        String placeHolderValue = placeHolderMap.get(value);
        if (!StringUtil.isEmpty(placeHolderValue)) {
            return placeHolderValue;
        }
        return value;
    }

    /**
     * add result details for display
     * 
     * @param resultMap
     * @param row
     * @param result
     * @param details
     */
    protected void addResultData(Map resultMap, String row, String result, String details) {
        ImportResultData importResultData = new ImportResultData();
        importResultData.setRow(row);
        importResultData.setResult(result);
        importResultData.setDetails(details);
        // The row must be an integer string, or parseInt throws NumberFormatException. A second
        // result for the same row replaces the first.
        resultMap.put(Integer.parseInt(row), importResultData);
    }

    /**
     * Validates the presence of necessary column names in import file
     * 
     * @param actionErrors ActionError object
     * @param fileColumns list of columns in import file
     * @param requiredFields list of required columns in import file
     * @throws Exception exception
     */
    protected void validateRequiredColumnNames(ActionErrors actionErrors, List<String> fileColumns,
            List<String> requiredFields) throws Exception {
        for (String column : requiredFields) {
            if (!fileColumns.contains(column)) {
                // Stops at the first missing required column, so only one error is added even if
                // several columns are missing. The bare Exception serves only to abort the caller.
                actionErrors.add("file", new ActionError("errors.required.field", column));
                throw new Exception();
            }
        }
    }

    /**
     * Retrieves the status field value
     * 
     * @param request HttpServletRequest object
     * @param artfTrackerKey TrackerKey object
     * @param userSessionKey UserSessionKey object
     * @return the status field value
     * @throws Exception exception
     */
    protected String getStatusFieldValue(HttpServletRequest request, TrackerKey artfTrackerKey,
            UserSessionKey userSessionKey) throws Exception {
        String defaultStatusValue = null;
        // retrieve all  status  fields
        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO statusFieldDO = fieldService.getFieldData(artfTrackerKey,
                "status", new UserSessionKey[] { userSessionKey });

        // list user roles
        RBACService rbacApi = ServiceUtil.getRBACService();
        String userName = SessionManager.getUserName(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        RoleList userRoleList = rbacApi.listRolesByUser(userName, projectPath, false, false,
                new UserSessionKey[] { userSessionKey });

        // group roles
        GroupList userGroupResult = null;
        try {
            // Roles held through the user's groups are added to the user's own roles. The same
            // role may then appear more than once in userRoleList.
            userGroupResult = ServiceUtil.getGroupService().getUserGroups(userName,
                    new UserSessionKey[] { userSessionKey });
            Iterator iter = userGroupResult.iterator();

            while (iter.hasNext()) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                RoleList groupRoleList = rbacApi.listRolesByGroup(userGroupRow.getId(),
                        projectPath, new UserSessionKey[] { userSessionKey });
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        // add user and group roles to set variable
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int i = 0; i < userRoleList.size(); i++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(i);
            userRoles[i] = roleRow.getId();
        }

        // List all the allowed transitions from status value = New
        List<TransitionData> transitionList = fieldService.listAllowedTransitions(
                statusFieldDO.getId(), TransitionConstants.WILDCARD_VALUE_NEW, userRoles, true,
                new UserSessionKey[] { userSessionKey });

        List<String> getStatusFieldValues = new ArrayList<String>();

        for (int i = 0; i < transitionList.size(); i++) {
            TransitionData transitionRow = transitionList.get(i);
            getStatusFieldValues.add(transitionRow.getToValueName());
        }

        // Checks if the status field has value defined as default
        if (!getStatusFieldValues.isEmpty()) {
            FieldValueDO[] statusFieldValues = statusFieldDO.getFieldValues();
            // The loop does not break, so if more than one allowed value is marked default, the
            // last one wins.
            for (FieldValueDO statusFieldValue : statusFieldValues) {
                if (getStatusFieldValues.contains(statusFieldValue.getValue())) {
                    if (statusFieldValue.getIsDefault()) {
                        defaultStatusValue = statusFieldValue.getValue();
                    }
                }
            }
            // takes the first status field value, if default not present 
            if (defaultStatusValue == null) {
                // Without an allowed default, the first allowed target status is used, in the
                // order listListAllowedTransitions returns.
                defaultStatusValue = getStatusFieldValues.get(0);
            }
        }

        return defaultStatusValue;
    }

    /**
     * Retrieves a list of required fields that are missing from import file and have status
     * transition dependency
     * 
     * @param targetStatus target value of the status
     * @param fileColumns list of columns in the import file
     * @param artfTrackerKey TrackerKey object
     * @param sessionKey UserSessionKey obj ect
     * @return Set of required field objects
     * @throws NoSuchObjectException
     */
    protected Set<FieldDO> getMissingRequiredFields(String targetStatus, List<String> fileColumns,
            TrackerKey artfTrackerKey, UserSessionKey sessionKey) throws NoSuchObjectException {
        // Retrieves all the fields
        FieldDO[] fields = ServiceUtil.getFieldService().getAllFields(artfTrackerKey,
                new UserSessionKey[] { sessionKey });

        // Fetches the list of required fields for status
        FieldValueKey newValue = TransitionConstants.WILDCARD_VALUE_NEW;
        FieldDO statusField = ServiceUtil.getFieldService().getFieldData(artfTrackerKey,
                "status", new UserSessionKey[] { sessionKey });
        FieldKey statusFieldKey = statusField.key();
        // The transition lookup needs the status value id, not its display name. An unknown name
        // is passed on unchanged.
        targetStatus = getStatusValueId(artfTrackerKey, targetStatus, sessionKey);
        String[] requiredFieldIds = ServiceUtil.getFieldService()
                .listRequiredFieldIdsForTransition(statusFieldKey, newValue, targetStatus,
                        new UserSessionKey[] { sessionKey });
        List<String> requiredFieldNames = new ArrayList<String>();
        for (String requiredFieldId : requiredFieldIds) {
            for (FieldDO field : fields) {
                if (requiredFieldId.equals(field.getId().getGuid())) {
                    requiredFieldNames.add(field.getName());
                }
            }
        }

        // Fetches the list of all required fields
        Set<FieldDO> csvFields = new HashSet<FieldDO>();
        for (FieldDO field : fields) {
            // Every required field that is not a date is included, whether or not the file has a
            // column for it.
            if (field.getIsRequired() && !FieldDisplayType.DATE.equals(field.getFieldDisplayType())) {
                csvFields.add(field);
            }
        }

        // Adds field DO of the status field dependent required field from the columns list 
        for (String requiredFieldName : requiredFieldNames) {
            boolean isDefaultValueRequired = true;
            for (String fileColumn : fileColumns) {
                if (fileColumn.equalsIgnoreCase(requiredFieldName)) {
                    isDefaultValueRequired = false;
                }
            }
            if (isDefaultValueRequired) {
                for (FieldDO field : fields) {
                    if (field.getName().equals(requiredFieldName)) {
                        csvFields.add(field);
                        // Stops at the first field with that name.
                        break;
                    }
                }
            }
        }
        return csvFields;
    }

    /**
     * Retrieves the default value of a field
     * 
     * @param fieldValues array of FieldValueDO
     * @return the default value of the field
     */
    protected String getDefaultValue(FieldValueDO[] fieldValues) {
        String defaultValue = null;
        // The loop does not break, so the last value marked default is returned. Returns null when
        // none is marked.
        for (FieldValueDO fieldValue : fieldValues) {
            if (fieldValue.getIsDefault()) {
                defaultValue = fieldValue.getValue();
            }
        }
        return defaultValue;
    }

    /**
     * Sets the default value for the field name on artifact objects
     * 
     * @param fieldDO FieldDO object
     * @param artifactDO ArtifactDO object
     * @param defaultStatus status field value
     * @param userSessionKey UserSessionKey object
     * @param request HttpServletRequest object
     */
    protected void setDefaultValue(FieldDO fieldDO, ArtifactDO artifactDO, String defaultStatus,
            UserSessionKey userSessionKey, HttpServletRequest request) {
        UserService userService = ServiceUtil.getUserService();
        String defaultValue = null;
        try {
            if (fieldDO.getName().equals("priority")) {

                defaultValue = this.getDefaultValue(fieldDO.getFieldValues());
                // If priority has no default, "0" is used. A non-numeric default makes parseInt
                // throw, which is logged and ignored below.
                if (defaultValue == null) {
                    defaultValue = "0";
                }
                artifactDO.setPriority(Integer.parseInt(defaultValue));
            } else if (fieldDO.getName().equals("category")) {

                defaultValue = this.getDefaultValue(fieldDO.getFieldValues());
                artifactDO.setCategory(defaultValue);
            } else if (fieldDO.getName().equals("customer")) {

                defaultValue = this.getDefaultValue(fieldDO.getFieldValues());
                artifactDO.setCustomer(defaultValue);
            } else if (fieldDO.getName().equals("group")) {

                defaultValue = this.getDefaultValue(fieldDO.getFieldValues());
                artifactDO.setGroup(defaultValue);
            } else if (fieldDO.getName().equals("status")) {

                // Status uses the value chosen by getStatusFieldValue, which may be null.
                artifactDO.setStatus(defaultStatus);
            } else if (FieldDisplayType.TEXT.equals(fieldDO.getFieldDisplayType())
                    && !StringUtil.isEmpty(fieldDO.getMemberName())) {

                defaultValue = fieldDO.getDefaultTextValue();
                setFlexFieldValues(fieldDO, artifactDO, defaultValue, userService, userSessionKey,
                        request, false);
            } else if (FieldDisplayType.DROPDOWN.equals(fieldDO.getFieldDisplayType())
                    && !StringUtil.isEmpty(fieldDO.getMemberName())) {

                defaultValue = this.getDefaultValue(fieldDO.getFieldValues());
                setFlexFieldValues(fieldDO, artifactDO, defaultValue, userService, userSessionKey,
                        request, false);
            } else if (FieldDisplayType.MULTISELECT.equals(fieldDO.getFieldDisplayType())) {

                FieldValueDO[] values = fieldDO.getFieldValues();
                List<String> defaultValues = new ArrayList<String>();
                for (FieldValueDO value : values) {
                    if (value.getIsDefault()) {
                        defaultValues.add(value.getValue());
                    }
                }
                if (!defaultValues.isEmpty()) {
                    // Builds a comma list with a trailing comma, such as "a,b,". The split in
                    // setFlexFieldValues drops the trailing empty part. With no defaults the value
                    // stays null and the field is left unset.
                    StringBuilder defaultMultiSelect = new StringBuilder();
                    for (String value : defaultValues) {
                        defaultMultiSelect.append(value);
                        defaultMultiSelect.append(",");
                    }
                    defaultValue = defaultMultiSelect.toString();
                }
                setFlexFieldValues(fieldDO, artifactDO, defaultValue, userService, userSessionKey,
                        request, false);
            } else if (FieldDisplayType.USER.equals(fieldDO.getFieldDisplayType())) {

                UserKey[] userKeys = fieldDO.getDefaultUserKeys();
                StringBuilder defaultUsers = new StringBuilder();
                // With no default users the value is "", so setFlexFieldValues leaves the field
                // unset.
                if (userKeys.length != 0) {
                    for (UserKey userKey : userKeys) {
                        defaultUsers.append(userKey.getGuid());
                        defaultUsers.append(",");
                    }

                }
                defaultValue = defaultUsers.toString();
                // Passes true so the guids are used as keys directly instead of being looked up as
                // full names.
                setFlexFieldValues(fieldDO, artifactDO, defaultValue, userService, userSessionKey,
                        request, true);
            }
        } catch (Exception e) {
            // Ignores incompatible field
            logException("Invalid field value for the field  " + fieldDO.getName(), e);
        }
    }

    /**
     * Retrieves the key of the status field value
     * 
     * @param artfTrackerKey TrackerKey object
     * @param targetStatus status value to be captured
     * @param sessionKey UserSessionKey object
     * @return id of the matching status field value, or the given status if none matches
     * @throws NoSuchObjectException
     */
    protected String getStatusValueId(TrackerKey artfTrackerKey, String targetStatus,
            UserSessionKey sessionKey) throws NoSuchObjectException {
        FieldDO statusField = ServiceUtil.getFieldService().getFieldData(artfTrackerKey,
                "status", new UserSessionKey[] { sessionKey });
        FieldValueDO[] targetStatusFieldValues = statusField.getFieldValues();
        for (FieldValueDO targetStatusFieldValue : targetStatusFieldValues) {
            // The loop does not break. If several values share the name, the id of the last one is
            // returned.
            if (targetStatusFieldValue.getValue().equals(targetStatus)) {
                targetStatus = targetStatusFieldValue.getId().toString();
            }
        }
        return targetStatus;
    }

    /**
     * Creates dependencies between artifact and parent/children/associations provided
     * 
     * @param index integer value for the row details
     * @param artifact ArtifactDO object with details
     * @param addParent boolean value signifying parent dependency
     * @param parent parent artifact id
     * @param addChildren boolean value signifying children dependencies
     * @param children children artifact ids
     * @param addAssociation boolean value signifying association dependencies
     * @param associateIds associated artifact ids
     * @param trackerService TrackerService handle
     * @param placeHolderMap placeholder details
     * @param errorMap map for audit transaction details
     * @param request HttpServletRequest object
     * @param userSessionkey UserSessionkey object
     * @return the list of dependency artifacts created
     */
    protected String addDependencies(int index, ArtifactDO artifact, boolean addParent,
            String parent, boolean addChildren, String children, boolean addAssociation,
            String associateIds, TrackerService trackerService, Map<String, String> placeHolderMap,
            Map<Integer, String> errorMap, HttpServletRequest request, UserSessionKey userSessionkey) {
        String contextPath = request.getContextPath();
        // The link text is this artifact's id. Later calls need artifact to be non-null here.
        String artfLink = UiUtil.generateAnchorTagLink(artifact.getId().getGuid(), contextPath);
        StringBuilder result = new StringBuilder();

        if (addParent) {
            // add parent dependency
            String parentId = addParentDependency(index, parent, artifact, trackerService,
                    errorMap, request, userSessionkey);
            if (parentId != null) {
                result.append("<br/>").append(
                        getLocalizedString(request, "import.artifacts.result.dependency.parent.added",
                                new String[] { UiUtil.generateAnchorTagLink(parentId, contextPath),
                                        artfLink }));
            }
        }
        if (addChildren) {
            // add children dependencies
            List<String> childrenIds = addChildrenDependency(index, children, artifact,
                    trackerService, placeHolderMap, errorMap, request, userSessionkey);
            addResult(result, childrenIds, artfLink, "import.artifacts.result.dependency.child.added",
                    request, contextPath);
        }
        if (addAssociation) {
            // add association dependencies
            List<String> associatedIds = addAssociations(index, associateIds, artifact,
                    placeHolderMap, errorMap, request, userSessionkey);
            addResult(result, associatedIds, artfLink,
                    "import.artifacts.result.association.added", request, contextPath);
        }
        return result.toString();
    }

    /**
     * Adds the result of the dependencies to the StringBuilder
     * 
     * @param result StringBuilder object containing the results
     * @param ids the ids of the dependencies to be added
     * @param artfLink the link of the artifact
     * @param key the corresponding result strings
     * @param request HttpServletRequest object
     * @param contextPath currentContextPath
     */
    private void addResult(StringBuilder result, List<String> ids, String artfLink, String key,
            HttpServletRequest request, String contextPath) {
        if (!ids.isEmpty()) {
            StringBuilder links = new StringBuilder();
            for (String id : ids) {
                links.append(UiUtil.generateAnchorTagLink(id, contextPath)).append(", ");
            }
            result.append("<br/>").append(
                    getLocalizedString(request, key, new String[] {
                            links.substring(0, links.length() - 2), artfLink }));

        }
    }

    /**
     * Adds the parent dependency to the artifact
     * 
     * @param index number of artifact row details
     * @param dependencyParent parents artifact's id
     * @param artifact ArtifactDO object
     * @param trackerService TrackerService handle
     * @param errorMap map for audit transaction details
     * @param request HttpServletRequest
     * @param userSessionKey UserSessionKey object
     * @return the id of the parent artifact
     */
    private String addParentDependency(int index, String dependencyParent, ArtifactDO artifact,
            TrackerService trackerService, Map<Integer, String> errorMap,
            HttpServletRequest request, UserSessionKey userSessionKey) {
        // add parent dependency
        String parentId = null;
        if (artifact != null && !StringUtil.isEmpty(dependencyParent)) {

            try {
                // checks for cyclic dependency, that is if the artifact id is same as parent artifact id
                if (dependencyParent.equals(artifact.getId().getGuid())) {
                    putError(index, getLocalizedString(request,
                            "import.artifacts.result.dependency.violation.addParent", new String[] {
                                    dependencyParent, artifact.getId().getGuid() }), errorMap, null);
                } else {

                    // remove existing parent dependency, if any
                    ArtifactDO parentArtifact = trackerService.getArtifactParent(artifact.key(),
                            new UserSessionKey[] { userSessionKey });
                    // An artifact has one parent, so a different existing parent is removed before
                    // the new link is made. If the parent is already the same, only
                    // createOrEditDependency runs.
                    if (parentArtifact != null
                            && !parentArtifact.getId().getGuid().equals(dependencyParent)) {
                        trackerService.removeDependency(parentArtifact.key(), artifact.key(),
                                new UserSessionKey[] { userSessionKey });
                    }

                    trackerService.createOrEditDependency(new ArtifactKey(dependencyParent), artifact
                            .key(), null, new UserSessionKey[] { userSessionKey });
                    parentId = dependencyParent;

                }
            } catch (Exception e) {
                putError(index, getLocalizedString(request,
                        "import.artifacts.result.updateArtifactFailed", new String[] {
                                artifact.getId().getGuid(), e.getMessage() }), errorMap, e);

            }
        }

        return parentId;
    }

    /**
     * Adds the child dependency to the artifact
     * 
     * @param index number of artifact row details
     * @param dependencyChildren children artifact's id
     * @param artifact ArtifactDO object
     * @param trackerService TrackerService handle
     * @param placeHolderMap placeholder details
     * @param errorMap map for audit details
     * @param request HttpServletRequest
     * @param userSessionkey UserSessionKey object
     * @return the ids of the children artifacts
     */
    private List<String> addChildrenDependency(int index, String dependencyChildren,
            ArtifactDO artifact, TrackerService trackerService,
            Map<String, String> placeHolderMap, Map<Integer, String> errorMap,
            HttpServletRequest request, UserSessionKey userSessionkey) {
        // add children dependencies
        List<String> children = new ArrayList<String>();
        // A failure to list existing children is only logged. Every listed child is then treated
        // as new.
        if (artifact != null) {
            List<String> childrenList = new ArrayList<String>();
            try {

                // fetch already existing children dependencies for the artifact

                ArtifactDependencyList<ArtifactDependencyRow> artifactDependencyList = trackerService
                        .getChildDependencyList(artifact.key(), false, false,
                                new UserSessionKey[] { userSessionkey });

                for (ArtifactDependencyRow artifactDependencyRow : artifactDependencyList) {
                    childrenList.add(artifactDependencyRow.getTargetId().getGuid());
                }
            } catch (Exception e) {
                // Error while fetching already existing children dependencies for the artifact id
                logException("Error while fetching the children for artifact : "
                        + artifact.getId().getGuid(), e);
            }

            if (!StringUtil.isEmpty(dependencyChildren)) {
                try {

                    String[] dependencyChildrenArray = dependencyChildren.split(",");
                    for (String child : dependencyChildrenArray) {
                        // add child dependency if the children artifacts have no dependency

                        if (!StringUtil.isEmpty(child) && !childrenList.contains(child.trim())) {
                            String childValue = getValueFromPlaceHolder(placeHolderMap, child
                                    .trim());
                            // Checks if the child and particular artifact ids are same
                            if (childValue.equals(artifact.getId().getGuid())) {
                                // add violation error
                                putError(index, getLocalizedString(request,
                                        "import.artifacts.result.dependency.violation.addChild",
                                        new String[] { childValue, artifact.getId().getGuid() }), errorMap, null);
                            } else {

                                // A child can have only one parent, so it is detached from any
                                // other parent before being attached here.
                                ArtifactKey parentKey = trackerService.getArtifactParentKey(
                                        new ArtifactKey(childValue), new UserSessionKey[] { userSessionkey });
                                if (parentKey != null && !parentKey.equals(artifact.key())) {
                                    trackerService.removeDependency(parentKey, new ArtifactKey(
                                            childValue), new UserSessionKey[] { userSessionkey });
                                }

                                trackerService.createOrEditDependency(artifact.key(),
                                        new ArtifactKey(childValue), null,
                                        new UserSessionKey[] { userSessionkey });
                                children.add(childValue);

                            }
                        }
                    }
                } catch (Exception e) {
                    putError(index, getLocalizedString(request,
                            "import.artifacts.result.updateArtifactFailed", new String[] {
                                    artifact.getId().getGuid(), e.getMessage() }), errorMap, e);
                }
            }
        }
        return children;
    }

    /**
     * Adds the association dependencies to the artifact
     * 
     * @param index number of artifact row details
     * @param associatedId associated artifact's id
     * @param artifact ArtifactDO object
     * @param placeHolderMap placeholder details
     * @param errorMap map for audit details
     * @param request HttpServletRequest
     * @param userSessionKey UserSessionKey object
     * @return the ids of the newly associated artifacts
     */
    private List<String> addAssociations(int index, String associatedId, ArtifactDO artifact,
            Map<String, String> placeHolderMap, Map<Integer, String> errorMap,
            HttpServletRequest request, UserSessionKey userSessionKey) {
        RelationshipService relationshipService = ServiceUtil.getRelationshipService();
        CoreService coreService = ServiceUtil.getCoreService();
        List<String> associatedIds = new ArrayList<String>();

        try {
            GenericRelationshipList<GenericRelationshipRow> genericRelationShipList = relationshipService
                    .listGenericRelationships(artifact.key(),
                            new UserSessionKey[] { userSessionKey });
            List<String> relationshipList = new ArrayList<String>();
            for (GenericRelationshipRow row : genericRelationShipList) {
                relationshipList.add(row.getTargetId().getGuid());
            }
            // With no association column value, only the existing relations are read and an empty
            // list is returned.
            if (!StringUtil.isEmpty(associatedId)) {
                AccessControlService accessControlService = ServiceUtil.getAccessControlService();
                String[] associationArray = associatedId.split(",");
                for (String association : associationArray) {

                    String associationValue = getValueFromPlaceHolder(placeHolderMap, association
                            .trim());
                    // An artifact may not be associated with itself. The row gets an error and the
                    // loop goes on with the next id.
                    if (artifact.getId().getGuid().equals(associationValue)) {
                        // Checks if the associated id is same as the particular artifact id
                        putError(index, getLocalizedString(request,
                                "import.artifacts.result.association.violation",
                                new String[] { associationValue }), errorMap, null);
                    } else if (!StringUtil.isEmpty(associationValue)
                            && !relationshipList.contains(associationValue)) {

                        ObjectKey targetKey = coreService.getObjectKey(associationValue,
                                new UserSessionKey[] { userSessionKey });
                        // The user must be able to view the target in its own project before an
                        // association to it is created.
                        Operation operation = targetKey.getObjectType().findOperationByName(
                                "view.view");
                        Path path = coreService.getObjectPath(targetKey,
                                new UserSessionKey[] { userSessionKey });
                        ProjectPath projectPath = PathHelper.getProjectPath(path);
                        try {
                            accessControlService.checkPermission(projectPath, operation, targetKey,
                                    new UserSessionKey[] { userSessionKey });
                            relationshipService.createGenericRelationship(artifact.key(),
                                    targetKey, null, new UserSessionKey[] { userSessionKey });
                            associatedIds.add(associationValue);
                        } catch (RBACPermissionDeniedException e) {
                            putError(index, getLocalizedString(request,
                                    "import.artifacts.result.permissionDenied", null), errorMap, e);
                        }

                    }
                }
            }
        } catch (Exception e) {
            putError(index, getLocalizedString(request,
                    "import.artifacts.result.updateArtifactFailed", new String[] {
                            artifact.getId().getGuid(), e.getMessage() }), errorMap, e);
        }

        return associatedIds;
    }

    /**
     * Populates the boolean map with different locales of possible auto summing values
     */
    private static void populateBooleanMap() {
        // Keys are case sensitive. "yes" or "TRUE" will not match, but the localized values added
        // below will.
        booleanMap.put("Yes", true);
        booleanMap.put("No", false);
        booleanMap.put("Y", true);
        booleanMap.put("N", false);
        booleanMap.put("1", true);
        booleanMap.put("0", false);
        booleanMap.put("true", true);
        booleanMap.put("false", false);
        for (Locale locale : TrackerFieldsUtil.localeList) {

            // Adds the localised autosumming values to map
            booleanMap.put(MessageUtil.renderString(locale, ImportArtifactsAction.TRACKER_APP_NAME,
                    AUTO_SUMMING_TRUE), true);
            booleanMap.put(MessageUtil.renderString(locale, ImportArtifactsAction.TRACKER_APP_NAME,
                    AUTO_SUMMING_FALSE), false);
        }

    }

    /**
     * Populates the list with different locales of "none" value
     */
    private void populateNoneUserLocaleList() {
        for (Locale locale : TrackerFieldsUtil.localeList) {
            // These are the per-locale words for "nobody". ArtifactField receives them to
            // recognise a user column that names no one.
            noneUserLocaleList.add(Localizer.getLocalizedCommonString(NOBODY_TEXT, locale));
        }
    }

    /**
     * Populates the list with different locales of "Artifact id" value
     */
    private void populateIdLocaleList() {
        for (Locale locale : TrackerFieldsUtil.localeList) {
            idLocaleList.add(MessageUtil.renderString(locale,
                    ImportArtifactsAction.TRACKER_APP_NAME, "Artifact.id"));
        }
    }

    /**
     * Populates the map of team names and keys
     * 
     * @param projectKey ProjectKey object
     * @param userSessionKey UserSessionKey object
     * @return the map containing the team names and ids
     */
    public Map<String, String> populateTeamMap(ProjectKey projectKey, UserSessionKey userSessionKey) {
        Map<String, String> teamMap = new HashMap<String, String>();
        try {
            TeamService teamService = ServiceUtil.getTeamService();

            Iterable<Team> teamList = teamService.getTeams(projectKey.getGuid(),
                    new String[] { userSessionKey.getGuid() });

            Map<String, Team> teamIdMap = new HashMap<String, Team>();
            // teamList is walked twice, first to index teams by id and then to build titles.
            for (Team team : teamList) {
                teamIdMap.put(team.getId(), team);
            }

            for (Team team : teamList) {
                // A parent id of "team-root" marks a top-level team.
                if ("team-root".equals(team.getParentTeamId())) {
                    // for top level teams, name is same.
                    teamMap.put(team.getTitle(), team.getId());
                } else {
                    // for lower level teams, name is a combination of parent teams
                    // like, team1 > team2.
                    String title = team.getTitle();
                    Team tempTeam = team;
                    // Builds the full path from the top down. For example, team C under B under
                    // top-level A is stored as "A > B > C". Each parent on the way must be in
                    // teamList.
                    while (!"team-root".equals(tempTeam.getParentTeamId())) {
                        Team parentTeam = teamIdMap.get(tempTeam.getParentTeamId());
                        title = parentTeam.getTitle() + " > " + title;
                        tempTeam = parentTeam;
                    }
                    teamMap.put(title, team.getId());
                }
            }
        } catch (InvalidProjectException e) {

            logException("Error while fetching the teams", e);
        } catch (PermissionDeniedException e) {

            logException("User doesn't have required license", e);
        }
        return teamMap;
    }

    /**
     * Populates the map of release names and keys
     * 
     * @param projectPath ProjectPath object
     * @param userSessionKey UserSessionKey object
     * @return the map containing the release names and ids
     */
    public Map<String, String> populateReleaseMap(ProjectPath projectPath,
            UserSessionKey userSessionKey) {
        Map<String, String> releaseMap = new HashMap<String, String>();
        try {
            FrsService frsService = ServiceUtil.getFrsService();
            ReleaseList<ReleaseRow> releaseList = frsService.listProjectReleases(projectPath,
                    null, true, new UserSessionKey[] { userSessionKey });
            for (ReleaseRow releaseRow : releaseList) {
                // Only releases with a parent folder are mapped, under "package title > release
                // title". Two releases with the same full title keep the later one.
                if (releaseRow.getParentFolderId() != null) {
                    String title = releaseRow.getPackageTitle() + " > " + releaseRow.getTitle();
                    releaseMap.put(title, releaseRow.getId().getGuid());
                }
            }
        } catch (RBACPermissionDeniedException e) {

            logException("Error while fetching the release map: ", e);
        } catch (SearchQuerySyntaxException e) {
            logException("Error while fetching the release map: ", e);
        } catch (PermissionDeniedException e) {
            logException("Error while fetching the release map: ", e);
        }
        return releaseMap;
    }

    /**
     * Populates the map of planning folder names and keys
     * 
     * @param folderPath FolderPath object
     * @param userSessionKey UserSessionKey object
     * @return the map containing the planning folder names and ids
     */
    @SuppressWarnings("unchecked")
    public Map<String, String> populatePlanningFolderMap(FolderPath folderPath,
            UserSessionKey userSessionKey) {
        Map<String, String> planningFolderMap = new HashMap<String, String>();
        try {
            PlanningFolderService plannningFolderService = ServiceUtil.getPlanningFolderService();
            PlanningFolderList<PlanningFolderRow> planningFolderList = plannningFolderService
                    .getPlanningFolderList(folderPath, null, true, true, false,
                            new UserSessionKey[] { userSessionKey });
            Map<String, PlanningFolderRow> planningFolderIdMap = new HashMap<String, PlanningFolderRow>();
            for (PlanningFolderRow planningFolder : planningFolderList) {
                planningFolderIdMap.put(planningFolder.getId().getGuid(), planningFolder);
            }

            for (PlanningFolderRow planningFolder : planningFolderList) {
                // A parent that is the planning app folder marks a top-level planning folder.
                if (planningFolder.getParentFolderId() instanceof PlanningAppFolderKey) {
                    planningFolderMap.put(planningFolder.getTitle(), planningFolder.getId()
                            .getGuid());
                } else {
                    String title = planningFolder.getTitle();
                    PlanningFolderRow tempPlanningFolder = planningFolder;
                    // Climbs the tree to the top level, so folder Y under top-level X is stored as
                    // "X > Y". Each parent on the way must be in the fetched list.
                    while (!(tempPlanningFolder.getParentFolderId() instanceof PlanningAppFolderKey)) {
                        PlanningFolderRow parentPlanningFolderRow = planningFolderIdMap
                                .get(tempPlanningFolder.getParentFolderId().getGuid());
                        title = parentPlanningFolderRow.getTitle() + " > " + title;
                        tempPlanningFolder = parentPlanningFolderRow;
                    }
                    planningFolderMap.put(title, planningFolder.getId().getGuid());
                }
            }
        } catch (SearchQuerySyntaxException e) {

            logException("Error while fetching the planning folder map: ", e);
        } catch (RBACPermissionDeniedException e) {
            logException("Error while fetching the planning folder map: ", e);
        }
        return planningFolderMap;
    }

    public ProjectKey getProjectKey(HttpServletRequest request) {
        return RequestUtil.getProjectKey(request);
    }

    /**
     * The request and session key are not used here. The locale lists and the boolean map are
     * filled only while empty.
     */
    public void populateMap(HttpServletRequest request, UserSessionKey userSessionKey) {
        synchronized (ImportDataHandler.class) {
        if (noneUserLocaleList.isEmpty()) {
            populateNoneUserLocaleList();
        }
        if (idLocaleList.isEmpty()) {
            populateIdLocaleList();
        }
        if (booleanMap.isEmpty()) {
            populateBooleanMap();
        }
        }
    }

    /**
     * Validates if the current user has permissions to create or edit an artifact
     * 
     * @param artfTrackerKey TrackerKey object
     * @param artifactId Artifact id
     * @param artifactDO ArtifactDO object
     * @param userName current user's login name
     * @param errorMap map used for audit transaction result
     * @param index specific row details for the artifact
     * @param request HttpServletRequest
     * @param userSessionKey UserSessionKEy object
     */
    public void validateTrackerPermission(TrackerKey artfTrackerKey, String artifactId,
            ArtifactDO artifactDO, String userName, Map<Integer, String> errorMap, int index,
            HttpServletRequest request, UserSessionKey userSessionKey) {
        try {
            Operation createOp = TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT;
            Operation editOp = ArtifactType.CATEGORY_EDIT.EDIT;
            // Creates an unique identifier for each tracker for each operation to store in a map
            String createPermission = artfTrackerKey + "_" + createOp.getCategoryName();
            String editPermission = artfTrackerKey + "_" + editOp.getCategoryName();
            if (artifactDO.getId() == null) {
                // A cached result skips the service call. Every later row is still given the
                // denied error when the cached value is false.
                if (permissionsMap.get(createPermission) != null) {
                    if (!permissionsMap.get(createPermission)) {
                        // Permission already checked and doesn't have create permission for the tracker
                        putError(index, getLocalizedString(request,
                                "import.artifacts.result.permissionDenied", null), errorMap, null);
                    }
                } else {
                    // The first row for a tracker does the real check. That row's denied error
                    // comes from validatePermissions.
                    validatePermissions(artfTrackerKey, userName, errorMap, index, createPermission,
                            createOp, request, userSessionKey);
                }
            } else {
                if (permissionsMap.get(editPermission) != null) {
                    // Permission already checked and doesn't have edit permission for the tracker
                    if (!permissionsMap.get(editPermission)) {
                        putError(index, getLocalizedString(request,
                                "import.artifacts.result.permissionDenied", null), errorMap, null);
                    }
                } else {
                    validatePermissions(artfTrackerKey, userName, errorMap, index, editPermission,
                            editOp, request, userSessionKey);
                }
            }
        } catch (Exception e) {
            // Only the exception message is recorded for the row, with no localized prefix.
            putError(index, e.getMessage(), errorMap, e);
        }
    }

    /**
     * Converts from locale values to english values in the column list
     * 
     * @param columnList List of import file columns
     * @param columnNames list of column names
     * @param fieldNameMap Map of english and locale column names
     */
    protected void getLocaleColumnValues(List<String> columnList, List<String> columnNames,
                                         Map<String, String> fieldNameMap, ActionErrors actionErrors) {
        if (columnList != null && !columnList.isEmpty()) {
            for (String column : columnList) {
                String columnName = fieldNameMap.get(column);
                // Stops at the first column that has no mapping. columnNames then holds only the
                // columns before it, and the caller must check actionErrors.
                if (StringUtil.isEmpty(columnName)) {
                    actionErrors.add("file", new ActionError("errors.locale.invalid.column.name", column));
                    return;
                }
                columnNames.add(columnName);
            }
        }
    }


    /**
     * Validates the permissions for a given category of operation
     * 
     * @param artfTrackerKey TrackerKey object
     * @param userName logged-in user name
     * @param errorMap map used for audit transaction result details
     * @param index row details of the artifact
     * @param permission generic permission
     * @param op Operation object containing details of the operation
     * @param request HttpServletRequest object
     * @param userSessionKey UserSessionKey object
     */
    private void validatePermissions(TrackerKey artfTrackerKey, String userName,
            Map<Integer, String> errorMap, int index, String permission, Operation op,
            HttpServletRequest request, UserSessionKey userSessionKey) {
        try {
            AccessControlService accessControlService = ServiceUtil.getAccessControlService();
            // A null tracker key skips the check and caches nothing, so no error is added and the
            // next row checks again.
            if (artfTrackerKey != null) {
                if (!accessControlService.hasPermission(userName, op, artfTrackerKey,
                        new UserSessionKey[] { userSessionKey })) {
                    // No permission for the particular operation in this tracker
                    putError(index, getLocalizedString(request,
                            "import.artifacts.result.permissionDenied", null), errorMap, null);
                    // The denied result is cached only after this row's error is recorded. Later
                    // rows then report it from the cache.
                    permissionsMap.put(permission, false);
                } else {
                    // user has permission for the particular operation in this tracker
                    permissionsMap.put(permission, true);
                }
            }
        } catch (Exception e) {
            putError(index, e.getMessage(), errorMap, e);
        }

    }

    /**
     * Checks Runtime memory to deal with issue of JVM heap size when the import csv sizes exceed the
     * allocated heap area
     */
    public void checkRuntimeMemory() {
        try {
            // Specifies the free/threshhold memory to carry out the import
            long maxFreeMemory = 300 * 1024 * 1024; // 300MB

            long maxMemory = Runtime.getRuntime().maxMemory();
            int waitTime = 5000;
            int ctr = 0;

            // Waits up to 5 minutes for memory to be freed before carrying on with the import
            while (ctr < 60) {
                long freeMemory = Runtime.getRuntime().freeMemory()
                        + (maxMemory - Runtime.getRuntime().totalMemory());
                // Waits only while both limits are crossed: less than 30% of the maximum heap is
                // free and less than 300MB is free. For example, with a 2048MB maximum and 500MB
                // free the ratio is about 0.24, but 500MB is over the 300MB floor, so the import
                // goes on. The free figure adds the room the heap can still grow, up to
                // maxMemory(), to the unused space in the heap already allocated.
                if ((((double) freeMemory / maxMemory) < .3) && freeMemory < maxFreeMemory) {
                    smLogger.info("------(" + ctr + ")----- Thread waiting due to high memory usage ---->>>>>>>");
                    Thread.sleep(waitTime);
                    ctr++;
                } else {
                    if (ctr > 0) { 
                        smLogger.info("------(" + ctr + ")----- Thread resuming ---->>>>>>>");
                    }
                    break;
                }
            }
        } catch (InterruptedException e) {
            // Ignores if the thread has been interrupted
        }
    }
}
