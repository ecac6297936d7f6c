/*
 * Reads the artifact id from the item name of the request's item path and asks the tracker service
 * for the artifact's effort values in its project. The values are written as a JSON string into
 * the "output" request attribute, and the action forwards to the mapping's input.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Calculates the estimated, actual and remaining effort of an artifact
 * and renders them as JSON
 *
 */
public class CalculateEffortFieldsAction extends AbstractAction {

    private static final String ARTF_ID = "artfId";
    private static final String OUTPUT_ESTIMATED= "output_estimated";
    private static final String OUTPUT_REMAINING = "output_remaining";
    private static final String OUTPUT_ACTUAL = "output_actual";

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response) {
        UserSessionKey uskey = getSessionKey();
        ItemPath itemPath = RequestUtil.getItemPath(request);
        String artfId = itemPath.getItemName();

        ProjectKey proj = RequestUtil.getProjectKey(request);
        TrackerService trkrSvc = ServiceUtil.getTrackerService();
        // The array is read by position: index 0 is estimated, 1 is actual and 2 is remaining
        // effort.
        int[] efforts = trkrSvc.calculateEffortFields(proj, new ArtifactKey(artfId), new UserSessionKey[]{ uskey});
        request.setAttribute("output", getJson(efforts));
        return findInputForward(mapping);
    }

    /**
     * Needs at least three entries, or it throws ArrayIndexOutOfBoundsException. For example, {8,
     * 5, 3} gives {"efforts":[{"estimatedEffort":8,"actualEffort":5,"remainingEffort":3}]}.
     */
    private String getJson(int[] efforts) {
        StringBuffer sb=new StringBuffer("{\"efforts\":[");
        sb.append("{\"estimatedEffort\":");
        sb.append(efforts[0]);

        sb.append(",\"actualEffort\":");
        sb.append(efforts[1]);

        sb.append(",\"remainingEffort\":");
        sb.append(efforts[2]);

        sb.append("}");

        sb.append("]}");
        return sb.toString();
    }

}
