/*
 * Prepares the request for a tile that lists a planning folder's artifacts in a tree view. perform
 * reads the session key, folder path and planning folder key, fills the permission maps, and sets
 * the view type and column attributes. It then calls getArtifactList, which builds the list filter
 * and fetches the rows from the tracker service. getArtifactList also sorts planning folder titles
 * by the cached planning tree, applies paging preferences, and caches the list info and an export
 * factory. The request is the only state shared between the methods. The four checked service
 * exceptions caught in perform are rethrown as SfSystemException.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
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
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.TreeUtil;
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
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;

public class ArtifactsTreeViewController extends AbstractController {

    /**
     * List name passed to FilterManager.getFilter, DataListUtil.getListPreferences and
     * prepareDataList, so filter, sort and paging state for this view are all kept under one name.
     */
    public static final String ARTIFACT_LIST = "artifactList";
    public static final String ATTR_VIEW_TYPE = "viewType";

    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
        ServletContext servletContext) throws ServletException, IOException {
        super.perform(tileContext, request, response, servletContext);
        try {
            FieldService fieldService = ServiceUtil.getFieldService();
            UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
            FolderPath folderPath = RequestUtil.getFolderPath(request);
            ProjectPath projectPath = folderPath.getProjectPath();
            // The cast requires the request's folder key to be a PlanningFolderKey; any other key
            // type fails here with a ClassCastException.
            PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);

            AccessControl.populatePermissionMapGeneral(request, ArtifactType.CATEGORY_DELETE.DELETE);
            AccessControl.populatePermissionMapGeneral(request, ArtifactType.CATEGORY_EDIT.EDIT);

            String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());
            request.setAttribute(ATTR_VIEW_TYPE, viewType);
            // "all" and "open" are copied to artifactTreeViewType as they are, and any other
            // value, including null, becomes "close", so that attribute has one of three values
            // while viewType keeps the raw value.
            if ("all".equals(viewType)) {
                request.setAttribute("artifactTreeViewType", "all");
            } else if ("open".equals(viewType)) {
                request.setAttribute("artifactTreeViewType", "open");
            } else {
                request.setAttribute("artifactTreeViewType", "close");
            }

            ProjectKey projectKey = RequestUtil.getProjectKey(request);
            List<String> selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(request, userSessionKey, projectPath);
            request.setAttribute("selectedColumns", selectedColumns);
            // One more than the selected column count, so 4 selected columns give numColumns 5.
            request.setAttribute("numColumns", selectedColumns.size() + 1);

            //define all possible columns
            TrackerUtil.setAllColumnsMap(request);

            //get the Disabled fields and store it in the request
            List<Field> disabledFields = fieldService.listSimpleDisabledFieldList(projectKey, new UserSessionKey[]{userSessionKey});
            // The map is built from the fields the field service reports as disabled for this
            // project and user, and is stored for the view to consult.
            request.setAttribute("disabledFieldMap", TrackerUtil.constructDisabledFieldMap(disabledFields));

            // Derived from the selected columns; the same set is used as the tracker query's
            // column list and again when preparing the data list.
            Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);

            // The returned list is not used here because getArtifactList publishes everything the
            // view needs as request attributes.
            getArtifactList(request, planningFolderKey, columnsSet, viewType);

            request.setAttribute("cutOperation", ArtifactType.CATEGORY_EDIT.EDIT);
            request.setAttribute("pasteOperation", TrackerType.CATEGORY_EDIT.EDIT);

            AccessControl.populatePermissionMapMonitoring(request);

        } catch (RBACPermissionDeniedException ex) {
            // Each checked service failure is turned into the unchecked SfSystemException, so
            // perform declares only ServletException and IOException.
            throw new SfSystemException(ex);
        } catch (NoSuchObjectException ex) {
            throw new SfSystemException(ex);
        } catch (SearchQuerySyntaxException exc) {
            throw new SfSystemException(exc);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }
    }

     /**
      * Fetches the artifact rows for one view type, stores sorting, paging, cache and export
      * attributes on the request, and returns the list; viewType decides whether closed artifacts
      * are fetched and whether open ones are purged afterwards.
      */
     protected ArtifactDetailList<ArtifactDetailRow> getArtifactList(HttpServletRequest request, PlanningFolderKey planningFolderKey, Set<String> columnsSet, String viewType)
            throws NoSuchObjectException, RBACPermissionDeniedException, SearchQuerySyntaxException, PermissionDeniedException {
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request.getSession());
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        ProjectPath projectPath = folderPath.getProjectPath();
        // Guid of the project's planning application folder, not of the current folder; it serves
        // as the cache key for the planning tree.
        String planningFolderTreeId = PlanningFolderUtil.getPlanningAppFolderKey(userSessionKey, projectPath).getGuid();
        // "all" and "close" ask for closed artifacts, while "open" or any other value does not;
        // for "close", open and closed rows are fetched and the open ones are removed afterwards,
        // leaving only closed rows.
        boolean includeClosedArtifacts = "all".equals(viewType) || "close".equals(viewType);
        TrackerService tracker = ServiceUtil.getTrackerService();
        Filter filter = null;

        ServiceUtil.getFieldService();
        // A one-element array with a FieldDO named "dummy" is passed to TrackerUtil.getAllFields,
        // and the returned array replaces it before it reaches FilterManager.
        FieldDO [] fields = new FieldDO [] {new FieldDO()};
        fields [0].setName("dummy");
        fields [0].setMemberName("dummy");
        // Stores the field names and values, plus the team lists under "teamNames" and
        // "teamValues", as request attributes for the view.
        TrackerUtil.prepareFieldNamesAndValues(request);
        TrackerUtil.loadTeamData(request, "teamNames", "teamValues");

        // If the saved filter was deleted or is invalid, a session message is queued and filter
        // stays null; that null is then passed to the tracker service and to the export factory.
        try {
            FilterManager.enableFiltering(request);
            FilterableCollection filterables = new ArtifactDetailListFilter();
            fields = TrackerUtil.getAllFields(request, fields);
            filter = FilterManager.getFilter(request, "planning", ARTIFACT_LIST, filterables, fields);
        }
        catch (FilterDeletedException e) {
            //Set the error message
            SessionMessages.addSessionMessage(request, "planning", "error.filter.deleted");
        }
        catch (FilterException e) {
            //Set the error message
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        // Copies the assigned-to filter values into the "assignedToFilterValues" request
        // attribute.
        FilterUtil.setFilterValues(request, "assignedToUsername", "assignedToFilterValues");

          ArtifactDetailList<ArtifactDetailRow> artifactList = tracker.listArtifactsInPlanningFolderTreeView(planningFolderKey, columnsSet, filter, includeClosedArtifacts, new UserSessionKey[]{userSessionKey});
        // Removing open artifacts here is what turns the open plus closed result into a
        // closed-only list.
        if ("close".equals(viewType)) {
            ArtifactListUtil.purgeOpenArtifacts(artifactList);
        }

        // The tree is looked up by the planning application folder's guid, not by the current
        // planning folder key, and rebuilt on a miss.
        DynamicTree tree = (DynamicTree) CacheManager.getObject(CacheGroup.PLANNING_TREE, request, planningFolderTreeId);
        // getTreeNodeSequence is called on the tree below, so a cache miss must be filled by
        // rebuilding the tree before it is used.
        if (tree == null) {
            tree = TreeUtil.rebuildTree("planning", planningFolderTreeId, request, userSessionKey, projectPath, false, true);
        }
        // Maps a column name to an array holding a comparator class name and its argument, here
        // the tree's node sequence, so planning folder titles sort in tree order rather than
        // alphabetically.
        Map specialComparators = new HashMap();

        // sorts the planning folder column in the order of the planning folder tree
        specialComparators.put("planningFolderTitle", new Object[]{"com.jalvinex.sf.common.util.PlanningFolderComparator", tree.getTreeNodeSequence()});

        // The default sort column comes from the fetched list, so preferences are read only after
        // the tracker query.
        MultiSortListPreferences listPreferences = DataListUtil.getListPreferences(request, "planning",
                DataListUtil.getDefaultSortColumnName(artifactList), ARTIFACT_LIST);
        // The user's batch size becomes the page size, and the preferences are saved before
        // prepareDataList pages the list with them.
        int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(request, userSessionKey);
        listPreferences.setPagingSupported(true);
        listPreferences.setPageSize(batchSize);
        listPreferences.saveUserPreferences(request);
        DataListUtil.prepareDataList(request, "planning", ARTIFACT_LIST, artifactList, specialComparators, columnsSet);
        // Relies on prepareDataList having stored the "artifactListInfo" attribute; that ListInfo
        // is cached in the tracker group, and its key is exposed as treeDataListKey.
        ListInfo listInfo = (ListInfo) request.getAttribute("artifactListInfo");
        String treeDataListKey = CacheManager.storeObject(CacheGroup.TRACKER, request, listInfo);
        request.setAttribute("treeDataListKey", treeDataListKey);

        //Export utility
        ArtifactPFTreeViewExportListFactory artifactListFactory = new ArtifactPFTreeViewExportListFactory(planningFolderKey, filter, viewType);
        if (artifactListFactory != null) {
            // The factory holds the folder key, filter and view type, so an export can rebuild the
            // same list; it is found later by the export cache key.
            String artifactListFactoryKey = CacheManager.storeObject(CacheGroup.EXPORT, request, artifactListFactory);
            prepareExport(request, artifactListFactoryKey);
        }
        return artifactList;
    }

     /**
      * Publishes the export factory's cache key for the view.
      */
     protected void prepareExport(HttpServletRequest request, String artifactListFactoryKey) {
        //Set the key to use for the artifact list so export can find this factory.
        request.setAttribute("artifactListKey", artifactListFactoryKey);
        // The same key is also stored under a second attribute name.
        request.setAttribute("artifactListFactoryKey", artifactListFactoryKey);
    }

}
