/*
 * Command that sends an activation code email for the requested username and reports one of three
 * SendHashEmailResponse values. The caller's session guid is passed to the user service along with
 * the username.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SendHashEmail
        implements Command<SendHashEmailRequest, SendHashEmailResponse> {
    @Inject
    private UserService userService;

    @Override
    public Class<SendHashEmailRequest> getInputClass() {
        return SendHashEmailRequest.class;
    }

    @Override
    public SendHashEmailResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, SendHashEmailRequest sendHashEmailRequest,
            Session session) {
        SendHashEmailResponse response;
        try {
            // The guid goes in a one-element array; currentUserData and session are not used by
            // this command.
            userService.sendActivationCodeEmail(sendHashEmailRequest.getUsername(), 
                    new String[] {sessionKey.getGuid()});
            response = SendHashEmailResponse.EmailSent;
        } catch (InvalidUsernameException e) {
            // Invalid usernames and mail failures come back as response values instead of
            // propagating as exceptions.
            response = SendHashEmailResponse.InvalidUsername;
        } catch (MessagingException e) {
            response = SendHashEmailResponse.MessagingError;
        }
        return response;
    }
}
