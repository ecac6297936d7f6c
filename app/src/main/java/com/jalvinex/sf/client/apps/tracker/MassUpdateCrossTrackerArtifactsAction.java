/*
 * Serves the mass-update page for a set of selected artifacts that can belong to different
 * trackers, and on submit applies one set of changes to all of them. protectedExecute gathers the
 * selected artifact ids from the form or from the session cache, finds or creates a progress
 * object in that cache, loads active project releases and puts the values the page needs on the
 * request. With a selection and a submitted form it calls doArtifactUpdates. That method loads and
 * clones each artifact, runs the inherited doUpdate on the clones, then uses groupingArtifacts to
 * fire one mass-update event per tracker with the before and after artifacts.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.ReleaseList;
import com.jalvinex.sf.server.services.frs.ReleaseListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerConstants;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Mass update artifacts across trackers.
 * 
 */
public class MassUpdateCrossTrackerArtifactsAction extends MassUpdateArtifactsAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);

        // The cast requires the action mapping to bind a MassUpdateArtifactsForm;
        // doArtifactUpdates takes the same form object.
        MassUpdateArtifactsForm form = (MassUpdateArtifactsForm) actionForm;
        request.setAttribute("priorities", TrackerConstants.PRIORITY_ARRAY);
        request.setAttribute("trackerAppFolderPath", trackerAppFolderPath);
        request.setAttribute("unchangedValue", "85ae5b04dd0a666efad8633d142a4635");
        request.setAttribute("nobodyUsername", "nobody");
        addUnitInformationToRequest(request);

        // This key is used twice: as the fallback lookup for the selection, and again as
        // selectedListCacheKey so the page can hand the same cached list back on a later request.
        String selectedArtifactListCacheKey = request.getParameter("selectedArtifactList");

        // Retrieve selected artifacts.
        String[] selectedArtifactStrings = form.getSelectedArtifacts();
        // If form data is absent, read artifacts from the session cache.
        if (selectedArtifactStrings == null || selectedArtifactStrings.length == 0) {
            // The cached object must be a String array of artifact ids; the null and length checks
            // further down cover the case where this still yields nothing.
            selectedArtifactStrings = (String[]) CacheManager.getObject(CacheGroup.TRACKER_SESSION, request,
                    selectedArtifactListCacheKey);
        }        
        request.setAttribute("selectedArtifacts", selectedArtifactStrings);

        // If a progress guid was specified, reuse the same progress object.
        String progressCacheKey = request.getParameter("progressGuid");
        MassUpdateProgress updateProgress = null;
        // An empty guid counts as no guid, so a new progress object is created with a count of 0,
        // stored, and the key generated for it is used instead.
        if (progressCacheKey != null && !"".equals(progressCacheKey)) {
            updateProgress = (MassUpdateProgress) CacheManager.getObject(CacheGroup.TRACKER_SESSION, request,
                    progressCacheKey);
        } else {
            updateProgress = new MassUpdateProgress(0, "massUpdate");
            progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, updateProgress);
        }
        request.setAttribute("progressCacheKey", progressCacheKey);        
        // A given guid can find nothing in the cache; a new progress object is then stored under
        // that same key, so the progressCacheKey already set on the request still points at a live
        // object.
        if (updateProgress == null) {
            updateProgress = new MassUpdateProgress(0, "massUpdate");
            CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey, updateProgress);
        }
        // The page gets the selection size as a string: three ids give "3", and no selection gives
        // "0".
        String selectedArtifactCount = "0";
        if (selectedArtifactStrings != null) {
            selectedArtifactCount = String.valueOf(selectedArtifactStrings.length);
        }

        // The release list is optional. Either permission exception only sets frsPermission to
        // false and the page still renders, while a query syntax error is wrapped as a system
        // exception.
        try {
            FrsService frs = ServiceUtil.getFrsService();
            StringFilterable filterable = ReleaseListFilter.STATUS;
            // Only releases whose status field equals "active" are listed.
            Filter filter = StringFilter.newEqualsFilter(filterable, "active");
            ReleaseList releaseList = frs.listProjectReleases(projectPath, filter, true, new UserSessionKey[]{
                    getSessionKey()});
            request.setAttribute("releaseList", releaseList);
            request.setAttribute("frsPermission", Boolean.TRUE);
        } catch (RBACPermissionDeniedException e) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (PermissionDeniedException e) {
            request.setAttribute("frsPermission", Boolean.FALSE);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
        request.setAttribute("assignedToOperation", ArtifactType.CATEGORY_EDIT.EDIT);
        request.setAttribute("unchangedValue", "85ae5b04dd0a666efad8633d142a4635");
        request.setAttribute("selectedListCacheKey", selectedArtifactListCacheKey);
        request.setAttribute("selectedListCount", selectedArtifactCount);
        request.setAttribute("teamRedirectUrl", getProjectPath().getProjectPathString());
        // With nothing selected, the session flag is cleared and the list view is shown without
        // any update being done.
        if (selectedArtifactStrings == null || selectedArtifactStrings.length == 0) {
            request.getSession().removeAttribute("noneArtifactList");
            return findForward(actionMapping, "list");
        } else {
            // With a selection, a submitted form sets the session flag and runs the updates, and
            // an unsubmitted one goes back to the input page.
            if (isSubmitted()) {
                // Store in HTTP session.
                request.getSession().setAttribute("noneArtifactList", "none");
                return doArtifactUpdates(sessionKey, actionMapping, request, form, selectedArtifactStrings,
                        updateProgress, tracker);
            } else {
                return findInputForward(actionMapping);
            }
        }
    }

    /**
     * Applies the form's changes to every selected artifact, then raises the mass-update events
     * tracker by tracker. It always forwards to "list", and failures are recorded through
     * addFailure on the request and the progress object.
     */
    private ActionForward doArtifactUpdates(UserSessionKey sessionKey, ActionMapping actionMapping,
                                            HttpServletRequest request, MassUpdateArtifactsForm form,
                                            String[] selectedArtifactStrings, MassUpdateProgress updateProgress,
                                            TrackerService tracker) {
        // The total counts every requested id, including any that fail to load below.
        updateProgress.setTotalArtifactCount(selectedArtifactStrings.length);
        Map<String, String> updatedFields = new HashMap<String, String>();
        List<ArtifactDO> artifactsToUpdate = new ArrayList<ArtifactDO>();
        List<ArtifactDO> originalArtifacts = new ArrayList<ArtifactDO>();
        // Process each update.

        for (String artifactId2Update : selectedArtifactStrings) {
            try {
                ArtifactDO originalDO = tracker.getArtifactData(new ArtifactKey(artifactId2Update),
                        new UserSessionKey[]{sessionKey});
                originalArtifacts.add(originalDO);
                // Each artifact is kept twice: the fetched object is left as it is and a clone
                // receives the changes. This lets each event receive the state before and after
                // the update.
                artifactsToUpdate.add((ArtifactDO) originalDO.clone());
            } catch (NoSuchObjectException e) {
                // An id that no longer resolves is recorded as an "existenceFailure", left out of
                // both lists, and the loop goes on with the next id.
                addFailure(request, e, updateProgress, artifactId2Update, "existenceFailure");
            } catch (CloneNotSupportedException e) {
                throw new SfSystemException(e);
            }
        }
        // Only the clones are passed to doUpdate. The same updatedFields map is later handed to
        // every tracker's event.
        List<ArtifactDO> updatedArtifacts = doUpdate(sessionKey, request, form, updateProgress, tracker, updatedFields,
                artifactsToUpdate, null, null, true, false);
        // Simulate batch event
        Map<String, List<ArtifactDO>> updatedArtifactMap = groupingArtifacts(updatedArtifacts);
        Map<String, List<ArtifactDO>> originalArtifactMap = groupingArtifacts(originalArtifacts);

        for (Iterator iterator = updatedArtifactMap.keySet().iterator(); iterator.hasNext();) {
            String trackerId = (String) iterator.next();
            TrackerDO trackerDO = null;
            List<ArtifactDO> updatedArtifactList = updatedArtifactMap.get(trackerId);
            List<ArtifactDO> originalArtifactList = originalArtifactMap.get(trackerId);
            try {
                // A tracker that cannot be found is turned into a system exception, and no events
                // are fired for any trackers left in the loop.
                trackerDO = tracker.getTrackerData(new TrackerKey(trackerId), new UserSessionKey[]{sessionKey});
            } catch (NoSuchObjectException nsoe) {
                throw new SfSystemException(nsoe);
            }
            try {
                tracker.triggerMassUpdateArtifactsEvent(trackerDO, originalArtifactList.toArray(new ArtifactDO[originalArtifactList.size()]), updatedArtifactList.toArray(new ArtifactDO[updatedArtifactList.size()]), updatedFields, form.getComment(), new UserSessionKey[]{sessionKey});
            } catch (AbortEventException e) {
                // A custom event that aborts is recorded against the tracker's guid with its
                // message, and the loop still fires the events for the remaining trackers.
                addFailure(request, e, updateProgress, trackerDO.getId().getGuid(), "customEventFailure",
                        new String[]{e.getMessage()});
            }
        }
        return findForward(actionMapping, "list");
    }

    /**
     * Groups artifacts by the guid of their folder id, which serves as the tracker id. Each list
     * keeps the input order, but the order of the keys in the HashMap is undefined. For example,
     * a1 and a2 in tracker T1 and a3 in T2 give {T1: [a1, a2], T2: [a3]}.
     */
    private Map<String, List<ArtifactDO>> groupingArtifacts(List<ArtifactDO> artifactList) {
        Map<String, List<ArtifactDO>> sortedArtifactList = new HashMap<String, List<ArtifactDO>>();
        for (ArtifactDO artifact : artifactList) {
            String trackerId = artifact.getFolderId().getGuid();
            List<ArtifactDO> groupedList = sortedArtifactList.get(trackerId);
            if (groupedList == null) {
                groupedList = new ArrayList<ArtifactDO>();
                sortedArtifactList.put(trackerId, groupedList);
            }
            groupedList.add(artifact);
        }
        return sortedArtifactList;
    }   
}
