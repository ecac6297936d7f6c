/*
 * Streams one attachment of a wiki page to the client. It first checks view permission: project
 * view for the "$ProjectHome" page, and page view for any other page. It then URL-decodes the
 * request's item data as UTF-8 to get the file name and scans the page's attachments for an exact,
 * case-sensitive name match. The first match is downloaded through the response utility; if none
 * matches, the response gets a 404. Both outcomes return a null forward, because the response
 * itself is the result.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action downloads an attachment. Handles viewing attachments
 */
public class ViewAttachmentAction extends AbstractAction {
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
                                          HttpServletRequest request, HttpServletResponse response)
            throws NoSuchObjectException, RBACPermissionDeniedException {

        // Check permissions before downloading the file
        if (getItemPath().getItemName().equals("$ProjectHome")) {
            // The project home page is checked against the project key rather than its own item
            // key.
            AccessControl.checkPermission(request, ProjectType.CATEGORY_VIEW.VIEW, getProjectKey());
        } else {
            AccessControl.checkPermission(request, WikiPageType.CATEGORY_VIEW.VIEW, getItemKey());
        }

        // The cast assumes the item key of this request is a wiki page key; any other key type
        // throws ClassCastException.
        WikiPageKey wikiPageKey = (WikiPageKey)getItemKey();

        String attachmentName = null;
        try {
            // Attachment names reach the action URL-encoded, so a name such as "a%20b.txt" is
            // matched as "a b.txt".
            attachmentName = URLDecoder.decode(getItemData(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            // Should not happen since all servers should support utf-8.
            throw new SfSystemException(e);
        }
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        List<AttachmentData> attachmentList = attachmentService.listAttachments(wikiPageKey, false,
                new UserSessionKey[]{getSessionKey()});
        for (AttachmentData row : attachmentList) {
            if (row.getFileName().equals(attachmentName)) {
                try {
                    // An Expires date of 0 marks the file as already expired, so clients refetch
                    // it instead of reusing a cached copy.
                    response.setDateHeader("Expires", 0);
                    SfResponseUtil.doFileDownload(request, response, row.getMimeType(), attachmentName,
                            new GuidKey(row.getRawFileId()));
                } catch (IOException e) {
                    throw new SfSystemException("Unable to view wiki page attachment.", e);
                }
                // Returning null tells Struts not to forward, since the download has already
                // written the response.
                return null;   // Servlet already rendered response
            }
        }

        // Reached only when no attachment name matched, including when the page has no
        // attachments.
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);

        return null;
    }
}
