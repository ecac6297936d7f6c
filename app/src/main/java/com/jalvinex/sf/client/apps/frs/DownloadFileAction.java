/*
 * Sends a file release file to the client and then increments the download count of the release
 * that holds it. The file's metadata is looked up by the item path of the request. It supplies the
 * MIME type, file name and content key for the download, and its folder id names the release to
 * update.
 */
package com.jalvinex.sf.client.apps.frs;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to download the frs file.
 * 
 *
 */
public class DownloadFileAction extends AbstractAction {

    /**
     * Request parameter name for the "releaseList" attribute.
     **/
    public static final String RELEASE_LIST = "releaseList";

    /**
     * Initiate and execute a file download.
     * @see AbstractAction#protectedExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    public ActionForward protectedExecute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
    throws
        InvalidPathException,
        IOException,
        PermissionDeniedException {
        FrsService frs = ServiceUtil.getFrsService();

        // The item path from the request identifies which file to send.
        FrsFileDO frsFileData = frs.getFrsFileData(getItemPath(), new UserSessionKey[] {
            getSessionKey()});

        // The content key locates the stored bytes; the MIME type and file name are passed along
        // with it for the download.
        SfResponseUtil.doFileDownload(
            request,
            response,
            frsFileData.getMimeType(),
            frsFileData.getFilename(),
            frsFileData.getContentKey());

        // The file's folder id is cast to a release key, so its containing folder must be a
        // release. The count is incremented only after doFileDownload returns without throwing.
        frs.incrementDownloadCount((ReleaseKey) frsFileData.getFolderId(),
            new UserSessionKey[] { getSessionKey()});

        // Returning null tells Struts the response was already written, so no forward is
        // processed.
        return null;
    }
}
