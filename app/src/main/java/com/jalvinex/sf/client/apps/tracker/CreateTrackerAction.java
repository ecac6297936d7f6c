/*
 * Handles creating a tracker in the current project. Every request loads the project's unit system
 * onto the request. A first visit shows the form with project data and the configured icon count.
 * A submission checks the title length, derives the tracker's internal name from the title, and
 * creates the tracker with an optional icon and unit. It then stores a success message and
 * forwards to the new tracker's "view" page.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.SfNameHandler;
import com.jalvinex.sf.server.types.TrackerUnitKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This action is responsible for creating a new tracker under a project.
 */
public class CreateTrackerAction extends AbstractAction {

    public final static String FORM_SAVE = "Save";

    public final static String FORM_SAVEANDVIEW = "SaveAndView";

    public final static String FORM_CANCEL = "Cancel";

    /**
     * Request attribute under which the unit list is stored for the form's unit choice.
     */
    private final static String TRACKER_UNITS_VALUES = "trackerUnitsValues";

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response)
            throws ObjectAlreadyExistsException, InvalidNameException, NoSuchObjectException {

        TrackerService tracker = ServiceUtil.getTrackerService();

    	// Loaded before the branch so the unit list is present on both the first page and the
    	// too-long-title redisplay.
    	List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] { getSessionKey() });
        request.setAttribute(TRACKER_UNITS_VALUES, units);

    	if (this.isSubmitted()) {
            // Create the object.
            CreateTrackerForm createTrackerForm = (CreateTrackerForm) form;

            final String trackerIcon;
            // A blank icon choice becomes null, not an empty string, before it reaches the
            // service.
            if(!StringUtil.isEmpty(createTrackerForm.getTrackerIcon())) {
            	trackerIcon = createTrackerForm.getTrackerIcon();
            } else {
            	trackerIcon = null;
            }

            // tracker name must be created from tracker title and is hidden from users
            String trackerName = SfNameHandler.convertToValidSfName(createTrackerForm.getTrackerTitle());

            // The limit is checked on the trimmed title: 254 characters pass, 255 are rejected.
            // The untrimmed title is still what gets stored.
            if(createTrackerForm.getTrackerTitle() == null ||
                    createTrackerForm.getTrackerTitle().trim().length() >= 255) {
                ActionErrors errorMessage = new ActionErrors();
                errorMessage.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionMessage("create.tracker.title.length.error"));
                saveErrors(request, errorMessage);
                return findForward(mapping, "create");
            }

            TrackerUnitKey key = null;
            // The unit is optional; with no id, the key stays null.
            if(createTrackerForm.getTrackerUnitId() != null) {
            	key = new TrackerUnitKey(createTrackerForm.getTrackerUnitId());
            }
            TrackerDO trackerDO = null;
            trackerDO =
                    tracker.createTrackerFolder(getProjectKey(), trackerName, createTrackerForm
                            .getTrackerTitle(), createTrackerForm.getTrackerDescription(),trackerIcon,key,
                            createTrackerForm.getAutosumForeignChildren(), new UserSessionKey[] {getSessionKey()});

            // The created tracker goes on the request for the "view" forward.
            request.setAttribute("trackerDO", trackerDO);

            SessionMessages.addSessionMessage(request, "create.tracker.message.success");

            // Display the new object.
            return findForward(mapping, getFolderPath(), "view");
        }
        else {
            // Display the empty page.
            request.setAttribute("projectData", this.getProjectData());

            // The icon count from the system configuration tells the empty form how many tracker
            // icons it can offer.
            ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
            request.setAttribute("numIcons", configurationDO.getNumberTrackerIcons() );

        }

        // Display the form.
        return mapping.findForward("create");
    }
}
