package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

/**
 * Removes the selected parent or child dependencies of an artifact when "remove" is submitted. Any
 * other submission forwards to the add page with the requested dependency type.
 */
public class CreateOrRemoveArtifactDependenciesAction extends AbstractAction {
    private static final String SHARED_ERRORS = "removeArtifactDependenciesErrors";

    private static final String REMOVE = "remove";

    public static final String ERROR_ID_POSTFIX = "ErrorId";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, NoSuchRelationshipException, RBACPermissionDeniedException{

        if (getSubmittedValue().equals(REMOVE)) {

            // Before anything else, verify basic edit permission on the specified artifact.
            Path path = this.getPath();
            ArtifactKey originKey =
                    (ArtifactKey) getCoreService().getObjectKey(path, new UserSessionKey[] {getSessionKey()});
            // Edit permission on the origin artifact is checked before any removal. A denial is
            // thrown out of the method and nothing is removed.
            AccessControl.checkPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, originKey);

            // Set up an ActionErrors object if not already available.
            ActionErrors errors = (ActionErrors) request.getAttribute(SHARED_ERRORS);
            if (null == errors) {
                errors = new ActionErrors();
                request.setAttribute(SHARED_ERRORS, errors);
            }

            // Get the type of dependency we're working with (parent/children).
            String dependencyType = request.getParameter("type");

            // Get selected IDs to remove, and record if none.
            String[] relationshipStrings = ListSelectUtil.getSelectedItems(request);
            // An empty selection records an error. The loop below then does nothing, and the error
            // is saved.
            if (0 == relationshipStrings.length) {
                errors.add(dependencyType + ERROR_ID_POSTFIX,
                        new ActionMessage("artifact_dependency_table.dependency.error.noIdsSelected"));
            }

            // For each selected ID, remove it and log appropriate errors if something goes wrong.
            for (int i = 0; i < relationshipStrings.length; i++) {
                String targetId = relationshipStrings[i];
                ArtifactKey targetKey =
                        (ArtifactKey) getCoreService().getObjectKey(targetId, new UserSessionKey[] {getSessionKey()});
                // Parent dependencies
                if ("parent".equals(dependencyType)) {
                    // For "parent", the selected artifact is the parent and the origin is the
                    // child. The "children" branch passes them the other way round.
                    removeDependency(request, errors, targetKey, originKey);
                }
                // Child dependencies
                if ("children".equals(dependencyType)) {
                    removeDependency(request, errors, originKey, targetKey);
                }
            }

            // If we have no errors, make a session message; else, return errors.
            if (errors.isEmpty()) {
                // The count in the message is the number of selected IDs.
                SessionMessages.addSessionMessage(request, "tracker",
                        "artifact_dependency_table.dependency.remove.success",
                        new Integer(relationshipStrings.length));
            }
            else {
                this.saveErrors(request, errors);
            }
            // Both outcomes return to the page that submitted the selection.
            return findURL(ListSelectUtil.getSubmitterURL(request));
        }

        // If we got this far, we are being asked to create a new parent or
        // child; forward to the "add" page with the dependency type.

        // Get the current (originating) artifact.
        TrackerService tracker = ServiceUtil.getTrackerService();
        ArtifactDO artifactDO = tracker.getArtifactData(((ArtifactKey) getItemKey()), new UserSessionKey[] {
                getSessionKey()
        });

        Map parameters = new HashMap();
        parameters.put("newDependencyType", getDependentyType());
        parameters.put("dependentArtifactId", artifactDO.getId()
                .getGuid());
        return findForward(actionMapping, getFolderPath(), "add", parameters);
    }

    /**
     * @return NEW_DEPENDENCY_CHILD or NEW_DEPENDENCY_PARENT
     */
    private String getDependentyType() {
        String result = "";
        // Any submit value other than "AddChildArtifact" is treated as adding a parent.
        if (getSubmittedValue().equals("AddChildArtifact")) {
            result = "NEW_DEPENDENCY_CHILD";
        }
        else {
            result = "NEW_DEPENDENCY_PARENT";
        }
        return result;
    }

    /**
     * Removes the dependency between parent and child if the user may view both.
     * 
     * @param request
     * @param errors
     * @param parentId
     * @param childId
     * @throws NoSuchObjectException
     * @throws NoSuchRelationshipException
     */
    private void removeDependency(HttpServletRequest request, ActionErrors errors, ArtifactKey parentId,
                                  ArtifactKey childId) throws NoSuchObjectException, NoSuchRelationshipException {
        TrackerService trackerApp = ServiceUtil.getTrackerService();
        // Must have view permission on parent AND child to remove.
        if (checkViewPermission(request, errors, parentId) && checkViewPermission(request, errors, childId)) {
            trackerApp.removeDependency(parentId, childId, new UserSessionKey[] {getSessionKey()});
        }
    }

    /**
     * @param request
     * @param errors
     * @param artifactId
     * @return true if the user may view the artifact, otherwise false with an error recorded
     */
    private boolean checkViewPermission(HttpServletRequest request, ActionErrors errors, ArtifactKey artifactId) {
        try {
            ObjectType targetType = artifactId.getObjectType();
            AccessControl.checkPermission(request, targetType.findOperationByName("view.view"), artifactId);
            return true;
        }
        catch (RBACPermissionDeniedException e) {
            // Permission errors are filed under the bare ERROR_ID_POSTFIX key, not under a key
            // prefixed with the dependency type as the no-selection error is.
            errors.add(ERROR_ID_POSTFIX, new ActionMessage(
                    "artifact_dependency_table.dependency.error.permissionDenied", artifactId.getGuid()));
            return false;
        }
        catch (NoSuchObjectException e) {
            errors.add(ERROR_ID_POSTFIX, new ActionMessage(
                    "artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
            return false;
        }
        catch (NoSuchOperationException e) {
            // A missing view operation is reported with the same message as a missing object.
            errors.add(ERROR_ID_POSTFIX, new ActionMessage(
                    "artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
            return false;
        }
    }
}
