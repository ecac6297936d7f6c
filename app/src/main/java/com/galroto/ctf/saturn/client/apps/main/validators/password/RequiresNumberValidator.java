/*
 * Requires at least one digit when the rule is enabled. The flag is cached in postConstruct from
 * configuration and is reported as the rule value.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.RequiresNumberPasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class RequiresNumberValidator implements PasswordValidator<Boolean> {

	private boolean requiresRequiresNumber;

	@Inject
	private RequiresNumberPasswordConfiguration mRequiresNumberPasswordConfiguration;

	@PostConstruct
	public void postConstruct() {
		requiresRequiresNumber = mRequiresNumberPasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// No session key is needed here. When the flag is false, any password passes, including
		// one with no digits.
		return !requiresRequiresNumber || PasswordUtil.doesPasswordHaveNumbers(pPassword);
	}

	@Override
	public String validationRuleName() {
		return "requiresNumber";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresRequiresNumber;
	}
}
