/*
 * Stores the caller's logged-in state as the isLoggedIn request attribute. Then it returns, as
 * JSON, the session key of an ApiTool built from the posted SoapVersion and the current request.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.customization.tools.ApiTool;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/main/getSfSession")
public class GetSfSession extends JSONServlet<SoapVersion , String> {
    private static final long serialVersionUID = 4234050018572387085L;

    public GetSfSession() {
        super(SoapVersion.class);

    }

    @Override
    public String execute(HttpServletRequest req,  HttpServletResponse resp,
            SoapVersion soapVersion, Session session) {
        boolean isLoggedIn = SessionManager.isLoggedIn(req.getSession());
        req.setAttribute("isLoggedIn", isLoggedIn);

        // Only the version's common name is read from the SoapVersion body; the request supplies
        // the rest of what ApiTool uses.
        ApiTool soap60 = new ApiTool(soapVersion.getCommonName(), req);
        return soap60.getSessionKey();
    }
}
