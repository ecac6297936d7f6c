/*
 * Drives the popup that links the current artifact to other artifacts. Each request first resolves
 * the origin artifact from the current path and stores its key, its title and the "type" parameter
 * as request attributes. On submit, a DependencyExecuteCommand selected for this action does the
 * work and names the forward. On errors, or when nothing is submitted, the form is reset and two
 * candidate lists are built: one from the session's history track and one from the auditing
 * service's recent objects. Both lists are filtered to artifacts other than the origin.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ExtendedCollectionUtils;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.ItemHistoryManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collection;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.ConcurrentSkipListSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Add dependency action
 */
public class AddDependencyAction extends AbstractPopupAction {

    @Override
    public ActionForward executePopup(ActionMapping mapping,
                                             ActionForm form,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
            throws Exception {
        AddDependencyForm addDependencyForm = (AddDependencyForm) form;
        boolean isSubmitted = isSubmitted();
        // This must run before showArtifactsToChooseFrom, because both candidate filters read
        // "originId" from the request attributes set here.
        setOriginArtifactInRequest(request);
        if (isSubmitted) {
            ActionErrors errors = new ActionErrors();
            DependencyExecuteCommand command = DependencyExecuteCommand.getCommand(this);
            command.execute(request, addDependencyForm, errors, this);
            if (errors.isEmpty()) {
                // On success the candidate lists are not built, since the success forward does not
                // redisplay the picker.
                return findForward(mapping, command.getSuccessForward());
            } else {
                // Resetting here clears the submitted selections before the picker is shown again
                // with the errors.
                showArtifactsToChooseFrom(mapping, addDependencyForm, request);
                saveErrors(request, errors);
                return findForward(mapping, command.getErrorForward());
            }
        } else {
            showArtifactsToChooseFrom(mapping, addDependencyForm, request);
        }
        // Reached only when the request was not a submit.
        return findForward(mapping, "objectSelection");
    }

    private void setOriginArtifactInRequest(HttpServletRequest request) {
        try {
            ObjectKey originId = getCoreService().getObjectKey(getPath(), new UserSessionKey[] {getSessionKey()});
            String title = getCoreService().getTitleFromId(originId.getGuid(), new UserSessionKey[] {getSessionKey()});
            request.setAttribute("originId", originId);
            request.setAttribute("originTitle", title);
            request.setAttribute("type", request.getParameter("type"));
        } catch (NoSuchObjectException e) {
            // Both lookup failures are wrapped as SfSystemException, so the request fails instead
            // of showing a popup with no origin.
            throw new SfSystemException(e);
        } catch (InvalidPathException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Resets the form, then publishes "recentItems" from the session history and
     * "recentObjectList" from the auditing service.
     */
    public void showArtifactsToChooseFrom(ActionMapping mapping, AddDependencyForm addDependencyForm, HttpServletRequest request) {
        addDependencyForm.reset(mapping, request);
        ConcurrentSkipListMap historyTrack = getHistoryTrackInSession(request);
        setArtifactsTrackedInRequest(historyTrack, request);
        setHistoryInRequest(request);
    }

    @SuppressWarnings("unchecked")
    private void setHistoryInRequest(HttpServletRequest request) {
        // Set by setOriginArtifactInRequest earlier in the same request.
        ObjectKey currentObjectId = (ObjectKey) request.getAttribute("originId");
        RecentObjectList history = ServiceUtil.getAuditingService().listRecentObjects(new UserSessionKey[] {getSessionKey()});
        RecentObjectList recentTasks = new RecentObjectList();
        // Keeps rows whose id differs from the origin and whose object type is the artifact type.
        // It copies only their id and title into a fresh list.
        for (int i = 0; i < history.getRowCount(); i++) {
            RecentObjectRow obj = (RecentObjectRow) history.get(i);
            if (!obj.getId().equals(currentObjectId)) {
                if (ArtifactType.getType().equals(obj.getId().getObjectType())) {
                    RecentObjectRow task = new RecentObjectRow();
                    task.setId(obj.getId());
                    task.setTitle(obj.getTitle());
                    recentTasks.add(task);
                }
            }
        }
        request.setAttribute("recentObjectList", recentTasks);
    }

    @SuppressWarnings("unchecked")
    private void setArtifactsTrackedInRequest(ConcurrentSkipListMap historyTrack, HttpServletRequest request) {
        // The sorted set orders items by ItemHistoryManagerComparator. Items that compare as equal
        // collapse into one entry.
        ConcurrentSkipListSet orderedValues = new ConcurrentSkipListSet(new ExtendedCollectionUtils.ItemHistoryManagerComparator());
        orderedValues.addAll(historyTrack.values());
        final ObjectKey currentArtifactId = (ObjectKey) request.getAttribute("originId");
        // select returns a new collection in the set's iteration order, so the comparator's
        // ordering is kept.
        Collection result = CollectionUtils.select(orderedValues, new Predicate() {

                    public boolean evaluate(Object o) {
                        ItemHistoryManager item = (ItemHistoryManager) o;
                        // Keeps only artifact entries and drops the origin artifact itself.
                        return item.getObjectKey().getObjectType().equals(ArtifactType.getType()) &&
                                !item.getObjectKey().equals(currentArtifactId);
                    }
                });
        request.setAttribute("recentItems", result);
    }
}
