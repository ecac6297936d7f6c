/*
 * Prepares the request attributes for a chart preview of either a tracker or a planning folder.
 * protectedExecute sends a user who is not logged in back to "reload" with status 401. Otherwise
 * it reads the "source" and "type" parameters and passes them to the static populateRequest,
 * always with the permission check on, and forwards to "preview". populateRequest resolves the
 * source id to an object key, and the key's class decides which module, permission check and
 * summary data apply. It then records the folder path and sets a chart flag matching the requested
 * type. That flag is set only if the view permission was granted.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.dataobject.planning.PlanningFolderSummaryData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class PreviewChartAction extends AbstractAction
{

    /**
     * Request parameter names. "source" holds the id of the tracker or planning folder, and "type"
     * names the chart to preview.
     */
    private static final String PARAM_SOURCE = "source";
    private static final String PARAM_TYPE = "type";

    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException
    {

        if (!isLoggedIn())
        {
            // Set status and special request attribute to indicate an unauthorized request has been made
            request.setAttribute("actionResponse", "unauthorized");
            // Set HTTP status to 401 if not authorized
            response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);
            return findForward(actionMapping, "reload");
        }

        String sourceId = request.getParameter(PARAM_SOURCE);
        String type = request.getParameter(PARAM_TYPE);
        // The last argument is true, so requests arriving through this action always get the
        // permission check. Because populateRequest is public and static, other callers can pass
        // false to skip it.
        populateRequest(request, this.getSessionKey(), true, this.getUserName(), sourceId, type);
        return findForward(actionMapping, "preview");
    }

    /**
     * Fills request attributes for the preview page. Failed lookups are caught and not rethrown,
     * so the page always renders, possibly without summary or chart flags. If a failure comes
     * before permission is granted, hasPermission stays false and no chart flag is set. An id that
     * resolves to neither a tracker nor a planning folder leaves folderKey null, so only the three
     * attributes set first are added.
     */
    public static void populateRequest(HttpServletRequest request, UserSessionKey sessionKey, boolean rbacCheck, String username, String sourceId, String type)
    {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();

        // The chart name is "chart" followed by the current millisecond clock, giving each preview
        // its own element name. Two calls in the same millisecond would get the same name.
        request.setAttribute("chartName", "chart" + System.currentTimeMillis());
        request.setAttribute("previewComponentPage", true);
        // The parameter is copied as given. When it is absent, getParameter returns null, and by
        // the servlet API a null attribute value removes the attribute.
        request.setAttribute("chartPreviewDivId", request.getParameter("chartPreviewDivId"));

        boolean hasPermission = false;
        FolderKey folderKey = null;
        boolean hasPlanningFolderSource = false;
        try
        {
            // Only the runtime class of the resolved key decides which branch runs.
            ObjectKey sourceKey = getCoreService().getObjectKey(sourceId, new UserSessionKey[]{sessionKey});
            if (sourceKey instanceof TrackerKey)
            {
                request.setAttribute("module", "tracker");
                TrackerKey trackerKey = (TrackerKey)sourceKey;
                // A tracker key doubles as the folder key, so the folder path lookup after the
                // branches covers trackers too.
                folderKey = trackerKey;
                if (rbacCheck)
                {
                    hasPermission = getAccessControlService().hasPermission(username, TrackerType.CATEGORY_VIEW.VIEW, trackerKey, new UserSessionKey[]{sessionKey});
                }
                else
                {
                    hasPermission = true;
                }
                if (hasPermission)
                {
                    TrackerSummaryList summaryList = trackerApp.listTrackerSummary(trackerKey, new UserSessionKey[]{sessionKey});
                    // Only the first row of the summary list is exposed as the summary for this
                    // one tracker.
                    request.setAttribute("summaryRow", summaryList.get(0));
                }
            }
            else if (sourceKey instanceof PlanningFolderKey)
            {
                request.setAttribute("module", "planning");
                PlanningFolderKey pfKey = (PlanningFolderKey)sourceKey;
                folderKey = pfKey;
                hasPlanningFolderSource = true;
                // The folder data is loaded before the permission check and whatever rbacCheck is,
                // because both branches below need its path or project id.
                PlanningFolderDO pfDO = planningApp.getPlanningFolderData(pfKey, new UserSessionKey[]{sessionKey});
                if (rbacCheck)
                {
                    // The folder type attribute is set only in this checked branch.
                    request.setAttribute("planningFolderType", pfDO.getPlanningFolderType().getValue());
                    // Permission is checked against the view right on the project's tracker
                    // application folder, found from the planning folder's project path, not
                    // against the planning folder itself.
                    FolderPath appFolder = TrackerApplication.getApplicationFolder(pfDO.getPath().getProjectPath());
                    FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[]{sessionKey});
                    hasPermission = getAccessControlService().hasPermission(username, TrackerAppFolderType.CATEGORY_VIEW.VIEW, appFolderKey, new UserSessionKey[]{sessionKey});
                }
                else
                {
                    hasPermission = true;
                }
                if (hasPermission)
                {
                    PlanningFolderSummaryData summaryData;
                    summaryData = planningApp.getPlanningFolderSummaryCounts(pfDO.getProjectId().getGuid(), pfDO.getPath(), false, new UserSessionKey[]{sessionKey});
                    request.setAttribute("summaryRow", summaryData);
                }
            }
            // The folder path is recorded whenever the key resolved, even when hasPermission is
            // false.
            if (folderKey != null)
            {
                FolderPath folderPath = getCoreService().getFolderPath(folderKey, new UserSessionKey[]{sessionKey});
                request.setAttribute("folderPath", folderPath);
            }
        }
        catch (RBACPermissionDeniedException e)
        {
            // permission is already false, nothing to do
        }
        catch (NoSuchObjectException e)
        {
            // invalid object key
        }
        catch (InvalidUsernameException e)
        {
            // username not found
        }
        catch (PermissionDeniedException e)
        {
            // permission denied
        }

        // Each chart type sets its own flag. A null or unknown type sets none, because the string
        // literal is the receiver of equals. A burndown is flagged only for planning folder
        // sources; for a tracker source with type "burndown", nothing is set.
        if (hasPermission)
        {
            if ("burndown".equals(type))
            {
                if (hasPlanningFolderSource)
                {
                    request.setAttribute("isBurndown", true);
                }
            }
            else if ("openbyprio".equals(type))
            {
                request.setAttribute("isOpenByPrio", true);
            }
            else if ("openvsclosed".equals(type))
            {
                request.setAttribute("isOpenVsClosed", true);
            }
        }
    }
}
