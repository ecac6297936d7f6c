/*
 * Reads a project's three discussion preferences (email monitoring, email posting, web posting)
 * into a DiscussionSettingResponse. The project path is resolved to its discussion application
 * folder key and the site configuration is fetched, and then an admin check on the path decides
 * whether anything is read. Each preference is defaulted and capped against its matching
 * configuration limit. An InvalidUsernameException from any read returns the response typed
 * InvalidUsername with no values.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DiscussionSettingsCommand implements
		Command<DiscussionSettingRequest, DiscussionSettingResponse> {

	@Inject
	AccessControlService accessControlService;

	@Inject
	CoreService coreService;

	@Inject
	private ConfigurationHelperBean configurationHelperBean;

	/**
	 * Logger for this class
	 */
	private static final Logger smLogger = Logger
			.getLogger(DiscussionSettingsCommand.class);

	@Override
	public Class<DiscussionSettingRequest> getInputClass() {
		return DiscussionSettingRequest.class;
	}

	@Override
	public DiscussionSettingResponse execute(UserSessionKey sessionKey,
			UserDO currentUser, DiscussionSettingRequest discussionSettingRequest,
                                            Session session) {
		DiscussionSettingResponse resp = new DiscussionSettingResponse();

        ProjectPath path = ProjectPath.fromMercury(discussionSettingRequest.getProjectPath());
        // The cast relies on the folder key for this path's discussion application folder being a
        // DiscussionAppFolderKey; any other key type throws ClassCastException here.
        DiscussionAppFolderKey discussionAppfolderKey =  (DiscussionAppFolderKey) coreService.getFolderKey(
                DiscussionApplication.getApplicationFolder(path), sessionKey);

		ConfigurationDO config = configurationHelperBean.getConfiguration();

		// Uses the license-ignoring variant; a caller without the ADMIN operation of the
		// discussion admin category gets PermissionDenied, and no preference is read.
		if (!accessControlService.hasGeneralPermissionIgnoringLicense(path,
				DiscussionAppFolderType.CATEGORY_ADMIN.ADMIN, sessionKey)) {
			resp.setType(DiscussionResponseType.PermissionDenied);
			return resp;
		}

        try {
            // Each value is cast to String, so a stored preference of another type would throw
            // ClassCastException.
            String emailMonitoring = (String) coreService.getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "emailMonitoring", true, sessionKey);
            String emailPosting = (String) coreService.getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "emailPosting", true, sessionKey);
            String webPosting = (String) coreService.getPreferenceValue(
                    DiscussionAppFolderType.getType(), null,
                    discussionAppfolderKey, "webPosting", true, sessionKey);
            // A missing, empty or non-integer preference counts as "1", and the value is then capped at the
            // site-wide limit. For example, a stored "3" with a limit of 2 gives "2", and an empty
            // value with a limit of 0 gives "0".
            emailMonitoring = StringUtil.isEmpty(emailMonitoring) || !isInteger(emailMonitoring) ? "1"
                    : emailMonitoring;
            // A stored value that is not an integer is treated like an empty one, so parseInt
            // below only sees integers.
            if (config.getDiscussionEmailMonitoring() < Integer
                    .parseInt(emailMonitoring)) {
                // Only lowers the value: a stored "1" with a limit of 5 stays "1", while a limit
                // of 0 turns it into "0".
                emailMonitoring = String.valueOf(config
                        .getDiscussionEmailMonitoring());
            }
            // Same default-then-cap rule against the email posting limit; a stored "abc" becomes
            // "1" before parseInt runs.
            emailPosting = StringUtil.isEmpty(emailPosting) || !isInteger(emailPosting) ? "1" : emailPosting;
            if (config.getDiscussionEmailPosting() < Integer
                    .parseInt(emailPosting)) {
                emailPosting = String.valueOf(config.getDiscussionEmailPosting());
            }
            // Web posting follows the same rule with its own limit, so "7" with a limit of 3
            // becomes "3".
            webPosting = StringUtil.isEmpty(webPosting) || !isInteger(webPosting) ? "1" : webPosting;
            if (config.getDiscussionWebPosting() < Integer.parseInt(webPosting)) {
                webPosting = String.valueOf(config.getDiscussionWebPosting());
            }
            // The response fields are set only after all three reads and adjustments succeed, so a
            // failed read leaves all of them null.
            resp.setEmailMonitoring(emailMonitoring);
            resp.setEmailPosting(emailPosting);
            resp.setWebPosting(webPosting);
        }catch (InvalidUsernameException e) {
            smLogger.error("Invalid username exception. " + e.getMessage());
            resp.setType(DiscussionResponseType.InvalidUsername);
        }
		return resp;

	}

	/**
	 * True exactly when Integer.parseInt accepts the value, so "12" and "-3" pass, while " 12",
	 * "1.5" and numbers beyond int range fail.
	 */
	private static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}
}
