/*
 * Tiles controller that loads the attachments of one item for display. perform reads the item's
 * ObjectKey from the tile's itemId attribute and lists its attachments with the session key of the
 * current request. It exposes the result as the postAttachmentList request attribute for the tile
 * to render.
 */
package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Apache Tiles controller for rendering the list of attachments for a post.
 * 
 */
public class PostAttachmentsController implements Controller {
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {
        ObjectKey itemId = (ObjectKey) tileContext.getAttribute("itemId");
        // The key comes straight from the tile attribute, so the tile definition must supply
        // itemId as an ObjectKey or the cast fails.
        List<AttachmentData> attachmentList = ServiceUtil.getAttachmentService().listAttachments(itemId, false,
                new UserSessionKey[] { SessionManager.getUserSessionKey(request) });
        request.setAttribute("postAttachmentList", attachmentList);
    }
}
