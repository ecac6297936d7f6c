/*
 * Command that sets or clears the site broadcast message. After a permission check, a non-empty
 * message is stored with the current can-be-hidden flag, and the flag is then reset. An empty
 * message removes the stored one instead. It returns the input message, or null when permission is
 * denied.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.users.SetBroadcastMessagePermission;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class SetBroadcastMessage
        implements Command<SetBroadcastMessageRequest, String> {
    @Inject
    private SetBroadcastMessagePermission mSetBroadcastMessagePermission;    
    @Inject
    private CoreService coreService;
    
    @Override
    public Class<SetBroadcastMessageRequest> getInputClass() {
        return SetBroadcastMessageRequest.class;
    }

    @Override
    public String execute(UserSessionKey sessionKey, UserDO currentUserData,
            SetBroadcastMessageRequest input, Session session) {
        
        // Denied callers get null, and nothing is stored or removed.
        if (!mSetBroadcastMessagePermission.get(sessionKey, currentUserData, null)) {
            return null;
        }
        
        String message = input.getMessage();
        if (!StringUtil.isEmpty(message)) {
            // The flag is read before storing and reset only afterwards, so the stored message
            // takes the flag value as it was before this call.
            boolean canBeHidden = coreService.getBroadcastMessageCanBeHidden("BROADCAST_MESSAGE", "BROADCAST_MESSAGE_CAN_BE_HIDDEN", sessionKey);
            coreService.storeBroadcastMessage("BROADCAST_MESSAGE", message, (canBeHidden), sessionKey);
            coreService.resetBroadcastMessageCanBeHidden("BROADCAST_MESSAGE_CAN_BE_HIDDEN", sessionKey);
            
        } else {
            // Empty text clears the broadcast instead of storing a blank message.
            coreService.removeBroadcastMessage("BROADCAST_MESSAGE", sessionKey);
        }
        
        return message;
    }
}
