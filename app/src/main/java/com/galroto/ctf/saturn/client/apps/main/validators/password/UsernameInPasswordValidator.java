/*
 * Rejects a password that contains the user name, as judged by PasswordUtil.isUserNameInPassword,
 * while the rule is active. postConstruct derives the active flag from configuration, and
 * validationRuleValue reports that derived flag.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.UsernameInPasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class UsernameInPasswordValidator implements PasswordValidator<Boolean> {
	private boolean requiresUsernameNotToBeInPassword;

	@Inject
	private UsernameInPasswordConfiguration mUsernameInPasswordConfiguration;

	@PostConstruct
	public void postConstruct() {
		// The configuration value is negated. If get returns true, the rule is off and false is
		// reported; if it returns false, the rule is on and true is reported.
		requiresUsernameNotToBeInPassword = !mUsernameInPasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// Note the argument order: the password comes first, then the user name, then the session
		// key.
		return !requiresUsernameNotToBeInPassword
				|| !PasswordUtil.isUserNameInPassword(pPassword, pUserName, pSessionKey);
	}

	@Override
	public String validationRuleName() {
		return "usernameInPassword";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresUsernameNotToBeInPassword;
	}

}
