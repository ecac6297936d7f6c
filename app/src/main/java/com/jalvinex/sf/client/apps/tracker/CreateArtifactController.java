package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Prepares the request attributes used by the create artifact page.
 */
public class CreateArtifactController implements Controller {
    /**
     * This is the method that is called by the struts controller. It gets certain values from the tracker service and
     * sets them as request attributes for later use by another component.
     *
     * @param context  The object that encapsulates all the component attributes available
     * @param request  The object that encapsulates the request parameters as well as any attributes set
     * @param response The object that allows to interact with the response that will be sent back
     * @param servletContext The object that encapsulates the application context
     * @throws ServletException The exception is thrown in case of forward requests or include requests
     * @throws IOException      The IO exception is thrown if any exception occurs while writing to the response object
     */
    public void perform(ComponentContext context, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {


        // The "none" label comes from the main application bundle, so every unset value on the
        // page shows the same localized text.
        String noneDisplayValue = MessageUtil.renderString(request,
                SfMainApplication.getName(), "value.none");
        request.setAttribute("noneDisplayValue", noneDisplayValue);
        // Each attribute gives the page a field name to use instead of a literal. Changing a value
        // here changes the name the page uses for that field.
        request.setAttribute("groupFieldName", "group");
        request.setAttribute("statusFieldName", "status");
        request.setAttribute("categoryFieldName",
                "category");
        request.setAttribute("customerFieldName",
                "customer");
        request.setAttribute("estimatedEffortFieldName",
                "estimatedEffort");
        request.setAttribute("remainingEffortFieldName",
                "remainingEffort");
        request.setAttribute("reportedInReleaseFieldName",
                "reportedInRelease");
        request.setAttribute("autosummingFieldName",
                "autosumming");
        request.setAttribute("assignedToFieldName",
                "assignedTo");
        request.setAttribute("sectionSeparatorFieldName",
                "sectionSeparator");
        
        request.setAttribute("priorityFieldName",
                "priority");
        request.setAttribute("planningFolderFieldName",
                "planningFolder");
        request.setAttribute("teamFieldName",
                "team");
        request.setAttribute("rowSeparatorFieldName",
                "rowSeparator");
        request.setAttribute("columnSeparatorFieldName",
                "columnSeparator");
        request.setAttribute("attachmentFieldName",
                "attachment");

		// Units are looked up for the project in the request, as the current session user.
		TrackerService tracker = ServiceUtil.getTrackerService();
		ProjectKey projectKey = RequestUtil.getProjectKey(request);
		UserSessionKey session = SessionManager.getUserSessionKey(request.getSession());

		// getUnitSystem declares NoSuchObjectException. It is rethrown as SfSystemException
		// because perform may only throw ServletException and IOException.
		try {
			request.setAttribute("trackerUnits", tracker.getUnitSystem(projectKey, new UserSessionKey[]{session}));
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
}
