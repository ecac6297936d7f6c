/*
 * Outcome codes for one candidate in a bulk create. UserLimitReached can also appear alone when
 * the capacity pre-check fails.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum CreateMultipleUsersResponseType {
    UserLimitReached, InvalidUserFormat, InvalidUsername, InvalidEmail, InvalidHostEmail, InvalidFullName, InvalidOrganizationName, UsernameAlreadyExists, MessagingError, InvalidPassword, UserCreatedSuccessfully, UserCreatedSuccessfullyByNormalUser, UserPendingConfirmationCreatedSuccessfully;
}
