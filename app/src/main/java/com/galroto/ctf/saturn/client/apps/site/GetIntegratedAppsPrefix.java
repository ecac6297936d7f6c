/*
 * Returns the pluggable component prefixes held by the PluggablePrefixUtil singleton; the command
 * takes no input and ignores the session and user.
 */
package com.galroto.ctf.saturn.client.apps.site;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.PluggablePrefixUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.enterprise.context.Dependent;

@Dependent
public class GetIntegratedAppsPrefix implements Command<Void, List<String>> {

    @Override
    public Class<Void> getInputClass() {
        return null;
    }

    @Override
    public List<String> execute(UserSessionKey sessionKey, UserDO currentUserData, Void input, Session session) {
        // The list is handed on as the util returns it, with no copying or filtering here.
        return PluggablePrefixUtil.getInstance().getPluggableComponentPrefixes();
    }
}
