package com.galroto.ctf.saturn.client.apps.siteconfiguration;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Command for viewing the current logging configuration in CTF system.
 */

@Dependent
public class GetLoggingConfiguration implements Command<Void, String> {

	@Inject
	CoreService coreService;
	
	/**
	 * Only this category is read. The save command falls back to the same value, so changing one
	 * without the other makes the two commands disagree.
	 */
	private static final String DEFAULT_LOG_CATEGORY = "JBOSS";
	
    /**
     * Return the input class that matches the command class.
     *
     * @return null as there is no input from user.
     */
	@Override
	public Class<Void> getInputClass() {
		// The command takes no input, so there is no class to bind a request body to.
		return null;
	}

    /**
     * Executions will be done in servlet container.
     *
     * @param sessionKey a valid user session key
     * @param currentUserData contains the current valid user information
     * @param input Void
     * @param session contains the session of the request
     * @return current log level of the default log category.
     */
	@Override
	public String execute(UserSessionKey sessionKey,
			UserDO currentUserData,
			Void input, Session session) {
		try {
			return coreService.getLogLevel(DEFAULT_LOG_CATEGORY, sessionKey);
		} catch (Exception e) {
			// Any failure, including a permission failure, surfaces as SfSystemException. The save
			// command instead turns a permission failure into a return value.
			throw new SfSystemException(e);
		}
	}

}
