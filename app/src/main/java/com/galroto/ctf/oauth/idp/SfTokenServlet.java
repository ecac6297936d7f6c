package com.galroto.ctf.oauth.idp;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/auth/token/*")
public class SfTokenServlet extends HttpServlet {
    private static final long serialVersionUID = -2581690490759674016L;

    @Override
    protected void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        process(request,response);
    }

    @Override
    protected void doPost(final HttpServletRequest req, final HttpServletResponse resp) throws ServletException,
            IOException {
        process(req,resp);
    }

    /**
     * Forwards /auth/token/* requests to the matching token endpoint of the /oauth context
     * @param request
     * @param response
     * @throws ServletException
     * @throws IOException
     */
    private void process(HttpServletRequest request, final HttpServletResponse response) throws ServletException,
            IOException {
        // Path info is the part after /auth/token. /dump and /keyset go to the endpoints of the
        // same name in /oauth. Anything else goes to /auth/token itself, including a bare
        // /auth/token request, whose path info is null. The forward keeps the same request and
        // response objects, so method and parameters reach the target as received.
        String requestPath = request.getPathInfo();
        ServletContext oauthContext = getServletContext().getContext("/oauth");
        RequestDispatcher dispatcher=null;
        if("/dump".equals(requestPath)) {
             dispatcher=oauthContext.getRequestDispatcher("/auth/token/dump");
        }
        else if ("/keyset".equals(requestPath)) {
            dispatcher=oauthContext.getRequestDispatcher("/auth/token/keyset");
        }
        else {
            dispatcher = oauthContext.getRequestDispatcher("/auth/token");
        }
        dispatcher.forward(request, response);
    }
}
