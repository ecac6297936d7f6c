/*
 * Applies the minimum-length rule through PasswordUtil.isPasswordMinimumLength when the configured
 * minimum is positive. postConstruct caches that minimum from configuration.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.PasswordLengthConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class PasswordLength implements PasswordValidator<Integer> {

	private int minPasswordLength;

	@Inject
	private PasswordLengthConfiguration mPasswordLengthConfiguration;

	@PostConstruct
	public void postConstruct() {
		minPasswordLength = mPasswordLengthConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// The cached minimum is not passed to PasswordUtil. It only decides whether the check runs
		// (0 or below skips it) and is the value reported on failure, for example 8.
		return minPasswordLength <= 0 || PasswordUtil.isPasswordMinimumLength(pPassword,
				pSessionKey);
	}

	@Override
	public String validationRuleName() {
		return "passwordLength";
	}

	@Override
	public Integer validationRuleValue() {
		return minPasswordLength;
	}

}
