/*
 * Serves one level of the planning folder tree view as JSON, with each child list sorted before it
 * is filtered. The underscore-separated rowId is walked id by id. For each id, its children are
 * listed, passed through DataListUtil sorting and filtered by the open/closed view type. The
 * position of the next id then decides whether that id is the last child of its parent. A cached
 * planning tree supplies the node sequence given to the planning folder title comparator, and the
 * tree is rebuilt when the cache has none. Only the last id's children are rendered.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.TreeUtil;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

public class ListChildrenSortedJSONAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = getSessionKey();
            ProjectPath projectPath = getProjectPath();
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);

            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolder);
            
            String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());

            String rowId = request.getParameter("rowId");
            String[] rowIds = rowId.split("_");
            
            List<String> selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(request, 
                    sessionKey, projectPath);
            // The planning application folder's guid keys both the cache lookup and the rebuild,
            // so both refer to the same tree.
            String planningFolderTreeId = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, 
                    projectPath).getGuid();
            Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);
            
            ArtifactDetailList<ArtifactDetailRow> artifactList = null;
            
            // The tree is read from the PLANNING_TREE cache group. On a miss it is rebuilt as the
            // "planning" tree, so the comparator setup below always has a tree to read.
            DynamicTree tree = (DynamicTree) CacheManager.getObject(CacheGroup.PLANNING_TREE,
                    request, planningFolderTreeId);
            if(tree == null) 
                tree = TreeUtil.rebuildTree("planning", planningFolderTreeId, request, sessionKey, projectPath, 
                        false, true);
            
            // The planningFolderTitle entry pairs a comparator class name with the tree's node
            // sequence. It is handed to DataListUtil with every child list.
            Map specialComparators = new HashMap();
            specialComparators.put("planningFolderTitle", new Object[] {"com.jalvinex.sf.common.util.PlanningFolderComparator", tree.getTreeNodeSequence()});

            List<Boolean> lastArtifactTrack = new ArrayList<Boolean>();
            
            // Each pass replaces artifactList, so only the children of the last id in rowId are
            // rendered, and each earlier pass adds one lastArtifactTrack entry. With rowId "A_B",
            // the children of A are used only to find B, and the children of B are rendered.
            for (int i=0;i<rowIds.length;i++) {
                // Unlike the rank-based listing, the fourth argument here is false. The other
                // arguments match.
                artifactList = trackerApp.listChildrenArtifacts(getProjectKey(), 
                        new ArtifactKey(rowIds[i]), columnsSet, 
                        false, planningFolderKey, true, true, null, false, 
                        new UserSessionKey[] { getSessionKey() } );
                // Sorting is applied before the view-type purge and the position lookup, so the
                // last-child flag follows the sorted, filtered order. For example, B at index 1 of
                // a two-row list records true.
                DataListUtil.prepareDataList(request, "planning", "artifactList", artifactList, specialComparators);
                
                if ("open".equals(viewType))
                    ArtifactListUtil.purgeClosedArtifacts(artifactList);
                if ("close".equals(viewType))
                    ArtifactListUtil.purgeOpenArtifacts(artifactList);
                    
                
                if (i != rowIds.length-1) {
                    int position = getPosition(artifactList, rowIds[i+1]);
                    // If the next id is missing from the filtered list, for example a closed child
                    // in an open view, the IOException handler ends the request with the error
                    // JSON.
                    if (position == -1)
                        throw new IOException("Invalid position");
                    lastArtifactTrack.add(position+1 == artifactList.size());
                }
            }

            int unitTrackerMultiplier = TrackerUtil.getTrackerUnitMultiplierForPlanningFolder(getSessionKey(), planningFolderKey);
            
            // The path with a trailing underscore and the per-level flags go to the renderer with
            // the same fixed options as the rank-based listing.
            JSONObject json = ArtifactJSONRenderer.renderArtifactList(getSessionKey(), getProjectKey(), 
                    artifactList, selectedColumns, request, request.getParameter("fromUrlKey"), getFolderPath(), lastArtifactTrack,
                    rowId + "_", true, "selectArtifactsForm", 0, false, false, unitTrackerMultiplier);


            request.setAttribute("json", json.toJSONString());
            return findForward(mapping, "json");
        }
        catch (SearchQuerySyntaxException e) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(mapping, "json");
        }
        catch (IOException e) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(mapping, "json");
        }
    }
    
    /**
     * Returns the index of the first row whose guid equals the id text, or -1 for an empty list or
     * no match. The loop condition stops scanning once a match is found.
     */
    private int getPosition(ArtifactDetailList<ArtifactDetailRow> artifactList, String artifactId) {
        int result = -1;
        for(int i=0;result==-1 && i<artifactList.size();i++) {
            if (artifactList.get(i).getId().getGuid().equals(artifactId))
                result = i;
        }
        return result;
    }
}
