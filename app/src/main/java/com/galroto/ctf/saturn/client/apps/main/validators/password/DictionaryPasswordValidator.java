/*
 * Rejects a password that PasswordUtil reports as a dictionary word, but only while the dictionary
 * rule is switched on. postConstruct reads that switch once per bean instance, after injection,
 * using the anonymous session key. validates consults the switch on each call. validationRuleValue
 * reports the same switch, so a caller can show which rule failed.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.saturn.client.apps.permission.password.DictionaryPasswordConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class DictionaryPasswordValidator implements PasswordValidator<Boolean> {
	@Inject
	private DictionaryPasswordConfiguration mDictionaryPasswordConfiguration;

	private boolean requiresNotDictionaryPassword;

	@PostConstruct
	public void postConstruct() {
		requiresNotDictionaryPassword = mDictionaryPasswordConfiguration.get(
				UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		// This short-circuits: with the rule off, the password passes without PasswordUtil being
		// called at all.
		return !requiresNotDictionaryPassword || !PasswordUtil.isDictionaryWord(pPassword,
				pSessionKey);
	}

	@Override
	public String validationRuleName() {
		return "dictionaryPassword";
	}

	@Override
	public Boolean validationRuleValue() {
		return requiresNotDictionaryPassword;
	}

}
