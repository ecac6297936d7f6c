/*
 * Contract for one password rule: a pass/fail test, plus the name and typed setting reported when
 * it fails.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.jalvinex.sf.server.types.UserSessionKey;

public interface PasswordValidator<T> {
	boolean validates(String pUserName, String pPassword, UserSessionKey pSessionKey);

	String validationRuleName();

	T validationRuleValue();
}
