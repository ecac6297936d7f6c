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
 * Handles a POST by building the request, running the create command with the caller's session key
 * and user data, and writing the command response to the servlet writer as JSON.
 */
@WebServlet("/linkedApplication/createLinkedApplication")
public class CreateLinkedApplicationServlet extends AbstractLinkedApplicationServlet {

    private static final long serialVersionUID = -8991180717289188471L;
    @Inject
    private CreateLinkedApplication createLinkedApplication;

    @Inject
    private Logger logger;

    /**
     * This method handles doPost request for CreateLinkedApplicationServlet
     * 
     * @param request
     *            servlet request
     * @param response
     *            servlet response
     * @throws ServletException
     *             for servlet security exceptions
     * @throws IOException
     *             for IO exception
     */
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {

        // Any exception is logged and answered with an internal server error status when the response
        // is not yet committed; no ServletException propagates.
        try {

            LinkedApplicationRequest inputData = prepareRequest(request);
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(request);
            UserDO currentUserData = SessionManager.getUserData(request);

            // The command gets a fresh SessionImpl around this request and response.
            LinkedApplicationResponse commandResponse = createLinkedApplication.execute(sessionKey, currentUserData,
                    inputData, new SessionImpl(request, response));

            JSONMapper mJSONMapper = new JSONMapper();
            mJSONMapper.write(response.getWriter(), commandResponse);

        } catch (Exception ex) {
            logger.error("Exception occurred in create linked application page " + ex.getMessage(), ex);
            if (!response.isCommitted()) {
                response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }
        }

    }

}
