/*
 * Turns a POST into an UpdateLinkedApplication call: the session key and user come from
 * SessionManager, the request body is built by the inherited prepareRequest, and the command's
 * response is serialized onto the response writer. Any exception along that path is logged and, if
 * nothing has been sent yet, reported as HTTP 500.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.JSONMapper;
import com.galroto.ctf.saturn.client.apps.common.SessionImpl;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.inject.Inject;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Handles POSTs to this path. It builds the request with prepareRequest, runs
 * UpdateLinkedApplication and writes the result as JSON.
 */
@WebServlet("/linkedApplication/updateLinkedApplication")
public class UpdateLinkedApplicationServlet extends AbstractLinkedApplicationServlet {

	private static final long serialVersionUID = 7649529564639007888L;
	@Inject
    private UpdateLinkedApplication updateLinkedApplication;

    @Inject
    private Logger logger;

    public void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException, IOException {
        try {
            // Session lookups run inside the try, so their failures also end as a 500.
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            UserDO currentUserData = SessionManager.getUserData(request);
            LinkedApplicationRequest inputData = prepareRequest(request);
            JSONMapper mJSONMapper = new JSONMapper();
            // SessionImpl wraps this request and response so the command can reach them itself.
            LinkedApplicationResponse commandResponse = updateLinkedApplication.execute(sessionKey,
                    currentUserData, inputData, new SessionImpl(request, response));
            mJSONMapper.write(response.getWriter(), commandResponse);
        } catch (Exception ex) {
            logger.error("Exception occurred in create linked application page "
                    + ex.getMessage(), ex);
            // Once the response is committed, sendError throws IllegalStateException, so a failure
            // after JSON output began is only logged.
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }
    }

}
