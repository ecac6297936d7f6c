/*
 * Streams an attachment file to the client after resolving the owning item from the request path
 * and checking that the caller may view it. The attachment id comes from the "id" request
 * parameter. The item's object type decides which operation is checked: for the Discussion
 * application it is view or private-post view, depending on the parent forum; for any other type
 * it is the type's "view.view" operation. The attachment is then looked up by item data when that
 * is present, otherwise by item path, and written straight to the response.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.InvalidUrlException;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class DownloadAttachmentAction extends AbstractAction {

    private static final String DISCUSSION = "Discussion";

    @Override
	public ActionForward protectedExecute(ActionMapping actionMapping,
            ActionForm actionForm,
            HttpServletRequest httpServletRequest,
            HttpServletResponse httpServletResponse) throws InvalidUrlException,
            NoSuchObjectException, RBACPermissionDeniedException, IOException,
            PermissionDeniedException {
        ItemPath itemPath = getItemPath();
        String objectId = getItemData();
        // A missing item path or an empty id both raise InvalidUrlException carrying the request
        // URL, before any service call.
        if (itemPath == null) {
            throw new InvalidUrlException(RequestUtil
                    .getRequestUrl(httpServletRequest));
        }
        String attachmentId = httpServletRequest.getParameter("id");
        if (StringUtil.isEmpty(attachmentId)) {
            throw new InvalidUrlException(RequestUtil
                    .getRequestUrl(httpServletRequest));
        }

        ObjectKey targetMember = null;
        // Resolves the item path to an object key in this session; its object type drives the
        // permission choice below.
        targetMember = getCoreService().getItemKey(itemPath, new UserSessionKey[] {getSessionKey()});

        // Check if the permission is granted on item's type level
        ObjectType targetType = targetMember.getObjectType();
        Operation operation = null;
        // The application name is compared case-insensitively, so "discussion" also takes this
        // branch.
        if (targetType.getApplicationName().equalsIgnoreCase(DISCUSSION)) {
            DiscussionService discussion = ServiceUtil.getDiscussionService();
            // The forum is loaded from the parent of the current folder path. A private forum
            // requires VIEW_PRIVATE_POST rather than VIEW.
            FolderPath folderPath = getFolderPath().getParentFolderPath();
            ForumDO forumDO = discussion.getForumData(folderPath, new UserSessionKey[] {getSessionKey()});
            if (forumDO.getPrivateForum()) {
                operation = PostType.CATEGORY_VIEW.VIEW_PRIVATE_POST;
            }
            else {
                operation = PostType.CATEGORY_VIEW.VIEW;
            }
        }
        else {
            operation = targetType.findOperationByName("view.view");
        }

        // The check runs before the attachment lookup, so a denied caller never reaches the file
        // data.
        AccessControl.checkPermission(httpServletRequest, operation, targetMember);

        AttachmentService attachmentService = ServiceUtil
                .getAttachmentService();
        AttachmentDO attachmentData = null;
        // When item data is non-empty it serves as the object id for the lookup; otherwise the
        // item path identifies the owner.
        if (StringUtil.isEmpty(objectId)) {
            attachmentData = attachmentService.getAttachmentData(itemPath, new AttachmentKey(attachmentId), new UserSessionKey[] {getSessionKey()});
        } else {
            attachmentData = attachmentService.getAttachmentData(objectId, new AttachmentKey(attachmentId), new UserSessionKey[] {getSessionKey()});
        }
        SfResponseUtil.doFileDownload(httpServletRequest, httpServletResponse, attachmentData.getMimeType(),
                attachmentData.getFileName(), attachmentData.getRawFileId());
        // Null is returned because doFileDownload has already written the response, so Struts
        // performs no forward.
        return null;
    }
}
