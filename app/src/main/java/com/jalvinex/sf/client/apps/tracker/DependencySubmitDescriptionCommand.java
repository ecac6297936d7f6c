/*
 * Saves the dependencies chosen on the description step for the artifact at the action path. That
 * artifact is the origin. For each submitted id, it calls the tracker service with the form's
 * forward description. The form type sets the direction: for "parent", each submitted artifact
 * becomes the origin's parent, and otherwise the origin becomes its parent. For child links it
 * first collects the origin's current child targets, so the success message can say update instead
 * of add. Ids are handled one at a time: a failure adds an ActionErrors entry and the loop moves
 * on, and ids already sent are not undone here. execute stores the session key in mUserKey, which
 * addDependency reads, so execute must run first.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyList;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;
import com.jalvinex.sf.server.services.tracker.DependencyMetastatusErrorViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyParentAlreadyExistViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Creates or updates the submitted dependencies with their description.
 */
public class DependencySubmitDescriptionCommand extends DependencyExecuteCommand {

    /** Saved user key */
    private UserSessionKey mUserKey;

    public void execute(HttpServletRequest request, AddDependencyForm form, ActionErrors errors, AbstractAction action) {
        // Kept in a field because addDependency sends it with each service call.
        mUserKey = AbstractAction.getSessionKey();
        // Retrieve the origin artifact key
        ArtifactKey originKey = (ArtifactKey)getCoreService().getObjectKey(action.getPath(),
                                                                           new UserSessionKey[]{mUserKey});
        int createdDependencies = 0;
        String type = form.getType();
        String dependencyDesc = form.getForwardDescription();

        // Holds the target id of each existing child link of the origin. It stays empty for any
        // type other than "children".
        Set childrenSet = new HashSet();
        
        // build the list of existing childrens
        if ("children".equals(type)) {
            // A missing origin or relationship is ignored. The set then stays empty, and every
            // child below gets the add message rather than the update message.
            try {
	            TrackerService tracker = ServiceUtil.getTrackerService();	
	            ArtifactDependencyList artifactDependencyList = 
	            	tracker.getChildDependencyList(originKey, false, false, new UserSessionKey[] {getSessionKey()});
	
	            for (Iterator itr = artifactDependencyList.iterator(); itr.hasNext();) {
	                ArtifactDependencyRow artifactDependencyRow = (ArtifactDependencyRow) itr.next();
	                childrenSet.add(artifactDependencyRow.getTargetId());
	            }

            } catch (NoSuchObjectException e) {
                // Do nothing
            } catch (NoSuchRelationshipException e) {
               // Do nothing
            }
        }
        
        
        // Each id is processed in its own try block, so one rejected id does not stop the ones
        // after it.
        for (int i = 0; i < form.getDependenciesIds().length; i++) {
            String relatedArtifactId = form.getDependenciesIds()[i];

            try {
                ArtifactKey dependentKey = (ArtifactKey)getCoreService().getObjectKey(relatedArtifactId,
                                                                                      new UserSessionKey[]{mUserKey});

                // Compares the raw submitted id string with the origin's GUID. A match, such as
                // submitting the origin's own id, only records the self-link error and saves
                // nothing.
                if (relatedArtifactId.equals(originKey.getGuid())) {
                    errors.add(type + "ErrorId", new ActionMessage("add.dependency.error.cannotAssociateToSelf"));
                }
                else {
            	if ("parent".equals(type)) {
                            // For "parent", the submitted artifact is passed as parent and the
                            // origin as child, so the origin gains a parent.
                            addDependency(request, errors, type, dependentKey, originKey, dependencyDesc);
                            SessionMessages.addSessionMessage(request, "tracker", "add.dependency.success", dependentKey.getGuid());
                    }
                    else {
                            // Any other type makes the origin the parent and the submitted
                            // artifact the child.
                            addDependency(request, errors, type, originKey, dependentKey, dependencyDesc);
                            // A child already in the set gets the update message and any other
                            // child gets the add message. Both messages carry the artifact's GUID.
                            if (childrenSet.contains(dependentKey)) {
                                SessionMessages.addSessionMessage(request, "tracker", "update.dependency.success", dependentKey.getGuid());
                            } else {
                                SessionMessages.addSessionMessage(request, "tracker", "add.dependency.success", dependentKey.getGuid());
                            }
                    }
                    createdDependencies++;
                }
            }
            catch (NoSuchObjectException e) {
                // An id that does not resolve is reported under the idBox key, with the id itself
                // in the message.
                errors.add("idBox", new ActionMessage("add.dependency.error.noSuchObject", relatedArtifactId));
            }
            catch (DependencyParentAlreadyExistViolationException e) {
                // The message names the child side of the link: the origin for parent links, and
                // the submitted id otherwise.
                if ("parent".equals(type))
                    errors.add(type + "ErrorId", new ActionMessage("add.dependency.error.parentAlreadyExists", originKey));
                else
                    errors.add(type + "ErrorId",
                            new ActionMessage("add.dependency.error.parentAlreadyExists", relatedArtifactId));
                   }
            catch (DependencyMetastatusErrorViolationException e) {
                errors.add(type + "ErrorId",
                           new ActionMessage("add.dependency.error.metaStatusViolation", originKey,
                                             relatedArtifactId));
            }
            catch (DependencyViolationException e) {
                errors.add(type + "ErrorId",
                           new ActionMessage("add.dependency.error.wouldLoop", originKey, relatedArtifactId));
            }
            catch (RBACPermissionDeniedException e) {
                errors.add(type + "ErrorId",
                           new ActionMessage("artifact_dependency_table.dependency.error.permissionDenied"));
            }
            catch (PlanningFolderRuleViolationException e) {
                // The planning folder message carries no artifact id.
                errors.add(type + "ErrorId", new ActionMessage("error.planning_folder_rule.new_dependency"));
            }
        }
    }

    /**
     * Indicate that on an error, the branch labeled 'objectSelection' should be executed.
     *
     * @return name of the 'error' forward
     */
    public String getErrorForward() {
        return "objectSelection";
    }


    /**
     * Indicate that on a success, the branch labeled 'finish' should be executed.
     *
     * @return name of the 'success' forward
     */
    public String getSuccessForward() {
        return "finish";
    }

    /**
     * Creates or edits a dependency with the given description.
     *
     * @param request a http request
     * @param errors an error collection, which is sent with the forward
     * @param dependencyType the dependency type, used as error key prefix
     * @param parentId the parent artifact
     * @param childId the child artifact
     * @param depDesc the dependency description
     */
    private void addDependency(HttpServletRequest request, ActionErrors errors, String dependencyType,
                               ArtifactKey parentId, ArtifactKey childId, String depDesc)
        throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException,
               PlanningFolderRuleViolationException {
        TrackerService trackerApp = ServiceUtil.getTrackerService();

        // If the ids are the same stop since its not really a dependency.
        if (parentId.equals(childId)) {
            // Compares the resolved keys, whereas execute compared id strings. On equality only an
            // error is recorded and nothing is sent to the service.
            errors.add(dependencyType + "ErrorId",
                       new ActionMessage("artifact_dependency_table.dependency.error.cannotAssociateToSelf"));
        } else {
            // Sends parent, child and description with the saved session key. Exceptions propagate
            // to execute, which maps each type to its own error message.
            trackerApp.createOrEditDependency(parentId, childId, depDesc, new UserSessionKey[]{mUserKey});
        }
    }
}
