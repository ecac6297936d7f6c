package com.galroto.ctf.saturn.client.apps.siteconfiguration;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Command for saving the logging configuration in CTF system.
 */
@Dependent
public class SaveLoggingConfiguration implements
		Command<SaveLoggingConfigurationRequest, String> {

	@Inject
	CoreService coreService;
	
	/**
	 * Used when the request gives no category. It must match the read command's category, or a
	 * saved level would not be what that command shows.
	 */
	private static final String DEFAULT_LOG_CATEGORY = "JBOSS";
	
    /**
     * Return the input class that matches the command class.
     *
     * @return SaveLoggingConfigurationRequest as the input.
     */	
	@Override
	public Class<SaveLoggingConfigurationRequest> getInputClass() {
		return SaveLoggingConfigurationRequest.class;
	}

	/**
	 * Sets the requested log level for the requested log category. If no
	 * category is given, the default category is used.
	 * 
	 * @param sessionKey
	 *            a valid user session key
	 * @param currentUserData
	 *            contains the current valid user information
	 * @param input
	 *            SaveLoggingConfigurationRequest
	 * @param session
	 *            contains the session of the request
	 * @return "SUCCESS", or "PERMISSION_DENIED" if the user may not change the log level
	 */
	@Override
	public String execute(UserSessionKey sessionKey, UserDO currentUserData,
			SaveLoggingConfigurationRequest input, Session session) {
		try {
			String logLevel = input.getLogLevel();
			String logCategory = input.getLogCategory();
			// Both null and empty count as no category.
			if (StringUtil.isEmpty(logCategory)) {
				logCategory = DEFAULT_LOG_CATEGORY;				
			}
			// Category and level are upper-cased, so "debug" and "DEBUG" set the same level. The
			// level must not be null.
			coreService.setLogLevel(logCategory.toUpperCase(), logLevel.toUpperCase(), sessionKey);
	
			return "SUCCESS";
		} catch (RBACPermissionDeniedException e) {
			// Only a permission failure becomes a return value; any other exception propagates to
			// the caller.
			return "PERMISSION_DENIED";
		}
	}
}
