/*
 * Reads and writes a tracker's automatic assignment rules, each mapping one value of the tracker's
 * chosen auto-assign field to a user. getAutoAssignments runs a query joining assignment rows to
 * users, with the tracker id and field code as bind values, and returns value id to username
 * pairs. setAutoAssignments compares the incoming pairs with those current pairs and creates,
 * updates or removes rows through the repository. getAutoAssignedUsername resolves a single rule
 * and returns the user only if that user passes an edit permission check on the tracker. Each
 * tracker lookup goes through getTracker.
 */
package com.galroto.ctf.tracker.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.model.AutoAssign;
import com.galroto.ctf.tracker.model.Tracker;
import com.galroto.ctf.tracker.repository.AutoAssignRepository;
import com.galroto.ctf.tracker.repository.TrackerRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.tracker.AutoAssignFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.tracker.AutoAssignDO;
import com.jalvinex.sf.server.services.tracker.AutoAssignField;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * This class is a helper class for AutoAssign operations.
 * 
 */
@Dependent
public class AutoAssignHelperBean {

    @Inject
    private TrackerRepository      trackerRepository;

    @Inject
    private AutoAssignRepository   autoAssignRepository;

    @EJB
    private FieldService           fieldService;

    @EJB
    private CoreService            coreService;

    @EJB
    private UserService            userService;

    @EJB
    private AccessControlService   accessControlService;

    /**
     * Used both as the member alias and as the bind variable name, so the where clause in
     * getAssignmentQuery and the parameter map in getAssignmentMap must use the same string.
     */
    private static final String    TRACKER_ID                 = "trackerId";

    private static final String    AUTO_ASSIGN_FIELD_VALUE    = "autoAssignFieldValue";

    private static final String    COLUMN_NAME_VALUE_ID       = "valueId";

    private static final String    COLUMN_NAME_USERNAME       = "username";

    /**
     * Builds a new Query on each call. Only the value id and username columns are selected.
     * Tracker id and field value are left as bind variables, filled in at execution. The join
     * matches the row's auto-assign user id to a user id so that each result carries a username
     * rather than an id.
     */
    private Query getAssignmentQuery() {
        Query query = new Query();
        AutoAssignFields autoAssignFields = new AutoAssignFields();
        UserFields userFields = new UserFields();
        FieldElement trackerId = query.addMember(autoAssignFields.tracker().id(), AutoAssignHelperBean.TRACKER_ID);
        FieldElement autoAssignField = query.addMember(autoAssignFields.autoAssignFieldValue(),
                AutoAssignHelperBean.AUTO_ASSIGN_FIELD_VALUE);
        FieldElement valueId = query.addMember(autoAssignFields.valueId(), AutoAssignHelperBean.COLUMN_NAME_VALUE_ID);
        FieldElement autoAssignUserId = query.addMember(autoAssignFields.autoAssignUserId(), "autoAssignUserId");
        FieldElement userId = query.addMember(userFields.id(), "userId");
        FieldElement username = query.addMember(userFields.username(), AutoAssignHelperBean.COLUMN_NAME_USERNAME);
        query.addSelect(valueId);
        query.addSelect(username);
        query.addWhere(new EqualityClause(trackerId, EqualityClause.EQUALS, new BindVariable(
                AutoAssignHelperBean.TRACKER_ID)));
        query.addWhere(new EqualityClause(autoAssignField, EqualityClause.EQUALS, new BindVariable(
                AutoAssignHelperBean.AUTO_ASSIGN_FIELD_VALUE)));
        query.addWhere(new JoinClause(autoAssignUserId, userId));
        return query;
    }

    public AutoAssignDO getAutoAssignments(TrackerKey trackerKey) {
        Tracker tracker = getTracker(trackerKey);
        return getAutoAssignments(tracker);
    }

    public AutoAssignDO getAutoAssignments(Tracker tracker) {
        AutoAssignDO autoAssignDO = new AutoAssignDO();
        String trackerId = tracker.getId();
        // Only the first character of the tracker's stored auto-assign field string selects the
        // AutoAssignField; an empty stored string makes charAt throw
        // StringIndexOutOfBoundsException.
        AutoAssignField autoAssignField = AutoAssignField.getAutoAssignField(tracker.getAutoAssignField().charAt(0));
        NamedValues assignmentMap = getAssignmentMap(trackerId, autoAssignField);
        autoAssignDO.setAutoAssignField(autoAssignField);
        autoAssignDO.setAssignments(assignmentMap);
        return autoAssignDO;
    }

    /**
     * Each result row becomes one entry keyed by value id with the username as its value; an empty
     * result gives an empty NamedValues.
     */
    private NamedValues getAssignmentMap(String trackerId, AutoAssignField autoAssignField) {
        Map paramMap = new HashMap();
        paramMap.put(AutoAssignHelperBean.TRACKER_ID, trackerId);
        // The field is bound in its string form, the same form setAutoAssignments writes onto the
        // tracker.
        paramMap.put(AutoAssignHelperBean.AUTO_ASSIGN_FIELD_VALUE, autoAssignField.getValueAsString());
        DataList assignmentList = getAssignmentQuery().execute(paramMap);
        NamedValues assignmentMap = new NamedValues();
        DataListIterator iter = assignmentList.getListIterator();
        while (iter.next()) {
            assignmentMap.put(iter.getString(AutoAssignHelperBean.COLUMN_NAME_VALUE_ID),
                    iter.getString(AutoAssignHelperBean.COLUMN_NAME_USERNAME));
        }
        return assignmentMap;
    }

    /**
     * The new field code is always written to the tracker, but when it is NONE the method stops
     * there and existing rows are not touched. Otherwise, for each incoming entry, an empty
     * username removes an existing rule, and any other username updates or creates one. Value ids
     * that are absent from the incoming map keep their current rows.
     */
    public void setAutoAssignments(TrackerKey trackerKey, AutoAssignDO autoAssignDO)
        throws InvalidUsernameException, NoSuchObjectException {
        Tracker tracker = getTracker(trackerKey);
        tracker.setAutoAssignField(autoAssignDO.getAutoAssignField().getValueAsString());
        if (!autoAssignDO.getAutoAssignField().equals(AutoAssignField.NONE)) {
            // The current map is read once, before the loop, and decides for each entry whether a
            // row already exists.
            AutoAssignDO currentAssignDO = getAutoAssignments(trackerKey);
            NamedValues currentAssignmentMap = currentAssignDO.getAssignments();
            String fieldName = autoAssignDO.getAutoAssignField().getFieldName();
            Set entrySet = autoAssignDO.getAssignments().entrySet();
            Iterator iter = entrySet.iterator();
            while (iter.hasNext()) {
                Map.Entry entry = (Map.Entry) iter.next();
                String fieldValueId = (String) entry.getKey();
                String assignedUsername = (String) entry.getValue();
                // An empty value id stands for the "---" (none) value of the field
                if ((fieldName != null) && StringUtil.isEmpty(fieldValueId)) {
                    try {
                        FieldValueKey valueKey = fieldService.getFieldValueKey(trackerKey, fieldName,
                                "---", new UserSessionKey[0]);
                        fieldValueId = valueKey.getGuid();
                    } catch (InvalidFieldValueException e) {
                        // Failure to find the "---" value is rethrown as the unchecked
                        // SfSystemException.
                        throw new SfSystemException(e);
                    }
                }
                // Only an exact empty string means removal; when no rule exists for that value id,
                // nothing happens.
                if ("".equals(assignedUsername)) {
                    if (currentAssignmentMap.containsKey(fieldValueId)) {
                        AutoAssign assignment = autoAssignRepository.findByFieldAndValueId(tracker, autoAssignDO
                                .getAutoAssignField(), fieldValueId);
                        autoAssignRepository.remove(assignment);
                    }
                } else {
                    if (currentAssignmentMap.containsKey(fieldValueId)) {
                        AutoAssign assignment = autoAssignRepository.findByFieldAndValueId(tracker, autoAssignDO
                                .getAutoAssignField(), fieldValueId);
                        // An unknown username throws InvalidUsernameException out of the method.
                        // By then the entries already handled in this loop have gone to the
                        // repository.
                        String userId = getUserIdFromUsername(assignedUsername);
                        assignment.setAutoAssignUserId(userId);
                    }
                    else {
                        String userId = getUserIdFromUsername(assignedUsername);
                        autoAssignRepository.create(tracker, autoAssignDO.getAutoAssignField(), fieldValueId, userId);
                    }
                }
            }
        }
    }

    /**
     * Returns null when no rule exists for the field and value id, when the try block throws
     * InvalidUsernameException, or when the assigned user is denied edit permission.
     * NoSuchObjectException from the user, path or permission lookups becomes SfSystemException.
     */
    public String getAutoAssignedUsername(TrackerKey trackerKey, AutoAssignField assignField, String valueId) {
        Tracker trackerLocal = getTracker(trackerKey);
        String userId = null;
        AutoAssign assignment;
        try {
            assignment = autoAssignRepository.findByFieldAndValueId(trackerLocal, assignField, valueId);
        } catch (NoSuchObjectException e) {
            return null;
        }
        try {
            userId = assignment.getAutoAssignUserId();
            User user = userService.getUserPOJOFromIdUsingCache(userId, new UserSessionKey[0]);
            String username = user.getUsername();
            FolderPath trackerPath = coreService.getFolderPath(trackerKey, new UserSessionKey[0]);
            // The permission is checked for the assigned user, not the caller, against the
            // tracker's project path and folder path. Passing it is the condition for returning
            // the name.
            accessControlService.checkPermission(username, trackerPath.getProjectPath(),
                    ArtifactType.CATEGORY_EDIT.EDIT, trackerPath, new UserSessionKey[0]);
            return username;
        } catch (InvalidUsernameException e) {
            return null;
        } catch (RBACPermissionDeniedException e) {
            return null;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Resolves the project to its path string and the username to its GUID, then removes each row
     * the repository finds for that pair, one at a time.
     */
    public void removeAutoAssignsForUser(String username, ProjectKey projectKey) throws NoSuchObjectException,
            InvalidUsernameException {
        String projectPath = coreService.getProjectPath(projectKey, new UserSessionKey[0]).getPathString();
        UserKey userId = userService.getUserKey(username, new UserSessionKey[0]);
        Collection<AutoAssign> assignments = autoAssignRepository.findByProjectAndUser(projectPath, userId.getGuid());
        for (AutoAssign autoAssign : assignments) {
            autoAssignRepository.remove(autoAssign);
        }
    }

    /**
     * Same as the project-scoped overload, but removes the user's rows across all projects.
     */
    public void removeAutoAssignsForUser(String username) throws InvalidUsernameException {
        UserKey userId = userService.getUserKey(username, new UserSessionKey[0]);
        Collection<AutoAssign> assignments = autoAssignRepository.findByUser(userId.getGuid());
        for (AutoAssign autoAssign : assignments) {
            autoAssignRepository.remove(autoAssign);
        }
    }

    /**
     * Uses the user service's cached lookup, so callers get the stored id. An unknown username
     * surfaces as InvalidUsernameException.
     */
    private String getUserIdFromUsername(String username) throws InvalidUsernameException {
        User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
        return user.getId();
    }

    /**
     * Converts a missing tracker into the unchecked SfSystemException, so the public methods that
     * use it do not declare NoSuchObjectException for this case.
     */
    private Tracker getTracker(TrackerKey trackerKey) {
        Tracker tracker;
        try {
            tracker = trackerRepository.findById(trackerKey.getGuid());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return tracker;
    }

}
