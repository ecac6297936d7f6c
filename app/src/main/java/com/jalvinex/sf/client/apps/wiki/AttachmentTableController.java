/*
 * Tiles controller that prepares the attachment table of a wiki page. It lists, as the current
 * session user, the attachments of the page held in the wikiPage request attribute. It then sets
 * on the request the count, the list, the mode and whether the table is shown.
 */
package com.jalvinex.sf.client.apps.wiki;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class AttachmentTableController implements Controller {
    /**
     * Perform the view logic
     *
     * @param context - Struts component context
     * @param request - standard HttpServletRequest object
     * @param response - standard HttpServletResponse object
     * @param servletContext - the servlet context
     */
    public void perform(ComponentContext context,
            HttpServletRequest request,
            HttpServletResponse response,
            ServletContext servletContext) {
        String mode = (String) context.getAttribute("pageMode");
        // Any pageMode other than view, including a missing one, is treated as an editing mode.
        boolean isViewMode = "view".equals(mode);
        final UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        AttachmentService attachmentService = ServiceUtil.getAttachmentService();
        WikiPageDO wikiPage = (WikiPageDO) request.getAttribute("wikiPage");
        List<AttachmentData> attachments = attachmentService.listAttachments(wikiPage.getId(), false,
                new UserSessionKey[] {sessionKey});
        // The table is hidden only in view mode when there are no attachments. For example, 0
        // attachments in view mode gives showTable false, while 0 attachments in any other mode
        // still gives true.
        boolean hasInfo = attachments.size() > 0;
        request.setAttribute("attachmentCount", new Integer(attachments.size()));
        request.setAttribute("showTable", hasInfo || !isViewMode);
        request.setAttribute("attachments", attachments);
        // The mode is copied from the tile context to a request attribute of the same name.
        request.setAttribute("pageMode", mode);
    }
}
