/*
 * Outcomes that ChangePassword can report for a password change attempt.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum ChangePasswordResponseType
{
    PasswordChangeOk, InvalidPasswordCurrent, InvalidPassword, PasswordChangeFail;
}
