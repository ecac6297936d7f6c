/*
 * Handles a request whose body is a JSON object mapping artifact ids to lists of edited grid
 * columns, and applies those edits to several artifacts in one pass. Progress is reported through
 * a MassUpdateProgress kept in the tracker session cache. protectedExecute parses the body with
 * processJson, finds or creates the progress entry, checks edit permission on the current folder
 * and applies monitor and unmonitor requests. It then turns the edits into ArtifactDO and
 * MassUpdateArtifactsForm pairs with artifactsJsonToDO. doArtifactUpdates and doTheUpdate drop
 * artifacts from other projects or unpermitted folders, populate and save the rest, and reload and
 * retry any that hit a version mismatch. Rejected artifacts are recorded against their ids in the
 * shared progress object, and addFailure keeps only the first message per id.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTagException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.field.FieldValueLengthException;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.field.TransitionViolationException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.ArtifactFieldRequiredException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.services.tracker.TeamAssignmentRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * Applies in-line edits of several artifacts, sent as JSON in the request body, as a mass update.
 */
public class MassUpdateArtifactsInLineEditAction extends MassUpdateArtifactsAction {

    //
    // Class data
    //
    private static final Logger smLogger = Logger.getLogger(MassUpdateArtifactsInLineEditAction.class);

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest request,
            HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException {

        //
        // set up variables used on each pass (pun intended)
        //
        TrackerService tracker = ServiceUtil.getTrackerService();
        // The session key is passed as a one-element array to every tracker service call made
        // during this request.
        UserSessionKey sessionKey = getSessionKey();

        //
        // Extract data from JSON string
        //

        List<String> monitoredArtifactList = new ArrayList<String>();
        // Ids whose monitoring flag was sent are collected here. These lists also hold artifacts
        // that have field edits, not only monitoring-only ones.
        List<String> unmonitoredArtifactList = new ArrayList<String>();
        
        // Artifacts whose only change is the monitoring flag
        Set<String> artifactsOnlyMonitoringUpdate = new HashSet<String>();
        
        // The returned map is keyed by artifact id and may also hold a marker entry under
        // "hasFlexFields" when any flex column was edited.
        Map<String, Map<String, Object>> artifactsToBeUpdated = processJson(request, monitoredArtifactList,
                unmonitoredArtifactList, artifactsOnlyMonitoringUpdate);

        // The marker must be removed before the map is counted or iterated. Example: two edited
        // artifacts plus the marker give size 3, which drops to 2 here, and 2 becomes the progress
        // total.
        boolean hasFlexField = artifactsToBeUpdated.get("hasFlexFields") != null;
        if (hasFlexField) {
            artifactsToBeUpdated.remove("hasFlexFields");
        }
        MassUpdateProgress progress = null;
        String progressCacheKey = request.getParameter("progressGuid");
        // A non-empty progressGuid means the caller already created a progress entry under that
        // key, so it is looked up instead of a new one being made.
        if (progressCacheKey != null && !"".equals(progressCacheKey)) {
            int retryCount = 0;
            // The lookup is retried up to 100 times with no pause between attempts. The loop stops
            // at the first non-null result.
            while (progress == null && retryCount < 100) {
                progress = (MassUpdateProgress)CacheManager.getObject(CacheGroup.TRACKER_SESSION, request,
                        progressCacheKey);
                retryCount++;
            }
            // If the entry is still missing, a finished failure progress is written under the
            // caller's key so the error is stored where the caller looks, and no update is
            // attempted.
            if (progress == null) {
                createAndStoreUpdateProgressFinishedWithMessage("common", "error.unknown.title", request,
                        progressCacheKey);
                return null;
            }
        } else {
            // With no key supplied, a fresh progress is stored, and the key the cache returns is
            // used for the rest of this request.
            progress = new MassUpdateProgress(0, "massUpdate");
            progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progress);
        }
        // if not logged in, exit here
        if (!RequestUtil.isLoggedIn(request)) {
            // The login check runs only after the progress entry exists, so a request that is not
            // logged in leaves a progress entry that never advances.
            return null;
        }
        Operation theOperation = ArtifactType.CATEGORY_EDIT.EDIT;
        // Permission is checked once against the current folder here. doTheUpdate later checks
        // each artifact's own path as well.
        ObjectKey theObjectKey = getFolderKey();
        try {
            // A denial is caught and stored as a finished failure progress instead of propagating,
            // and nothing is monitored or edited.
            AccessControl.checkPermission(request, theOperation, theObjectKey);
        } catch (RBACPermissionDeniedException e) {
            createAndStoreUpdateProgressFinishedWithMessage("common", "error.permission-edit-denied.message", request,
                    progressCacheKey);
            return null;
        }
        
        //
        // unmonitor/monitor arts as needed
        //
        if (unmonitoredArtifactList.size() > 0) {
            String[] stringArray = new String[unmonitoredArtifactList.size()];
            MonitoringUtil.unMonitorItems(request, unmonitoredArtifactList.toArray(stringArray));
        }
        // Each list is converted to an array sized to match, as the MonitoringUtil calls take
        // arrays.
        if (monitoredArtifactList.size() > 0) {
            String[] stringArray2 = new String[monitoredArtifactList.size()];
            MonitoringUtil.monitorItems(request, monitoredArtifactList.toArray(stringArray2));
        }

        // process the artifacts that have actually been update by the user
        Map flexFields = new HashMap();
        Map<ArtifactDO, MassUpdateArtifactsForm> artifactDOMassUpdateArtifactsFormMap = null;

        if (artifactsToBeUpdated.size() > 0) {
            // The total is set from the edited ids before conversion. An artifact rejected in
            // artifactsJsonToDO therefore still counts toward the total and is counted as failed.
            progress.setTotalArtifactCount(artifactsToBeUpdated.size());
            // do validate and progress population
            artifactDOMassUpdateArtifactsFormMap = artifactsJsonToDO(artifactsToBeUpdated, request, tracker, hasFlexField, progress);

            // When every edited artifact failed conversion, the progress is marked invalid and the
            // request forwards to the list. Monitoring-only artifacts are then never added to the
            // counts.
            if (artifactDOMassUpdateArtifactsFormMap.size() == 0) {
                progress.setInvalidProgress(true);
                // no valid artifacts, send us along
                return findForward(actionMapping, "list");
            }

            // The folder key's text is tested for "tracker" before it is cast to TrackerKey. Any
            // other folder keeps the empty flexFields map.
            if (getFolderKey().toString().contains("tracker")) {
                flexFields = tracker.getFlexFieldMap((TrackerKey)getFolderKey(), new UserSessionKey[] {sessionKey});
            }
            // The progress key is exposed as a request attribute under "progressCacheKey".
            request.setAttribute("progressCacheKey", progressCacheKey);
            if (progress == null) {
                progress = new MassUpdateProgress(0, "massUpdate");
                CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey, progress);
            }
            
        }
        //Add those items (for which only monitoring is ON/OFF but no field update) for the progress.
        if (artifactsOnlyMonitoringUpdate.size() > 0) {
            // Monitoring-only artifacts are counted as done at once. Example: 3 edited and 2
            // monitoring-only gives a total of 5 with 2 completed. doArtifactUpdates keeps this
            // total, as it is not below the number of converted artifacts.
            progress.setTotalArtifactCount(progress.getTotalArtifactCount() + artifactsOnlyMonitoringUpdate.size());
            for (int i=0; i < artifactsOnlyMonitoringUpdate.size(); i++) {
                progress.incrementCompleted();
            }
        }
        
        // With no field edits there is nothing to update, and null is returned after the progress
        // has been settled.
        if (artifactsToBeUpdated.size() == 0) {
            if (artifactsOnlyMonitoringUpdate.size() == 0) {
                // When neither edits nor monitoring-only artifacts exist, the progress is set to 1
                // of 1 completed so that it reads as finished instead of staying at 0 of 0.
                progress.setTotalArtifactCount(1);
                progress.incrementCompleted();
            }
            // no artifacts selected or monitoring setup, send us along
            return null;
        }

        // now that we have the processed artifactsDOs we can do the update
        return doArtifactUpdates(sessionKey, actionMapping, request, tracker, flexFields, artifactDOMassUpdateArtifactsFormMap, progress,
                hasFlexField);
    }

    /**
     * Helper method to create and store an update progress object with a failure explaining to the user what happened on
     * the client
     * 
     * @param propertyFile
     * @param failureKey
     * @param request
     * @param progressCacheKey
     */
    private void createAndStoreUpdateProgressFinishedWithMessage(String propertyFile, String failureKey,
            HttpServletRequest request, String progressCacheKey) {
        // The new progress replaces whatever was stored under the key, is marked invalid and
        // carries one failure message rendered from the given property file and key.
        MassUpdateProgress finishedProgress = new MassUpdateProgress(100, "massUpdate");
        finishedProgress.setInvalidProgress(true);
        String failureMessage = MessageUtil.renderString(request, propertyFile, failureKey);

        // The failure is stored under an empty id because it concerns the whole request, not one
        // artifact.
        finishedProgress.addFailure("", failureMessage);
        CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, progressCacheKey, finishedProgress);
    }

    /**
     * Method to take an updated list of artifactDOs and apply the changes
     * 
     * @param sessionKey
     * @param actionMapping
     * @param request
     * @param tracker
     * @param flexFields
     * @param artifactDOMassUpdateArtifactsFormMap
     * @param progress
     * @param hasFlexFields
     * @return
     */
    protected ActionForward doArtifactUpdates(UserSessionKey sessionKey,
            ActionMapping actionMapping,
            HttpServletRequest request,
            TrackerService tracker,
            Map flexFields,
            Map<ArtifactDO, MassUpdateArtifactsForm> artifactDOMassUpdateArtifactsFormMap,
            MassUpdateProgress progress, boolean hasFlexFields) {
        Map fieldMap = new HashMap();
        // The total covers at least the artifacts that survived conversion; a larger total already
        // set, which also counts monitoring-only and rejected artifacts, is kept.
        progress.setTotalArtifactCount(Math.max(progress.getTotalArtifactCount(),
                artifactDOMassUpdateArtifactsFormMap.keySet().size()));
        // The tracker's flex field map is loaded again here as fieldMap. doTheUpdate receives it
        // alongside the flexFields map loaded in protectedExecute.
        if (getFolderKey().toString().contains("tracker")) {
            try {
                fieldMap = tracker.getFlexFieldMap((TrackerKey)getFolderKey(), new UserSessionKey[] {sessionKey});
            } catch (NoSuchObjectException e) {
                // The checked NoSuchObjectException is wrapped in the unchecked SfSystemException,
                // so a missing tracker aborts the request instead of being recorded per artifact.
                throw new SfSystemException(e);
            }
        }
        // This is a scratch map that doTheUpdate hands to populateArtifactDO and empties after
        // each artifact.
        Map<String, String> flexFieldMap = new HashMap<String, String>();
        // Messaging is not suppressed and flex fields are updated. Every outcome is recorded in
        // progress, and the caller always gets the "list" forward.
        doTheUpdate(sessionKey, request, tracker, flexFieldMap, artifactDOMassUpdateArtifactsFormMap, fieldMap,
                flexFields, false, true, progress);
        return findForward(actionMapping, "list");
    }

    /**
     * Method to perform the update of the given artifacts, recording failures in the progress
     * 
     * @param sessionKey
     * @param request
     * @param tracker
     * @param flexFieldMap
     * @param artifactDOMassUpdateArtifactsFormMap
     * @param fieldMap
     * @param flexFields
     * @param suppressMessaging
     * @param updateFlexFields
     * @param progress
     */
    @SuppressWarnings("unchecked")
    private void doTheUpdate(UserSessionKey sessionKey, HttpServletRequest request, TrackerService tracker,
            Map<String, String> flexFieldMap, Map<ArtifactDO, MassUpdateArtifactsForm> artifactDOMassUpdateArtifactsFormMap,
            Map fieldMap, Map flexFields, boolean suppressMessaging, boolean updateFlexFields, MassUpdateProgress progress) {
        boolean success;
        // Permission results are cached per folder id. Only the first artifact seen in each folder
        // is checked with hasPermission against its path, and the other artifacts in that folder
        // reuse the result.
        Map<FolderKey, Boolean> permissionMap = new HashMap<FolderKey, Boolean>();
        for (Iterator<ArtifactDO> artIterator = artifactDOMassUpdateArtifactsFormMap.keySet().iterator(); artIterator.hasNext();) {
            ArtifactDO artDO = artIterator.next();
            // first check artifact derivation
            if (!artDO.getProjectId().equals(getProjectKey())) {
                // An artifact from a project other than the current one is failed and removed
                // through the key-set iterator, which also removes its entry from the map.
                addFailure(null, progress, artDO.getId().getGuid(), "alienArtifactFailure");
                artIterator.remove();
                continue;
            }
            // For a folder already seen, a cached denial fails the artifact with the rendered
            // permission message. A cached grant lets it through unchecked.
            if (permissionMap.containsKey(artDO.getFolderId())) {
                if (!permissionMap.get(artDO.getFolderId())) {
                    String errorMessage = MessageUtil.renderString(request, "common", "error.permission-denied.message");
                    addFailure(null, progress, artDO.getId().getGuid(), errorMessage);
                    artIterator.remove();
                }

            } else {
                if (!AccessControl.hasPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, artDO.getPath())) {
                    String errorMessage = MessageUtil.renderString(request, "common", "error.permission-denied.message");
                    addFailure(null, progress, artDO.getId().getGuid(), errorMessage);
                    // The denial is cached before removal so that later artifacts in the same
                    // folder are rejected without another check.
                    permissionMap.put(artDO.getFolderId(), false);
                    artIterator.remove();
                } else {
                    permissionMap.put(artDO.getFolderId(), true);
                }
            }
        }

        // Some failures are deferred in this map, keyed by artifact id, instead of being reported
        // at once. They are reported after the loop, and only for artifacts still in the map.
        Map<String, String> failures = new HashMap<String, String>();

        // This holds the exception behind each deferred failure so the final report can pass it to
        // addFailure for logging.
        Map<String, Exception> exceptionFailures = new HashMap<String, Exception>();
        
        // This second service reference is used only to reload an artifact after a version
        // mismatch.
        TrackerService trackers = ServiceUtil.getTrackerService();

        // One map is shared by every populateArtifactDO call in this update rather than created
        // per artifact.
        Map trackersWithEditPermissionsForAssignedtoUser = new HashMap();

        Set<ArtifactDO> artifactSet = artifactDOMassUpdateArtifactsFormMap.keySet();
        // The list is a snapshot of the artifacts left after the permission pass. It shrinks as
        // artifacts succeed or fail, while the map keeps each artifact's form.
        List<ArtifactDO> listArtifact = new ArrayList<ArtifactDO>(artifactSet);

        int artifactMapSize = 0;
        boolean reload = false;
        // repeat while the map changed or artifacts were reloaded after a version mismatch
        do {
            // The map size is recorded at the start of each pass so that the loop condition can
            // tell whether this pass removed a map entry. Example: with A, B and C, a pass visits
            // C, B and A. If A and C save and B hits a version mismatch, B is replaced and reload
            // is set. The next pass then walks a list holding only B.
            artifactMapSize = artifactDOMassUpdateArtifactsFormMap.size();
            reload = false;
            // this needs to be done in reverse order so removal of an item from
            // the map does not cause record skipping
            for (int i = listArtifact.size() - 1; i >= 0; i--) {
                // Each artifact's form is found through the map, which is why a reloaded artifact
                // is re-keyed with the same form.
                ArtifactDO ado = listArtifact.get(i);
                MassUpdateArtifactsForm form = artifactDOMassUpdateArtifactsFormMap.get(ado);
                try {
                    // A true result means the artifact was populated and should be saved, and a
                    // false result drops it. Every exception caught below comes from this call or
                    // the save.
                    success = populateArtifactDO(request, sessionKey, ado, form, progress, fieldMap, flexFields,
                            flexFieldMap, tracker, trackersWithEditPermissionsForAssignedtoUser, updateFlexFields);
                    if (success) {
                        // The artifact is saved with the form's comment. Only after the save
                        // returns is the artifact counted as completed and removed from the list.
                        tracker.setArtifactDataNoALMCheck(ado, form.getComment(), null, suppressMessaging, false, true,
                                new UserSessionKey[] { sessionKey });
                        progress.incrementCompleted();
                        listArtifact.remove(i);
                        // A success clears any failure deferred for this id in an earlier pass, so
                        // the final report does not list it.
                        failures.remove(ado.getId().getGuid()) ;
                        exceptionFailures.remove(ado.getId().getGuid());
                    } else {
                        // A false result removes the artifact from the map as well as the list.
                        // That changes the map size and forces another pass over what remains. No
                        // failure is recorded here.
                        artifactDOMassUpdateArtifactsFormMap.remove(ado);
                        listArtifact.remove(i);
                    }
                } catch (VersionMismatchException e) {
                    try {
                        // The current copy of the artifact is fetched and put back at the same
                        // index. Indexes still to be visited stay valid, and the reload is retried
                        // on the next pass.
                        ArtifactDO newAdo = trackers.getArtifactData(ado.getId(),
                                new UserSessionKey[] { sessionKey });
                        listArtifact.remove(i);
                        listArtifact.add(i, newAdo) ;
                        // remove returns the form of the stale artifact, and that form is
                        // re-stored under the fresh one.
                        artifactDOMassUpdateArtifactsFormMap.put(newAdo, artifactDOMassUpdateArtifactsFormMap.remove(ado));
                        reload = true;

                    } catch (NoSuchObjectException e1) {
                        // If the artifact no longer exists when reloaded, it is failed with the
                        // original version mismatch exception.
                        addFailure(e, progress, ado.getId().getGuid(), "versionMismatchFailure");
                        listArtifact.remove(i) ;
                    }
                } catch (NoSuchObjectException e) {
                    // Failures reported at once leave the list but stay in the map. The map size
                    // does not change, so these failures alone do not cause another pass.
                    addFailure(e, progress, ado.getId().getGuid(), "existenceFailure");
                    listArtifact.remove(i);
                } catch (ArtifactFieldRequiredException e) {
                    // The rendered message names the missing required field.
                    String errorMessage = MessageUtil.renderString(request, "tracker",
                            "edit.artifact.field.required.error", new String[] { e.getFieldName() });
                    addFailure(e, progress, ado.getId().getGuid(), errorMessage);
                    listArtifact.remove(i);
                } catch (InvalidUsernameException e) {
                    addFailure(e, progress, ado.getId().getGuid(), "fieldErrorFailure");
                    listArtifact.remove(i);
                } catch (FieldValueLengthException e) {
                    addFailure(e, progress, ado.getId().getGuid(), "fieldErrorFailure");
                    listArtifact.remove(i);
                } catch (InvalidFieldValueException e) {
                    //
                    // map failures to specialized exceptions for JSP localization.
                    //
                    if (e.isAssignedUserDisabledType()) {
                        String errorMessage = MessageUtil.renderString(request, "tracker",
                                "update.artifact.assignedTo.disabled.message.error");
                        addFailure(null, progress, ado.getId().getGuid(), errorMessage);
                    } else if (e.isPermissionAssignedToType()) {
                        String errorMessage = MessageUtil.renderString(request, "tracker",
                                "view.artifact.assignedTo.permission.error");
                        addFailure(null, progress, ado.getId().getGuid(), errorMessage);
                    } else {
                        if (e.isIsFieldHierarchyType()) {
                            String errorMessage = MessageUtil.renderString(request, "tracker",
                                    "inline.edit.error.hierarchy", new String[] { e.getFieldName() });
                            addFailure(e, progress, ado.getId().getGuid(), errorMessage);
                        } else {
                            // Other field value errors are reported as the field name, " : " and
                            // the exception message, without localization.
                            addFailure(e, progress, ado.getId().getGuid(), e.getFieldName() + " : " + e.getMessage());
                        }
                    }
                   
                    listArtifact.remove(i);
                } catch (TransitionViolationException e) {
                    String errorMessage = MessageUtil.renderString(request, "tracker",
                            "inline.edit.error.transition.violation",
                            new String[] { getLocalizedFieldName(request, e.getFieldName()), e.getFieldValue() });
                    addFailure(e, progress, ado.getId().getGuid(), errorMessage);
                    listArtifact.remove(i);
                } catch (DependencyViolationException e) {
                    // A locked item is reported with the version mismatch message. Any other
                    // dependency violation is reported with the open-child message.
                    if ("type_item_locked".equals(e.getViolationType())) {
                        String errorMessage = MessageUtil.renderString(request, "common",
                                "error.version.mismatch.inline.edit.message");
                        addFailure(e, progress, ado.getId().getGuid(), errorMessage);
                    } else {
                        String errorMessage = MessageUtil.renderString(request, "tracker",
                                "error.dependency.violation.openChild");
                        addFailure(e, progress, ado.getId().getGuid(), errorMessage);
                    }
                    listArtifact.remove(i);
                } catch (PlanningFolderRuleViolationException e) {
                    String key = "error.planning_folder_rule.artifact_edit";
                    String errorMessage = MessageUtil.renderString(request, "planning", key);
                    // The planning folder rule failure is deferred. It leaves the list, so it is
                    // never retried, and it is reported after the loop if the artifact is still in
                    // the map.
                    failures.put(ado.getId().getGuid(), errorMessage);
                    exceptionFailures.put(ado.getId().getGuid(), e);
                    listArtifact.remove(i);
                } catch (TeamAssignmentRuleViolationException e) {
                    String key = "error.team_rule.artifact_edit";
                    String errorMessage = MessageUtil.renderString(request, "planning", key);
                    failures.put(ado.getId().getGuid(), errorMessage);
                    exceptionFailures.put(ado.getId().getGuid(), e);
                    listArtifact.remove(i);
                } catch (AbortEventException e) {
                    String errorMessage = UiUtil.getErrorStringFromEventException(e);
                    failures.put(ado.getId().getGuid(), errorMessage);
                    exceptionFailures.put(ado.getId().getGuid(), e);
                    listArtifact.remove(i);
                    smLogger.error("Exception in a custom event handler", e);
                } catch (InvalidTagException e) {
                    // Tag and permission failures are deferred but kept in the list. If another
                    // pass runs, the artifact is retried, and a later success clears the deferred
                    // entry. Otherwise the failure is reported after the loop.
                    failures.put(ado.getId().getGuid(), "fieldErrorFailure");
                    exceptionFailures.put(ado.getId().getGuid(), e);
                } catch (PermissionDeniedException e) {
                    // The string passed here is stored as the failure message as it stands.
                    failures.put(ado.getId().getGuid(), "permissionDeniedFailure");
                    exceptionFailures.put(ado.getId().getGuid(), e);
                } 
                // finish clean up
                flexFieldMap.clear();
            }
        } while (artifactMapSize != artifactDOMassUpdateArtifactsFormMap.size() || reload);
        
        // Only artifacts still keyed in the map are reported. addFailure then skips any id that
        // already has a failure.
        if (failures.size() > 0) {
            for (ArtifactDO ado : artifactDOMassUpdateArtifactsFormMap.keySet()) {
                if (failures.get(ado.getId().getGuid()) != null) {
                    addFailure( exceptionFailures.get(ado.getId().getGuid()), progress, ado.getId().getGuid(),
                            failures.get(ado.getId().getGuid()) );
                }
            }
        }
    }

    /**
     * Reads the JSON request body and maps the in-line edited columns of each artifact to field values. Monitoring
     * changes are collected in the given lists; artifacts whose only change is monitoring are added to
     * artifactsOnlyMonitoringUpdate.
     * 
     * @param request
     * @return map of artifact id to its changed field values
     */
    private Map<String, Map<String, Object>> processJson(HttpServletRequest request,
            List<String> monitoredArtifactList, List<String> unmonitoredArtifactList, Set<String> artifactsOnlyMonitoringUpdate) {
        Map<String, Map<String, Object>> artifactFieldCollectionMap = new HashMap<String, Map<String, Object>>();
        // The whole request body is read into memory, with lines joined without separators, before
        // parsing.
        StringBuilder jsonString = new StringBuilder();
        BufferedReader jsonReader = null;
        try {
            jsonReader = request.getReader();
            String line;
            while ((line = jsonReader.readLine()) != null) {
                jsonString.append(line);
            }

            // The body must be a JSON object whose keys are artifact ids and whose values are
            // arrays of column objects.
            JSONObject jsonObject = (JSONObject)(new JSONParser().parse(jsonString.toString()));

            // Example: {"a1":[{"status_head":"Open"},{"monitoringUserId_head":"true"}]} puts
            // "status" with "Open" into a1's field map and adds a1 to the monitored list. a1 is
            // then returned as an edited artifact.
            Set keys = jsonObject.keySet();
            String artifactId;
            for (Object ob : keys) {
                artifactId = ob.toString();
                Map<String, Object> artifactsFieldsValueMap = new HashMap<String, Object>();
                // The value must be a JSON array. Its elements are copied into a plain list before
                // being read as column objects.
                JSONArray jsonArray = (JSONArray)jsonObject.get(artifactId);
                ArrayList<Object> fields = new ArrayList<Object>();

                for (int i = 0; i < jsonArray.size(); i++) {
                    fields.add(jsonArray.get(i));
                }
                for (Object fi : fields) {
                    JSONObject field = (JSONObject)fi;
                    for (Object valueKeyob : field.keySet()) {
                        String valueKey = valueKeyob.toString();
                        // Column names are compared ignoring case. Each recognized column is
                        // stored under the field name used by artifactsJsonToDO.
                        if (valueKey.equalsIgnoreCase("assignedToFullname_head")) {
                            artifactsFieldsValueMap.put("assignedTo", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("monitoringUserId_head")) {
                            // Only "true", in any case, monitors the artifact. Any other value
                            // unmonitors it. Neither outcome adds anything to the field map.
                            if (field.get(valueKey).toString().equalsIgnoreCase("true")) {
                                monitoredArtifactList.add(artifactId);
                            } else {
                                unmonitoredArtifactList.add(artifactId);
                            }
                         
                        } else if (valueKey.equalsIgnoreCase("autosumming_head")) {
                            // parseBoolean yields true only for "true" in any case, so every other
                            // value turns the setting off.
                            artifactsFieldsValueMap.put("autosumming", Boolean.parseBoolean(field.get(valueKey)
                                    .toString()));
                        } else if (valueKey.equalsIgnoreCase("autoSummingPoints_head")) {
                            artifactsFieldsValueMap.put("autoSummingPoints", Boolean.parseBoolean(field.get(valueKey)
                                    .toString()));
                        } else if (valueKey.equalsIgnoreCase("description_head")) {
                            artifactsFieldsValueMap.put("description", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("priority_head")) {
                            artifactsFieldsValueMap.put("priority", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("status_head")) {
                            artifactsFieldsValueMap.put("status", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("category_head")) {
                            // "None" selects no category and is stored as an empty string. Group
                            // and customer follow the same rule below.
                            if (field.get(valueKey).toString().equals("None")) {
                                artifactsFieldsValueMap.put("category", "");
                            } else {
                                artifactsFieldsValueMap.put("category", field.get(valueKey).toString());
                            }
                        } else if (valueKey.equalsIgnoreCase("points_head")) {
                            artifactsFieldsValueMap.put("points", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("resolvedInReleaseTitle_head")) {
                            artifactsFieldsValueMap.put("resolvedInRelease", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("artifactGroup_head")) {
                            if (field.get(valueKey).toString().equals("None")) {
                                artifactsFieldsValueMap.put("group", "");
                            } else {
                                artifactsFieldsValueMap.put("group", field.get(valueKey).toString());
                            }
                        } else if (valueKey.equalsIgnoreCase("customer_head")) {
                            if (field.get(valueKey).toString().equals("None")) {
                                artifactsFieldsValueMap.put("customer", "");
                            } else {
                                artifactsFieldsValueMap.put("customer", field.get(valueKey).toString());
                            }
                        } else if (valueKey.equalsIgnoreCase("planningFolderTitle_head")) {
                            artifactsFieldsValueMap.put("planningFolder", field.get(valueKey).toString());
                            // The same column object must also carry "planningFolder_id". The id
                            // is what gets applied, and the title becomes the displayed path.
                            artifactsFieldsValueMap.put("planningFolder_id", field.get("planningFolder_id").toString());
                        } else if (valueKey.equalsIgnoreCase("remainingEffort_head")) {
                            artifactsFieldsValueMap.put("remainingEffort", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("actualEffort_head")) {
                            artifactsFieldsValueMap.put("actualEffort", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("estimatedEffort_head")) {
                            artifactsFieldsValueMap.put("estimatedEffort", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("reportedInReleaseTitle_head")) {
                            artifactsFieldsValueMap.put("reportedInRelease", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("artf_head") || valueKey.equalsIgnoreCase("title_head")) {
                            artifactsFieldsValueMap.put("title", field.get(valueKey).toString());
                        } else if (valueKey.equalsIgnoreCase("teamTitle_head")) {
                            artifactsFieldsValueMap.put("team", field.get(valueKey).toString());
                            artifactsFieldsValueMap.put("team_id", field.get("team_id").toString());
                        } else if (valueKey.startsWith("fv") || valueKey.startsWith("d") || valueKey.startsWith("text")
                                || valueKey.startsWith("user-") || valueKey.startsWith("multiselect-")) {
                            // Prefix tests run only after every named column has been tried, so a
                            // column such as "description_head", which also starts with "d", still
                            // maps to description. A matching column's value must be a JSON
                            // object, and its entries are copied flat into the field map.
                            JSONObject tempParamMap = (JSONObject)field.get(valueKey);
                            for (Object innerObject : tempParamMap.keySet()) {
                                artifactsFieldsValueMap.put(innerObject.toString(), tempParamMap.get(innerObject));
                            }
                            // The marker is an empty map stored in the outer result under
                            // "hasFlexFields". Later flex columns overwrite it, and
                            // protectedExecute removes it.
                            artifactFieldCollectionMap.put("hasFlexFields", new HashMap<String, Object>());
                        }
                    }
                }
                // An artifact with no recognized edit is counted as monitoring-only, whether it
                // sent only a monitoring flag, only unknown columns or an empty array.
                if (artifactsFieldsValueMap.isEmpty()) {
                    artifactsOnlyMonitoringUpdate.add(artifactId);
                } else {
                    artifactFieldCollectionMap.put(artifactId, artifactsFieldsValueMap);
                }
            }

        } catch (IOException e) {
            // Read and parse errors are wrapped in the unchecked SfSystemException, so no partial
            // map is returned.
            throw new SfSystemException(e);
        } catch (ParseException e) {
            throw new SfSystemException(e);
        }
        return artifactFieldCollectionMap;
    }
    
    /**
     * This method is responsible for copying values to ArtifactDO objects.
     * @param  artifactsWithFieldsToBeUpdated : contains ArtifactDO id related field updates.
     * @param request
     * @param tracker
     * @param hasFlexFields
     * @return Map<ArtifactDO, MassUpdateArtifactsForm>
     */
    private Map<ArtifactDO, MassUpdateArtifactsForm> artifactsJsonToDO(Map<String, Map<String, Object>> artifactsWithFieldsToBeUpdated,
            HttpServletRequest request, TrackerService tracker, boolean hasFlexFields, MassUpdateProgress progress) {
        // The result holds one entry per artifact that loaded and converted, so it can be smaller
        // than the input.
        Map<ArtifactDO, MassUpdateArtifactsForm> artifactDOMassUpdateArtifactsFormMap = new HashMap<ArtifactDO, MassUpdateArtifactsForm>();
        Set<String> keySet = artifactsWithFieldsToBeUpdated.keySet();
        ArtifactDO art;
        for (String artfKey : keySet) {
            try {
                try {
                    // Any exception while loading is reported as a deleted artifact. The failure
                    // goes straight to progress instead of through addFailure, so it is neither
                    // logged nor checked for an earlier failure.
                    art = tracker.getArtifactData(new ArtifactKey(artfKey), new UserSessionKey[] {getSessionKey()});
                } catch (Exception e) {
                    String message = MessageUtil.renderString(request, "tracker", "inline.edit.deleted.artifact");
                    progress.addFailure(artfKey, message);
                    progress.incrementFailed();
                    continue;
                }

                Map<String, Object> fieldValues = artifactsWithFieldsToBeUpdated.get(artfKey);
    
                MassUpdateArtifactsForm theForm = new MassUpdateArtifactsForm();
                // The form is reset before any field is set. Only values present in the field map
                // are then copied in, each with its update flag where the form has one.
                theForm.reset(null, request);
                if (fieldValues.get("assignedTo") != null) {
                    theForm.setAssignedUser(fieldValues.get("assignedTo").toString());
                }
                if (fieldValues.get("description") != null) {
                    // Description and title are written directly onto the loaded artifact. The
                    // other edits go into the form for populateArtifactDO.
                    art.setDescription(fieldValues.get("description").toString());
                }
    
                // Stuff needed for auto summation.
                if (fieldValues.get("autosumming") != null) {
                    // The value is unboxed from the Boolean that processJson stored.
                    boolean d = (Boolean)fieldValues.get("autosumming");
                    theForm.setCalculatedEffort(d);
                    theForm.setUpdateCalculatedEffort(true);
                }
                if (fieldValues.get("autoSummingPoints") != null) {
                    boolean d = (Boolean)fieldValues.get("autoSummingPoints");
                    theForm.setCalculatedPoints(d);
                    theForm.setUpdateCalculatedPoints(true);
                }
    
                if (fieldValues.get("priority") != null) {
                    theForm.setPriority(fieldValues.get("priority").toString());
                }
                if (fieldValues.get("status") != null) {
                    theForm.setStatus(fieldValues.get("status").toString());
                }
                if (fieldValues.get("category") != null) {
                    theForm.setCategory(fieldValues.get("category").toString());
                }
    
                if (fieldValues.get("points") != null) {
                    // An empty points value is skipped without setting the update flag.
                    if (!((String)fieldValues.get("points")).isEmpty()) {
                        theForm.setPoints(new Integer(fieldValues.get("points").toString()));
                        theForm.setUpdatePoints(true);
                    }
                }
    
                if (fieldValues.get("estimatedEffort") != null) {
                    // Effort values are not checked for emptiness. An empty estimate, for example,
                    // throws NumberFormatException and rejects the whole artifact, whereas empty
                    // points are skipped.
                    theForm.setEstimatedEffort(new Integer(fieldValues.get("estimatedEffort").toString()));
                    theForm.setUpdateEstimatedEffort(true);
                }
                if (fieldValues.get("resolvedInRelease") != null) {
                    theForm.setResolvedInRelease(fieldValues.get("resolvedInRelease").toString());
                }
                if (fieldValues.get("group") != null) {
                    theForm.setGroup(fieldValues.get("group").toString());
                }
                if (fieldValues.get("customer") != null) {
                    theForm.setCustomer(fieldValues.get("customer").toString());
                }
                // A planning folder is applied only when its title is non-empty. The id becomes
                // the value and the title the assigned path.
                if (!StringUtil.isEmpty((String)fieldValues.get("planningFolder"))) {
                    theForm.setPlanningFolder(fieldValues.get("planningFolder_id").toString());
                    theForm.setUpdatePlanningFolder(true);
                    theForm.setAssignedPlanningFolderPath(fieldValues.get("planningFolder").toString());
                }
    
                if (fieldValues.get("remainingEffort") != null) {
                    theForm.setRemainingEffort(new Integer(fieldValues.get("remainingEffort")
                            .toString()));
                    theForm.setUpdateRemainingEffort(true);
                }

                if (fieldValues.get("actualEffort") != null) {
                    theForm.setActualEffort(new Integer(fieldValues.get("actualEffort").toString()));
                    theForm.setUpdateActualEffort(true);
                }

                if (fieldValues.get("reportedInRelease") != null) {
                    theForm.setReportedInRelease(fieldValues.get("reportedInRelease").toString());
                }
                if (fieldValues.get("title") != null) {
                    // The length limit applies to the trimmed title. A 300-character title adds a
                    // session message and leaves the title unchanged, while the artifact's other
                    // edits still go ahead.
                    if (fieldValues.get("title").toString().trim().length() > 255) {
                        SessionMessages.addSessionMessage(request, "edit.artifact.title.length.error");
                    } else {
                        art.setTitle(fieldValues.get("title").toString());
                    }
    
                }
                if (fieldValues.get("team") != null) {
                    // The team is set from the id read alongside the title, not from the title.
                    theForm.setTeam(fieldValues.get("team_id").toString());
                    theForm.setUpdateTeam(true);
                }
                // Stuff concerning flex fields
                if (hasFlexFields) {
                    Set<String> flexFieldsKeys = fieldValues.keySet();
                    for (String k : flexFieldsKeys) {
                        // Keys starting with "fild" are the inner keys copied from flex column
                        // objects in processJson.
                        if (k.startsWith("fild")) {
                            List<String> valueArray = new ArrayList<String>();
                            // A string value becomes a one-element array, a null value is skipped,
                            // and any other value is read as a JSON array whose elements are
                            // turned into strings with toString.
                            if (fieldValues.get(k) instanceof String) {
                                valueArray.add((String)fieldValues.get(k));
                            } else {
                                if (fieldValues.get(k) == null) {
                                    continue;
                                }
                                JSONArray array = (JSONArray)fieldValues.get(k);
                                for (int i = 0; i < array.size(); i++) {
                                    valueArray.add(array.get(i).toString());
                                }
                            }
                            String[] strArray = new String[valueArray.size()];
                            valueArray.toArray(strArray);
                            theForm.setFlexFields(k, strArray);
                            theForm.setUpdateFlexFields(k, true);
                        }
                    }
                }
                // The entry is keyed by the loaded ArtifactDO, which also carries any description
                // or title change.
                artifactDOMassUpdateArtifactsFormMap.put(art, theForm);
            }
            catch(NumberFormatException numFormatExp) {
                // A NumberFormatException from any number field rejects the whole artifact. It is
                // never added to the result, and the exception's localized message becomes its
                // failure.
                progress.addFailure(artfKey, numFormatExp.getLocalizedMessage());
                progress.incrementFailed();
            }
        }
        return artifactDOMassUpdateArtifactsFormMap;
    }
    
    /**
     * Method to return properly localized user strings for fields
     * 
     * @param request
     * @param fieldPlaneName
     * @return
     */
    private String getLocalizedFieldName(HttpServletRequest request, String fieldPlaneName) {
        // Server field names used in transition violations are mapped to localized labels from the
        // tracker property file.
        if (fieldPlaneName.equals("planningFolder")) {
            return MessageUtil.renderString(request, "tracker", "artifact.planningFolder.fieldname");
        } else if (fieldPlaneName.equals("assignedTo")) {
            return MessageUtil.renderString(request, "tracker", "artifact.assignedTo.fieldname");
        } else if (fieldPlaneName.equals("customer")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.customer");
        } else if (fieldPlaneName.equals("category")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.category");
        } else if (fieldPlaneName.equals("group")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.group");
        } else if (fieldPlaneName.equals("reportedInRelease")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.releasePath");
        } else if (fieldPlaneName.equals("resolvedInRelease")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.resolvedReleasePath");
        } else if (fieldPlaneName.equals("estimatedEffort")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.estimatedEffort");
        } else if (fieldPlaneName.equals("remainingEffort")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.remainingEffort");
        } else if (fieldPlaneName.equals("actualEffort")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.actualEffort");
        } else if (fieldPlaneName.equals("points")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.points");
        } else if (fieldPlaneName.equals("comment")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.comment");
        } else if (fieldPlaneName.equals("attachment")) {
            return MessageUtil.renderString(request, "tracker", "Artifact.attachment");
        } else if (fieldPlaneName.equals("team")) {
            return MessageUtil.renderString(request, "tracker", "artifact.team.fieldname");
        } else {
            // Any name not listed, such as a flex field name, is returned unchanged.
            return fieldPlaneName;
        }
    }
    
    /**
     * Helper method to add an artifact to the progress map
     * 
     * @param e
     * @param progress
     * @param guid
     * @param message
     */
    private void addFailure(Exception e, MassUpdateProgress progress, String guid,
            String message) {
        // Every call is logged, including calls for ids that already failed and calls where the
        // exception is null.
        smLogger.warn("Mass update received exception", e);
        // Only the first failure for an id is stored and counted. Later calls for the same id
        // change nothing in progress.
        if (progress.getFailureMap().get(guid) == null) {
            progress.addFailure(guid, message);
            progress.incrementFailed();
        }
    }
    
}
