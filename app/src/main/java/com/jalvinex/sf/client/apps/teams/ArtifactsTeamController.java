/*
 * Builds the artifact list for a team's tree view tile and hands everything to the page through
 * request attributes. It reads the project and team from the request, picks the columns and a view
 * type, and asks the tracker service for the team's artifacts, using a saved filter when one can
 * be loaded. The result is then trimmed to open or closed items for those view types and given
 * paging preferences. Both the list info and an export factory are cached under keys that later
 * requests can use. The checked service exceptions are turned into SfSystemException.
 */
package com.jalvinex.sf.client.apps.teams;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactPFTreeViewExportListFactory;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterDeletedException;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.struts.AbstractController;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;

/**
 * Controller for ArtifactsTeam view tile. This controller sets up the artifact list data for the team view.
 */
public class ArtifactsTeamController extends AbstractController {

    /**
     * Request attribute key under which perform stores the final artifact list as its last step.
     */
    public static final String ARTIFACT_LIST = "artifactList";

    /**
     * Request attribute key for the view type chosen by PlanningFolderTreeViewUtil for this team.
     */
    public static final String ATTR_VIEW_TYPE = "viewType";

    /**
     * The order of steps matters: the filter is built before the tracker query, the query runs
     * before the open or closed purge, and prepareDataList runs before its list info is read back
     * and cached.
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
        ServletContext servletContext) throws ServletException {
    	
        String teamId;
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        // The team id comes straight from the request parameter and is used unchanged by the view
        // type lookup, the tracker query and the export factory.
        teamId = request.getParameter("teamId");
        
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
        
        AccessControl.populatePermissionMapGeneral(request, ArtifactType.CATEGORY_DELETE.DELETE);
        AccessControl.populatePermissionMapGeneral(request, ArtifactType.CATEGORY_EDIT.EDIT);

        //determine columns to be displayed
        List<String> selectedColumns = TrackerUtil.getTeamViewColumns(request, sessionKey, projectKey.getGuid());

        request.setAttribute("selectedColumns", selectedColumns);
        // For example, three selected columns give a numColumns of 4.
        request.setAttribute("numColumns", selectedColumns.size()+1); //include one extra for the tree expander/collapser
        
        String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, teamId);
        request.setAttribute(ATTR_VIEW_TYPE, viewType);
        

        // Any view type other than "all" or "open" is mapped to "close" for the tree view
        // attribute.
        if ("all".equals(viewType)) {
            request.setAttribute("artifactTreeViewType", "all");
        } else if ("open".equals(viewType)) {
            request.setAttribute("artifactTreeViewType", "open");
        } else {
            request.setAttribute("artifactTreeViewType", "close");
        }
        
        TrackerUtil.setAllColumnsMap(request);
        request.setAttribute("preferredColumns",selectedColumns);
        ArtifactDetailList<ArtifactDetailRow> artifactList = null;
        // The same column set drives both the tracker query and prepareDataList.
        Set columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);
        Filter filter = null;
        ServiceUtil.getFieldService();
        // Starts a one-element placeholder field array. TrackerUtil.getAllFields receives this
        // array and returns the field list that is used to build the filter.
        String dummy = "dummy";
           
        //set column name as dummy
        FieldDO[] fields = new FieldDO[1];
        FieldDO field = new FieldDO();
        field.setName(dummy);
        field.setMemberName(dummy);
        fields[0] = field;
        
        try {
        	TrackerService trackerService;
            boolean includeClosedArtifacts;
            trackerService = ServiceUtil.getTrackerService();
            // Closed artifacts are requested only for "all" and "close"; "open" or any other value
            // gives false.
            includeClosedArtifacts = "all".equals(viewType) || "close".equals(viewType);
            TrackerUtil.prepareFieldNamesAndValues(request);
            TrackerUtil.loadPlanningFolderIndexedData(request, "planningFolderNames", "planningFolderValues");
            try {
            	// Filter errors are reported as session messages and are not rethrown, so filter
            	// stays null and is passed that way to the query.
            	FilterManager.enableFiltering(request);            	
	            FilterableCollection filterables = new ArtifactDetailListFilter();            
	            fields = TrackerUtil.getAllFields(request, fields);            
	            filter = FilterManager.getFilter(request, "teams", "artifactList", filterables, fields);	                             	
	        } catch (FilterDeletedException e) {
	            SessionMessages.addSessionMessage(request, "teams", "error.filter.deleted");
	        } catch (FilterException e) {            
	            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
	        }
            // Exposes the assigned-to filter values to the page under "assignedToFilterValues".
            FilterUtil.setFilterValues(request, "assignedToUsername", "assignedToFilterValues");
            
            	                    	        
	        artifactList = trackerService.listArtifactsInTeamView(projectPath, columnsSet, teamId, filter, includeClosedArtifacts, false, new UserSessionKey[] {sessionKey});

            // The "open" view drops closed items from the list that was fetched. The "close" view
            // fetched closed artifacts too, and its purge of open items leaves only the closed
            // ones.
            if ("open".equals(viewType)) {
            	ArtifactListUtil.purgeClosedArtifacts(artifactList);
            }

            if ("close".equals(viewType)) {
            	ArtifactListUtil.purgeOpenArtifacts(artifactList);
            }
            

            // The default sort column is taken from the list itself. Paging is turned on with the
            // batch size from the user's tree view setting, and the preferences are saved to the
            // user before the list is prepared.
            MultiSortListPreferences listPreferences = DataListUtil.getListPreferences(request, "teams", DataListUtil
                .getDefaultSortColumnName(artifactList), "artifactList");
            int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(request, sessionKey);
            listPreferences.setPagingSupported(true);
            listPreferences.setPageSize(batchSize);
            listPreferences.saveUserPreferences(request);
            Map specialComparators = new HashMap();
            DataListUtil.prepareDataList(request, "teams", "artifactList", artifactList, specialComparators, columnsSet);
            // Reads back the "artifactListInfo" attribute straight after prepareDataList, relying
            // on that call to have set it. The attribute is then cached in the tracker group, and
            // its key is exposed as "treeDataListKey".
            ListInfo listInfo = (ListInfo)request.getAttribute("artifactListInfo");
            String treeDataListKey = CacheManager.storeObject(CacheGroup.TRACKER, request, listInfo);
            request.setAttribute("treeDataListKey", treeDataListKey);
					      

            // The export factory keeps the team id and view type, so an export can rebuild the
            // same list later from the export cache.
            ArtifactPFTreeViewExportListFactory exportListFactory = new ArtifactPFTreeViewExportListFactory(
            		teamId, viewType);

            request.setAttribute("cutOperation", ArtifactType.CATEGORY_EDIT.EDIT);
            request.setAttribute("pasteOperation", TrackerType.CATEGORY_EDIT.EDIT);
            AccessControl.populatePermissionMapMonitoring(request);


            if (exportListFactory != null) {
            	String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request, exportListFactory);
            	prepareExport(request, dataListKey);
            }
             
            
        } catch (RBACPermissionDeniedException e) {
            // Permission, missing-object and search-syntax failures are each rethrown as a new
            // SfSystemException, so the artifact list attribute is not set on these paths.
            throw new SfSystemException();
        } catch (NoSuchObjectException e) {
            throw new SfSystemException();
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException();
        } catch (PermissionDeniedException e) {
            throw new SfSystemException();
        }  
        
        // This step is reached only when the try block finishes, so the list is stored after it
        // has been purged and prepared.
        request.setAttribute(ARTIFACT_LIST, artifactList);
    }
    
    /**
     * Fill in the necessary attributes for the purpose of enabling data export from the screen to
     * the file system.
     * @param request the current http request/
     * @param dataListKey the key used to retrieve the data cached for export
     */
    protected void prepareExport(HttpServletRequest request, String dataListKey) {
        // Both attributes get the same export cache key.
        request.setAttribute("artifactListKey", dataListKey);
        // the following reference is needed for delivering the exported list
        request.setAttribute("artifactListFactoryKey", dataListKey);
    }
}
