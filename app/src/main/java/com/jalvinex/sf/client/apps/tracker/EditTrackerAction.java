/*
 * Handles the tracker edit page. A plain view loads the tracker and publishes unit data. A submit
 * copies the form fields onto the loaded TrackerDO, rejects a title that is missing or 255 or more
 * characters after trimming, and otherwise saves and forwards to "success" with the selected tab.
 * An AbortEventException from the save becomes a session message and the edit page is shown again
 * with the submitted values; other save failures become SfSystemException. setUnitAttributes
 * supplies the icon count, unit list and selected unit on every path that renders the edit view.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.tracker.PlanningToolFieldMissingException;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class EditTrackerAction extends AbstractAction {

    /** Request attribute key for the tracker unit list. */
    private static final String TRACKER_UNITS_VALUES = "trackerUnitsValues";
 
    /* (non-Javadoc)
     * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.
     *      ActionMapping, org.apache.struts.action.ActionForm,
     *      javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */    
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws VersionMismatchException, NoSuchObjectException{
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        // Set before branching so every forward, including success, has the project data.
        request.setAttribute("projectData", getProjectData());
        TrackerDO trackerDO =
            tracker.getTrackerData((TrackerKey) getFolderKey(), new UserSessionKey[] { sessionKey });
        if (isSubmitted()) {
            EditTrackerForm form = (EditTrackerForm) actionForm;
            trackerDO.setTitle(form.getTitle());
            trackerDO.setDescription(form.getDescription());
            trackerDO.setVersion(form.getVersion());
            // The form's unit id string is wrapped in a TrackerUnitKey; it is also what
            // setUnitAttributes later reports as the selected unit.
            trackerDO.setTrackerUnitId(new TrackerUnitKey(form.getTrackerUnitId()));
            // An empty icon value is stored as null rather than as an empty string.
            if (!StringUtil.isEmpty(form.getIcon())) {
                trackerDO.setIcon(form.getIcon());
            } else {
                trackerDO.setIcon(null);
            }
            trackerDO.setAutosumForeignChildren(form.getAutosumForeignChildren());
            
			// Validation runs after the fields are copied, so the redisplayed trackerDO shows the
			// rejected values.
			if (!this.validateFields(form)) {
				SessionMessages
						.addSessionMessage(request, "edit_tracker.title.length.error");
				request.setAttribute("trackerDO", trackerDO);
				setUnitAttributes(request, tracker, trackerDO);
				String selectedTab = request.getParameter("selectedTab");
				if (!StringUtil.isEmpty(selectedTab)) {
					request.setAttribute("selectedTab", selectedTab);
				}
				return findForward(actionMapping, "edit");
			}

            try {
                tracker.setTrackerData(trackerDO, new UserSessionKey[] { sessionKey });
                SessionMessages.addSessionMessage(request, "edit_tracker.message.edit.success");
                // The tab is added only when present, so the success forward reopens the tab the
                // user was on.
                Map paramMap = new HashMap();
                if (!StringUtil.isEmpty(form.getSelectedTab())) {
                    paramMap.put("selectedTab", form.getSelectedTab());
                }
                return findForward(actionMapping, "success", paramMap);
            } catch (InvalidUsernameException e) {
                throw new SfSystemException(e);
            } catch (AbortEventException e) {
                // The abort is not rethrown; after the message is added, control falls through to
                // redisplay the edit page.
                String errorString = UiUtil.getErrorStringFromEventException(e);
                SessionMessages.addSessionMessage(request, "common", "error.abort-event",
                        errorString);
                setUnitAttributes(request, tracker, trackerDO);
            } catch (PlanningToolFieldMissingException e) {
                throw new SfSystemException(e);
            }
        } else {
            // The icon count and unit list are set whenever the edit page is shown.
            setUnitAttributes(request, tracker, trackerDO);
        }

        request.setAttribute("trackerDO", trackerDO);
        String selectedTab = request.getParameter("selectedTab");
        if (!StringUtil.isEmpty(selectedTab)) {
            request.setAttribute("selectedTab", selectedTab);
        }
        return findForward(actionMapping, "edit");
    }

    /**
	 * Validate the fields to make sure they fall within acceptable limits.
	 */
    private boolean validateFields(EditTrackerForm form) {
		boolean result = true;
		// For example a trimmed title of 254 characters passes, while 255 fails.
		if (form.getTitle() == null || form.getTitle().trim().length() >= 255) {
			result = false;
		}
		return result;
	}

    /**
     * Sets the icon count, unit list and selected unit needed by the edit page.
     */
    private void setUnitAttributes(HttpServletRequest request, TrackerService tracker,
                                   TrackerDO trackerDO)
            throws VersionMismatchException, NoSuchObjectException {
        ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
        request.setAttribute("numIcons", configurationDO.getNumberTrackerIcons());
        List<TrackerUnitDO> units =
            tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] {getSessionKey()});
        request.setAttribute(TRACKER_UNITS_VALUES, units);
        // Reports the unit currently set on trackerDO, which after a submit is the one the user
        // chose.
        request.setAttribute("trackerUnitId", trackerDO.getTrackerUnitId().getGuid());
    }

}
