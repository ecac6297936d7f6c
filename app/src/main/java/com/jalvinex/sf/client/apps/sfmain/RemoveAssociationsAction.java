/*
 * Deletes the generic relationships between the object at the request path and each item selected
 * in the list, then returns to the submitting page's URL. Each selected string becomes an object
 * key in one of three ways: versioned id, global pluggable component, or plain id. A deletion
 * aborted by an event handler adds an error session message without stopping the loop. A final
 * message reports how many deletions succeeded.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.services.ServiceUtil;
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
 * RemoveAssociationAction
 * <p/>
 * This action removes the association between the object
 * referenced in the URL and the objects referenced in the
 * request parameter.
 *
 */
public class RemoveAssociationsAction extends AbstractAction {
	/**
	 * Selected strings starting with this prefix are turned into global pluggable component keys
	 * directly, instead of being looked up through the core service.
	 */
	private static final String GLOBALPLUG_COMPONENT_PREFIX = "glpl";


    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, NoSuchRelationshipException {

        Path path = getPath();
        // The origin key is resolved once from the request path and reused for every deletion.
        ObjectKey originKey = getCoreService().getObjectKey(path, new UserSessionKey[] {getSessionKey()});

        // keep a running count of successful deletes
        int successCount = 0;

    	String[] associationStrings = ListSelectUtil.getSelectedItems(request);
        for (int i = 0; i < associationStrings.length; i++) {

            ObjectKey targetKey = null;
        	String associationString = associationStrings[i];
            // A slash marks an id/version pair, for example "abc/3" gives base id "abc" and
            // version 3. This test runs before the prefix test, so a prefixed string containing a
            // slash is treated as versioned.
            int index = associationString.indexOf("/");
        	if (index != -1) {
        		// assume a versioned object
        		String baseTargetId = associationString.substring(0, index);
        		// A non-numeric version part throws NumberFormatException, ending the request with
        		// earlier deletions already done.
        		int versionNumber = Integer.parseInt(associationString.substring(index + 1));
                ObjectKey baseKey = getCoreService().getObjectKey(baseTargetId, new UserSessionKey[] {getSessionKey()});
        		VersionedObject versionedObject = new VersionedObject(baseKey, versionNumber);
        		targetKey = getCoreService().getVersionedObjectKey(versionedObject, new UserSessionKey[] {getSessionKey()});

        	} else if (associationString.startsWith(GLOBALPLUG_COMPONENT_PREFIX)) {
        		targetKey = ObjectKey.createObjectKey("com.jalvinex.sf.server.types.GlobalPlugComponentKey", associationString);
            } else {
                targetKey = getCoreService().getObjectKey(associationString, new UserSessionKey[] {getSessionKey()});
            }

            try {
                // Only AbortEventException is caught per item. Failures from key lookups or other
                // deletion errors propagate and skip the summary message.
                ServiceUtil.getRelationshipService().deleteGenericRelationship(originKey, targetKey, new UserSessionKey[] {getSessionKey()});
				successCount++;
            } catch (AbortEventException e) {
                String errorString = UiUtil.getErrorStringFromEventException(e);
                SessionMessages.addSessionMessage(request, "common", "error.abort-event", errorString);
            }
        }
        // The finish message is added only when at least one deletion succeeded, with the success
        // count as its argument.
        if (successCount > 0) {
            SessionMessages.addSessionMessage(request, "sfmain", "remove.association.finish",
                    new Integer(successCount));
        }
        return findURL(ListSelectUtil.getSubmitterURL(request));
    }
}
