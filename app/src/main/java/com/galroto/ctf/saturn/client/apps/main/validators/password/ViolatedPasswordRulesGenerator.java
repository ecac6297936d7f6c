/*
 * Runs each injected PasswordValidator against one user name and password and collects the rules
 * that fail. The result maps each failed rule's name to its configured value, for example
 * {passwordLength=8, mixedCase=true}. An empty map means every rule passed or was switched off.
 */
package com.galroto.ctf.saturn.client.apps.main.validators.password;

import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.enterprise.inject.Instance;
import javax.inject.Inject;

@Dependent
public class ViolatedPasswordRulesGenerator<T> {
	@Inject
	private Instance<PasswordValidator<?>> mPasswordValidators;

	public Map<String, Object> fillViolatedPasswordRules(String pUserName, String pPassword,
			UserSessionKey pSessionKey) {
		Map<String, Object> result = new HashMap<String, Object>();
		for (PasswordValidator<?> passwordValidator : mPasswordValidators) {
			if (!passwordValidator.validates(pUserName, pPassword, pSessionKey)) {
				// Rule names are the map keys, so two validators sharing a name would keep only
				// the later one. HashMap gives no fixed order.
				result.put(passwordValidator.validationRuleName(), passwordValidator.validationRuleValue());
			}
		}
		return result;
	}

}
