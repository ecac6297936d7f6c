/*
 * Serves one level of a planning folder tree view as JSON. The request's rowId is an
 * underscore-separated chain of artifact ids. The children of each id are listed in turn and
 * filtered by the open/closed view type. For each link in the chain, the action records whether
 * the next id is the last child of its parent. Only the final id's child list is rendered,
 * together with those flags and the selected tree columns. A broken link in the chain, or a search
 * syntax error, yields an error JSON through the same "json" forward.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class ListChildrenByRankJSONAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = getSessionKey();
            ProjectPath projectPath = getProjectPath();
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);

            // The folder key from the request must be a planning folder key, or the cast throws.
            // Its guid selects the view type below.
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);
            String newRank = request.getParameter("newRank");
            request.setAttribute("newRank", newRank);

            // View permission on the project's tracker application folder is checked before any
            // artifacts are read.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolder);

            String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());

            String rowId = request.getParameter("rowId");
            // rowId is required. For example, "A_B_C" gives three ids: the children of A, then of
            // B, then of C are listed, and only the children of C reach the renderer.
            String[] rowIds = rowId.split("_");

            List<String> selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(request,
                    sessionKey, projectPath);
            Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);

            ArtifactDetailList<ArtifactDetailRow> artifactList = null;

            List<Boolean> lastArtifactTrack = new ArrayList<Boolean>();

            // Each pass overwrites artifactList, so after the loop it holds the children of the
            // last id. Earlier passes only add one lastArtifactTrack entry each, so the list gets
            // one entry per id except the last.
            for (int i = 0; i < rowIds.length; i++) {
                // Only the exact value "true" selects the new-rank listing. Any other value, or an
                // absent parameter, uses the plain listing with the same arguments.
                if (!StringUtil.isEmpty(newRank) && newRank.equals("true")) {
                    artifactList = trackerApp.listChildrenArtifactsWithNewRank(getProjectKey(),
                            new ArtifactKey(rowIds[i]), columnsSet, true, planningFolderKey, true, true, null, false,
                            new UserSessionKey[] { getSessionKey() });
                } else {
                    artifactList = trackerApp.listChildrenArtifacts(getProjectKey(), new ArtifactKey(rowIds[i]),
                            columnsSet, true, planningFolderKey, true, true, null, false,
                            new UserSessionKey[] { getSessionKey() });
                }

                // Filtering runs before the position lookup, so the last-child flag is computed on
                // the filtered list. Any other view type keeps both open and closed artifacts.
                if ("open".equals(viewType))
                    ArtifactListUtil.purgeClosedArtifacts(artifactList);
                if ("close".equals(viewType))
                    ArtifactListUtil.purgeOpenArtifacts(artifactList);

                // Worked case: if B sits at index 2 of A's three remaining children, 2 + 1 == 3
                // and true is recorded. If B was filtered out or is not a child of A, position is
                // -1 and the IOException becomes the error response.
                if (i != rowIds.length - 1) {
                    int position = getPosition(artifactList, rowIds[i + 1]);
                    if (position == -1)
                        throw new IOException("Invalid position");
                    lastArtifactTrack.add(position + 1 == artifactList.size());
                }
            }
            
            int unitTrackerMultiplier = TrackerUtil.getTrackerUnitMultiplierForPlanningFolder(getSessionKey(), planningFolderKey);

            // The rowId path plus a trailing underscore, the same separator used to split it, is
            // passed along with the per-level flags.
            JSONObject json = ArtifactJSONRenderer.renderArtifactList(getSessionKey(), getProjectKey(),
                    artifactList, selectedColumns, request, request.getParameter("fromUrlKey"), getFolderPath(),
                    lastArtifactTrack, rowId + "_", true, "selectArtifactsForm", 0, false, false, unitTrackerMultiplier);

            request.setAttribute("json", json.toJSONString());
            return findForward(mapping, "json");
        } catch (SearchQuerySyntaxException e) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(mapping, "json");
        } catch (IOException e) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(mapping, "json");
        }
    }

    /**
     * Linear scan that compares each row's guid with the id text. The loop condition stops at the
     * first match, and an empty list or no match leaves -1.
     */
    private int getPosition(ArtifactDetailList<ArtifactDetailRow> artifactList, String artifactId) {
        int result = -1;
        for (int i = 0; result == -1 && i < artifactList.size(); i++) {
            if (artifactList.get(i).getId().getGuid().equals(artifactId))
                result = i;
        }
        return result;
    }
}
