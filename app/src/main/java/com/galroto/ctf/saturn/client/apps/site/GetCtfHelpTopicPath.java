/*
 * Command that returns the help topic path from the global SfConfiguration; it takes no input and
 * ignores the session key, user and session, so every caller gets the same value.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class GetCtfHelpTopicPath implements Command<Void, String> {
    @Override
    public Class<Void> getInputClass() {
        // Null is given as the input class because the input type is Void and no input value is
        // read.
        return null;
    }

    @Override
    public String execute(UserSessionKey sessionKey,
                          UserDO currentUserData,
                          Void input,
                          Session session) {
        return SfConfiguration.getConfiguration().getHelpTopicPath();
    }

}
