/*
 * Handles the first step of cloning a tracker from another project into the current one. Every
 * call first requires tracker admin permission on the current project; the first call only shows
 * the id form. A "next" submission runs three checks in order, each one ending the request through
 * showErrorAndForward if it adds an error: the id must be non-blank and resolve to a tracker, the
 * user must be able to view that tracker, and users without project admin permission must find
 * every source workflow role title in the target project. When all checks pass, control forwards
 * to "next" with sourceTrackerId as a parameter. Any other submitted value goes straight to
 * "success" without validation.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleList;
import com.jalvinex.sf.server.services.access.rbac.RoleRow;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Clone-tracker action class
 * 
 */
public class CloneTrackerAcrossProjectAction extends AbstractAction {

    /**
     * It checks if the source tracker is viewable.
     */
    private ActionErrors hasViewPermissionOnTracker(HttpServletRequest request,
                                                    String trackerId,
                                                    ActionErrors errors) {

        // A missing tracker here is rethrown as SfSystemException rather than reported on the
        // form, so the caller must run isValidTrackerId first. A permission denial is added to
        // errors instead of propagating.
        TrackerService tracker = ServiceUtil.getTrackerService();
        TrackerDO trackerDO = null;
        try {
            trackerDO = tracker.getTrackerData(
                    (TrackerKey) ServiceUtil.getApplicationRegistryService()
                            .getObjectKey(trackerId), false,
                    new UserSessionKey[] { getSessionKey() });
            // The view check is made against the source tracker's own path, not the current
            // project's path.
            AccessControl.checkPermission(request,
                    TrackerType.CATEGORY_VIEW.VIEW, trackerDO.getPath());
        } catch (NoSuchObjectException exception) {
            throw new SfSystemException(exception);
        } catch (RBACPermissionDeniedException exception) {
            errors.add("sourceTrackerError", new ActionMessage(
                    "clone.tracker.source.permission.denied.error"));
        }
        return errors;
    }

    /**
     * Checks whether roles used in the (source tracker) workflow are present in
     * the target project. If they are not present, returns an error.
     */
    private ActionErrors isRoleMapped(HttpServletRequest request,
                                      String srcTrackerId, ActionErrors errors) {
        // Builds a title-to-guid map for the source project and for the target project, then walks
        // every role on every transition of the source tracker's status field. A role is collected
        // when its title is missing from the target map. The result is at most one joined error
        // message.
        TrackerService tracker = ServiceUtil.getTrackerService();
        try {
            TrackerDO trackerDO = tracker.getTrackerData(
                    (TrackerKey) ServiceUtil.getApplicationRegistryService()
                            .getObjectKey(srcTrackerId), false,
                    new UserSessionKey[] { getSessionKey() });
            FieldService fieldService = ServiceUtil.getFieldService();
            RBACService rbacService = ServiceUtil.getRBACService();
            // The workflow is read from the source tracker's field named "status". Its transitions
            // carry the roles allowed to make each move.
            FieldDO sourceStatusField = fieldService.getFieldData(trackerDO
                    .key(), "status", new UserSessionKey[] { getSessionKey() });
            List<TransitionData> transitionList = fieldService.listTransitions(
                    sourceStatusField.key(),
                    new UserSessionKey[] { getSessionKey() });

            // The source roles come from the project that owns the status field's folder, and the
            // target roles come from the current project. Both maps are keyed by title, so roles
            // are matched across projects by title, not by guid.
            Map<String, String> srcRoleMap = createRoleMap(rbacService
                    .listRolesByProject(
                            sourceStatusField.getFolderPath().getProjectPath(),
                            false, new UserSessionKey[] { getSessionKey() }));
            Map<String, String> targetRoleMap = createRoleMap(rbacService
                    .listRolesByProject(getProjectPath(), false,
                            new UserSessionKey[] { getSessionKey() }));

            // A set is used so that a role title appearing on several transitions is reported
            // once.
            Set<String> missingRoleList = new HashSet<String>();

            for (Iterator iterator = transitionList.iterator(); iterator.hasNext();) {
                TransitionData transitionRow = (TransitionData) iterator
                        .next();
                NamedValue[] sourceRoles = transitionRow.getRoles();
                for (int i = 0; i < sourceRoles.length; i++) {
                    String roleName = sourceRoles[i].getValue();
                    String roleId = sourceRoles[i].getName();
                    // If a transition is allowed for a role that exists in the
                    // source project but does not exist in the target project
                    // then it is reported as missing.
                    if ((roleName != null)
                            && srcRoleMap.containsValue(roleId)
                            && !targetRoleMap.containsKey(roleName)) {
                        missingRoleList.add(roleName);
                    }
                }
            }

            // Joins the titles with ", " and leaves out the trailing separator by comparing index
            // with size minus one. For example {"Dev","QA"} gives "Dev, QA"; the order follows
            // HashSet iteration and is not fixed.
            StringBuilder missingRoles = new StringBuilder();
            int index = 0;
            int roleSize = missingRoleList.size();
            for (String s : missingRoleList) {
                missingRoles.append(s);
                if (index != roleSize - 1) {
                    missingRoles.append(", ");
                }
                index++;
            }
            // The joined list becomes the single argument of one message, rather than one message
            // per role.
            if (!missingRoleList.isEmpty()) {
                errors.add("sourceTrackerError", new ActionMessage(
                        "error.clone.tracker.roles.mismatch", missingRoles
                                .toString()));
            }
            return errors;
        } catch (NoSuchObjectException exception) {
            throw new SfSystemException(exception);
        }
    }

    /**
     * Creates a mapping between role titles and corresponding guid for that
     * role
     * 
     * @return Map
     */
    private Map<String, String> createRoleMap(RoleList roleList) {
        // If two roles share a title, the later row's guid overwrites the earlier one.
        Map<String, String> roleMap = new HashMap<String, String>();
        for (Iterator it = roleList.iterator(); it.hasNext();) {
            RoleRow roleRow = (RoleRow) it.next();
            roleMap.put(roleRow.getTitle(), roleRow.getId().getGuid());
        }
        return roleMap;
    }

    /**
     * Return true if tracker id is not empty or null.
     */
    private boolean isNotEmptyTrackerId(String trackerId) {
        // A whitespace-only id counts as empty because it is trimmed before comparing.
        return !((trackerId == null) || "".equals(trackerId.trim()));
    }

    /**
     * Returns true iff the given tracker id is valid
     */
    private boolean trackerExistsForId(String trackerId) {
        // Any failure, including a key that is not a TrackerKey, yields false instead of an
        // exception. A null result also yields false.
        TrackerService tracker = ServiceUtil.getTrackerService();
        TrackerDO trackerDO = null;
        try {
            trackerDO = tracker.getTrackerData(
                    (TrackerKey) ServiceUtil.getApplicationRegistryService()
                            .getObjectKey(trackerId), false,
                    new UserSessionKey[] { getSessionKey() });
        } catch (Exception ex) {
            return false;
        }
        return trackerDO != null;

    }

    /**
     * Checks whether Tracker ID is a valid Tracker ID or not
     */
    private ActionErrors isValidTrackerId(String trackerId,
                                          ActionErrors errors) {
        // Short-circuit evaluation skips the service lookup when the id is blank.
        if (!isNotEmptyTrackerId(trackerId)
                || !trackerExistsForId(trackerId)) {
            errors.add("sourceTrackerError", new ActionMessage(
                    "clone.tracker.source.id.error"));
        }
        return errors;
    }

    /**
     * Validates form, and perform other specific error checks like role
     * mapping. If any error occurs, redirect to the same page with appropriate
     * error message. If no error occurs, redirect to the next page.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm actionForm,
                                          HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException {
        // The admin check runs before the first display too, so an unauthorized user never sees
        // the form.
        CloneTrackerAcrossProjectIdForm form = (CloneTrackerAcrossProjectIdForm) actionForm;
        ProjectPath path = getProjectPath();
        if (!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                TrackerType.CATEGORY_ADMIN.ADMIN, path)) {
            throw new RBACPermissionDeniedException();
        }

        // On first display the form object itself is exposed under the name the page expects.
        if (!isSubmitted()) {
            // The browser displays the form the first time the action is called
            request.setAttribute("projectData", getProjectData());
            request.setAttribute("cloneTrackerAcrossProjectIdForm", form);
            return actionMapping.findForward("create");
        }
        ActionErrors errors = new ActionErrors();
        // Only "next" triggers validation; every other submitted value skips all checks and
        // forwards to "success".
        if (getSubmittedValue().equals("next")) {
            // Validates for entered tracker id
            errors = isValidTrackerId(form.getSourceTrackerId(), errors);
            if (!errors.isEmpty()) {
                return showErrorAndForward(actionMapping, request, form, errors);
            }

            // Checks for view permission
            errors = hasViewPermissionOnTracker(request,
                    form.getSourceTrackerId(), errors);
            if (!errors.isEmpty()) {
                return showErrorAndForward(actionMapping, request, form, errors);
            }

            // Checks for role mapping for users without ADMIN permission over
            // project only
            if (!AccessControl.hasGeneralPermissionIgnoringLicense(request,
                    ProjectType.CATEGORY_ADMIN.ADMIN, path)) {
                errors = isRoleMapped(request, form.getSourceTrackerId(),
                        errors);
                if (!errors.isEmpty()) {
                    return showErrorAndForward(actionMapping, request, form,
                            errors);
                }
            }
        } else {
            return findForward(actionMapping, "success");
        }

        // The id travels as a forward parameter so the details step can read it from the request.
        Map parameters = new HashMap();
        parameters.put("sourceTrackerId", form.getSourceTrackerId());
        return findForward(actionMapping, "next", parameters);
    }

    /**
     * Redirects to same page and sets the source tracker id field and error
     * message to inform user.
     */
    private ActionForward showErrorAndForward(ActionMapping actionMapping,
                                              HttpServletRequest request,
                                              CloneTrackerAcrossProjectIdForm form,
                                              ActionErrors errors) {
        // The entered id is put back as a request attribute so the "create" page can redisplay it
        // next to the saved errors.
        request.setAttribute("sourceTrackerId", form.getSourceTrackerId());
        saveErrors(request, errors);
        return actionMapping.findForward("create");
    }
}
