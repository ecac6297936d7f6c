/*
 * Checks whether the posted identifier names a user. The identifier is resolved to an object key
 * in the context of the caller's session. The answer is true for a user key, false for any other
 * kind of object, and null when no object matches.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.common.ReservedParams;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/main/isValidUser")
public class IsValidUser extends JSONServlet<String, Boolean>
{

    private static final long serialVersionUID = 1L;

    @Inject
    private CoreService coreService;

    public IsValidUser()
    {
        super(String.class);
    }

    @Override
    public Boolean execute(HttpServletRequest req, HttpServletResponse resp, String userID, Session session)
    {
        try
        {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            ObjectKey objectKey = ReservedParams.getSpecifiedObjectKey(sessionKey, userID);
            if ((Object) objectKey instanceof UserKey)
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        catch (NoSuchObjectException e)
        {
            // Null here is distinct from the false given for an identifier that resolves to a
            // non-user object.
            return null;
        }
    }

}
