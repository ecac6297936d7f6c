/*
 * Turns a request for a single FRS file into a redirect to its release page, with the file's
 * object GUID as the URL fragment so the browser lands on that file's entry.
 */
package com.jalvinex.sf.client.apps.frs;

import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ViewFrsFileAction extends AbstractAction
{
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form,
                                             HttpServletRequest request, HttpServletResponse response) throws InvalidPathException
    {
        // The item path from the request is resolved to its object key only to get the GUID for
        // the anchor.
        ObjectKey frsFileKey = getCoreService().getObjectKey(getItemPath(), new UserSessionKey[]{getSessionKey()});
        FolderPath releaseFolder = getFolderPath();
        return findURL("/frs/do/viewRelease/" + releaseFolder.getPathString() + "#" + frsFileKey.getGuid());
    }

}
