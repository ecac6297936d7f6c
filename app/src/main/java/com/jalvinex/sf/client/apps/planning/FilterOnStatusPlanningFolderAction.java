package com.jalvinex.sf.client.apps.planning;

import com.jalvinex.sf.client.common.listing.FilterOnStatusPlanningFolderPreference;
import com.jalvinex.sf.client.struts.AbstractAction;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * Action class to perform set action for filtering on status planning folder widget
 */
public class FilterOnStatusPlanningFolderAction
    extends AbstractAction {

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) {
        // Cast the dynaForm to access parameter values
        DynaActionForm dynaForm = (DynaActionForm) actionForm;

        // Get the parameter indicating whether 'Filter Active' or 'Show All' option is selected
        String statusFilterValue = (String) dynaForm.get("statusFilter");

        // this contains the dashboard url key which is used as a parameter so the page can forward back to the right
        // dashboard
        String fromUrlKey = (String) dynaForm.get("fromUrlKey");

        // Retrieve the preferences object and set the appropriate filter property
        FilterOnStatusPlanningFolderPreference preference = FilterOnStatusPlanningFolderPreference
                .getPreferences(request);
        // Set filter-active property on preference object to true
        if ("FILTER_ACTIVE".equals(statusFilterValue)) {
            // Only "FILTER_ACTIVE" and "SHOW_ALL" change and save the preference. Any other value,
            // or null, leaves it untouched but still forwards.
            preference.setFilterActive(true);
            preference.saveUserPreferences(request);

            // Set filter-active property on preference object to false
        } else if ("SHOW_ALL".equals(statusFilterValue)) {
            preference.setFilterActive(false);
            preference.saveUserPreferences(request);
        }

        // Retrieve forward and add return url key to the request
        ActionForward forward = findForward(actionMapping, "success");
        // The return key is passed both as a request attribute and as a query parameter on the
        // forward path, so the dashboard can be found either way.
        request.setAttribute("returnUrlKey", fromUrlKey);

        // Add parameters to the forward path and return from success
        Map<String, String> paramMap = new HashMap<String, String>();
        paramMap.put("returnUrlKey", fromUrlKey);
        forward.setPath(addParametersToPath(forward.getPath(), paramMap));
        return forward;
    }
}
