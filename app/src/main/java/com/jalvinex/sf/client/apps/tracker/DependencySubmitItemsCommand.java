/*
 * Checks, without saving anything, the artifact ids a user entered or picked for new dependencies
 * of the artifact at the action path. getObjectsFromForm reads the ids from the source named by
 * idSource, keeps those that resolve to plain artifacts, and maps each one to its title. execute
 * then flags the origin's own id and asks the tracker service to validate each link, using the
 * same parent/child direction as when saving. Errors gather in ActionErrors. The type is always
 * put on the request, but the id-to-title map is put there only when no error was added and at
 * least one id survived. execute stores the session key in mUserKey, which validateDependency
 * reads.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.NoSuchOperationException;
import com.jalvinex.sf.server.services.tracker.DependencyMetastatusErrorViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyParentAlreadyExistViolationException;
import com.jalvinex.sf.server.services.tracker.DependencyViolationException;
import com.jalvinex.sf.server.services.tracker.PlanningFolderRuleViolationException;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMessage;

/**
 * Collects the entered or selected artifact ids and validates the dependencies to create.
 */
public class DependencySubmitItemsCommand extends DependencyExecuteCommand {

    /** Saved user key */
    private UserSessionKey mUserKey;

    public void execute(HttpServletRequest request, AddDependencyForm form, ActionErrors errors, AbstractAction action) {
        // Must be set before the loop, because validateDependency reads this field.
        mUserKey = AbstractAction.getSessionKey();
        // Reading errors are already in errors when this returns. An empty map makes the loop
        // below do nothing.
        Map idMap = getObjectsFromForm(request, form, errors, action);
        ArtifactKey originKey = (ArtifactKey)getCoreService().getObjectKey(action.getPath(),
                                                                           new UserSessionKey[]{AbstractAction.getSessionKey()});

        String type = form.getType();
        // Flags the origin's GUID among the ids under the idSource key. If that id resolves, the
        // loop also reports it under idBox, so the user may see two messages for it.
        if (isParentPresent(originKey, idMap)) {
            errors.add(form.getIdSource(), new ActionMessage("add.dependency.error.cannotAssociateToSelf"));
        }

        // Keys of a HashMap, so each distinct id is checked once, in no fixed order.
        for (Iterator itr = idMap.keySet().iterator(); itr.hasNext();) {
            String relatedArtifactId = (String)itr.next(); 

            try {
                ArtifactKey dependentKey = (ArtifactKey)getCoreService().getObjectKey(relatedArtifactId,
                                                                                      new UserSessionKey[]{mUserKey});

                if (relatedArtifactId.equals(originKey.getGuid())) {
                    errors.add("idBox", new ActionMessage("add.dependency.error.cannotAssociateToSelf"));
                }
                else {
                    // For "parent", the submitted artifact is checked as the origin's parent.
                    // Otherwise the origin is checked as the submitted artifact's parent.
                    if ("parent".equals(type)) 
                        validateDependency(request, errors, type, dependentKey, originKey);
                    else
                        validateDependency(request, errors, type, originKey, dependentKey);
                }
            }
            catch (NoSuchObjectException e) {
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
                // Unlike the same case when saving, this permission message includes the rejected
                // id.
                errors.add(type + "ErrorId",
                           new ActionMessage("artifact_dependency_table.dependency.error.permissionDenied", relatedArtifactId));
            }
            catch (PlanningFolderRuleViolationException e) {
                errors.add(type + "ErrorId", new ActionMessage("error.planning_folder_rule.new_dependency"));
            }
        }

        // Set whether or not errors occurred.
        request.setAttribute("type", type);
        // Any error, even one bad id among good ones, withholds the whole map. For example, a
        // valid id plus an unknown id "zz" gives one error and no idMap attribute.
        if (errors.isEmpty() && !idMap.isEmpty()) {
            request.setAttribute("idMap", idMap);
        }
    }

    private boolean isParentPresent(ArtifactKey originKey, Map idMap) {
        // Matches only when an id, after trimming, equals the origin's GUID string exactly.
        return idMap.containsKey(originKey.getGuid());
    }

    /**
     * Returns a map from trimmed id to title for each usable id and adds an error for each
     * problem. idSource picks one source: "entry" (a delimited string), "select" or
     * "selectHistory" (id arrays). Any other non-empty value leaves the ids null and returns an
     * empty map with no error.
     */
    private Map getObjectsFromForm(HttpServletRequest request, AddDependencyForm form, ActionErrors errors, AbstractAction action) {
        Map idMap = new HashMap();
        String[] artifactIds = null;
        
        // With no source chosen there is nothing to read, so it returns at once with a header
        // error.
        if (StringUtil.isEmptyContents(form.getIdSource())) {
            errors.add("headerError", new ActionMessage("add.dependency.error.noIdsInput"));
            return idMap;
        } 
        // grab the incoming ids from whichever source applies
        if ("entry".equals(form.getIdSource())) {
            if (StringUtil.isEmptyContents(form.getDependencyIdString())) {
                errors.add("entry", new ActionMessage("add.dependency.error.noIdsInput"));
            } else {
                // Splits on commas and semicolons. For example, "a1, b2;c3" gives "a1", " b2" and
                // "c3", and the space is trimmed below.
                artifactIds = form.getDependencyIdString().split("[,;]");
            }
        } 
        if ("select".equals(form.getIdSource())) {
            if (form.getDependenciesIds() == null || form.getDependenciesIds().length == 0) {
                errors.add("select", new ActionMessage("add.dependency.error.noIdsSelected"));
            } else {
                artifactIds = form.getDependenciesIds();
            }
        }
        if ("selectHistory".equals(form.getIdSource())) {
            if (form.getDependenciesFromHistoryIds() == null || form.getDependenciesFromHistoryIds().length == 0) {
                errors.add("selectHistory", new ActionMessage("add.dependency.error.noIdsSelected"));
            } else {
                artifactIds = form.getDependenciesFromHistoryIds();
            }
        }
        // Reached when the chosen source was empty, with its error already added, or when idSource
        // matched none of the three names. Returning here avoids a second noIdsInput error.
        if (artifactIds == null)
            return idMap;
        
        // convert the list of ids to a map of id to title (titled for the display), since the
        // entered id list could contain bad object ids
        for (int i = 0; i < artifactIds.length; i++) {
            String idString = artifactIds[i].trim();
            try {
                // Both an unresolvable id and a non-artifact type end in NoSuchObjectException, so
                // both get the same not-found message under the idSource key.
                ObjectKey targetMember = ReservedParams.getSpecifiedObjectKey(AbstractAction.getSessionKey(), idString);
                // only plain artifacts are accepted
                if (!targetMember.getObjectType().equals(ArtifactType.getType()))
                    throw new NoSuchObjectException(idString);
                String title = getCoreService().getTitleFromId(idString, new UserSessionKey[]{AbstractAction.getSessionKey()});
                // A repeated id overwrites its earlier entry, so duplicates collapse to one.
                idMap.put(idString, title);
            }
            catch (NoSuchObjectException e) {
                errors.add(form.getIdSource(), new ActionMessage("add.dependency.error.noSuchObject", idString));
            }
        }
        
        // Also added when every id failed, next to the per-id not-found errors. For example, the
        // input "x9" alone gives both.
        if (idMap.isEmpty())
            errors.add(form.getIdSource(), new ActionMessage("add.dependency.error.noIdsInput"));
        
        return idMap;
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
     * Indicate that on a success, the branch labeled 'addDescription' should be executed.
     *
     * @return name of the 'success' forward
     */
    public String getSuccessForward() {
        return "addDescription";
    }

    /**
     * Validates a dependency without creating it.
     *
     * @param request a http request
     * @param errors an error collection, which is sent with the forward
     * @param dependencyType the dependency type, used as error key prefix
     * @param parentId the parent artifact
     * @param childId the child artifact
     */
    private void validateDependency(HttpServletRequest request, ActionErrors errors, String dependencyType,
                                    ArtifactKey parentId, ArtifactKey childId)
        throws NoSuchObjectException, DependencyViolationException, RBACPermissionDeniedException,
               PlanningFolderRuleViolationException {
        TrackerService trackerApp = ServiceUtil.getTrackerService();

        // If the ids are the same stop since its not really a dependency.
        if (parentId.equals(childId)) {
            // Compares resolved keys, whereas execute compared id strings. On equality only an
            // error is added and the service is not called.
            errors.add(dependencyType + "ErrorId",
                       new ActionMessage("artifact_dependency_table.dependency.error.cannotAssociateToSelf"));
        } else {
            // Asks the service to check the link, with no description, and creates nothing.
            // Exceptions go back to execute's catch blocks.
            trackerApp.validateCreateOrEditDependency(parentId, childId, new UserSessionKey[]{mUserKey});
        }
    }


    private boolean checkViewPermission(HttpServletRequest request, ActionErrors errors, ArtifactKey artifactId) {
        try {
            ObjectType targetType = artifactId.getObjectType();
            AccessControl.checkPermission(request, targetType.findOperationByName("view.view"), artifactId);
            return true;
        }
        catch (RBACPermissionDeniedException e) {
            errors.add("ErrorId", new ActionMessage("artifact_dependency_table.dependency.error.permissionDenied",
                       artifactId.getGuid()));
        }
        catch (NoSuchObjectException e) {
            errors.add("ErrorId", new ActionMessage("artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
        }
        catch (NoSuchOperationException e) {
            errors.add("ErrorId", new ActionMessage("artifact_dependency_table.dependency.error.noSuchObject", artifactId.getGuid()));
        }

        return false;
    }
}
