/*
 * Lists the tracker artifacts assigned to the logged-in user. It first runs the query with no
 * filter to collect the distinct statuses, submitters and categories, and puts them in request
 * attributes as filter choices. It then resolves the user's saved filter and runs the query again
 * with it to build the data list that is shown. The project key comes from the request context, or
 * falls back to the projects-branch key. It forwards to viewAllMyArtifacts.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListAllMyArtifactsAction extends ListAllMyAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response)
                                          throws RBACPermissionDeniedException, NoSuchObjectException {
        requireUserLoggedIn();

        TrackerService trackers = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectKey projectKey = getProjectKey(); //try to use the project key, if present
        // With no project in context, the query uses the key of ProjectPath.PROJECTS_BRANCH
        // instead of a single project.
        if (projectKey == null) {
            projectKey = getCoreService().getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[] {sessionKey});
        }
        
        // add priority to request
        List priorityList = new ArrayList();
        List priorityNames = new ArrayList();
        populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);
        
        // add status, category, and submitted by to request
        List statusList = new ArrayList();
        List statusNames = new ArrayList();
        List submittedBy = new ArrayList();
        List submittedByFull = new ArrayList();
        List categoryList = new ArrayList();

        try {
            // This unfiltered pass only feeds the filter dropdowns, so the choices reflect every
            // assigned artifact and not just the rows left after filtering.
            ArtifactList allMyArtifacts = trackers.listMyAssignedArtifacts(projectKey, null, -1, false, 
                    new UserSessionKey[] {sessionKey});

            processArtifacts(allMyArtifacts, statusList, submittedBy, submittedByFull, categoryList);

            request.setAttribute("submittedByUserName", submittedBy);
            request.setAttribute("submittedByFullName", submittedByFull);
            request.setAttribute("statusList", statusList);
            request.setAttribute("statusNames", statusNames);
            request.setAttribute("categoryList", categoryList);
        }
        catch (SearchQuerySyntaxException e) {
            // The search exception is wrapped in the unchecked SfSystemException because
            // protectedExecute does not declare it.
            throw new SfSystemException(e);  //should never happen
        }

        // Retrieve the filter if it is set
        Filter filter = null;
        RequestUtils.getUserProjectList();
        try {
            FilterableCollection filterables = new ArtifactListFilter();
            // If the filter cannot be read, filter stays null and a message is queued, so the
            // second query below runs unfiltered, like the first.
            filter = FilterManager.getFilter(request,
                            "tracker", ARTIFACTS_ASSIGNED_TO_ME,
                            filterables);
        } catch (FilterException e) {
            SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
        }
        
        try {
            // Same call as the first pass, but with the resolved filter and true in place of
            // false. The result is registered under ARTIFACTS_ASSIGNED_TO_ME for rendering.
            ArtifactList artifacts = trackers.listMyAssignedArtifacts(projectKey, filter, -1, true, 
                    new UserSessionKey[] {sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", ARTIFACTS_ASSIGNED_TO_ME, artifacts);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);  //should never happen
        }
        
        return mapping.findForward("viewAllMyArtifacts");
    }

    /**
     * Removes duplicates by using HashMaps keyed by status, submitter username and category; a
     * later row with the same key overwrites the earlier value. Output order follows HashMap
     * iteration, not artifact order. For example, statuses Open, Open, Closed give a two-entry
     * statusList. The status class is stored but only the keys are copied out.
     */
    private void processArtifacts(ArtifactList allMyArtifacts, List statusList, List submittedBy, 
                                  List submittedByFull, List categoryList) {
        HashMap statuses = new HashMap();
        HashMap submittedNames = new HashMap();
        HashMap categories = new HashMap();
        
        for (Iterator artifactIterator = allMyArtifacts.iterator(); artifactIterator.hasNext();) {
            ArtifactRow ar = (ArtifactRow)artifactIterator.next();
            statuses.put(ar.getStatus(), ar.getStatusClass());
            submittedNames.put(ar.getSubmittedByUsername(), ar.getSubmittedByFullname());
            categories.put(ar.getCategory(), ar.getCategory());
        }
        
        String key = null;
        
        for (Iterator iterator = statuses.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            statusList.add(key);
        }
        
        // The username and full name are appended in the same iteration, so submittedBy and
        // submittedByFull stay index-aligned.
        for (Iterator iterator = submittedNames.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            submittedBy.add(key);
            submittedByFull.add(submittedNames.get(key));
        }
        
        for (Iterator iterator = categories.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            // Null or empty categories are dropped. Statuses and usernames are copied without this
            // check.
            if (key != null && key.length() > 0) {
                categoryList.add(key);
            }
        }
    }
    
    /**
     * The same key names both the saved filter and the data list for this view.
     */
    public static final String ARTIFACTS_ASSIGNED_TO_ME = "myArts";
    
}
