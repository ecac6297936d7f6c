/*
 * Command that takes no input and returns whatever RequestUtil.isSSOEditable reports for the
 * current HTTP request. It ignores the session key and the user, so unlike the other commands here
 * it has no null-user check.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class IsSSOEditable implements Command<Void, Boolean> {
    @Override
    public Class<Void> getInputClass() {
        return Void.class;
    }

    @Override
    public Boolean execute(UserSessionKey sessionKey, UserDO currentUserData, Void noinput, Session session) {
        return RequestUtil.isSSOEditable(session.getHttpServletRequest());
    }
}
