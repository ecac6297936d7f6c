/*
 * Rejects a password that PasswordUtil.isForbiddenString flags, when the forbidden-password rule
 * is enabled. The flag is read from configuration in postConstruct, before any validates call,
 * with the anonymous session key rather than the caller's.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.ForbiddenPasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class ForbiddenPasswordValidator implements PasswordValidator<Boolean> {

	private boolean requiresNotForbiddenPassword;

	@Inject
	private ForbiddenPasswordConfiguration mForbiddenPasswordConfiguration;

	@PostConstruct
	public void postConstruct() {
		requiresNotForbiddenPassword = mForbiddenPasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// The caller's session key is used only for the lookup. The on/off flag is a copied
		// boolean fixed at postConstruct, so later configuration changes do not reach this
		// instance.
		return !requiresNotForbiddenPassword || !PasswordUtil.isForbiddenString(pPassword,
				pSessionKey);
	}

	@Override
	public String validationRuleName() {
		return "forbiddenPassword";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresNotForbiddenPassword;
	}

}
