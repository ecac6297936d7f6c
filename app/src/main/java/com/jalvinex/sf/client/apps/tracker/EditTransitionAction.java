package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.FieldUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueAlreadyExistsException;
import com.jalvinex.sf.server.services.field.FieldValueDO;
import com.jalvinex.sf.server.services.field.TransitionConstants;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to edit the status transitions leaving one status value.
 */
public class EditTransitionAction extends AbstractAction {
    public static final String FORM_OPTION_SAVE = "save";
    public static final String DEFAULT_VALUE_NONE = "none";
    public static final Integer MAX_INTEGER_VALUE = new Integer(Integer.MAX_VALUE);


    /*
     * @see AbstractAction#protectedExecute(ActionMapping, ActionForm, HttpServletRequest, HttpServletResponse)
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, FieldValueAlreadyExistsException, NoSuchObjectException,
        VersionMismatchException, TransitionViolationException {
        // The permission check runs before any service call or request attribute is set, so a
        // denied user gets no transition data.
        AccessControl.checkPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN);

        ActionErrors errors = new ActionErrors();
        FieldService fieldService = ServiceUtil.getFieldService();
        ServiceUtil.getRBACService();
        EditTransitionForm form = (EditTransitionForm)actionForm;

        // The parameter wins. The attribute is the fallback for when this action is reached by a
        // forward rather than a direct request.
        String fromValueId = request.getParameter("fromVal");
        if (fromValueId == null) {
            fromValueId = (String)request.getAttribute("fromVal");
        }

        // Stored back so the page and later forwards see the same from value whichever source
        // supplied it.
        request.setAttribute("fromVal", fromValueId);

        String fromValueName = null;
        boolean includeHiddenOnCreateFields = true;
        String allWithPermissionName;
        // Of the wildcards, only New gets a display name. Any other wildcard leaves fromValueName
        // null.
        if (TransitionConstants.isWildcard(fromValueId)) {
            if (TransitionConstants.WILDCARD_VALUE_NEW.getGuid().equals(fromValueId)) {
                fromValueName = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                         "transition.value.new");
                includeHiddenOnCreateFields = false;
                request.setAttribute("isFromNew", Boolean.TRUE);
            }
            allWithPermissionName = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                             "transition.role.createpermission");
        }
        else {
            // A non-wildcard from value must resolve to a status value. Otherwise the request
            // cannot continue.
            FieldValueDO fromValueDO = fieldService.getFieldValueData(new FieldValueKey(fromValueId),
                                                                      new UserSessionKey[] { getSessionKey() }
            );
            if (fromValueDO == null) {
                throw new SfSystemException("Invalid from value for transition: '" + fromValueId +
                                            "'");
            }
            fromValueName = fromValueDO.getValue();
            allWithPermissionName = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                             "transition.role.editpermission");
        }
        request.setAttribute("fromValueName", fromValueName);
        request.setAttribute("allUsersWithPermissionName", allWithPermissionName);

        FieldDO statusField;

        // retrieve Status field data.
        try {
            // The status field is looked up by the name "status" in the current folder. If it is
            // absent, that is a system error, not a NoSuchObjectException for the caller.
            statusField = fieldService.getFieldData(this.getFolderKey(), "status",
                                                    new UserSessionKey[] { this.getSessionKey() }
            );
        }
        catch (NoSuchObjectException ex) {
            throw new SfSystemException("Status field not found in tracker " + getFolderPath());
        }

        // These are the status values whose rows are written on save. The wildcard Any is not
        // among them and is handled separately.
        FieldUtil.FieldValueDisplay[] fvDisplay = FieldUtil.getFieldValueIdDisplayStrings(
                                                                statusField.getFieldValues(),
                                                                statusField.getIsRequired(),
                                                                getLocale(request), fromValueName
        );

        // set roles in request
        RequestUtils.setRolesOnRequest(request, this.getProjectPath(), this.getSessionKey());

        if (isSubmitted()) {
            String sfsubmit = getSubmittedValue();

            if ("add".equals(sfsubmit)) {

                Map rolesMap = form.getRolesMap();
                Map rolesOrNoneMap = form.getRolesOrNoneMap();

                // Add new transition to Map.
                rolesMap.put(form.getNewToValue(), new String[]{"*1"});
                rolesOrNoneMap.put(form.getNewToValue(), EditTransitionForm.ROLES);

                request.setAttribute("unsavedChanges", true);
            }
            else if (FORM_OPTION_SAVE.equals(sfsubmit) || "saveandview".equals(sfsubmit)) {
                // save data
                try {
                    // Pending deletions are applied before any transition is written. Deleted rows
                    // were already removed from the form maps, so the loop below skips them.
                    String deletedVals = (String)request.getSession().getAttribute(
                                                "editTransition.deletedFields." + fromValueId);
                    if (deletedVals == null) {
                        deletedVals = "";
                    }

                    // first, delete any transitions that were marked for deletion
                    if (deletedVals.length() > 0) {
                        deleteTransition(deletedVals, fromValueId, statusField);
                    }

                    // iterate over dropdowns to setTransition in ctf
                    Map rolesPerToValue = form.getRolesMap();

                    for (int i = 0; i < fvDisplay.length; i++) {
                        String toValue = fvDisplay[i].getValue();
                        String[] roles = (String[])rolesPerToValue.get(toValue);
                        String rolesOrNone = form.getRolesOrNone(toValue);

                        // A null marker means the form has no row for this to value. Such values
                        // are left as they are on the server.
                        if (rolesOrNone != null) {
                            setTransitions(statusField, new FieldValueKey(fromValueId),
                                           new FieldValueKey(toValue), roles, rolesOrNone
                            );
                        }
                    }

                    // special handle for WILDCARD_VALUE_ANY
                    setTransitions(statusField,
                                   new FieldValueKey(fromValueId),
                                   TransitionConstants.WILDCARD_VALUE_ANY,
                                   (String[]) rolesPerToValue.get(TransitionConstants.WILDCARD_VALUE_ANY.getGuid()),
                                   form.getRolesOrNone(TransitionConstants.WILDCARD_VALUE_ANY.getGuid()));
                }
                catch (RoleNotFoundException e) {
                    throw new SfSystemException(e);
                }
                SessionMessages.addSessionMessage(request, "set.transition.roles.message.success");

                // Set return path
                Map params = new HashMap();
                // Only "save" goes back to the workflow tab. "saveandview" reopens this page for
                // the same from value.
                if ("save".equals(sfsubmit)) {
                    params.put("selectedTab", "workflow");
                    return findForward(mapping, "success", params);
                }
                else {
                    params.put("fromVal", fromValueId);
                    return findForward(mapping, "success_and_view", params);
                }
            }
            else if ("deleteTransition".equals(sfsubmit)) {
                // get selected items
                String selected[] = ListSelectUtil.getSelectedItems(request);
                String pendingDeletes = (String)request.getSession().getAttribute(
                                            "editTransition.deletedFields." + fromValueId);
                if (pendingDeletes == null) {
                    pendingDeletes = "";
                }

                for (int i = 0; i < selected.length; i++) {
                    Map rolesMap = form.getRolesMap();
                    Map roles2Map = form.getRolesOrNoneMap();

                    // Dropping the row from both maps keeps a later save from writing it again.
                    // The id is queued for deleteTransition instead, e.g. ids a then b give "a,b".
                    rolesMap.remove(selected[i]);
                    roles2Map.remove(selected[i]);

                    if (pendingDeletes.length() > 0) {
                        pendingDeletes += ",";
                    }
                    pendingDeletes += selected[i];
                }
                request.getSession().setAttribute("editTransition.deletedFields." + fromValueId,
                                                  pendingDeletes);

                request.setAttribute("unsavedChanges", true);
            }
            else if ("cancel".equals(sfsubmit)) {
                // Nothing is written, so rows added or removed since the last save are discarded.
                return mapping.findForward("success");
            }
        }
        else {
            // On first display the form is filled from the server, and the pending-deletion list
            // starts empty.
            List transitions = listTransitionsSorted(statusField.getId(), fromValueId);
            fillinFormFromData(form, transitions);
            request.getSession().setAttribute("editTransition.deletedFields." + fromValueId, "");
        }

        // transitionMap is the list of defined transitions (for the current from value), including * Any *.
        LinkedHashMap transitionMap = new LinkedHashMap();
        Map rolesMap = form.getRolesMap();
        // for each existent transition, add the status value to the transitionMap
        FieldValueDO[] fieldValues = statusField.getFieldValues();
        // Walking the status values in field order gives transitionMap that order. Only values
        // with a row in the form are included.
        for (int i = 0; i < fieldValues.length; i++) {
            FieldValueDO fieldValue = fieldValues[i];
            String id = fieldValue.getId().getGuid();
            if (rolesMap.containsKey(id)) {
                transitionMap.put(id, fieldValue.getValue());
            }
        }

        // Add the wildcard value * Any * which appears consistently
        String wildcardValue;
        // The Any label depends on whether other transitions exist: "any" when there are none,
        // "remain" when it covers the rest.
        if (transitionMap.size() == 0) {
            wildcardValue = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.value.any");
        }
        else {
            wildcardValue = MessageUtil.renderString(request, TrackerApplication.getName(),
                                                     "transition.value.remain");
        }
        // Any is keyed by the FieldValueKey object, while status values are keyed by guid string.
        // It therefore never matches a status value id in fillStatusValuesDisplayList.
        transitionMap.put(TransitionConstants.WILDCARD_VALUE_ANY, wildcardValue);

        // look for field values that are not part of the transition list.
        fillStatusValuesDisplayList(statusField, transitionMap, fromValueId, request);

        request.setAttribute("transitionMap", transitionMap);
        request.setAttribute("WILDCARD_VALUE_ANY", TransitionConstants.WILDCARD_VALUE_ANY.getGuid());

        saveErrors(request, errors);
        request.setAttribute("errors", getErrorMap(request, TrackerApplication.getName(), errors));

        request.setAttribute("projectData", getProjectData());

        return mapping.findForward("editTransition");
    }

    /*
     * Delete transitions marked to be deleted. 
     */
    private void deleteTransition(String deletedVals, String fromValueId, FieldDO statusField) throws NoSuchObjectException {
        FieldService fieldService = ServiceUtil.getFieldService();

        // Expects comma-separated to-value ids, as built by the deleteTransition submit.
        String[] deleted = deletedVals.split(",");
        FieldValueKey fromValue = new FieldValueKey(fromValueId);
        // Listed once, before any deletion, so every id is checked against the transitions that
        // existed when the save started.
        List transitions = fieldService.listTransitions(statusField.getId(), fromValue,
                                                        new UserSessionKey[] { getSessionKey() }
        );

        // for each field value to be deleted
        for (int i = 0; i < deleted.length; i++) {
            FieldValueKey toValue = new FieldValueKey(deleted[i]);

            Iterator transitionIterator = transitions.iterator();
            while (transitionIterator.hasNext()) {
                TransitionData transitionRow = (TransitionData)transitionIterator.next();

                // An id with no transition from this from value deletes nothing.
                if (transitionRow.getToValue().equals(toValue.getGuid())) {
                    // delete the transition
                    fieldService.deleteTransition(statusField.getId(), fromValue, toValue,
                                                  new UserSessionKey[] { getSessionKey() }
                    );
                }
            }
        }
    }

    /**
     * this method will fetch all the existent status values.  It will exclude:
     * a) any value that already has a transition.
     * b) the from value (field value for which the transitions are being set ie: fromVal)
     *
     * The result that is left are the status values able to be choosen for the to value when adding
     * a new transition. This is used in the add row to allow the user to pick a new value.
     *
     * @param statusField DO object for the Status field.
     * @param transitionMap existing transitions Map.
     * @param fromValueId Selected from value ID.
     */
    private void fillStatusValuesDisplayList(FieldDO statusField, LinkedHashMap transitionMap,
                                             String fromValueId, HttpServletRequest request) {
        FieldValueDO[] allFieldValues = statusField.getFieldValues();
        List tempStatusValuesDisplayList = new ArrayList();

        // for each value, determine if it is included in the transition set
        for (int i = 0; i < allFieldValues.length; i++) {
            FieldValueDO fieldValue = allFieldValues[i];
            // Excludes values that already have a row and the from value itself, so a transition
            // to itself cannot be added.
            if (!transitionMap.containsKey(fieldValue.getId().getGuid()) &&
                !fromValueId.equals(fieldValue.getId().getGuid())) {
                tempStatusValuesDisplayList.add(
                    new FieldUtil.FieldValueDisplay(fieldValue.getId().getGuid(),
                                                    fieldValue.getValue())
                );
            }
        }

        FieldUtil.FieldValueDisplay[] statusValuesDisplayList = (FieldUtil.FieldValueDisplay[]) tempStatusValuesDisplayList.toArray(new FieldUtil.FieldValueDisplay[0]);
        // The attribute is set only when something is left, so its absence means no value can be
        // added.
        if (statusValuesDisplayList.length > 0) {
            request.setAttribute("statusFieldValues", statusValuesDisplayList);
        }
    }

    /**
     * This function will first retrieve all the transitions defined as follows:
     * a) Case 1: Only wildcard exists (ie '* New *' to '* Any *')
     * b) Case 2: Only normal transitions exists (ie 'Open' to 'Closed').
     * c) Case 3: Wildcard and normal transition exists (ie '* New *' to 'Closed').
     *
     * The list is then sorted by display order, transitions without a display order last.
     *
     * @param statusFieldKey Key of the Status field.
     * @param fromValueId Selected from value ID.
     * @return List of the transitions for the selected From Value
     */
    private List listTransitionsSorted(FieldKey statusFieldKey, String fromValueId) {
        FieldService fieldService = ServiceUtil.getFieldService();
        List transitionList = fieldService.listTransitions(statusFieldKey, new FieldValueKey(fromValueId),
                                                           new UserSessionKey[] { getSessionKey() }
        );
        Iterator transitionIterator = transitionList.iterator();
        while (transitionIterator.hasNext()) {
            TransitionData transitionRow = (TransitionData)transitionIterator.next();
            // A missing display order becomes Integer.MAX_VALUE so those transitions sort after
            // all ordered ones. The TransitionData objects in the list are changed in place.
            if (transitionRow.getDisplayOrder() == null) {
                transitionRow.setDisplayOrder(MAX_INTEGER_VALUE);
            }
        }

        FieldUtil.sortTransitionList(transitionList);

        return transitionList;
    }

    /**
     * This method will set in CTF the new transitions entered by the user.
     *
     * @param statusField StausField
     * @param fromValue From Value object
     * @param toValueOrWildcard To Value or Wildcard object.
     * @param roles Roles selected in checkboxes
     * @param roleOrNone Value of the Roles List.  This can be either :
     * <none> meaning that the serviceRoles was none or <> meaning that the serviceRoles was a selection of role names
     * @throws RoleNotFoundException If role passed does not exist.
     * @throws NoSuchObjectException If the role passed or from or to value does not exist.
     * @throws TransitionViolationException If the transition cannot be set.
     */
    private void setTransitions(FieldDO statusField, FieldValueKey fromValue,
                                FieldValueKey toValueOrWildcard, String[] roles, String roleOrNone)
        throws RoleNotFoundException, NoSuchObjectException, TransitionViolationException {
        FieldKey field = statusField.getId();
        FieldService fieldService = ServiceUtil.getFieldService();
        
        TransitionData transitionData = fieldService.getTransition(field, fromValue, toValueOrWildcard,
                                                            new UserSessionKey[] { this.getSessionKey() }
        );
        // The existing required and hidden fields are passed back unchanged, so a save changes
        // only the roles.
        String[] requiredFields = transitionData.getRequiredFields();
        String[] hiddenFields = transitionData.getHiddenFields();

        // Null roles count as no roles even when the marker is ROLES.
        if (roles != null && !DEFAULT_VALUE_NONE.equals(roleOrNone)) {
            fieldService.setTransition(field, fromValue, toValueOrWildcard, roles, requiredFields,
                                       hiddenFields, new UserSessionKey[] { this.getSessionKey() }
            );
        }
        else {
            // Set to "0" ("no roles")
            fieldService.setTransition(field, fromValue, toValueOrWildcard,
                                       new String[] { "0" }, requiredFields, hiddenFields,
                                       new UserSessionKey[] { this.getSessionKey() }
            );
        }
    }
    
    /**
     * Turns server transitions into form rows keyed by to-value id. Each row gets a roles array
     * and a marker, either ROLES or DEFAULT_VALUE_NONE.
     */
    private void fillinFormFromData(EditTransitionForm form, List<TransitionData> transitionList) {
        for (int i = 0; i < transitionList.size(); i++) {
            TransitionData transitionRow = transitionList.get(i);

            // load roles
            List rolesPerToValue = new ArrayList();
            NamedValue[] roles = transitionRow.getRoles();
            for (int j = 0; j < roles.length; j++) {
                NamedValue role = roles[j];
                rolesPerToValue.add(role.getName());
            }

            // Check if no roles are needed
            if ((rolesPerToValue.size() == 1) && ("0".equals(rolesPerToValue.get(0)))) {
                // if no roles are needed then we don't set any
                form.setRoles(transitionRow.getToValue(), new String[0]);
                form.setRolesOrNone(transitionRow.getToValue(), DEFAULT_VALUE_NONE);
            }
            else {
                form.setRoles(transitionRow.getToValue(),
                              (String[])rolesPerToValue.toArray(new String[0]));
                form.setRolesOrNone(transitionRow.getToValue(), EditTransitionForm.ROLES);
            }
        }
    }

}
