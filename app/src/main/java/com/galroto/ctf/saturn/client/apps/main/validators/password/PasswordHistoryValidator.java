/*
 * Rejects a password that the authentication service finds unacceptable against the user's
 * password history. postConstruct caches the configured history age. A negative age disables the
 * check, while zero or more enables it. The age only gates the check and is the reported rule
 * value; it is not passed to the service.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.saturn.client.apps.permission.password.PasswordHistoryConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.annotation.PostConstruct;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class PasswordHistoryValidator implements PasswordValidator<Integer> {
	@Inject
	private PasswordHistoryConfiguration mPasswordHistoryConfiguration;
	@Inject
	private AuthenticationService authenticationService;
	private int passwordHistoryAge;

	@PostConstruct
	public void postConstruct() {
		passwordHistoryAge = mPasswordHistoryConfiguration.get(UserConstants.ANONYMOUS_USERSESSION_KEY, null, null);
	}

	@Override
	public boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey) {
		try {
			// The single session key is wrapped in a one-element array because the service takes
			// an array of keys. For example, age -1 skips the call, but age 0 still makes it.
			return passwordHistoryAge < 0 || authenticationService.isValidHistoryPassword(pUserName,
					pPassword.toCharArray(), new UserSessionKey[]{pSessionKey});
		} catch (InvalidUsernameException e) {
			// An unknown user name counts as a pass, so this rule is left out of the violations in
			// that case.
			return true;
		} catch (InvalidPasswordException e) {
			// An InvalidPasswordException from the service likewise counts as a pass, not as a
			// history violation.
			return true;
		}
	}

	@Override
	public String validationRuleName() {
		return "passwordHistory";
	}

	@Override
	public Integer validationRuleValue() {
		return passwordHistoryAge;
	}
}
