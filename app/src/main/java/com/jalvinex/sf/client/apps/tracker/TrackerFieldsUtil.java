package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.google.common.collect.Sets;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.FolderPreferenceRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringUtils;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Collection of tracker field utility functions.
 */
public class TrackerFieldsUtil
{
    public static final String SEARCH_TRACKER_MODE = "searchTrackerMode";
    private static final String TRACKER_APP_NAME = TrackerApplication.getName();
    /**
     * isFlexField treats every column name not in this array as a flex field. Standard columns
     * left out of it, such as "tags", "teamTitle", "planningFolderTitle", "points" or
     * "monitoringUserId", are therefore reported under preferredCustomColumns. Adding a name here
     * moves it to preferredDefaultColumns.
     */
    private static final String[] DEFAULT_TRACKER_COLUMNS_NAMES = { "projectTitle",
            "folderTitle",
            "id",
            "title",
            "description",
            "submittedByFullname",
            "submittedDate",
            "lastModifiedDate",
            "closeDate",
            "artifactGroup",
            "status",
            "category",
            "customer",
            "priority",
            "assignedToFullname",
            "reportedInReleaseTitle",
            "resolvedInReleaseTitle",
            "estimatedEffort",
            "actualEffort",
            "remainingEffort" };
    private static final String[] VALIDATOR_REQUIRED_FIELDS = { "projectTitle", "estimatedEffort", "actualEffort", "remainingEffort", "points" };

    /**
     * Returns a map of available columns for the specified tracker.
     *
     * @param request The request. Used to get the user session key and an RB.
     * @param folderPath The tracker path.
     * @param includeTracker True if the tracker field should be included in the map, else false.
     * @return The map.
     */
    public static Map getColumnMap(HttpServletRequest request, FolderPath folderPath, boolean includeTracker)
    {
        FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] {
            SessionManager.getUserSessionKey(request)
        });
        // The folder key and the fields are both resolved under the caller's session key.
        FieldService fieldService = ServiceUtil.getFieldService();
        try
        {
            FieldDO[] fields = fieldService.getAllFields(folderKey, new UserSessionKey[] {
                SessionManager.getUserSessionKey(request)
            });
            Map columnMap = getColumnMap(request, fields, false, false, false);
            if (includeTracker)
            {
                // folderTitle is added after the dependency columns, so it appears last rather
                // than at the position it takes when includeTracker is passed to the array
                // overload.
                columnMap.put("folderTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.folderTitle"));
            }
            return columnMap;
        }
        catch (NoSuchObjectException e)
        {
            // The checked lookup failure is rethrown unchecked, so callers do not declare it.
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns a map of available columns without dependency for the specified tracker.
     *
     * @param request The request. Used to get the user session key and an RB.
     * @param folderPath The tracker path.
     * @return The map without dependency.
     */
    public static Map getColumnMapWithoutDependency(HttpServletRequest request, FolderPath folderPath)
    {
        FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] {
            SessionManager.getUserSessionKey(request)
        });
        FieldService fieldService = ServiceUtil.getFieldService();
        try
        {
            FieldDO[] fields = fieldService.getAllFields(folderKey, new UserSessionKey[] {
                SessionManager.getUserSessionKey(request)
            });
            return getColumnMapWithoutDependency(request, fields, false, false, false);

        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException(e);
        }
    }

    /**
     * Returns a map of available columns for the tracker.
     *
     * @param request The request. Used to get RB.
     * @param fields The list of tracker fields.
     * @param includeTracker True if the tracker field should be included in the map, else false.
     * @param includeProject True if the project field should be included in the map, else false.
     * @param addConfigurableFields True if some fields are not required to be configurable like
     *      sprint metrics fields.
     * @return The map.
     */
    public static Map getColumnMap(HttpServletRequest request,
                                   FieldDO[] fields,
                                   boolean includeTracker,
                                   boolean includeProject,
                                   boolean addConfigurableFields)
    {
        Map columnMap = getColumnMapWithoutDependency(request, fields, includeTracker, includeProject, addConfigurableFields);
        columnMap.put("dependencyParent", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.dependencyParent"));
        columnMap.put("dependencyChildren", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.dependencyChildren"));
        return columnMap;
    }

    /**
     * Returns a map of available columns without dependency for the tracker.
     *
     * @param request The request. Used to get RB.
     * @param fields The list of tracker fields.
     * @param includeTracker True if the tracker field should be included in the map, else false.
     * @param includeProject True if the project field should be included in the map, else false.
     * @param addCustomFields True if the configurable fields should be included even when the
     *      tracker does not enable them.
     * @return The map without dependency.
     */
    public static Map getColumnMapWithoutDependency(HttpServletRequest request,
                                                    FieldDO[] fields,
                                                    boolean includeTracker,
                                                    boolean includeProject,
                                                    boolean addCustomFields)
    {
        // Insertion order is the column display order, because the map is a LinkedHashMap. Entries
        // added later by callers, such as the dependency columns or folderTitle in the path-based
        // overload, appear after monitoringUserId.
        Map columnMap = new LinkedHashMap();

        // These are the enabled fields that have no member name. A configurable standard column
        // below is offered only if the tracker has an enabled field of that name, or if
        // addCustomFields forces it.
        Set customFields = new HashSet();
        for (int j = 0; j < fields.length; j++)
        {
            FieldDO field = fields[j];
            if (!field.getIsDisabled() && field.getMemberName() == null)
            {
                customFields.add(field.getName());
            }
        }

        if (includeProject)
        {
            columnMap.put("projectTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.projectTitle"));
        }
        if (includeTracker)
        {
            columnMap.put("folderTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.folderTitle"));
        }
        columnMap.put("id", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.id"));
        columnMap.put("title", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.title"));
        columnMap.put("description", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.description"));
        columnMap.put("submittedByFullname", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.submittedByFullname"));
        columnMap.put("submittedDate", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.submittedDate"));
        columnMap.put("lastModifiedDate", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.lastModifiedDate"));
        columnMap.put("closeDate", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.closeDate"));
        columnMap.put("tags", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.tags"));
        // The field name and the column key differ here ("group" becomes "artifactGroup"), just as
        // "reportedInRelease" and "resolvedInRelease" map to their *Title keys.
        if (customFields.contains("group") || addCustomFields)
        {
            columnMap.put("artifactGroup", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.group"));
        }
        columnMap.put("status", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.status"));
        columnMap.put("category", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.category"));
        if (customFields.contains("customer") || addCustomFields)
        {
            columnMap.put("customer", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.customer"));
        }
        columnMap.put("priority", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.priority"));
        columnMap.put("assignedToFullname", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.assignedTo"));
        if (customFields.contains("reportedInRelease") || addCustomFields)
        {
            columnMap.put("reportedInReleaseTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.release"));
        }
        if (customFields.contains("resolvedInRelease") || addCustomFields)
        {
            columnMap.put("resolvedInReleaseTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.resolvedInRelease"));
        }
        if (customFields.contains("estimatedEffort") || addCustomFields)
        {
            columnMap.put("estimatedEffort", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.estimatedEffort"));
        }
        if (customFields.contains("actualEffort") || addCustomFields)
        {
            columnMap.put("actualEffort", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.actualEffort"));
        }
        if (customFields.contains("remainingEffort") || addCustomFields)
        {
            columnMap.put("remainingEffort", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.remainingEffort"));
        }
        if (customFields.contains("points") || addCustomFields)
        {
            columnMap.put("points", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.points"));
        }
        if (customFields.contains("autosumming") || addCustomFields)
        {
            columnMap.put("autosumming", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.autosumming"));
        }
        if (customFields.contains("autoSummingPoints") || addCustomFields)
        {
            columnMap.put("autoSummingPoints", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.autoSummingPoints"));
        }
        // Planning Folder
        columnMap.put("planningFolderTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.plannedFor"));
        // Team
        columnMap.put("teamTitle", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.team"));
        // custom flex fields
        for (int j = 0; j < fields.length; j++)
        {
            FieldDO field = fields[j];
            if (!field.getIsDisabled() && field.getMemberName() != null)
            {
                if (field.getMemberName().equals("multiselect")
                        || field.getMemberName().equals("user"))
                {
                    // Multiselect and user fields are keyed by memberName-name, while all other
                    // flex fields are keyed by member name alone. Saved column preferences must
                    // use the same key form, or setPreferedColumns reports them as missing.
                    columnMap.put(getFlexFieldName(field), field.getName());
                }
                else
                {
                    // On a duplicate key, put replaces the label but the LinkedHashMap keeps the
                    // key at its first insertion position.
                    columnMap.put(field.getMemberName(), field.getName());
                }
            }
        }
        // monitoring Id
        columnMap.put("monitoringUserId", MessageUtil.renderString(request, TRACKER_APP_NAME, "Artifact.monitoringStatus"));
        return columnMap;
    }

    /**
     * Set stored folder preferences to be available on the session scope
     * @param request : Http request received
     * @param tracker : Tracker service instance
     * @param sessionKey
     * @param folderKey
     * @param folderPath
     * @param username
     * @param action This contains the name of the activity user wants to perform on the Folder Preferences
     */
    public static void setSavedFolderPreferences(HttpServletRequest request, TrackerService tracker, UserSessionKey sessionKey, FolderKey folderKey, FolderPath folderPath, String username, String action)
    {
        // Retrieve all stored preferences for the given folder and set it in the request scope
        // to be used by JSPs
        TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey(request);
        FolderPreferenceList elements = tracker.listColumnPreferences(trackerKey, username, true, new UserSessionKey[] {sessionKey} );
        request.setAttribute("folderPreferences", elements);
        // Removal can be requested either by the action argument or by the request parameter. It
        // resets the tracker to the default columns with a null preference id, an empty name and
        // the default sort. This branch does not set the preferred-column request attributes.
        if ("_folderPreferenceRemove".equals(action)
                || "_folderPreferenceRemove".equals(request.getParameter("folderPreferenceAction")))
        {
            String[] defaultColumnSet = TrackerFieldsUtil.getDefaultColumns(request);
            // The columns are stored comma-separated; for example,
            // "priority,id,assignedToFullname,teamTitle,submittedByFullname,status,category" when
            // monitoring status is off.
            String columns = StringUtil.join(defaultColumnSet, ",");
            DataListUtil.saveFolderAndSortPreferences(request, PreferenceType.TRACKER_COLUMNS,
                    folderKey.getGuid(), "tracker", null, "", columns, getDefaultSortColumn(), getDefaultSortOrder());
        }
        else
        {
            // Retrieve the currently selected folder preference from request
            String folderPreferenceId = request.getParameter("folderPreferenceId");
            // The literal "undefined" is treated the same as an empty id and falls back to the
            // saved preferences.
            if (!StringUtils.isEmpty(folderPreferenceId)
                    && !"undefined".equals(folderPreferenceId))
            {
                setCurrentFolderPreferenceColumns(request, folderKey, folderPath, folderPreferenceId, elements);
            }
            else
            {
                // If no folder preference is specified in request, use saved folder preferences
                FolderColumnPreferences preferences = (FolderColumnPreferences) Preferences.getPreferences(request, PreferenceType.TRACKER_COLUMNS, folderKey.getGuid(), "tracker");
                // With no saved preferences, the first row flagged as default is saved and
                // applied. Any later default rows are ignored. If no row is flagged, no column
                // attributes are set.
                if (preferences == null)
                {
                    // If there are no saved preferences for this folder, and the tracker contains a default folder preference,
                    // use that preference.
                    for (int i = 0; i < elements.size(); i++)
                    {
                        FolderPreferenceRow folderPreferenceRow = elements.get(i);            
                        if (folderPreferenceRow.getDefaultPreference())
                        {
                            DataListUtil.saveFolderAndSortPreferences(request,
                                                                      PreferenceType.TRACKER_COLUMNS,
                                                                      folderKey.getGuid(),
                                                                      "tracker",
                                                                      folderPreferenceRow.getId().getGuid(),
                                                                      folderPreferenceRow.getName(),
                                                                      folderPreferenceRow.getVisibleColumns(),
                                                                      folderPreferenceRow.getSortColumns(),
                                                                      folderPreferenceRow.getSortOrders());
                            // Visible columns are stored as one comma-separated string.
                            String[] colArray = folderPreferenceRow.getVisibleColumns().split(",");
                            setPreferedColumns(request, Arrays.asList(colArray), folderPath);

                            return;
                        }
                    }
                    // if we've got here, there's no default folder column preference, and we
                    // do nothing
                }
                else
                {
                    setPreferedColumns(request, preferences.getColumns(), folderPath);
                }
            }
        }
    }


    /**
     * Load the selected column preferences for the current folder
     * 
     * @param request
     * @param folderKey
     * @param folderPath
     * @param folderPreferenceId
     * @param list : The list of possible column preferences
     */
    public static void setCurrentFolderPreferenceColumns(HttpServletRequest request, FolderKey folderKey, FolderPath folderPath, String folderPreferenceId, FolderPreferenceList list)
    {
        // Matching is on the preference id guid, and the first match wins. An id that matches no
        // row leaves both the stored preferences and the request attributes untouched.
        FolderPreferenceRow row = (FolderPreferenceRow)CollectionUtils.find(list, new Predicate(){

            public boolean evaluate(Object o)
            {
                FolderPreferenceRow currentRow = (FolderPreferenceRow) o;
                // folderPreferenceId must be non-null here. The caller checks it with isEmpty
                // before calling.
                return folderPreferenceId.equals(currentRow.getId().getGuid());
            }
            
        });
        if (row != null)
        {
            DataListUtil.saveFolderAndSortPreferences(request,
                                                      PreferenceType.TRACKER_COLUMNS,
                                                      folderKey.getGuid(),
                                                      "tracker",
                                                      row.getId().getGuid(),
                                                      row.getName(),
                                                      row.getVisibleColumns(),
                                                      row.getSortColumns(),
                                                      row.getSortOrders());
            String[] colArray = row.getVisibleColumns().split(",");
            Collection columns = Arrays.asList(colArray);
            setPreferedColumns(request, columns, folderPath);
        }
    }

    /**
     * Set the preferred columns for the folder/tracker
     *
     * @param request
     * @param columns : The preffered columns for the folder/tracker
     * @param folderPath : The folder of the tracker
     */
    public static void setPreferedColumns(HttpServletRequest request, Collection columns, FolderPath folderPath)
    {
        // Remove any column preferences that don't have a corresponding field definition
        Map columnMap = getColumnMap(request, folderPath, false);
        final List missingColumns = new ArrayList();
        // select returns a new collection in the input order and leaves the caller's collection
        // unchanged. Because getColumnMap is called with includeTracker false and never adds
        // projectTitle, a saved "projectTitle" or "folderTitle" column always ends up in
        // missingColumns.
        columns = CollectionUtils.select(columns, new Predicate() {
            public boolean evaluate(Object o)
            {
                if (columnMap.get(o) != null)
                {
                    return true;
                }
                else
                {
                    missingColumns.add((String)o);
                    return false;
                }
            }
        });
        /* If a missing column has a corresponding memberNamed field, report it
         * by the field name instead of the member name
         */
        if (missingColumns.size() != 0)
        {
            FieldService fieldService = ServiceUtil.getFieldService();
            FolderKey folderKey = getCoreService().getFolderKey(folderPath, new UserSessionKey[] {
                SessionManager.getUserSessionKey(request)
            });
            try
            {
                FieldDO[] fields = fieldService.getAllFields(folderKey, new UserSessionKey[] {
                    SessionManager.getUserSessionKey(request)
                });
                for (FieldDO field : fields)
                {
                    // List.remove(Object) drops only the first matching member name, and the field
                    // name is appended at the end. Reported names therefore lose their original
                    // order; for example, ["customer", "c1"] with "c1" belonging to a field named
                    // "Severity" becomes ["customer", "Severity"].
                    if (field.getMemberName() != null && missingColumns.contains(field.getMemberName()))
                    {
                        missingColumns.remove(field.getMemberName());
                        missingColumns.add(field.getName());
                    }
                }
            }
            catch (NoSuchObjectException e)
            {
                throw new SfSystemException(e);
            }
        }
        request.setAttribute("missingColumns", missingColumns);
        request.setAttribute("preferredColumns", columns);
        // The preferred columns are split into standard and flex by isFlexField. Together the two
        // collections hold every preferred column exactly once.
        Collection notFlexColumns = CollectionUtils.select(columns, new Predicate() {
            public boolean evaluate(Object o)
            {
                return !isFlexField((String)o);
            }
        });
        request.setAttribute("preferredDefaultColumns", notFlexColumns);
        Collection flexColumns = CollectionUtils.select(columns, new Predicate() {
            public boolean evaluate(Object o)
            {
                return isFlexField((String)o);
            }
        });
        request.setAttribute("preferredCustomColumns", flexColumns);
    }

    public static String getFlexFieldName(FieldDO field)
    {
        // The member name and field name are joined by a dash; for example, member "multiselect"
        // and name "OS" give "multiselect-OS".
        return field.getMemberName() + "-" + field.getName();
    }

    /**
     * Utility method to convert the field ID's included as part of the artifact search value
     * key to field names.
     *
     * @param fields list of fields
     *
     * @return map of field ID values to fieldNames
     */
    public static Map getFieldIdToFieldNameMap(FieldDO[] fields)
    {
        Map map = new HashMap();
        for (int i = 0; i < fields.length; i++)
        {
            FieldDO fieldDO = fields[i];
            // A field guid that appears twice keeps the name of the later field.
            map.put(fieldDO.getId().getGuid(), fieldDO.getName());
        }
        return map;
    }

    /**
     * Utility method to convert the field ID's included as part of the artifact search value
     * key to field names.
     *
     * @param sessionId - user session id
     * @param errors - action errors
     * @param idMap value map
     * @param fields list of fields
     *
     * @return updated value map of field names to value maps
     * @throws NoSuchObjectException - in case user does not exist.
     */
    public static ValueMap getNameMapFromIdMap(UserSessionKey sessionId, ActionErrors errors,
            ValueMap idMap, FieldDO[] fields, HttpServletRequest request)
        throws NoSuchObjectException
    {
        ValueMap result = new ValueMap();
        Map fieldIDsToNames = TrackerFieldsUtil.getFieldIdToFieldNameMap(fields);
        // process the enabled fields that have a member name
        for (int i = 0; i < fields.length; i++)
        {
            FieldDO field = fields[i];
            // Disabled fields and fields without a member name get no entry at all in the result;
            // only enabled member-named fields are mapped.
            if (field.getIsDisabled() || field.getMemberName() == null)
            {
                continue;
            }
            String fieldId = field.getId().getGuid();
            String fieldName = (String)fieldIDsToNames.get(fieldId);
            if (idMap.containsKey(fieldId))
            {
                String[] fieldValues = (String[])idMap.get(field.getId().getGuid());
                if (FieldDisplayType.USER.equals(field.getFieldDisplayType()))
                {
                    // Only the first array element is read for user and date fields, so every
                    // idMap entry must hold at least one element. Otherwise this throws
                    // ArrayIndexOutOfBoundsException. User ids are comma-separated in that single
                    // element; for example, "u1,u2" yields two keys.
                    String unparsedUserids = fieldValues[0];
                    if (StringUtil.isEmpty(unparsedUserids))
                    {
                        result.putUserKeys(fieldName, null);
                    }
                    else
                    {
                        UserKey[] userKeyValues = ServiceUtil.getUserService().assertAndConvertToUserKey(unparsedUserids.split(","),
                                new UserSessionKey[] { sessionId });
                        result.putUserKeys(fieldName, userKeyValues);
                    }
                }
                else if (FieldDisplayType.DATE.equals(field.getFieldDisplayType()))
                {
                    String unparsedDate = fieldValues[0];
                    if (!StringUtil.isEmpty(unparsedDate))
                    {
                        try
                        {
                            Date date = DateUtil.parseDisplayDate(unparsedDate, request);
                            result.putDate(fieldName, date);
                        }
                        catch (ParseException e)
                        {
                            // A bad date records an error under the field name and leaves no entry
                            // for that field. The loop continues, so every bad date in the form is
                            // reported at once.
                            errors.add(fieldName, new ActionError("errors.dateformat"));
                        }
                    }
                    else
                    {
                        result.putDate(fieldName, (Date)null);
                    }
                }
                else
                {
                    result.putValues(fieldName, fieldValues);
                }
            }
            else
            {
                // if there is no value for the field, put an empty value
                // into the map for the field
                if (FieldDisplayType.DATE.equals(field.getFieldDisplayType()))
                {
                    result.putDate(fieldName, null);
                }
                else
                {
                    result.putValues(fieldName, new String[0]);
                }
            }
        }
        return result;
    }

    /**
     * @return true if the column name is a flex field.
     */
    public static boolean isFlexField(String columnName)
    {
        // get all non flex tracker columns
        List columns = getAllArtifactColumns();
        // This is a linear membership test against DEFAULT_TRACKER_COLUMNS_NAMES. A null name is
        // simply reported as a flex field.
        return !columns.contains(columnName);
    }

    /**
     * @return a list of all non flex column names.
     */
    private static List getAllArtifactColumns()
    {
        return Arrays.asList(DEFAULT_TRACKER_COLUMNS_NAMES);
    }
    public static final String SHOW_MONITORING_STATUS = "showMonitoringStatus";

    /**
     * Get the showMonitoringStatus value from the request, falling back to the configuration.
     *
     * @param request : Http request received
     * @return boolean : showMonitoringStatus value
     */
    private static boolean isShowMonitoringStatusDefaultValue(HttpServletRequest request)
    {
        // A request attribute overrides the configuration. The attribute must be a Boolean, or the
        // cast throws ClassCastException.
        Boolean b = (Boolean) request.getAttribute(SHOW_MONITORING_STATUS);
        if (b == null)
            b = getShowMonitoringStatusDefaultValue(request);

        // Auto-unboxing means a null from the configuration would throw NullPointerException.
        return b;
    }

    /**
     * Get the showMonitoringStatus Value based on configuration.
     *
     * @param request : Http request received
     * @return Boolean : showMonitoringStatus Boolean value
     */
    public static Boolean getShowMonitoringStatusDefaultValue(HttpServletRequest request)
    {

        SessionManager.getUserSessionKey(request);
        return SfConfiguration.getConfiguration().getShowMonitoringStatus();
    }

    /**
     * @return the default tracker columns
     */
    public static String[] getDefaultColumns(HttpServletRequest request)
    {
        return getDefaultColumns(request, false);
    }

    /**
     * @param addPfTitle True if the planning folder column should be included, else false.
     * @return the default tracker columns
     */
    public static String[] getDefaultColumns(HttpServletRequest request, boolean addPfTitle)
    {
        String[] columns;
        boolean showMonitoringStatus = isShowMonitoringStatusDefaultValue(request);
        // There are four fixed column sets. The planning folder column comes after category, and
        // monitoringUserId is always last when it is shown.
        if (showMonitoringStatus && addPfTitle)
            columns = new String[] { "priority", "id", "assignedToFullname", "teamTitle",
                    "submittedByFullname", "status", "category",
                    "planningFolderTitle", "monitoringUserId" };
        else if (showMonitoringStatus && !addPfTitle)
        {
            // The tags column is added only in search mode, between status and category, and only
            // when monitoring status is shown and the planning folder column is not requested.
            Boolean searchTrackerPage = (Boolean)request.getAttribute(SEARCH_TRACKER_MODE);
            // the search tracker page also shows the tags column
            if (searchTrackerPage != null && searchTrackerPage)
                columns = new String[]{ "priority", "id", "assignedToFullname", "teamTitle",
                    "submittedByFullname", "status", "tags", "category", "monitoringUserId" };
            else
                columns = new String[]{ "priority", "id", "assignedToFullname", "teamTitle",
                    "submittedByFullname", "status", "category", "monitoringUserId" };
        }
        else if(!showMonitoringStatus && !addPfTitle)
            columns = new String[] { "priority", "id", "assignedToFullname", "teamTitle",
                    "submittedByFullname", "status", "category" };
        else
            // i.e for !showMonitoringStatus && addPfTitle
            columns = new String[] { "priority", "id", "assignedToFullname", "teamTitle",
                    "submittedByFullname", "status", "category", "planningFolderTitle" };

        return columns;
    }

    /**
     * @return the default tracker sort column.
     */
    public static String getDefaultSortColumn()
    {
        // Every default column set contains "priority", so the default sort column is always
        // visible.
        return "priority";
    }

    /**
     * @return the default tracker sort order.
     */
    public static String getDefaultSortOrder()
    {
        // This stores the enum constant's name, "ASCENDING", not a localized label.
        return DataListSortOrder.ASCENDING.name();
    }

    /**
     * @param fieldName The name of the field to check.
     * @return True if the specified field is required for validation or not.
     */
    public static boolean isFieldRequiredForValidation(String fieldName)
    {
        // The match is exact and case-sensitive; null returns false.
        for (int i = 0; i < VALIDATOR_REQUIRED_FIELDS.length; i++)
        {
            if (VALIDATOR_REQUIRED_FIELDS[i].equals(fieldName))
            {
                return true;
            }
        }

        return false;

    }

    /**
     * Returns the ids of all fields that are required by any of the given transitions.
     * 
     * @param transitionList : List of transitions for the current role selected
     *          for this form
     */
    public static Set<String> getTransitionWorkFlowFields(List<TransitionData> transitionList)
    {
        /**
         * Initialisation and query
         */
        Set<String> transitionFieldIds = new HashSet<String>();

        // A null transition list, as returned when workflow is disabled, yields an empty set.
        if (transitionList != null)
        {
            // Iterate through Transitions
            for (TransitionData transitionRow : transitionList)
            {
                String[] requiredFieldIds = transitionRow.getRequiredFields();
                // getRequiredFields must not return null. The result is the union of all ids, with
                // duplicates merged by the set.
                for (int j = 0; j < requiredFieldIds.length; j++)
                {
                    transitionFieldIds.add(requiredFieldIds[j]);
                }
            }
        }

        return transitionFieldIds;
    }

    public static Map<String, Set<String>> getTransitionMap(List<TransitionData> transitionList)
    {
        /**
         * Initialisation and query
         */
        Map<String, Set<String>> transitionMap = new HashMap<String, Set<String>>();

        if (transitionList != null)
        {
            // Iterate through Transitions
            for (TransitionData transitionRow : transitionList)
            {
                String[] requiredFieldIds = transitionRow.getRequiredFields();
                if (requiredFieldIds.length > 0)// only transitions with required fields
                {
                    // Transitions are keyed by target value name. When several transitions lead to
                    // the same value, the last one replaces earlier sets instead of merging with
                    // them. A missing key means that no transition to that value requires fields.
                    transitionMap.put(transitionRow.getToValueName(), Sets.newHashSet(requiredFieldIds));
                }
            }
        }

        return transitionMap;
    }

    public static Map<String, Set<String>> getTransitionHiddenFieldMap(List<TransitionData> transitionList)
    {
        Map<String, Set<String>> transitionMap = new HashMap<String, Set<String>>();

        if (transitionList != null)
        {
            // Iterate through Transitions
            for (TransitionData transitionRow : transitionList)
            {
                String[] hiddenFieldIds = transitionRow.getHiddenFields();
                if (hiddenFieldIds.length > 0)// only transitions with hidden fields
                {
                    // As in getTransitionMap, the last transition to a given value name wins, and
                    // a missing key means nothing is hidden for that value.
                    transitionMap.put(transitionRow.getToValueName(), Sets.newHashSet(hiddenFieldIds));
                }
            }
        }

        return transitionMap;

    }

    /**
     * Retrieves the child values of the selected parent field value, ordered by display order.
     *
     * @return - valid options based on parent value selected
     * @throws NoSuchObjectException
     */
    public static Collection<FieldValueDO> getSelectedFieldValueOptions(UserSessionKey sessionKey, FieldValueDO parentFV)
            throws NoSuchObjectException
    {
        Collection<FieldValueDO> allChildFV = null;
        if (parentFV == null)
        {
            // A null parent is reported as NoSuchObjectException rather than as a
            // NullPointerException from parentFV.key().
            throw new NoSuchObjectException("Unknown object");
        }
        // The TreeSet orders children by display order and treats two values with the same display
        // order as equal, so only the first child added with a given display order is kept and
        // later ones are silently dropped.
        allChildFV = new TreeSet<FieldValueDO>(new Comparator<FieldValueDO>() {

            @Override
            public int compare(FieldValueDO arg0, FieldValueDO arg1)
            {
                return arg0.getDisplayOrder() - arg1.getDisplayOrder();
            }

        });
        // collect the child field values
        Collection<FieldValueRelationshipDO> validChildFV = ServiceUtil.getFieldService().getByParentValue(
                parentFV.key(), new UserSessionKey[] { sessionKey });
        for (FieldValueRelationshipDO fvr : validChildFV)
        {
            allChildFV.add(fvr.getChild());
        }
        return allChildFV;
    }


    /**
     * @return List of transitions for the selected field in an artifact form
     * @throws NoSuchObjectException
     */
    public static List<TransitionData> getTransitionList(HttpServletRequest request, ArtifactDO artifactDO, 
            TrackerKey trackerKey, UserSessionKey sessionKey) throws NoSuchObjectException
    {
        /**
         * Initialisation and Query
         */
        List<TransitionData> transitionList = null;
        try
        {
            FieldValueKey statusValueKey = ServiceUtil.getFieldService().getFieldValueKey(
                    trackerKey, "status", artifactDO.getStatus(),
                    new UserSessionKey[] { sessionKey });
            transitionList = getTransitionListForStatus(request, statusValueKey, trackerKey, sessionKey);
        }
        catch (InvalidFieldValueException e)
        {
            // An unknown status name is rethrown as NoSuchObjectException, keeping the original as
            // its cause.
            throw new NoSuchObjectException(e.getMessage(), e);
        }

        return transitionList;
    }

    /**
     * Get the transition list for the passed in status
     *
     * @param request : Http request recieved
     * @param statusValueKey : the status field for which the transitions should be retrieved
     * @param trackerKey : tracker key of the corresponding tracker
     * @param sessionKey : used to look up session user roles
     * @return the allowed transitions, or null if workflow is not enabled
     * @throws NoSuchObjectException
     */
    public static List<TransitionData> getTransitionListForStatus(
            HttpServletRequest request, FieldValueKey statusValueKey, TrackerKey trackerKey,
            UserSessionKey sessionKey) throws NoSuchObjectException
    {
        /**
         * Initialisation and query
         */
        List<TransitionData> transitionList = null;
        FieldService fieldService = ServiceUtil.getFieldService();
        FieldDO statusFieldDO = fieldService.getFieldData(trackerKey, "status", new UserSessionKey[] { sessionKey });
        // When workflow is disabled, null is returned instead of an empty list, and callers must
        // handle it.
        if (fieldService.isWorkflowEnabled(trackerKey, new UserSessionKey[] { sessionKey }))
        {
            RoleKey[] userRoles = getAllowedUserRoles(request, sessionKey);
            // The cast through Object compiles whatever type getId declares. If the id is not a
            // FieldKey at runtime, this throws ClassCastException.
            transitionList = fieldService.listAllowedTransitions(
                    (FieldKey) (Object) statusFieldDO.getId(), statusValueKey, userRoles, true,
                    new UserSessionKey[] { sessionKey });
        }

        return transitionList;
    }

    /**
     * Returns a list of the user's allowed roles for the current project
     *
     * @param request The request used to get the project id and user name.
     * @param sessionKey the user session key
     * @return the keys of the user's roles, including those from the user's groups
     */
    public static RoleKey[] getAllowedUserRoles(HttpServletRequest request,
            UserSessionKey sessionKey)
    {
        // initialisation
        RBACService rbacApi = ServiceUtil.getRBACService();
        GroupService groupService = ServiceUtil.getGroupService();
        String userName = SessionManager.getUserName(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        RoleList userRoleList = rbacApi.listRolesByUser(userName, projectPath, new UserSessionKey[] {
            sessionKey
        });
        GroupList userGroupResult = null;

        // Get the list of roles from the user's groups for this project
        try
        {
            userGroupResult = groupService.getUserGroups(userName, new UserSessionKey[] {
                sessionKey
            });
            for (Iterator iter = userGroupResult.iterator(); iter.hasNext();)
            {
                GroupRow userGroupRow = (GroupRow)iter.next();
                RoleList groupRoleList = rbacApi.listRolesByGroup(userGroupRow.getId(), projectPath, new UserSessionKey[] {
                    sessionKey
                });
                // Group roles are appended to the user's own list, so a role held both directly
                // and through a group appears twice in the returned array.
                userRoleList.addAll(groupRoleList);
            }
        }
        catch (InvalidUsernameException e)
        {
            // An unknown user name surfaces as the unchecked SfSystemException.
            throw new SfSystemException(e);
        }

        // Collect the role keys

        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int i = 0; i < userRoleList.size(); i++)
        {
            RoleRow roleRow = (RoleRow)userRoleList.get(i);
            userRoles[i] = roleRow.getId();
        }
        return userRoles;
    }

    /**
     * Returns default value of a field
     */
    public static String getDefaultFieldValue(FieldDO fieldDO)
    {
        String defaultValue = "";

        FieldValueDO [] fieldValues = fieldDO.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++)
        {
            FieldValueDO fieldValue = fieldValues[i];
            // Only the first default value is returned; an empty string means no value is marked
            // as default.
            if (fieldValue.getIsDefault())
            {
                defaultValue = fieldValue.getValue();
                break;
            }
        }

        return defaultValue;
    }

    /**
     * Returns default value of a multi-select field
     */
    public static String[] getDefaultMultiselectFieldValue(FieldDO fieldDO)
    {
        List<String> defaultValues = new ArrayList<String>();

        FieldValueDO[] fieldValues = fieldDO.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++)
        {
            FieldValueDO fieldValue = fieldValues[i];
            // All default values are returned in field value order, and the array is empty when
            // there are none.
            if (fieldValue.getIsDefault())
            {
                defaultValues.add(fieldValue.getValue());
            }
        }
        return defaultValues.toArray(new String[0]);
    }

    /**
     * Returns default value(s) of an user-select field
     */
    public static  String getDefaultUserselectFieldValue(FieldDO fieldDO)
    {
        StringBuilder defaultUsers = new StringBuilder();

        UserKey[] defaultUserKeys = fieldDO.getDefaultUserKeys();
        for (int keyIndex = 0; keyIndex < defaultUserKeys.length; keyIndex++)
        {
            defaultUsers.append(defaultUserKeys[keyIndex].getGuid());
            // Each key is followed by a comma, including the last; for example, two keys give
            // "k1,k2,". No default users gives an empty string.
            defaultUsers.append(",");
        }

        return defaultUsers.toString();
    }

    private static CoreService getCoreService()
    {
        return ServiceUtil.getCoreService();
    }

    /**
     * Returns a map from the names of the standard columns in all supported locales to their
     * English names, plus an identity entry for the name of each given field.
     */
    public static Map<String, String> getAllLocaleColumnMap(FieldDO[] fields)
    {
        Map<String, String> fieldNameMap = new HashMap<String, String>();
        getAllLocaleFieldMap(fieldNameMap);
        for (FieldDO field: fields)
        {
            // Identity entries are written after the localized labels, so a field whose name
            // equals a localized label maps to itself, not to the English label.
            fieldNameMap.put(field.getName(), field.getName());
        }

        return fieldNameMap;
    }

    public static final Locale EN = new Locale("en");
    public static final Locale JA = new Locale("ja");
    /**
     * Chinese is looked up as zh_CN, not plain zh.
     */
    public static final Locale ZH = new Locale("zh", "CN");
    public static final Locale KO = new Locale("ko");
    public static final List<Locale> localeList = Arrays.asList(EN, JA, ZH, KO);

    private static void getAllLocaleFieldMap(Map<String, String> fieldNameMap)
    {
        // Labels that are the same in several locales collapse to a single key. If two message
        // keys render to the same text in one locale, the later put wins.
        for(Locale locale : localeList)
        {
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.actualEffort"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.actualEffort"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.group"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.group"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.assignedTo"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.assignedTo"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.autosumming"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.autosumming"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.points"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.points"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.autoSummingPoints"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.autoSummingPoints"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.category"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.category"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.closeDate"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.closeDate"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.customer"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.customer"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.description"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.description"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.estimatedEffort"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.estimatedEffort"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.id"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.id"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.lastModifiedDate"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.lastModifiedDate"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.plannedFor"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.plannedFor"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.priority"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.priority"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.remainingEffort"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.remainingEffort"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.resolvedInRelease"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.resolvedInRelease"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.release"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.release"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.status"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.status"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.submittedByFullname"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.submittedByFullname"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.submittedDate"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.submittedDate"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.team"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.team"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.title"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.title"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.dependencyParent"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.dependencyParent"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.dependencyChildren"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.dependencyChildren"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME, "Artifact.monitoringStatus"), MessageUtil.renderString(EN, TRACKER_APP_NAME, "Artifact.monitoringStatus"));
            // This label comes from the main application bundle, not the tracker bundle.
            fieldNameMap.put(MessageUtil.renderString(locale, SfMainApplication.getName(),"export.items.itemlink"), MessageUtil.renderString(EN, SfMainApplication.getName(),"export.items.itemlink"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME,"import.artifacts.commentText"), MessageUtil.renderString(EN, TRACKER_APP_NAME,"import.artifacts.commentText"));
            fieldNameMap.put(MessageUtil.renderString(locale, TRACKER_APP_NAME,"import.artifacts.associations"), MessageUtil.renderString(EN, TRACKER_APP_NAME,"import.artifacts.associations"));
        }
    }

    public static boolean isFieldsHidden(List<TransitionData> transitionList, TrackerKey trackerKey,
            UserSessionKey sessionKey) throws NoSuchObjectException
    {
        FieldService fieldService = ServiceUtil.getFieldService();
        List<String> fieldList = new ArrayList<String>();

        // The method returns true only if one of these two field ids, planningFolder or team, is
        // hidden by such a transition.
        fieldList.add(fieldService.getFieldData(trackerKey, "planningFolder", new UserSessionKey[] { sessionKey }).getId().getGuid());
        fieldList.add(fieldService.getFieldData(trackerKey, "team", new UserSessionKey[] { sessionKey }).getId().getGuid());

        FieldDO statusField = fieldService.getFieldData(trackerKey, "status", new UserSessionKey[] { sessionKey });
        FieldValueDO defaultFieldValue = null;
        for (FieldValueDO fieldValue : statusField.getFieldValues())
        {
            if (fieldValue.getIsDefault())
            {
                defaultFieldValue = fieldValue;
                break;
            }
        }

        if (transitionList != null)
        {
            for (TransitionData transition : transitionList)
            {
                // Only transitions into the status field's default value are considered. If the
                // status field has no default value, this never matches and the method returns
                // false.
                if (defaultFieldValue != null && transition.getToValue().equals(defaultFieldValue.getId().getGuid())
                        && transition.getHiddenFields() != null)
                {
                    for (String hiddenField : transition.getHiddenFields())
                    {
                        if (fieldList.contains(hiddenField))
                        {
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }
}
