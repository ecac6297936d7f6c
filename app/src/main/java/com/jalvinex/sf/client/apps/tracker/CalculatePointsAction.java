/*
 * Reads the artifact id from the item name of the request's item path, asks the tracker service
 * for the artifact's points, and writes them as JSON to the "output" request attribute before
 * forwarding to the mapping's input.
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
 * Calculates the points of an artifact and renders them as JSON
 *
 */
public class CalculatePointsAction extends AbstractAction {

    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                    HttpServletRequest request, HttpServletResponse response) {
        UserSessionKey uskey = getSessionKey();
        ItemPath itemPath = RequestUtil.getItemPath(request);
        String artfId = itemPath.getItemName();

        ProjectKey proj = RequestUtil.getProjectKey(request);
        TrackerService trkrSvc = ServiceUtil.getTrackerService();
        // The project key and the artifact key built from the item name both go to the service,
        // with the session key in a one-element array.
        int pts = trkrSvc.calculatePoints(proj,  new ArtifactKey(artfId), new UserSessionKey[]{ uskey});
        request.setAttribute("output", getJson(pts));
        return findInputForward(mapping);
    }

    /**
     * Wraps a single value in a one-element array, so 13 gives {"sumPoints":[{"points":13}]}.
     */
    private String getJson(int pts) {
        StringBuffer sb=new StringBuffer("{\"sumPoints\":[");
        sb.append("{\"points\":");
        sb.append(pts);
        sb.append("}");

        sb.append("]}");
        return sb.toString();
    }

}
