/*
 * Serves a JSON endpoint that reports the date and time display patterns for the caller. It reads
 * the user record held in the HTTP session and passes it, with the request, to DateUtil for both
 * patterns, returning them together in one response object.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/users/getDatePattern")
public class GetDatePattern<T> extends JSONServlet<Void, GetDatePatternResponse> {

    private static final long serialVersionUID = 2604809614400836971L;

    @Override
    protected GetDatePatternResponse execute(HttpServletRequest req, HttpServletResponse resp, Void input, Session session) {
        // The user record comes from SessionManager, not from the Session argument. Both pattern
        // lookups receive the same record.
        UserDO currentUserData = SessionManager.getUserData(req);
        GetDatePatternResponse result = new GetDatePatternResponse();
        result.setDatePattern(DateUtil.getDatePattern(req, currentUserData));
        result.setTimePattern(DateUtil.getTimePattern(req, currentUserData));
        return result;
    }

}
