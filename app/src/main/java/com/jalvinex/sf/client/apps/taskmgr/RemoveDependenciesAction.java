/*
 * Removes the dependency links between the object at the current path and each entry selected in a
 * list, then returns to the submitting page with a count message. An entry is either a plain id or
 * "id/version", which names one version of the target. The "type" request parameter decides which
 * side is passed first to deleteTaskDependency.
 */
package com.jalvinex.sf.client.apps.taskmgr;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.relationship.InvalidRelationshipException;
import com.jalvinex.sf.server.services.relationship.NoSuchRelationshipException;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.VersionedObject;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * @see org.apache.struts.action.Action
 */
public class RemoveDependenciesAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping,
                                             ActionForm actionForm,
                                             HttpServletRequest request,
                                             HttpServletResponse response)
    throws NoSuchObjectException, NoSuchRelationshipException {

        TaskService taskMgr = ServiceUtil.getTaskService();
        // Get source object key
        Path path = getPath();
        // The origin key is resolved once and reused for every selected entry.
        ObjectKey originKey = getCoreService().getObjectKey(path, new UserSessionKey[] { getSessionKey() });

        // Get selected target object keys
        String[] associationStrings = ListSelectUtil.getSelectedItems(request);
        // Get target object keys
        for (int i = 0; i < associationStrings.length; i++) {
            ObjectKey targetKey;
            String associationString = associationStrings[i];
            // Splits at the first slash. For example, "abc/3" gives base id "abc" and version 3,
            // and that pair is resolved to the key of that version.
            int index = associationString.indexOf("/");
            if (index != -1) {
                // Versioned target given as "id/version"
                String baseTargetId = associationString.substring(0, index);
                // A non-numeric version throws NumberFormatException, which is not caught here.
                int versionNumber = Integer.parseInt(associationString.substring(index + 1));
                ObjectKey baseKey = getCoreService().getObjectKey(baseTargetId, new UserSessionKey[] { getSessionKey() });
                VersionedObject versionedObject = new VersionedObject(baseKey, versionNumber);
                targetKey = getCoreService().getVersionedObjectKey(versionedObject, new UserSessionKey[] { getSessionKey() });
            } else {
                // With no slash, the entry is resolved as a plain object id.
                targetKey = getCoreService().getObjectKey(associationString, new UserSessionKey[] { getSessionKey() });
            }
            try {
                // Only the value "successor" puts the origin first. Any other value, or a missing
                // parameter, puts the target first.
                if ("successor".equals(request.getParameter("type"))) {
                    taskMgr.deleteTaskDependency(originKey, targetKey, new UserSessionKey[] { getSessionKey() });
                } else {
                    taskMgr.deleteTaskDependency(targetKey, originKey, new UserSessionKey[] { getSessionKey() });
                }
            } catch(InvalidRelationshipException e){
                // The exception is wrapped and ends the loop, and dependencies removed earlier
                // stay removed. A NoSuchRelationshipException is not caught and propagates as
                // declared.
                throw new SfSystemException(e);
            }
        }
        // The count is the number of selected entries; reaching this line means every removal call
        // returned without throwing.
        SessionMessages.addSessionMessage(request, "taskmgr", "remove.dependency.finish", new Integer(associationStrings.length));
        // Sends the user back to the URL of the page that submitted the selection.
        return findURL(ListSelectUtil.getSubmitterURL(request));
    }
}
