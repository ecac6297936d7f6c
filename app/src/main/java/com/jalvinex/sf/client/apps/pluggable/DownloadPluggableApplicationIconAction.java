/*
 * Serves the icon of a pluggable application, named by the last segment of the request URI. That
 * segment is either a plug id, starting with "plug", or a link id, and the other id is looked up
 * through the pluggable service; a plug id is resolved to its link in the root project. The stored
 * icon is streamed back, or the browser is redirected to a default image when none is stored. Both
 * paths return null because the response is written directly.
 */
package com.jalvinex.sf.client.apps.pluggable;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.LinkPluggableComponentFolderKey;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Downloads the icon linked to a particular integrated
 * plugin
 * 
 */
public class DownloadPluggableApplicationIconAction extends AbstractAction {

    private static final String DEFAULT_ICON = "/sf-images/project/project-integrated-applications.png";
    private static final String PLUGCOMPONENT_TYPE = "plug";

    public ActionForward protectedExecute(ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws NoSuchObjectException, IOException {

        PluggableService pluggableComponent = ServiceUtil.getPluggableService();

        // the last path segment is either a link id or a plug id
        String requestURI = request.getRequestURI();
        // For a URI ending in "/plug42" this yields "plug42". A URI with no slash gives
        // lastIndexOf -1, so the whole URI is used.
        String linkId = requestURI.substring(requestURI.lastIndexOf("/") + 1);
        String plugId = linkId;
        String baseProjKey = getCoreService().getProjectKey(
        	ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey [] {getSessionKey()}).getGuid();
        // Anything not starting with "plug" is treated as a link id and mapped to its plug id.
        // Otherwise the plug id is mapped to its link in the root project.
        if (!linkId.startsWith(PLUGCOMPONENT_TYPE)) {
          plugId = pluggableComponent.getPlugIdByLinkId(linkId,
            new UserSessionKey[] {getSessionKey()});
        } else {
          linkId = pluggableComponent.getLinkIdByProjectAndPlugId(baseProjKey, plugId,
                  new UserSessionKey[] {getSessionKey()});
        }
        PluggableComponentKey pluggableComponentKey = new PluggableComponentKey(plugId);
        StoredFileDO iconData = pluggableComponent.getPluggableApplicationIconData(pluggableComponentKey,
            new UserSessionKey[] {getSessionKey()});
        // Set before either response path, so the link folder key is on the request for the
        // download and the redirect alike.
        request.setAttribute("folderKey", new LinkPluggableComponentFolderKey(linkId));

        // A component with no stored icon data gets a redirect to the built-in default image
        // instead of a file download.
        if( iconData == null ) {
          //send the default icon
          response.sendRedirect(DEFAULT_ICON);
          return null;
        }

        SfResponseUtil.doFileDownload(request, response, iconData.getMimeType(), iconData.getFileName(),
                iconData.getRawFileId(), false);
        return null;
    }
}
