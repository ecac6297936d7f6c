/*
 * Handles the submit from a release page's file list and acts on the FRS file keys the user
 * ticked. The submitted button value picks one of three paths. Delete removes each file after a
 * delete permission check. Download streams the selected files as one zip named after the release
 * and then raises its download count. Edit forwards to the edit page of the first selected file.
 * An empty selection, or a request that was not submitted, returns to the release view.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.filestorage.RawFileDescriptor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FrsFileKey;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectFrsFilesAction extends AbstractAction
{
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                             HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException, NoSuchObjectException, IOException, PermissionDeniedException
    {
        FrsService frs = ServiceUtil.getFrsService();
        UserSessionKey a_sessionKey = getSessionKey();
        // Each entry is the string form of an FrsFileKey; it is turned back into a key and then
        // into an item path before any permission check or service call.
        String[] selectedObjects = ListSelectUtil.getSelectedItems(request);
        if (isSubmitted())
        {
            // This runs before clearSubmitted, so an empty selection only adds the
            // nothing-selected message and leaves the submitted state as it was.
            if (selectedObjects.length == 0)
            {
                SessionMessages.addSessionMessage(request, "errors.nothingSelected.error");
                return findForward(actionMapping, "viewRelease");
            }
            clearSubmitted();
            if (getSubmittedValue().equals("Delete"))
            {
                // Permission is checked per file just before that file is deleted, so if a later
                // file is refused, the files earlier in the loop are already deleted when the
                // exception leaves the method.
                for (int i = 0; i < selectedObjects.length; i++)
                {
                    String fileKeyString = selectedObjects[i];
                    FrsFileKey fileKey = new FrsFileKey(fileKeyString);
                    ItemPath frsFilePath = getCoreService().getItemPath(fileKey, new UserSessionKey[]{a_sessionKey});
                    AccessControl.checkPermission(request, FrsFileType.CATEGORY_DELETE.DELETE, frsFilePath);
                    frs.deleteFrsFile(frsFilePath, new UserSessionKey[]{a_sessionKey});
                }
                SessionMessages.addSessionMessage(request, "view_release.message.delete.success");
                return findForward(actionMapping, "viewRelease");
            }
            else if (getSubmittedValue().equals("Download"))
            {
                ArrayList fileDownloadList = new ArrayList();

                String folderName = null;
                FolderPath folderPath = null;
                for (int i = 0; i < selectedObjects.length; i++)
                {
                    String fileKeyString = selectedObjects[i];
                    FrsFileKey fileKey = new FrsFileKey(fileKeyString);
                    ItemPath frsFilePath = getCoreService().getItemPath(fileKey, new UserSessionKey[]{a_sessionKey});
                    AccessControl.checkPermission(request, FrsFileType.CATEGORY_VIEW.VIEW, frsFilePath);
                    FrsFileDO frsFileData = frs.getFrsFileData(frsFilePath, new UserSessionKey[]{a_sessionKey});


                    // Only the first file's folder is kept; it serves as the release folder when
                    // the request itself carries no folder path.
                    if (folderName == null)
                    {
                        folderName = frsFilePath.getFolderPath().getFolderName();
                        folderPath = frsFilePath.getFolderPath();
                    }


                    // Each zip entry is built from the file's content key and stored filename, in
                    // selection order.
                    RawFileDescriptor descriptor = new RawFileDescriptor(frsFileData.getContentKey(), frsFileData.getFilename());
                    fileDownloadList.add(descriptor);
                }
                RawFileDescriptor[] fileDescriptors =
                        ((RawFileDescriptor[]) fileDownloadList.toArray(new RawFileDescriptor[0]));

                // The request's folder path is preferred; otherwise the first selected file's
                // folder is used, which the loop has set because the empty selection already
                // returned above.
                ReleaseDO releaseData = frs.getReleaseData(getFolderPath() != null ?
                        getFolderPath() : folderPath, new UserSessionKey[]{getSessionKey()});

                // The archive name is the release title plus .zip, so a release titled Beta 2
                // gives Beta 2.zip.
                SfResponseUtil.doFileDownload(request, response, releaseData.getTitle() + ".zip", fileDescriptors);

                // The count is raised once per download request, not once per file, and only after
                // doFileDownload returned without throwing.
                frs.incrementDownloadCount(releaseData.key(), new UserSessionKey[]{getSessionKey()});

                // Returning null tells Struts not to forward anywhere, since the response already
                // carries the zip.
                return null;
            }
            else if (getSubmittedValue().equals("Edit"))
            {
                // Index 0 exists because the empty case already returned; any further selected
                // files are ignored for Edit.
                String id = selectedObjects[0];
                ItemPath frsFilePath = getCoreService().getItemPath(new FrsFileKey(id), new UserSessionKey[]{getSessionKey()});
                return findForward(actionMapping, frsFilePath, "editFrsFile");
            }
            else
            {
                // Any other button value is treated as a system error.
                throw new SfSystemException();
            }
        }
        else
        {
            // Without a submit, the action just shows the release view.
            return findForward(actionMapping, "viewRelease");
        }
    }

}
