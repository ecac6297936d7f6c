/*
 * Answers JSON API calls of the form /api/go/ followed by a resource path, storing a JSON string
 * in the json request attribute and forwarding to the json mapping. protectedExecute splits the
 * path after the /api/ prefix into a queue of segments and takes the first segment as the command.
 * For go, it passes the remaining segments to ApiResourceFactory, whose resource supplies both the
 * JSON and the path that setRequestPath records on the request. A caller who is not logged in, an
 * unknown command or a missing object leaves the response as an empty JSON array, while an empty
 * path throws NoSuchObjectException instead.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.client.apps.sfmain.api.ApiResource;
import com.jalvinex.sf.client.apps.sfmain.api.ApiResourceFactory;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Arrays;
import java.util.LinkedList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class to process JSON API calls.
 */
public class ApiAction extends AbstractAction {
    private static final String CMD_TYPE_GO = "go";

    /**
     * {@inheritDoc}
     */
    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {
        String                callResponse = "[]";
        if ( isLoggedIn() ) {
            String            pathInfo     = request.getPathInfo();

            //---- Trim the "/api/" from the beginning of the pathInfo.
            pathInfo = pathInfo.substring( 5 );

            // For example, a pathInfo of /api/ leaves an empty string here, which is treated as an
            // error rather than an empty result.
            if ( pathInfo.length() == 0 ) {
                throw new NoSuchObjectException( "No path passed to Api action." );
            }

            //---- Remove any trailing "/".
            if ( pathInfo.endsWith( "/" ) ) {
                pathInfo = pathInfo.substring( 0, pathInfo.length() - 1 );
            }

            //---- Parse out the command "queue".
            LinkedList< String >  cmdQueu      = new LinkedList<>( Arrays.asList( pathInfo.split( "/" ) ) );

            //---- Process the command queue.
            if ( !cmdQueu.isEmpty() ) {
                // Example: /api/go/projects/p1/ becomes go/projects/p1, so poll returns go and the
                // factory receives the queue [projects, p1].
                String            cmdType      = cmdQueu.poll();

                //---- Currently the only command supported is: "go".
                //---- If the command type is "go" look up the requested Api object and get its JSON.
                if ( CMD_TYPE_GO.equals( cmdType ) ) {
                    try {
                        ApiResource   apiResource = ApiResourceFactory.getApiResource( request, getSessionKey(),
                                                                                       cmdQueu );
                        callResponse = apiResource.toJSON();

                        // Runs only after toJSON succeeds, so a request path is recorded only for
                        // resources that produced JSON.
                        setRequestPath( request, apiResource.getPath() );
                    }

                    //---- If there is no such object, keep the "[]" callResponse.
                    catch ( NoSuchObjectException nsoe ) { }
                }
            }
        }

        request.setAttribute( "json", callResponse );
        return findForward( actionMapping, "json" );
    }

    private void setRequestPath( HttpServletRequest request, Path path ) {
        // Checks the three path kinds in turn; any other Path type leaves the request unchanged.
        if ( path instanceof ItemPath ) {
            RequestProcessor.setItemPath( request, (ItemPath) path );
        }
        else if ( path instanceof FolderPath ) {
            RequestProcessor.setFolderPath( request, (FolderPath) path );
        }
        else if ( path instanceof ProjectPath ) {
            RequestProcessor.setProjectPath( request, (ProjectPath) path );
        }
    }

}
