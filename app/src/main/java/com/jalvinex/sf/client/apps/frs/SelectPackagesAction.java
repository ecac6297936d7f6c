/*
 * Dispatches the package list's bulk actions on the selected package keys. Edit opens the first
 * package for editing, Delete removes every selected package after a per-package permission check,
 * and Monitor or Unmonitor pass the keys to MonitoringUtil. Edit and Delete compare the submitted
 * button value, while monitoring is detected from the request itself. Apart from Edit with a
 * selection and the error case, every path ends by sending the user back to the submitter URL of
 * the list page.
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
import com.jalvinex.sf.server.types.PackageKey;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectPackagesAction extends AbstractAction
{
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException
    {
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey session = getSessionKey();
        String[] packageNames = ListSelectUtil.getSelectedItems(request);
        // This is read up front so that both the Delete branch and the final return can go back to
        // the page that posted the form.
        String submitterURL = ListSelectUtil.getSubmitterURL(request);
        if (isSubmitted())
        {
            String submittedValue = getSubmittedValue();
            if (submittedValue.equals("Edit"))
            {
                //only the first package is editable
                if (packageNames.length > 0)
                {
                    PackageKey packageKey = new PackageKey(packageNames[0]);
                    // The edit check uses the project path and the package key, unlike Delete,
                    // which checks against the resolved folder path.
                    AccessControl.checkPermission(request, getProjectPath(),
                            PackageType.CATEGORY_EDIT.EDIT, packageKey);
                    Path path = getCoreService().getObjectPath(packageKey, new UserSessionKey[]{getSessionKey()});
                    return findForward(actionMapping, path, "editPackage");
                }
            }
            else if (submittedValue.equals("Delete"))
            {
                for (int i = 0; i < packageNames.length; i++)
                {
                    String packageKeyString = packageNames[i];
                    PackageKey packageKey = new PackageKey(packageKeyString);
                    // A package key resolves to a folder path, which both the delete permission
                    // check and deletePackage take.
                    FolderPath packagePath = getCoreService().getFolderPath(packageKey, new UserSessionKey[]{session});

                    AccessControl.checkPermission(request, PackageType.CATEGORY_DELETE.DELETE, packagePath);
                    // Packages are deleted one at a time, so a permission failure partway through
                    // leaves the earlier ones deleted.
                    frs.deletePackage(packagePath, new UserSessionKey[]{session});
                }
                // The message comes from the frs bundle and is added even when the selection was
                // empty.
                SessionMessages.addSessionMessage(request, new BundledActionMessage("list_package.message.delete.success", "frs"));
                return findURL(submitterURL);
            }
            else if (MonitoringUtil.isSubmittedMonitor(request))
            {
                MonitoringUtil.monitorItems(request, packageNames);
            }
            else if (MonitoringUtil.isSubmittedUnMonitor(request))
            {
                MonitoringUtil.unMonitorItems(request, packageNames);
            }
            else
            {
                // A submit that matches none of the four actions is a system error.
                throw new SfSystemException();
            }
        }
        return findURL(submitterURL);
    }

}
