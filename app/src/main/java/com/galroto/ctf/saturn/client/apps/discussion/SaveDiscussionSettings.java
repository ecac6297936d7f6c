/*
 * Writes a project's three discussion settings as preferences on its discussion application
 * folder. The request path is resolved to the folder key, and the caller must then hold the ADMIN
 * operation of the discussion admin category on that path. On success, the three preferences are
 * written in order and a success message is stored in the session. Its id is returned with the
 * SaveDiscussionSettingsOK type. A failed check or an InvalidUsernameException returns early with
 * the matching error type and no message id.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionMessage;

@Dependent
public class SaveDiscussionSettings implements
		Command<SaveDiscussionSettingRequest, SaveDiscussionSettingResponse> {

    @Inject
    AccessControlService accessControlService;

    @Inject
    CoreService coreService;

    private final static Logger smLogger = Logger
			.getLogger(SaveDiscussionSettings.class);

    @Override
	public Class<SaveDiscussionSettingRequest> getInputClass() {
		return SaveDiscussionSettingRequest.class;
	}

    @Override
	public SaveDiscussionSettingResponse execute(UserSessionKey sessionKey,
			UserDO currentUser, SaveDiscussionSettingRequest request, Session session) {

		SaveDiscussionSettingResponse response = new SaveDiscussionSettingResponse();

		ProjectPath path = ProjectPath.fromMercury(request.getProjectPath());
        DiscussionAppFolderKey discussionAppfolderKey =  (DiscussionAppFolderKey) coreService.getFolderKey(
                DiscussionApplication.getApplicationFolder(path), sessionKey);
		Operation opp = DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN;

		// Check permission
		if (!accessControlService.hasGeneralPermission(path, opp, sessionKey)) {
			response.setType(DiscussionResponseType.PermissionDenied);
			return response;
		} else {
            try {
                // The writes are separate calls, so if the second or third throws
                // InvalidUsernameException, the earlier ones have already been made.
                coreService.setPreference(DiscussionAppFolderType.getType(),
                        null, discussionAppfolderKey, "emailMonitoring",
                        request.getEmailMonitoring(), sessionKey);
                coreService.setPreference(DiscussionAppFolderType.getType(),
                        null, discussionAppfolderKey, "emailPosting",
                        request.getEmailPosting(), sessionKey);
                coreService.setPreference(DiscussionAppFolderType.getType(),
                        null, discussionAppfolderKey, "webPosting",
                        request.getWebPosting(), sessionKey);
            } catch (InvalidUsernameException e) {
                smLogger.error("Invalid username exception. " + e.getMessage());
                response.setType(DiscussionResponseType.InvalidUsername);
                return response;
            }
        }
		// Reached only after all three writes finish; the id of the stored success message is
		// passed back in the response.
		response.setType(DiscussionResponseType.SaveDiscussionSettingsOK);
        response.setMessageId(SessionMessages.storeSessionMessage(session,
                new ActionMessage("admin_discussion.success")));
		return response;
	}

}
