/*
 * Serves every file of one release as a single zip download. protectedExecute lists the release's
 * files through the FRS service and turns each row into a RawFileDescriptor of content id and file
 * name. It hands the array to SfResponseUtil.doFileDownload under a name built from the release
 * title. When the release has no files it records a global error and forwards to "noFiles" instead
 * of writing a response. The download count is raised only after the response has been written.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.filestorage.RawFileDescriptor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.frs.FrsFileList;
import com.jalvinex.sf.server.services.frs.FrsFileRow;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class DownloadReleaseAction extends AbstractAction {
    public static final String RELEASE_LIST = "releaseList";

    /*
    * (non-Javadoc)
    *
    * @see com.jalvinex.sf.client.struts.AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping,
    *      org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest,
    *      javax.servlet.http.HttpServletResponse)
    */
    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response
    )
        throws RBACPermissionDeniedException, NoSuchObjectException, IOException, PermissionDeniedException
    {
        FrsService frs = ServiceUtil.getFrsService();

        // Get session key and folder path
        UserSessionKey sessionKey = getSessionKey();
        FolderPath releasePath = getFolderPath();

        // Get the files associated with the release.
        FrsFileList fileList = frs.listFrsFiles(releasePath, new UserSessionKey[] { sessionKey });

        ArrayList fileDownloadList = new ArrayList();

        // If there are no files associated with release, tell user.
        if (fileList.getRowCount() == 0) {
            ActionErrors errors = new ActionErrors();
            errors.add(
                ActionErrors.GLOBAL_MESSAGE,
                new ActionMessage("download_release.no-files-found")
            );
            saveErrors(request, errors);
            return findForward(actionMapping, releasePath.getParentFolderPath(), "noFiles");
        }

        GuidKey contentKey;
        FrsFileRow fileRow;
        // Add individual file descriptors to file download array
        Iterator i = fileList.iterator();
        // Builds one descriptor per row in the list's iteration order, pairing the row's content
        // id with its file name.
        while (i.hasNext()) {
            fileRow = (FrsFileRow)i.next();
            contentKey = fileRow.getContentId();
            RawFileDescriptor descriptor = new RawFileDescriptor(contentKey, fileRow.getFilename());
            fileDownloadList.add(descriptor);
        }

        // Get the release to build the zip file name.
        ReleaseDO releaseData = frs.getReleaseData(releasePath, new UserSessionKey[] { getSessionKey() });

        // Do the file download zip compression and handle the response
        RawFileDescriptor[] fileDescriptors = (RawFileDescriptor[])fileDownloadList.toArray(new RawFileDescriptor[0]);
        // The download name is the release title plus ".zip", so a release titled Beta 2 downloads
        // as Beta 2.zip. If this call throws, the IOException propagates and the download count
        // increment below is skipped.
        SfResponseUtil.doFileDownload(
            request,
            response,
            releaseData.getTitle() + ".zip",
            fileDescriptors
        );
        // Increment the file download count associated with the release.
        frs.incrementDownloadCount(releaseData.key(), new UserSessionKey[] { getSessionKey() });
        // Null tells Struts that no forward follows, because doFileDownload has already written
        // the response.
        return null;
    }
}
