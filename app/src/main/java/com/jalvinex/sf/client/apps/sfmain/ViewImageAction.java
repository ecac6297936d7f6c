package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.common.util.MimeTypesUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Streams a stored image file, after checking view rights that depend on the type of folder the
 * image lives in.
 */
public class ViewImageAction extends AbstractAction {

	@Override
	protected boolean ignoreItemPathForTrackAction() {
		return true;
	}

	@Override
	public ActionForward protectedExecute(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws NoSuchObjectException,
			RBACPermissionDeniedException {
		String queryString = request.getQueryString();
		String rawFileId = null;
		String mimeType = null;
		String filename = null;
		UserSessionKey sessionKey = getSessionKey();
		FolderPath folderPath = this.getFolderPath();
		FolderKey folderId = getCoreService().getFolderKey(folderPath, new UserSessionKey[] {sessionKey});
		FolderDO folderDO = getCoreService().getFolderData(folderId, new UserSessionKey[] {sessionKey});

                // Examine the folder type to ensure the user has appropriate folder permissions to view
                // the image. For forums, topics, and plannings, the main page for each application already verifies
                // forum, topic, or planning level permissions. However, the project SummaryBox contains links to
                // objects that may reside in any of these applications. These pages must verify forum, topic, planning, etc.
                // permissions or risk exposing information that they should not be able to see. Since this action does not
                // reside in the application that it displays other images from, it must verify permissions based on where
                // the images reside. There is no other way at the Java log to determine what tabs are being displayed in
                // the browser (if multiple browser windows are open).
                if (folderDO.getType().getTypeString().equals(DiscussionAppFolderType.getType().getTypeString())) {
                        // Each container is checked one level down: a discussion app folder needs
                        // forum view, a forum needs topic view, a topic needs post view.
                        AccessControl.checkPermission(request,
                                        ForumType.CATEGORY_VIEW.VIEW,
                                        folderPath);
                }
                else if (folderDO.getType().getTypeString().equals(ForumType.getType().getTypeString())) {
                        AccessControl.checkPermission(request,
                                        TopicType.CATEGORY_VIEW.VIEW,
                                        folderPath);
                }
                else if (folderDO.getType().getTypeString().equals(TopicType.getType().getTypeString())) {
                        AccessControl.checkPermission(request,
                                        PostType.CATEGORY_VIEW.VIEW,
                                        folderPath);
                }
                else if (folderDO.getType().getTypeString().equals(PlanningFolderType.getType().getTypeString())) {
                        // Planning folders are checked against admin on the project's planning
                        // application folder, not the folder itself.
                        FolderPath appFolderPath = PlanningApplication.getApplicationFolder(folderPath.getProjectPath());
                        AccessControl.checkPermission(request,
                                        PlanningAppFolderType.CATEGORY_ADMIN.ADMIN,
                                        appFolderPath);
                }
                // The summary page of a planning folder is really the tracker summary page. It will check to verify that the
                // user has permissions to view the planning folder (for the folderId in the URL), but it will not verify
                // tracker permissions. Make sure we have appropriate tracker permissions here.
                else if (folderDO.getType().getTypeString().equals("Tracker.Tracker")) {
			// Tracker folders are matched by the literal type string "Tracker.Tracker".
			AccessControl.checkPermission(request,
                                                      TrackerType.CATEGORY_VIEW.VIEW,
					        this.getFolderPath());
                }

		//this is a check to make sure something is there.
		if(queryString != null && queryString.contains("rawFileId")){
			// rawFileId is read from its named request parameter, as AddAttachmentAction writes
			// it. For "rawFileId=abc&mime=image/png" this gives "abc"; the MIME type follows the
			// file name, not the mime parameter.
			rawFileId = request.getParameter("rawFileId");
			String path = getItemPath().getPathString();
			// The download filename is the last segment of the item path, e.g. "logo.png" for
			// ".../images/logo.png".
			filename = path.substring(path.lastIndexOf('/')+1);
			mimeType = MimeTypesUtil.getMappedMimeType(filename);
		}

		if(rawFileId != null && filename != null){
			try {
				GuidKey storageKey = new GuidKey();
				storageKey = (GuidKey) storageKey.convertFromString(rawFileId);
				SfResponseUtil.doFileDownload(request,response,mimeType,filename,storageKey);
				return null;
			} catch (IOException e) {
				// I/O failures while streaming are rethrown as a system exception.
				throw new SfSystemException("Unable to view project logo image.", e);
			}
		}

		//if the rawFileId isn't listed correctly or if filename isnt returned, send an error
		response.setStatus(HttpServletResponse.SC_NOT_FOUND);
		// A null forward means the response is finished here and no view is rendered.
		return null;
	}
}
