/*
 * Creates or edits a unit in a project's tracker unit system. After a tracker admin permission
 * check and exposing license flags, it loads the project's units. An empty "unitId" form field
 * means create; any other value means edit. Both paths validate the name, base unit and multiplier
 * against the loaded list, call the tracker service, and map its exceptions to global messages. On
 * any error the request returns to "editTrackerUnit" with the unit list, plus the unit itself when
 * editing. On success it forwards to "adminTrackerUnits" with the units tab selected.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.InvalidBaseUnitModificationException;
import com.jalvinex.sf.server.services.tracker.InvalidUnitNameException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.services.tracker.UnitMultiplierExceededException;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;

/**
 * User action for modifying the unit system
 *
 */
public class AdminEditUnitsAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        // The permission check comes before any service call, so a denied user triggers no
        // lookups.
        if (!AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN)) {
            throw new RBACPermissionDeniedException(TrackerType.CATEGORY_ADMIN.ADMIN);
        }
        request.setAttribute("selectedLink", "tracker");
        ActionErrors errors = new ActionErrors();
        TrackerService tracker = ServiceUtil.getTrackerService();
        Map<LicenseType, Boolean>licenseMap = getUserLicenseMap();
        // Map.get yields null for a license type with no entry, so the attribute may be null.
        request.setAttribute("almMode", licenseMap.get(LicenseType.ALM));
        request.setAttribute("trackerMode", licenseMap.get(LicenseType.TRACKERS));

        // The list is loaded once and used for validation, lookup and redisplay. validateForm
        // reads its first element, so the list must not be empty.
        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});

        DynaActionForm dForm = (DynaActionForm) form;
        String unitId = (String) dForm.get("unitId");
        //Create a new unit
        if (StringUtil.isEmpty(unitId)) {
            String name = (String) dForm.get("unitName");
            String conversionUnit = (String) dForm.get("baseUnit");
            String multiplier = (String) dForm.get("baseUnitMultiplier");
            // Passing a null unitId puts validateForm into create mode.
            validateForm(null, name, conversionUnit, multiplier, units, errors);
            if (errors.isEmpty()) {
                try {
                    // findUnit finds a match here because validation already rejected an unknown
                    // base unit. A digits-only multiplier such as "99999999999" passes validation,
                    // but parseInt overflows on it, and the catch below reports it as an invalid
                    // multiplier.
                    tracker.createNewUnit(name, (TrackerUnitKey) findUnit(conversionUnit, units).getId(), Integer.parseInt(multiplier), new UserSessionKey[] {getSessionKey()});
                    SessionMessages.addSessionMessage(request, "create.tracker.unit.message.success");
                } catch (NumberFormatException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitMultiplier"));
                } catch (UnitMultiplierExceededException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitMultiplier"));
                } catch (InvalidUnitNameException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitName"));
                }
            }
            //Return to the add unit page with the errors
            if (!errors.isEmpty()) {
                request.setAttribute("action", "addUnit");
                request.setAttribute("units", units);
                saveErrors(request, errors);
                return mapping.findForward("editTrackerUnit");
            }
        }
        //Edit an existing unit
        else {
            String name = (String) dForm.get("unitName");
            String conversionUnit = (String) dForm.get("baseUnit");
            String multiplier = (String) dForm.get("baseUnitMultiplier");
            validateForm(unitId, name, conversionUnit, multiplier, units, errors);
            // Looked up before the error check, because the unit is also needed for redisplay when
            // validation fails.
            TrackerUnitDO unitToEdit = findUnit(unitId, units);

            if (errors.isEmpty()) {
                try {
                    unitToEdit.setName(name);
                    // Only a unit that has a conversion unit gets new conversion values. A unit
                    // without one is only renamed, and its submitted base-unit and multiplier
                    // fields are ignored.
                    if (unitToEdit.getConversionUnitId() != null) {
                        unitToEdit.setConversionUnitId(new TrackerUnitKey(conversionUnit));
                        unitToEdit.setConversionUnitMultiplier(Integer.parseInt(multiplier));
                    }
                    // The loaded object is changed in memory before saving. If saving fails,
                    // unitToEdit still holds the submitted values, which is what the redisplay
                    // shows.
                    tracker.setUnitData(unitToEdit, new UserSessionKey[] {getSessionKey()});
                    SessionMessages.addSessionMessage(request, "edit.tracker.unit.message.success");
                } catch (NumberFormatException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitMultiplier"));
                } catch (UnitMultiplierExceededException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitMultiplier"));
                } catch (InvalidBaseUnitModificationException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerBaseUnit"));
                } catch (VersionMismatchException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.versionMismatchFailure"));
                } catch (InvalidUnitNameException e) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitName"));
                }
            }
            //leave the user on the edit unit page
            if (!errors.isEmpty()) {
                // Removal compares GUIDs, so the "units" list on the edit page leaves out the unit
                // being edited.
                Iterator<TrackerUnitDO> itr = units.iterator();
                while (itr.hasNext()) {
                    TrackerUnitDO unit = itr.next();
                    if (unit.getId().getGuid().equals(unitToEdit.getId().getGuid())) {
                        itr.remove();
                    }
                }
                request.setAttribute("action", "editUnit");
                request.setAttribute("units", units);
                request.setAttribute("unit", unitToEdit);
                saveErrors(request, errors);
                return mapping.findForward("editTrackerUnit");
            }
        }
        // Only the success path reaches this point, so the saved error set is empty.
        saveErrors(request, errors);
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("selectedTab", "units");
        return findForward(mapping, "adminTrackerUnits", parameters);
    }
    /**
     * The uniqueness and conversion checks run only when the required fields are present. Each
     * problem adds its own global message, so several can be reported at once.
     */
    private void validateForm(String unitId, String name, String conversionUnit, String multiplier, List<TrackerUnitDO> units, ActionErrors errors) {
        // The base unit id is taken from the first unit in the list.
        if (!isEmptyField(unitId, name, multiplier, units.get(0).getBaseUnitId().getGuid(), errors)) {
            for (TrackerUnitDO u : units) {
                // A unit whose GUID equals unitId is skipped, so an edit may keep its own name. A
                // create passes null and compares against every unit.
                if (u.getName().equals(name) && !u.getId().getGuid().equals(unitId)) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerInvalidUnitName"));
                }
            }
            if (unitId == null) {
                if (findUnit(conversionUnit, units) == null) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerBaseUnit"));
                }
                // In create mode the multiplier must be all digits and not "0". For example, "10"
                // passes, while "0", "-5" and "1.5" fail.
                if (multiplier == null || !multiplier.matches("[0-9]+") || multiplier.equals("0") || !multiplier.matches("[0-9]+")) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.invalidConversionValue"));
                }
            } else {
                TrackerUnitDO unit = findUnit(unitId, units);
                // In edit mode the multiplier is checked only for a unit that has a conversion
                // unit.
                if (unit.getConversionUnitId() != null && (multiplier == null || multiplier.equals("0") || !multiplier.matches("[0-9]+"))) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.invalidConversionValue"));
                }
                // The exclusive or flags a mismatch. A unit with a conversion unit must name an
                // existing base unit, and a unit without one must not name any. For example,
                // editing a unit that has no conversion unit while submitting an existing unit's
                // GUID as "baseUnit" adds an error.
                if ((unit.getConversionUnitId() != null) ^ (findUnit(conversionUnit, units) != null)) {
                    errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.trackerBaseUnit"));
                }
            }
        }
    }
    /**
     * Linear scan by GUID where the last match wins. It returns null when nothing matches,
     * including when unitId is null.
     */
    private TrackerUnitDO findUnit(String unitId, List<TrackerUnitDO> units) {
        TrackerUnitDO result = null;
        for (TrackerUnitDO unit : units) {
            if (unit.getId().getGuid().equals(unitId)) {
                result = unit;
            }
        }
        return result;
    }
    /**
     * The name is always required. A multiplier is required unless unitId is the base unit's id.
     * In create mode unitId is null, so the comparison fails and the multiplier is required.
     */
    private boolean isEmptyField(String unitId, String unitName, String multiplier, String baseUnitId, ActionErrors errors) {
        boolean result = false;
        if (StringUtil.isEmpty(unitName)) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.UnitNameRequired"));
            result = true;
        }
        if (!baseUnitId.equals(unitId) && StringUtil.isEmpty(multiplier)) {
            errors.add(ActionMessages.GLOBAL_MESSAGE, new ActionMessage("error.ConversionRequired"));
            result = true;
        }
        return result;
    }

}
