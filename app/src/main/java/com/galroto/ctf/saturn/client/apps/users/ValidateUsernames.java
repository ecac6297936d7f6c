/*
 * Answers a username-validation command. It first checks the caller's permission, then passes each
 * requested username to the user service and collects the boolean results in request order.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.ValidateUsernamesPermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Implementation of the {@link Command} interface for the Users application that validates the usernames provided by
 * a {@link ValidateUsernamesRequest} object, returning one result per username.
 */
@Dependent
public class ValidateUsernames implements Command<ValidateUsernamesRequest, List<Boolean>> {

    @Inject
    private ValidateUsernamesPermission mValidateUsernamesPermission;

    @Inject
    private UserService userService;

    /**
     * {@inheritDoc}
     */
    @Override
    public Class<ValidateUsernamesRequest> getInputClass() {
        return ValidateUsernamesRequest.class;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<Boolean> execute(UserSessionKey sessionKey, UserDO currentUserData, ValidateUsernamesRequest input,
            Session session) {
        // A denied permission returns null rather than an empty list, so callers must tell "not
        // allowed" apart from "no usernames".
        if (!mValidateUsernamesPermission.get(sessionKey, currentUserData, null)) {
            return null;
        }

        // The input and its list must be non-null; a null list makes the loop throw
        // NullPointerException.
        List<String> usernames = input.getUsernames();
        List<Boolean> response = new ArrayList<>();

        for (String username : usernames) {
            // Each call gets the session GUID in a one-element array. Every input yields one
            // entry, duplicates included, so ["a","a"] gives two results.
            response.add(userService.validateUsername(username, new String[] { sessionKey.getGuid() }));
        }

        return response;
    }
}
