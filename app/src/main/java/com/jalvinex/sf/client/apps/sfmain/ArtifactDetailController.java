/*
 * Loads the data for an artifact detail tile, putting the tracker folder, the artifact and its
 * creator's full name into the request attributes trackerData, artifactDO and createdByFullName.
 * The edit permission map is filled first on every call. When an earlier action has marked the
 * request with fromViewAction, loading stops there. Missing objects and unknown creator usernames
 * are rethrown wrapped in SfSystemException.
 */
package com.jalvinex.sf.client.apps.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

/**
 * Controller for an artifact detail page.
 */
public class ArtifactDetailController implements Controller {
    public void perform(ComponentContext tileContext, HttpServletRequest request,
            HttpServletResponse response, ServletContext servletContext)
            throws ServletException, IOException {
        // Placed before the early return, so the permission map is present even when the view
        // action supplied the rest of the data.
        AccessControl.populatePermissionMap(request, ArtifactType.CATEGORY_EDIT.EDIT);

        // Compares against the string "true"; an attribute holding Boolean.TRUE would not match,
        // and loading would continue.
        if ("true".equals(request.getAttribute("fromViewAction"))) {
            return;
        }

        UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
        TrackerKey trackerKey = (TrackerKey) RequestUtil.getFolderKey (SfActionServlet.getRequest ()); // request = request for parent folder (tracker) view
        ArtifactKey artifactKey = (ArtifactKey) RequestUtil.getItemKey(request);

        TrackerService tracker = ServiceUtil.getTrackerService();
        ArtifactDO artifactDO = null;
        FolderDO trackerDO = null;
        try {
        	trackerDO = getCoreService().getFolderData(trackerKey, new UserSessionKey[] {sessionKey});
        	// trackerData is set before the artifact lookup, so it remains on the request if the
        	// later calls throw.
        	request.setAttribute("trackerData", trackerDO);
        	
            artifactDO = tracker.getArtifactData(artifactKey, new UserSessionKey[] {sessionKey});
            request.setAttribute("artifactDO", artifactDO);
            
            // The creator key is resolved to a full user record, but only the full name is exposed
            // to the page.
            UserDO createdBy = ServiceUtil.getUserService().getUserData(artifactDO.getCreatedBy(), new UserSessionKey[] {sessionKey});
            request.setAttribute("createdByFullName", createdBy.getFullName());
        } catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} catch (InvalidUsernameException e) {
			throw new SfSystemException(e);
		}
    }
    
    private CoreService getCoreService() {
    	return ServiceUtil.getCoreService();
    }
}
