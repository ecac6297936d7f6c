/*
 * Lists the tracker artifacts created by the logged-in user, always across the projects-branch
 * key. It puts the titles of the user's projects and the priority choices into the request. An
 * unfiltered first query collects the distinct statuses, assignees and categories for the filter
 * dropdowns. The nobody user is then appended to the assignee lists, the saved filter is resolved,
 * and a filtered second query builds the displayed data list before forwarding to
 * viewAllMyCreatedArtifacts.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.util.RequestUtils;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactList;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.services.tracker.ArtifactRow;
import com.jalvinex.sf.server.services.user.UserDO;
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

public class ListAllMyCreatedArtifactsAction extends ListAllMyAction {

    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response)
                                          throws RBACPermissionDeniedException, NoSuchObjectException {
        requireUserLoggedIn();

        TrackerService trackers = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        
        // Titles are added in the order the user's project list iterates.
        ProjectList myProjects = RequestUtils.getUserProjectList();
        ArrayList projectTitleList = new ArrayList();
        for (Iterator iter = myProjects.iterator(); iter.hasNext();) {
            ProjectRow projectRow = (ProjectRow) iter.next();
            projectTitleList.add(projectRow.getTitle());
        }
        request.setAttribute("projectTitleList", projectTitleList);
        

        // add priority to request
        List priorityList = new ArrayList(); 
        List priorityNames = new ArrayList();
        populatePriorities(priorityList, priorityNames, request);
        request.setAttribute("priorityNames", priorityNames);
        request.setAttribute("priorityList", priorityList);
        
        // add status, category, and assigned to to request
        List statusList = new ArrayList();
        List assignedTo = new ArrayList(); 
        List assignedToFull = new ArrayList();
        List categoryList = new ArrayList();

        // Unlike the assigned-artifacts action, this one does not try the current project key
        // first.
        ProjectKey projectsBranchKey = getCoreService().getProjectKey(ProjectPath.PROJECTS_BRANCH, new UserSessionKey[] {sessionKey});
        
        try {
            ArtifactList allMyArtifacts = trackers.listMyCreatedArtifacts(projectsBranchKey, null, -1, false,
                                                          new UserSessionKey[] {sessionKey});
            // The unfiltered result fills only the filter choices, so they cover all created
            // artifacts regardless of the active filter.
            populateFilterValues(allMyArtifacts, statusList, assignedTo, assignedToFull, categoryList);
            
            request.setAttribute("assignedToUserName", assignedTo);
            request.setAttribute("assignedToFullName", assignedToFull);
            request.setAttribute("statusList", statusList);
            request.setAttribute("categoryList", categoryList);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);  //should never happen
        }
        
        // Add Nobody user in assignedTo combo
        UserDO nobodyUser = getUserService().getNobodyUserData(new UserSessionKey[] {
                SessionManager.getUserSessionKey(request.getSession())});
        // Appended after populateFilterValues has filled the lists, so the nobody entry always
        // comes last. It uses the localized label rather than a stored full name. Both lists get
        // exactly one entry, so they stay aligned.
        assignedTo.add(nobodyUser.getUsername());
        assignedToFull.add(MessageUtil.renderCommonString(request, "common.nobody.text"));

        // Retrieve the filter if it is set
        Filter filter = null;
        try {
            FilterableCollection filterables = new ArtifactListFilter();
            // A FilterException leaves filter null and queues a common message, so the second
            // query below runs with no filter.
            filter = FilterManager.getFilter(request,
                     "sfmain", ARTIFACTS_CREATED_BY_ME,
                     filterables);
        } catch (FilterException e) {
            SessionMessages.addCommonSessionMessage(request, "invalid.filter.error");
        }

        try {
            // The filtered query; its rows are what the page displays, registered under
            // ARTIFACTS_CREATED_BY_ME.
            ArtifactList artifacts = trackers.listMyCreatedArtifacts(projectsBranchKey,
                    filter, -1, true, new UserSessionKey[] {sessionKey});
            DataListUtil.prepareDataList(request, "sfmain", ARTIFACTS_CREATED_BY_ME, artifacts);
        }
        catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);  //should never happen
        }
       
        return mapping.findForward("viewAllMyCreatedArtifacts");
    }

    /**
     * Uses the same HashMap approach as the assigned-artifacts action, keyed here by assignee
     * username. The "nobody" key is removed after the loop but before copying, so any rows
     * assigned to it add no entry. For example, assignees alice, nobody, alice yield only alice.
     */
    private void populateFilterValues(ArtifactList allMyArtifacts, List statusList, List assignedTo, List assignedToFull, List categoryList) {
        HashMap statuses = new HashMap();
        HashMap assignedNames = new HashMap();
        HashMap categories = new HashMap();
        
        for (Iterator artifactIterator = allMyArtifacts.iterator(); artifactIterator.hasNext();) {
            ArtifactRow ar = (ArtifactRow)artifactIterator.next();
            statuses.put(ar.getStatus(), ar.getStatusClass());
            assignedNames.put(ar.getAssignedToUsername(), ar.getAssignedToFullname());
            categories.put(ar.getCategory(), ar.getCategory());
        }
        
        String key = null;
        
        for (Iterator iterator = statuses.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            statusList.add(key);
        }
        // We don't want to show 'Nobody' in the Assigned To filter.
        assignedNames.remove("nobody");
        
        for (Iterator iterator = assignedNames.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            assignedTo.add(key);
            assignedToFull.add(assignedNames.get(key));
        }
        
        // Null or empty categories are skipped. Statuses are copied as they are.
        for (Iterator iterator = categories.keySet().iterator(); iterator.hasNext();) {
            key = (String)iterator.next();
            if (key != null && key.length() > 0) {
                categoryList.add(key);
            }
        }
    }

    /**
     * The same key names both the saved filter and the data list.
     */
    public static final String ARTIFACTS_CREATED_BY_ME = "myCreatedArts";
    
}
