/*
 * Fills the attachments list page for whatever object the request path names. perform resolves the
 * path to an object key and uses that object's type to find its edit.edit operation, which sets
 * hasEditPermission. It then lists the object's attachments through the attachment service and
 * stores both the list and its size. Both service calls use the session key read from the HTTP
 * session.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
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
 * Controller for the general attachments list page.
 */
public class AttachmentsController implements Controller {
    /**
     * Get and set information to be displayed on the page.
     */
    public void perform(ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {

        Path path = RequestUtil.getRequestPath(request);
        ObjectKey objectKey = getCoreService().getObjectKey(path, new UserSessionKey[] {
            SessionManager.getUserSessionKey(request.getSession())
        });
        ObjectType objectType = objectKey.getObjectType();
        // The operation is looked up by name on the object's own type, so the permission check
        // follows the type of the object behind the path.
        Operation operation = objectType.findOperationByName("edit.edit");
        request.setAttribute("hasEditPermission", AccessControl.hasPermission(request, operation));

        List<AttachmentData> attachmentList = ServiceUtil.getAttachmentService().listAttachments(
                objectKey, false,
                new UserSessionKey[] { SessionManager.getUserSessionKey(request.getSession()) });
        request.setAttribute("attachmentList", attachmentList);
        // Stores the count as an Integer; for example, three attachments give numAttachments 3.
        request.setAttribute("numAttachments", new Integer(attachmentList.size()));
    }

    /**
     * Fetches the core service from ServiceUtil on each call.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }
}
