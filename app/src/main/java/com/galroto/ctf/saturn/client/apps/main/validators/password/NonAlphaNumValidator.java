/*
 * Requires a character that is neither letter nor digit when the rule is enabled. The flag is
 * cached in postConstruct using the anonymous session key and is also the value reported on
 * failure.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.NonAlphaNumPasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class NonAlphaNumValidator implements PasswordValidator<Boolean> {

	private boolean requiresNonAlphaNum;

	@Inject
	private NonAlphaNumPasswordConfiguration mNonAlphaNumPasswordConfiguration;

	@PostConstruct
	public void postConstruct() {
		requiresNonAlphaNum = mNonAlphaNumPasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// With the flag true, the result is whatever doesPasswordHaveNonAlphnum returns. With it
		// false, every password passes, even one that check would reject.
		return !requiresNonAlphaNum || PasswordUtil.doesPasswordHaveNonAlphnum(pPassword);
	}

	@Override
	public String validationRuleName() {
		return "nonAlphaNum";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresNonAlphaNum;
	}
}
