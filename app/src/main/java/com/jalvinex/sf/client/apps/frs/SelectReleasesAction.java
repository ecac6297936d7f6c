/*
 * Handles bulk actions from a release list on the selected release keys. Edit and Download act
 * only on the first selected release and forward to its edit or download page. Delete removes each
 * selected release after its own permission check and returns to the submitting page. Monitor and
 * Unmonitor hand the keys to MonitoringUtil. Every other request that completes, including one
 * with no submit or an empty Edit or Download, redirects to the current folder under /go/.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.BundledActionMessage;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectReleasesAction extends AbstractAction
{
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException
    {
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey session = getSessionKey();
        String[] releaseKeys = ListSelectUtil.getSelectedItems(request);
        // Only Delete goes back to this URL; the other non-forwarding paths use the folder URL at
        // the end.
        String submitterURL = ListSelectUtil.getSubmitterURL(request);
        if (isSubmitted())
        {
            String submittedValue = getSubmittedValue();
            if (submittedValue.equals("Edit"))
            {
                //only the first item is editable
                if (releaseKeys.length > 0)
                {
                    String releaseKeyString = releaseKeys[0];
                    ReleaseKey releaseKey = new ReleaseKey(releaseKeyString);
                    // Release keys resolve to folder paths, which serve as the targets of the edit
                    // forward, the permission checks and the service calls.
                    FolderPath path = getCoreService().getFolderPath(releaseKey, new UserSessionKey[]{getSessionKey()});
                    return findForward(actionMapping, path, "editRelease");
                }
            }
            else if (submittedValue.equals("Delete"))
            {
                for (int i = 0; i < releaseKeys.length; i++)
                {
                    String releaseKeyString = releaseKeys[i];
                    ReleaseKey releaseKey = new ReleaseKey(releaseKeyString);
                    FolderPath releasePath = getCoreService().getFolderPath(releaseKey, new UserSessionKey[]{session});

                    // Permission is checked per release just before it is deleted, so a refusal
                    // partway through leaves the earlier releases deleted.
                    AccessControl.checkPermission(request, ReleaseType.CATEGORY_DELETE.DELETE, releasePath);
                    frs.deleteRelease(releasePath, new UserSessionKey[]{session});
                }
                //show a message only if a release is actually deleted
                if (releaseKeys.length > 0)
                {
                    SessionMessages.addSessionMessage(request, new BundledActionMessage("list_release.message.delete.success", "frs"));
                }
                return findURL(submitterURL);
            }
            else if (getSubmittedValue().equals("Download"))
            {
                // Download forwards to the release's download page rather than streaming anything
                // here; an empty selection falls through to the folder redirect.
                if (releaseKeys.length > 0)
                {
                    String releaseKeyString = releaseKeys[0];
                    ReleaseKey releaseKey = new ReleaseKey(releaseKeyString);
                    FolderPath releasePath = getCoreService().getFolderPath(releaseKey, new UserSessionKey[]{session});
                    return findForward(actionMapping, releasePath, "downloadRelease");
                }
            }
            else if (MonitoringUtil.isSubmittedMonitor(request))
            {
                MonitoringUtil.monitorItems(request, releaseKeys);
            }
            else if (MonitoringUtil.isSubmittedUnMonitor(request))
            {
                MonitoringUtil.unMonitorItems(request, releaseKeys);
            }
            else
            {
                // Unrecognised button values are system errors.
                throw new SfSystemException();
            }
        }
        // Monitor, unmonitor, an empty Edit or Download, and unsubmitted requests all reach this
        // redirect.
        FolderPath releaseFolder = getFolderPath();
        return findURL("/go/" + releaseFolder.getPathString());
    }

}
