/*
 * Runs a popup that links the current task to other tasks as predecessors or successors across
 * several requests. Each request first resolves the object at the current path and stores its key
 * and title as request attributes, which prepareObjectSelection reads back later. The submitted
 * value picks the step: ids are gathered by getObjectsFromForm, checked by checkConflicts and
 * shown for a description, then createDependencies gathers them from the form again and asks the
 * task service for each link. The form's type, predecessor or successor, sets the direction of
 * every check and every link.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractPopupAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.auditing.RecentObjectList;
import com.jalvinex.sf.server.services.auditing.RecentObjectRow;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.TaskType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.StringTokenizer;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * This class handles the actual creation of the dependency network. The popup is executed
 * twice - once to select the dependencies and then a second time to set additional info once
 * the dependencies have been selected. The submitted value tells which of these steps is
 * being processed.
 * <p/>
 * The creation action is executed first with the item selector, then again with a second
 * form providing input for description.
 *
 */
public class AddDependencyAction extends AbstractPopupAction {
    /**
     * Values of the form's idSource field; they are also the property keys for the errors raised
     * while reading ids from that source.
     */
    public static final String SOURCE_HISTORY_BOX = "historyBox";
    public static final String SOURCE_ID_BOX = "idBox";
    /**
     * Submitted values that select the step in executePopup; any other value ends in
     * SfSystemException.
     */
    private static final String SUBMIT_ITEMS = "submitItems";
    private static final String SUBMIT_ITEMS_CONFIRMED = "submitItemsConfirmed";
    private static final String SUBMIT_DESCRIPTION = "submitDescription";
    private static final String SUBMIT_DESCRIPTION_START_AGAIN = "submitDescriptionStartAgain";
    /**
     * Values of the form's type field; only predecessor is tested by name, so any other type, null
     * included, is handled as successor.
     */
    public static final String DEPENDENCY_PREDECESSOR = "predecessor";
    public static final String DEPENDENCY_SUCCESSOR = "successor";

    public AddDependencyAction() {
        super();
    }

    /**
     * submitItems validates and goes on to addDescription only when clean; submitItemsConfirmed
     * goes there with whatever errors the ids raise and no conflict check; the two description
     * values both create the links and differ only in the forward name.
     */
    public ActionForward executePopup(ActionMapping mapping,
                                      ActionForm form,
                                      HttpServletRequest request,
                                      HttpServletResponse response)
            throws InvalidPathException {
        // Every step needs the object at the current path, so a request without one is treated as
        // a bad URL.
        if (getPath() == null) {
            throw new InvalidUrlException(request.getRequestURI());
        }

        AddDependencyForm localForm = (AddDependencyForm) form;
        try {
            // Stored before any branch runs, because prepareObjectSelection reads originId back
            // from the request and must be called after this block.
            ObjectKey originId =
                    getCoreService().getObjectKey(getPath(), new UserSessionKey[]{getSessionKey()});
            String originTitle =
                    getCoreService().getTitleFromId(originId.getGuid(),
                            new UserSessionKey[]{getSessionKey()});
            request.setAttribute("originId", originId);
            request.setAttribute("originTitle", originTitle);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        } catch (InvalidPathException e) {
            throw new SfSystemException(e);

        }
        if (isSubmitted()) {
            request.setAttribute("type", localForm.getType());
            if (getSubmittedValue().equals(SUBMIT_ITEMS)) {
                ActionErrors errors = new ActionErrors();

                // Rejected ids add errors while valid ones still fill the map, keyed by id with
                // the title as value.
                Map idMap = getObjectsFromForm(request, localForm, errors);

                // Despite its name this is the key of the object at the current path, looked up
                // again; selecting that object's own id is rejected.
                ObjectKey type = getCoreService().getObjectKey(getPath(), new UserSessionKey[]{getSessionKey()});
                if (idMap.containsKey(type.getGuid())) {
                    errors.add(localForm.getIdSource(),
                            new ActionMessage("add.dependency.error.cannotAssociateToSelf"));
                }
                // Runs even after the self check fails, so one request reports every problem at
                // once under the same box key.
                checkConflicts(idMap, localForm.getType(), errors, localForm.getIdSource());

                // Example: ids t1 and t2 as successors where t2 already follows the current task
                // gives one alreadyExists error, so the selector is shown again even though t1 was
                // fine.
                if (errors.isEmpty() && idMap.size() != 0) {
                    request.setAttribute("idMap", idMap);
                    return findForward(mapping, "addDescription");
                } else {
                    //on errors or an empty selection, go back to the object selector
                    prepareObjectSelection(localForm, request);
                    saveErrors(request, errors);
                    return findForward(mapping, "objectSelection");
                }
            } else if (getSubmittedValue().equals(SUBMIT_ITEMS_CONFIRMED)) {
                ActionErrors errors = new ActionErrors();
                // Only the ids are re-read here; the self and conflict checks of submitItems are
                // not repeated.
                Map idMap = getObjectsFromForm(request, localForm, errors);
                //save any errors and continue to the description step
                saveErrors(request, errors);
                request.setAttribute("idMap", idMap);
                return findForward(mapping, "addDescription");
            } else if (getSubmittedValue().equals(SUBMIT_DESCRIPTION)) {
                // The ids are read from the submitted form again, not from the idMap attribute of
                // the previous step.
                createDependencies(localForm, request);
                return findForward(mapping, "finish");
            } else if (getSubmittedValue().equals(SUBMIT_DESCRIPTION_START_AGAIN)) {
                createDependencies(localForm, request);
                return findForward(mapping, "finishStartAgain");
            } else {
                throw new SfSystemException();
            }
        } else {
            //this is the first time through - do not save errors here
            request.setAttribute("type", request.getParameter("type"));
            prepareObjectSelection(localForm, request);
            return findForward(mapping, "objectSelection");
        }
    }

    /**
     * Copies only the id and title of each kept row into a fresh list stored as recentObjectList,
     * then sets the form to read from the ID box, overriding the history-box default from the
     * form's reset.
     */
    private void prepareObjectSelection(AddDependencyForm localForm, HttpServletRequest request) {
        //the current object is excluded from the history list
        ObjectKey currentObjectId = (ObjectKey) request.getAttribute("originId");

        RecentObjectList recentObjectList =
                ServiceUtil.getAuditingService().listRecentObjects(new UserSessionKey[]{getSessionKey()});
        RecentObjectList recentTasks = new RecentObjectList();

        //remove the current object from the list and only keep tasks
        for (int i = 0; i < recentObjectList.getRowCount(); i++) {
            RecentObjectRow obj = (RecentObjectRow) recentObjectList.get(i);
            if (!obj.getId().equals(currentObjectId) && TaskType.getType().equals(obj.getId().getObjectType())) {
                RecentObjectRow task = new RecentObjectRow();
                task.setId(obj.getId());
                task.setTitle(obj.getTitle());
                recentTasks.add(task);
            }
        }
        request.setAttribute("recentObjectList", recentTasks);

        localForm.setIdSource(SOURCE_ID_BOX);
    }

    /**
     * Loop through all idMap, determine if we can execute checkDirect/checkTransitive dependency
     * with each object.  If we cannot, create an appropriate errors message.  Issue the check
     * for each object in the list rather than throwing the first exception and then scanning the
     * rest of the options after the user 'fixes' it.
     *
     * @param idMap            map containing all selected id's
     * @param operationType    type of operation being executed
     * @param errors           the ActionErrors object to store messages in.
     * @param errorDestination key for where to send the error message.
     */
    private void checkConflicts(Map idMap, String operationType, ActionErrors errors, String errorDestination) {
        // Each selected id is resolved and checked twice, so one id can add both an alreadyExists
        // and a wouldLoop error.
        try {
            TaskService taskMgr = ServiceUtil.getTaskService();
            ObjectKey anchorKey =
                    getCoreService().getObjectKey(getPath(), new UserSessionKey[]{getSessionKey()});
            Iterator i = idMap.keySet().iterator();
            while (i.hasNext()) {
                ObjectKey otherKey = ReservedParams.getSpecifiedObjectKey(getSessionKey(), (String) i.next());
                boolean exists;

                //direct dependency has already been created - display error.
                if (DEPENDENCY_PREDECESSOR.equals(operationType)) {
                    // For a predecessor the link looked for runs from the selected object to the
                    // anchor; for a successor, from the anchor to it.
                    exists = taskMgr.checkDirectDependency(otherKey, anchorKey, new UserSessionKey[]{getSessionKey()});
                } else {
                    exists = taskMgr.checkDirectDependency(anchorKey, otherKey, new UserSessionKey[]{getSessionKey()});
                }
                if (exists) {
                    String id1;
                    String id2;
                    //maintain consistent ordering of items for error message based on type
                    if (DEPENDENCY_PREDECESSOR.equals(operationType)) {
                        // The predecessor's id always comes first in the message, whichever key
                        // that is.
                        id1 = otherKey.getGuid();
                        id2 = anchorKey.getGuid();
                    } else {
                        id1 = anchorKey.getGuid();
                        id2 = otherKey.getGuid();
                    }
                    errors.add(errorDestination, new ActionMessage("add.dependency.error.alreadyExists", id1, id2));
                }
                boolean loop;
                //loop condition - two way recursion between two objects is not allowed.
                if (DEPENDENCY_PREDECESSOR.equals(operationType)) {
                    // The transitive check takes its keys in the reverse order of the direct check
                    // above, that is, the reverse of the link that would be created.
                    loop = taskMgr.checkTransitiveDependency(anchorKey, otherKey, new UserSessionKey[]{getSessionKey()});
                } else {
                    loop = taskMgr.checkTransitiveDependency(otherKey, anchorKey, new UserSessionKey[]{getSessionKey()});
                }
                if (loop) {
                    String id1;
                    String id2;
                    //maintain consistent ordering of items for error message based on type
                    if (DEPENDENCY_PREDECESSOR.equals(operationType)) {
                        id1 = otherKey.getGuid();
                        id2 = anchorKey.getGuid();
                    } else {
                        id1 = anchorKey.getGuid();
                        id2 = otherKey.getGuid();
                    }
                    errors.add(errorDestination, new ActionMessage("add.dependency.error.wouldLoop", id1, id2));
                }
            }
        } catch (InvalidPathException e) {
            throw new SfSystemException(e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Example: the ID box text "t1, t2,t1" splits on commas and spaces into t1, t2, t1, and the
     * map keeps two entries because the repeated id overwrites its own entry.
     */
    private Map getObjectsFromForm(HttpServletRequest request, AddDependencyForm localForm, ActionErrors errors) {
        Map idMap = new HashMap();
        if (SOURCE_ID_BOX.equals(localForm.getIdSource())) {
            StringTokenizer stringTokenizer = new StringTokenizer(localForm.getAssociationIdString(), ", ");
            while (stringTokenizer.hasMoreTokens()) {
                String idString = stringTokenizer.nextToken();
                try {
                    ObjectKey targetMember = ReservedParams.getSpecifiedObjectKey(getSessionKey(), idString);
                    // Only ids typed into the ID box are checked to be tasks; a non-task key is
                    // reported like an unknown one.
                    if (!targetMember.getObjectType().equals(TaskType.getType())) {
                        throw (new NoSuchObjectException(idString));
                    }
                    String title =
                            getCoreService().getTitleFromId(idString, new UserSessionKey[]{getSessionKey()});
                    // The permission check below runs after the put and its result is ignored, so
                    // a denied id stays in the map and shows up only as an error.
                    idMap.put(idString, title);
                } catch (NoSuchObjectException e) {
                    errors.add(SOURCE_ID_BOX,
                            new ActionMessage("add.dependency.error.noSuchObject", idString));
                    continue;
                }

                // check for permission - if the user does not have at least view privilege
                // do not allow this operation at all.
                checkPermissionOnGuid(request, errors, SOURCE_ID_BOX, idString);
            }
            // Empty here means every token failed or the text held only separators, so a general
            // error is added too.
            if (idMap.isEmpty()) {
                errors.add(SOURCE_ID_BOX, new ActionMessage("add.dependency.error.noIdsInput"));
            }
        } else if (SOURCE_HISTORY_BOX.equals(localForm.getIdSource())) {
            // With nothing selected the map is returned empty alongside this error.
            if (localForm.getAssociationIds() == null || localForm.getAssociationIds().length < 1) {
                errors.add(SOURCE_HISTORY_BOX, new ActionMessage("add.dependency.error.noIdsSelected"));
            } else {
                String[] ids = localForm.getAssociationIds();
                for (int i = 0; i < ids.length; i++) {
                    String idString = ids[i];
                    try {
                        String title =
                                getCoreService().getTitleFromId(idString, new UserSessionKey[]{getSessionKey()});
                        idMap.put(idString, title);
                    } catch (NoSuchObjectException e) {
                        errors.add(SOURCE_HISTORY_BOX,
                                new ActionMessage("add.dependency.error.noSuchObject", idString));
                        continue;
                    }

                    // check for permission - if the user does not have at least view privilege
                    // do not allow this operation at all.
                    checkPermissionOnGuid(request, errors, SOURCE_HISTORY_BOX, idString);
                }
            }
        } else {
            throw new SfSystemException();
        }
        return idMap;
    }

    /**
     * Returns true when the user may run view.view on the object named by idString; a denial or an
     * unresolvable id adds an error under errorDestination and returns false.
     */
    private boolean checkPermissionOnGuid(HttpServletRequest request, ActionErrors errors, String errorDestination, String idString) {
        try {
            ObjectKey targetMember = null;
            targetMember = ReservedParams.getSpecifiedObjectKey(getSessionKey(), idString);
            ObjectType targetType = targetMember.getObjectType();
            AccessControl.checkPermission(request,
                    targetType.findOperationByName("view.view"),
                    targetMember);
            return true;
        } catch (RBACPermissionDeniedException e) {
            errors.add(errorDestination, new ActionMessage("add.dependency.error.permissionDenied", idString));
            return false;
        } catch (NoSuchObjectException e) {
            errors.add(errorDestination, new ActionMessage("add.dependency.error.noSuchObject", idString));
            return false;
        }
    }

    /**
     * Ids are re-read and re-checked, so one id can be reported twice, once under its box key and
     * once as a global message; the count covers only links the service accepted, e.g. three ids
     * with one denied and one invalid report 1.
     */
    private void createDependencies(AddDependencyForm localForm, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();
        UserSessionKey sessionKey = getSessionKey();
        TaskService taskMgr = ServiceUtil.getTaskService();
        Path path = getPath();

        Map objects = getObjectsFromForm(request, localForm, errors);
        int createdRelationships = 0;
        for (Iterator i = objects.entrySet().iterator(); i.hasNext();) {
            Map.Entry entry = (Map.Entry) i.next();

            String idString = (String) entry.getKey();
            ObjectKey targetMember = null;
            try {
                targetMember = ReservedParams.getSpecifiedObjectKey(getSessionKey(), idString);
            } catch (NoSuchObjectException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("add.dependency.error.noSuchObject", idString));
                continue;
            }
            ObjectType targetType = targetMember.getObjectType();
            try {
                AccessControl.checkPermission(request,
                        targetType.findOperationByName("view.view"),
                        targetMember);
            } catch (RBACPermissionDeniedException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("add.dependency.error.permissionDenied", idString));
                continue;
            } catch (NoSuchObjectException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("add.dependency.error.noSuchObject", idString));
                continue;
            }

            try {
                // A predecessor is passed before the current path; a successor after it.
                if (DEPENDENCY_PREDECESSOR.equals(localForm.getType())) {
                    taskMgr.createTaskDependency(targetMember, path, new UserSessionKey[]{sessionKey});
                } else {
                    taskMgr.createTaskDependency(path, targetMember, new UserSessionKey[]{sessionKey});
                }
                createdRelationships++;
            } catch (NoSuchObjectException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("add.dependency.error.noSuchObject", idString));
            } catch (InvalidRelationshipException e) {
                errors.add(ActionErrors.GLOBAL_MESSAGE,
                        new ActionMessage("add.dependency.error.invalidRelationship", idString));
            }
        }
        // The count message is added even when it is zero; errors are saved only when there are
        // some.
        SessionMessages.addSessionMessage(request, "taskmgr", "add.dependency.finish",
                new Integer(createdRelationships));
        if (!errors.isEmpty()) {
            saveErrors(request, errors);
        }
    }
}
