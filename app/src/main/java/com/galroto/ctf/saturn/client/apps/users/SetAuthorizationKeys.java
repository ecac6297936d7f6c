package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.global.SshUtil;
import com.galroto.ctf.saturn.client.apps.permission.users.SetAuthorizationKeysPermission;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Set user authorization keys.
 * All repositories are managed globally at one place.
 * Users get the access to all repositories which are managed from this place. There is no project related access.
 * in the global repository : list (pull), read (clone), write (push) 
 * @goal Set user authorization keys.
 * All repositories are managed globally at one place.
 * Users get the access to all repositories which are managed from this place. There is no project related access.
 * The keys should be written in global repository : list (pull), read (clone), write (push)
 * @login You can access this service if you are a system administrator, or you have permissions to manage user's authorization keys.
 * @beaninfo <p><strong>JSON request input example:</strong> 
 * <code>{
 *        "username": "writer",
 *        "keys": [
 * "ssh-rsa <public key> \"writer\"",
 *        ]
 *      }</code>
 *      </p><p><strong>JSON response:</strong> possible values: AuthorizationKeysOk / AuthorizationKeysOkRejections / AuthorizationKeysFail<br>
 *  AuthorizationKeysOkRejections: One or more keys were rejected. Only valid keys were accepted.
 * </p>
 *
 */
@Dependent
public class SetAuthorizationKeys implements Command<SetAuthorizationKeysRequest, SetAuthorizationKeysResponse> {

    /** SetAuthorizationKeys Permission */
    @Inject
    private SetAuthorizationKeysPermission mSetAuthorizationKeysPermission;

    /**
     * Default constructor
     */
    public SetAuthorizationKeys() {
    }

    /*
     * (non-Javadoc)
     * @see com.galroto.ctf.saturn.client.apps.common.Command#getInputClass()
     */
    @Override
    public Class<SetAuthorizationKeysRequest> getInputClass() {
        return SetAuthorizationKeysRequest.class;
    }

    /**
     * The user's authorized keys are replaced by the valid keys from the input. Without permission
     * the method returns null; an invalid username gives AuthorizationKeysFail.
     */
    @Override
    public SetAuthorizationKeysResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            SetAuthorizationKeysRequest input, Session session) {
        try {
            // Permission is checked for the target username, so the outcome can differ per target
            // user.
            if (!mSetAuthorizationKeysPermission.get(sessionKey, currentUserData, input.getUsername())) {
                return null;
            }
            // This stays true only if every key yields a fingerprint. An empty key list counts as
            // all accepted and writes empty content.
            boolean allKeysAccepted = true;
            StringBuilder acceptedKeys = new StringBuilder();
            for (String key : input.getKeys()) {
                // filter out any keys that are not valid
                if (SshUtil.calculateFingerprint(key) == null || key.trim().indexOf('\n') >= 0
                        || key.trim().indexOf('\r') >= 0) {
                    allKeysAccepted = false;
                } else {
                    // Each accepted key ends with a newline. For example, two keys give
                    // "k1\nk2\n".
                    acceptedKeys.append(key).append("\n");
                }
            }
            // now call the service to set the authorization keys
            ServiceUtil.getScmService().createAuthorizedKeysFile(input.getUsername(), acceptedKeys.toString(),
                    new UserSessionKey[] { sessionKey });
            // The keys are written before the outcome is chosen, so even with rejections the
            // accepted keys replace the old ones.
            if (allKeysAccepted) {
                return SetAuthorizationKeysResponse.AuthorizationKeysOk;
            } else {
                return SetAuthorizationKeysResponse.AuthorizationKeysOkRejections;
            }
        } catch (InvalidUsernameException e) {
            // Only an invalid username maps to Fail. Other exceptions leave this method.
            return SetAuthorizationKeysResponse.AuthorizationKeysFail;
        }
    }
}
