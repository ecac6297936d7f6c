/*
 * Removes dependency links between the artifact at the current path and artifacts picked in a
 * list, but only when the submitted value is "remove". protectedExecute resolves the origin
 * artifact and requires edit permission on it. It then calls removeDependency for each selected
 * id, with the key order set by the "type" parameter. removeDependency requires view permission on
 * both ends through checkViewPermission, which records failures in a shared ActionErrors instead
 * of throwing. The result is either a session success message or saved errors, and control returns
 * to the submitter URL in every case.
 */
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
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class RemoveArtifactDependenciesAction extends AbstractAction
{
    /**
     * Request attribute name under which the errors collection is kept, so messages added to it
     * earlier in the same request are kept with the ones added here.
     */
    private static final String SHARED_ERRORS = "removeArtifactDependenciesErrors";
    private static final String REMOVE = "remove";
    /**
     * Appended to the dependency type to form the message key for an empty selection, e.g. type
     * "children" gives "childrenErrorId"; permission failures use the suffix alone as their key.
     */
    public  static final String ERROR_ID_POSTFIX = "ErrorId";

    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm, HttpServletRequest request,
                                             HttpServletResponse response) throws NoSuchObjectException,
            NoSuchRelationshipException, RBACPermissionDeniedException {
        // Any other submitted value skips all removal work and only forwards back to the
        // submitter.
        if (getSubmittedValue().equals(REMOVE))
        {
            // Get the artifact
            Path path = getPath();
            // A missing artifact or a denied edit permission is thrown out of the method here,
            // before any selected id is touched.
            ArtifactKey originKey = (ArtifactKey)getCoreService().getObjectKey(path,
                                                                               new UserSessionKey[] {getSessionKey()});
            AccessControl.checkPermission(request, ArtifactType.CATEGORY_EDIT.EDIT, originKey);

            // Get the action errors
            ActionErrors errors = (ActionErrors) request.getAttribute(SHARED_ERRORS);
            // Reuse a collection already stored on the request; otherwise create one and store it
            // so later code in the request sees the same object.
            if (errors == null)
            {
                errors = new ActionErrors();
                request.setAttribute(SHARED_ERRORS, errors);
            }

            String dependencyType = request.getParameter("type");

            String[]       relationshipStrings =
                    ListSelectUtil.getSelectedItems(request);
            // With nothing selected the loop below runs zero times, so this error alone makes
            // errors non-empty and they are saved instead of a success message.
            if (relationshipStrings.length == 0) {
                errors.add(dependencyType + ERROR_ID_POSTFIX,
                           new ActionMessage("artifact_dependency_table.dependency.error.noIdsSelected"));
            }

            for (String  targetId : relationshipStrings)
            {
                // Each selected id is resolved to a key; an unknown id throws out of the loop,
                // leaving removals already made for earlier ids in place. If "type" is neither
                // "parent" nor "children", keys are resolved but nothing is removed.
                ArtifactKey targetKey = (ArtifactKey)getCoreService().getObjectKey(targetId,
                                                                                   new UserSessionKey[] {getSessionKey()});
                // For "parent" the selected artifact is passed as the parent and the current
                // artifact as the child.
                if ("parent".equals(dependencyType))
                {
                    // we remove the <artifact, parent> dependency relation
                    removeDependency(request, errors, targetKey, originKey);
                }
                if ("children".equals(dependencyType))
                {
                    // we remove the <child, artifact> dependency relation
                    removeDependency(request, errors, originKey, targetKey);
                }
            }

            // The success message reports the count of selected ids, e.g. 3 for three checked
            // rows.
            if (errors.isEmpty())
            {
                SessionMessages.addSessionMessage(request, "tracker",
                                                  "artifact_dependency_table.dependency.remove.success",
                                                  Integer.valueOf(relationshipStrings.length));
            }
            else
            {
                saveErrors(request, errors);
            }
        }

        // Update the linked artifacts list
        return findURL(ListSelectUtil.getSubmitterURL(request));
    }

    /**
     * Arguments are ordered parent first, child second. Because of short-circuit evaluation, a
     * failed check on the parent skips the check on the child, so each pair adds at most one error
     * and the removal runs only when both checks pass.
     */
    private void removeDependency(HttpServletRequest request, ActionErrors errors, ArtifactKey parentId, ArtifactKey childId) throws NoSuchObjectException,
                                                                                                                                    NoSuchRelationshipException
    {
        TrackerService trackerApp = ServiceUtil.getTrackerService();

        if (checkViewPermission(request, errors, parentId) &&
            checkViewPermission(request, errors, childId))
        {
            trackerApp.removeDependency(parentId, childId, new UserSessionKey[] {getSessionKey()});
        }

    }

    /**
     * Returns true when the session may view the artifact; otherwise it adds a message carrying
     * the artifact's guid and returns false. An unknown view operation is reported with the same
     * noSuchObject text as a missing artifact.
     */
    private boolean checkViewPermission(HttpServletRequest request, ActionErrors errors, ArtifactKey artifactId)
    {
        try {
            ObjectType targetType = artifactId.getObjectType();
            AccessControl.checkPermission(request, targetType.findOperationByName("view.view"), artifactId);
            return true;
        }
        catch (RBACPermissionDeniedException e) {
            errors.add(ERROR_ID_POSTFIX,
                       new ActionMessage("artifact_dependency_table.dependency.error.permissionDenied", artifactId.getGuid()));
        } catch (NoSuchObjectException e) {
            errors.add(ERROR_ID_POSTFIX,
                           new ActionMessage("artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
        } catch (NoSuchOperationException e) {
            errors.add(ERROR_ID_POSTFIX,
                               new ActionMessage("artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
        }

        return false;
    }
}
