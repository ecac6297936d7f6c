/*
 * Requires upper and lower case letters when the mixed-case rule is enabled. postConstruct caches
 * the flag from configuration, and validates returns true at once when the flag is false.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.MixedCasePasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MixedCaseValidator implements PasswordValidator<Boolean> {
	private boolean requiresMixedCase;

	@Inject
	private MixedCasePasswordConfiguration mMixedCasePasswordConfiguration;

	@PostConstruct
	public void postConstruct() {
		requiresMixedCase = mMixedCasePasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// Unlike the dictionary and forbidden checks, no session key is passed here, so the result
		// depends only on the password text.
		return !requiresMixedCase || PasswordUtil.isPasswordMixedCase(pPassword);
	}

	@Override
	public String validationRuleName() {
		return "mixedCase";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresMixedCase;
	}

}
