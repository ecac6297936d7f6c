// A plain stand-in for the code browser, a separate web application under /ctf that this program does not hold.
package com.galroto.ctf.codebrowser;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Answers /ctf/code/&lt;project&gt;/repositories, where the project's Source Code button ends
 * (ListRepositoriesAction), with the program's own repository list, and /ctf/workspace, where My Page
 * (MyPageAction) and the single sign-on callbacks end, with the program's home page, its query
 * (the _message keys) carried on, and /ctf/documents/list/&lt;folder path&gt;, where a document folder's
 * permalink and the document pages end (GoAction, AbstractAction's DOCUMENTS_LIST_PATH), with the program's own
 * documents list; every other address of the browser stays unanswered (404).
 */
public class CodeBrowserStandIn extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
        String path = request.getServletPath();
        if (path.matches("/code/[^/]+/repositories")) {
            response.sendRedirect("/sf/scm/do/listRepositories" + path.substring(5, path.lastIndexOf('/')) + "/scm?legacy=true");
        } else if (path.startsWith("/documents/list/")) {
            response.sendRedirect("/sf/docman/do/listDocuments/" + path.substring("/documents/list/".length()));
        } else if (path.equals("/workspace")) {
            String query = request.getQueryString();
            response.sendRedirect("/sf/sfmain/do/home" + (query == null ? "" : "?" + query));
        } else {
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
