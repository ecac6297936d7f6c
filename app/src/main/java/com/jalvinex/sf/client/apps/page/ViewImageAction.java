/*
 * Streams a project image straight to the response after checking project view permission. With no
 * item path, the "id" parameter names an attachment that is fetched and downloaded. With an item
 * path, the project's page images are listed and the first whose file name equals the path's item
 * name is downloaded. Each successful download returns null, so no Struts forward follows the
 * written response, and an image name that matches nothing yields a 404.
 */
package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.page.service.PageService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * View project logo or page image action.
 */
public class ViewImageAction extends AbstractAction {
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {
        // Check permission.
        AccessControl.checkPermission(request, ProjectType.CATEGORY_VIEW.VIEW, getProjectKey());

        // If the item path is not set, the attachment is looked up by its id.
        if (getItemPath() == null) {
            String attachmentId = request.getParameter("id");
            if (StringUtil.isEmpty(attachmentId)) {
                // An absent or empty id is rejected with the request URL before any service call.
                throw new InvalidUrlException(RequestUtil.getRequestUrl(request));
            }

            AttachmentService attachmentService = ServiceUtil.getAttachmentService();
            AttachmentDO attachmentDO = attachmentService.getAttachmentData(getProjectPath(),  new AttachmentKey(attachmentId), new UserSessionKey[] { getSessionKey() });

            try {
                // Streams the stored raw file using the attachment's own MIME type and file name.
                SfResponseUtil.doFileDownload(request, response, attachmentDO.getMimeType(), attachmentDO.getFileName(), attachmentDO
                        .getRawFileId());
            } catch (IOException e) {
                throw new SfSystemException("Unable to view project logo image.", e);
            }
            // Null tells Struts there is no forward, since the body has already been written.
            return null;
        } else {
            String attachmentName = getItemPath().getItemName();
            PageService pages = ServiceUtil.getPageService();
            // Example: for an item name "banner.png", the loop downloads the first listed image
            // named exactly "banner.png"; case must match, as equals is used.
            List<AttachmentData> attachmentList = pages.listImages(getProjectKey(),new UserSessionKey[] { getSessionKey() });
            for (Iterator iterator = attachmentList.iterator(); iterator.hasNext();) {
                AttachmentData row = (AttachmentData) iterator.next();

                // Download the file
                if (row.getFileName().equals(attachmentName)) {
                    try {
                        // Unlike the id branch, the download name is the requested name, which
                        // equals the stored name here, and the raw file id is wrapped in a
                        // GuidKey.
                        SfResponseUtil.doFileDownload(request, response, row.getMimeType(), attachmentName, new GuidKey(row.getRawFileId()));
                        return null;
                    } catch (IOException e) {
                        throw new SfSystemException("Unable to view page image.", e);
                    }
                }
            }
        }

        // Reached only when no image name matched.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
        // Null again, since the 404 status is the whole response.
        return null;
    }

    @Override
    protected boolean ignoreItemPathForTrackAction() {
        // Returns true to the base-class hook for every request this action handles.
        return true;
    }
}
