/*
 * Lists the possible outcomes of a user-creation request, whether success or a specific reason for
 * failure.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum CreateUserResponseType {
	InvalidUsername, InvalidPassword, UsernameAlreadyExist, InvalidEmail, HostEmail, InvalidFullName, InvalidOrganizationName, Error, UserLimitExceededException, UserCreatedOk, UserRequestCreatedOk
}
