/*
 * Static helpers that read tracker field metadata through the field, RBAC and group services. The
 * default-value helpers scan a field's value options for those flagged as default. The transition
 * helpers turn an artifact's status text into a value key of the tracker's "status" field. They
 * then ask the field service which transitions that status allows for the caller's direct and
 * group roles, and reduce the resulting list to a map or set of required field ids. Every service
 * call passes the caller's one session key wrapped in a one-element array. The last helper returns
 * a parent field value's child options, sorted by display order.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rbac.service.RBACService;
import com.google.common.collect.Sets;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.FieldValueRelationshipDO;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

public abstract class AbstractTrackerFieldsUtil {

    /**
     * Returns the value of the first option flagged as default, or an empty string when no option
     * is flagged. The break means later defaults are ignored, so options A, B (default) and C
     * (default) give "B".
     */
    public static String getDefaultFieldValue(FieldDO fieldDO) {
        String defaultValue = "";

        FieldValueDO[] fieldValues = fieldDO.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            if (fieldValue.getIsDefault()) {
                defaultValue = fieldValue.getValue();
                break;
            }
        }
        return defaultValue;
    }

    /**
     * Unlike the single-value variant, this collects every default option in array order, and
     * returns an empty array when none is flagged.
     */
    public static String[] getDefaultMultiselectFieldValue(FieldDO fieldDO) {

        List<String> defaultValues = new ArrayList<String>();
        FieldValueDO[] fieldValues = fieldDO.getFieldValues();
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            if (fieldValue.getIsDefault()) {
                defaultValues.add(fieldValue.getValue());
            }
        }
        return defaultValues.toArray(new String[] {});
    }

    /**
     * Looks up the value key for the artifact's current status on the tracker's "status" field,
     * then delegates to getTransitionListForStatus. An InvalidFieldValueException from the lookup
     * is rethrown as NoSuchObjectException, keeping its message and cause. The result is null when
     * the tracker has workflow disabled.
     */
    public static List<TransitionData> getTransitionList(HttpServletRequest request, ArtifactDO artifactDO,
            TrackerKey trackerKey, UserSessionKey sessionKey) throws NoSuchObjectException {

        List<TransitionData> transitionList = null;
        try {
            FieldValueKey statusValueKey = ServiceUtil.getFieldService().getFieldValueKey(trackerKey, "status",
                    artifactDO.getStatus(), new UserSessionKey[] { sessionKey });
            transitionList = AbstractTrackerFieldsUtil.getTransitionListForStatus(request, statusValueKey, trackerKey, sessionKey);
        } catch (InvalidFieldValueException e) {
            throw new NoSuchObjectException(e.getMessage(), e);
        }

        return transitionList;
    }

    /**
     * Maps each transition's target status name to the set of its required field ids. Transitions
     * with no required fields get no entry, and a null list yields an empty map. If two
     * transitions share a target name, the later one's set replaces the earlier one. For example,
     * transitions to "Closed" requiring {"f1","f2"} and to "Open" requiring none give {Closed=[f1,
     * f2]}.
     */
    public static Map<String, Set<String>> getTransitionMap(List<TransitionData> transitionList) {
        Map<String, Set<String>> transitionMap = new HashMap<String, Set<String>>();
        String[] requiredFieldIds;
        if (transitionList != null) {
            for (TransitionData transitionRow : transitionList) {
                requiredFieldIds = transitionRow.getRequiredFields();
                if (requiredFieldIds.length > 0) {
                    transitionMap.put(transitionRow.getToValueName(), Sets.newHashSet(requiredFieldIds));
                }
            }
        }
        return transitionMap;
    }

    /**
     * Collects the union of required field ids across all transitions, so an id required by
     * several transitions appears once. A null list, as returned when workflow is off, gives an
     * empty set.
     */
    public static Set<String> getTransitionWorkFlowFields(List<TransitionData> transitionList) {
        Set<String> transitionFieldIds = new HashSet<String>();
        String[] requiredFieldIds;
        if (transitionList != null) {
            for (TransitionData transitionRow : transitionList) {
                requiredFieldIds = transitionRow.getRequiredFields();
                for (int j = 0; j < requiredFieldIds.length; j++) {
                    transitionFieldIds.add(requiredFieldIds[j]);
                }
            }
        }
        return transitionFieldIds;
    }

    public static List<TransitionData> getTransitionListForStatus(HttpServletRequest request, FieldValueKey statusValueKey,
            TrackerKey trackerKey, UserSessionKey sessionKey) throws NoSuchObjectException {

        List<TransitionData> transitionList = null;

        FieldService fieldService = ServiceUtil.getFieldService();
        //check if workflow is enabled
        FieldDO statusFieldDO = fieldService.getFieldData(trackerKey, "status", new UserSessionKey[] { sessionKey });
        // With workflow disabled, transitionList stays null rather than becoming an empty list, so
        // callers must handle null.
        if (fieldService.isWorkflowEnabled(trackerKey, new UserSessionKey[] { sessionKey })) {
            // The role keys cover both roles granted to the user directly and roles granted
            // through the user's groups.
            RoleKey[] userRoles = getAllowedUserRoles(request, sessionKey);
            transitionList = fieldService.listAllowedTransitions(statusFieldDO.getId(), statusValueKey, userRoles, true,
                    new UserSessionKey[] { sessionKey });
        }

        return transitionList;
    }

    /**
     * Takes the user name and project path from the request, lists the user's roles in that
     * project, then appends the project roles of each group the user belongs to. An
     * InvalidUsernameException from the group lookup is rethrown unchecked as SfSystemException.
     */
    private static RoleKey[] getAllowedUserRoles(HttpServletRequest request, UserSessionKey sessionKey) {
        RBACService rbacApi = ServiceUtil.getRBACService();
        GroupService groupService = ServiceUtil.getGroupService();
        //Need a list of all roles that the user belongs to get list of allowed transitions
        String userName = SessionManager.getUserName(request);
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        RoleList userRoleList = rbacApi.listRolesByUser(userName, projectPath, new UserSessionKey[] { sessionKey });

        GroupList userGroupResult = null;
        try {
            userGroupResult = groupService.getUserGroups(userName, new UserSessionKey[] { sessionKey });
            // iterate through the user's groups
            Iterator iter = userGroupResult.iterator();
            while (iter.hasNext()) {
                GroupRow userGroupRow = (GroupRow) iter.next();
                //Append each group's roles
                RoleList groupRoleList = rbacApi.listRolesByGroup(userGroupRow.getId(), projectPath,
                        new UserSessionKey[] { sessionKey });
                userRoleList.addAll(groupRoleList);
            }
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

        // Keeps only each role row's id, in list order: direct roles first, then group roles in
        // group iteration order.
        RoleKey[] userRoles = new RoleKey[userRoleList.size()];
        for (int i = 0; i < userRoleList.size(); i++) {
            RoleRow roleRow = (RoleRow) userRoleList.get(i);
            userRoles[i] = roleRow.getId();
        }
        return userRoles;
    }

    /**
     * A null parent is rejected with NoSuchObjectException before any service call. Each
     * relationship returned for the parent's key contributes its child value, and the children are
     * sorted by ascending display order. For example, children with orders 3, 1 and 2 come back as
     * 1, 2, 3.
     */
    public static Collection<FieldValueDO> getSelectedFieldValueOptions(UserSessionKey sessionKey, FieldValueDO parentFV)
            throws NoSuchObjectException {
        if (parentFV == null) {
            throw new NoSuchObjectException("Unknown object");
        }

        Collection<FieldValueDO> allChildFV = null;

        List<FieldValueDO> childList = new ArrayList<FieldValueDO>();
        Comparator<FieldValueDO> displayOrder = new Comparator<FieldValueDO>() {
            @Override
            public int compare(FieldValueDO first, FieldValueDO second) {
                // Negative when the first value has the smaller display order, which makes the
                // sort ascending.
                return first.getDisplayOrder() - second.getDisplayOrder();
            }
        };

        Collection<FieldValueRelationshipDO> validChildFV = ServiceUtil.getFieldService().getByParentValue(parentFV.key(),
                new UserSessionKey[] { sessionKey });
        for (FieldValueRelationshipDO fvr : validChildFV) {
            childList.add(fvr.getChild());
        }
        // Collections.sort is stable, so children with equal display order keep the order the
        // service returned them in.
        Collections.sort(childList, displayOrder);
        allChildFV = childList;
        return allChildFV;
    }

}
