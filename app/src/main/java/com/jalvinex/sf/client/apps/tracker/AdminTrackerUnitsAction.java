/*
 * Handles the unit-system actions on the tracker admin page for the current project. After a
 * general admin permission check, it publishes license flags and branches on the submitted value.
 * Delete, edit and add each reload the project's units from the tracker service, and reorder does
 * the same. Edit and add forward to the "editTrackerUnit" page. Delete, reorder, an invalid edit
 * and any other submitted value return to the "adminTrackerUnits" view with the units tab
 * selected. findUnit picks the unit named by the form, and UnitsComparatorHelper orders units by a
 * submitted id list.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.CannotDeleteUnitException;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.DynaActionForm;

public class AdminTrackerUnitsAction extends AbstractAction {

    public static final String FORM_OPTION_ADD = "addUnit";
    public static final String FORM_OPTION_EDIT = "editUnit";
    public static final String FORM_OPTION_DELETE = "deleteUnit";
    public static final String FORM_OPTION_REORDER = "ApplyChanges";

	public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException {

        // The permission is checked before any request attribute is set or any service is called.
        if (!AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN)) {
            throw new RBACPermissionDeniedException(TrackerType.CATEGORY_ADMIN.ADMIN);
        }
        request.setAttribute("selectedLink", "tracker");
        
        TrackerService tracker = ServiceUtil.getTrackerService();  
	    // The license flags are copied into request attributes. A license type missing from the
	    // map gives a null attribute.
	    Map<LicenseType, Boolean> licenseMap = getUserLicenseMap();
	    request.setAttribute("almMode", licenseMap.get(LicenseType.ALM));
	    request.setAttribute("trackerMode", licenseMap.get(LicenseType.TRACKERS));
	    DynaActionForm dform = (DynaActionForm)form;
        // The submitted value chooses the branch. A null or unrecognised value skips every branch
        // and falls through to the units list.
        String sfsubmit = getSubmittedValue();

        if (FORM_OPTION_DELETE.equals(sfsubmit)) {
	        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});
		    TrackerUnitDO unitToDelete = findUnit(dform, units);
		    // The unit must both be found in the project's list and carry this project's key.
		    // Otherwise only an error message is added.
		    if (unitToDelete == null || !getProjectKey().equals(unitToDelete.getProjectId())) {
			    SessionMessages.addSessionMessage(request, new ActionMessage("error.trackerInvalidUnit",  new Object(){}));
		    } else if (unitToDelete.getConversionUnitId() == null) {
			    SessionMessages.addSessionMessage(request, new ActionMessage("error.deleteBaseUnit",  new Object(){}));
	        } else {
		        try {
				   tracker.deleteUnit((TrackerUnitKey) unitToDelete.getId(), new UserSessionKey[] { getSessionKey() }); 
		           SessionMessages.addSessionMessage(request, "delete.tracker.unit.message.success");
			    } catch (CannotDeleteUnitException e) {
		            SessionMessages.addSessionMessage(request, new ActionMessage("error.notAbleToDeleteUnit", new Object(){} ));
			    }
	        }
        } else if (FORM_OPTION_EDIT.equals(sfsubmit)) {
	        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});
		    TrackerUnitDO unitToEdit = findUnit(dform, units);
		    if (unitToEdit == null || !getProjectKey().equals(unitToEdit.getProjectId())) {
			    SessionMessages.addSessionMessage(request, new ActionMessage("error.trackerInvalidUnit", new Object(){}));
		    } else {
			    // Drops the edited unit from the list, so the "units" attribute for the edit page
			    // holds only the other units.
			    for (Iterator<TrackerUnitDO> itr = units.iterator(); itr.hasNext();) {
				    final TrackerUnitDO unit = itr.next();
				    if (unit.getId().getGuid().equals(unitToEdit.getId().getGuid())) {
					    itr.remove();
				    }
			    }	
			    request.setAttribute("action", sfsubmit);
		        request.setAttribute("unit", unitToEdit);
		        request.setAttribute("units", units);
			    return findForward(actionMapping, "editTrackerUnit");
		    }
        } else if (FORM_OPTION_ADD.equals(sfsubmit)) {
	        // Adding needs no selected unit. The edit page receives the full unit list.
	        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});
		    request.setAttribute("action", sfsubmit);
		    request.setAttribute("units", units);
		    return findForward(actionMapping, "editTrackerUnit");
	    } else if (FORM_OPTION_REORDER.equals(sfsubmit)) {
	        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});
	        // The form carries the new order as comma-separated unit guids.
	        String[] trackerUnit = ((String)dform.get("trackerUnitIds")).split(",");
		    // Collections.sort is stable, so units with equal positions keep their order from the
		    // service. The sorted list is then passed to setUnitOrder.
		    Collections.sort(units, new UnitsComparatorHelper(trackerUnit));
		    tracker.setUnitOrder(units, new UserSessionKey[] {getSessionKey()});
	    }
	    
	    // Delete, reorder, an invalid edit and unknown submissions all end here, on the units tab
	    // of the admin page.
	    Map<String, String> params = new HashMap<String, String>();
	    params.put("selectedTab", "units");
	    return findForward(actionMapping, "adminTrackerUnits", params);
    }
    
    /**
     * Orders units by their position in the submitted id list; unlisted units go last.
     */
    private static final class UnitsComparatorHelper implements Comparator<TrackerUnitDO> {
    	
    	private List<String> mUnits;

		public UnitsComparatorHelper(String[] trackerUnits) {
			mUnits = Arrays.asList(trackerUnits);
		}

		/**
		 * Each unit's position is its index in the id list, and a guid that is not in the list
		 * counts as the list's size. With list [u3, u1] and an unlisted u2, the positions are u3 =
		 * 0, u1 = 1 and u2 = 2, which gives the order u3, u1, u2.
		 */
		public int compare(final TrackerUnitDO unit1, final TrackerUnitDO unit2) {
			int p1 = mUnits.indexOf(unit1.getId().getGuid());
			int p2 = mUnits.indexOf(unit2.getId().getGuid());
			if (p1 == -1) {
				p1 = mUnits.size();
			}
			if (p2 == -1) {
				p2 = mUnits.size();
			}
			return p1 - p2;
		}
	}
    
    /**
     * Matches element 0 of the indexed form property "_listItem" against each unit's guid. The
     * loop does not stop at a match, so the last matching unit wins. Null is returned when no unit
     * matches.
     */
    private TrackerUnitDO findUnit(DynaActionForm form, List<TrackerUnitDO> units) {
        TrackerUnitDO result = null;
        final String trackerUnit = (String) form.get("_listItem", 0);
        for (TrackerUnitDO unit : units) {
            if (unit.getId().getGuid().equals(trackerUnit)) {
                result = unit;
            }
        }
        return result;
    }

}
