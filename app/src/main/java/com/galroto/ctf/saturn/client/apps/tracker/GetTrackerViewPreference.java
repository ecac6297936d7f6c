/*
 * Serves the tracker view preference for one project as a JSON string. The request body is the
 * project path, which is converted from its Mercury form, mapped to the project's tracker
 * application folder, and resolved to that folder's key with the caller's session. The preference
 * is then read from the request for that folder's guid, so each project keeps its own tracker view
 * setting.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.common.preferences.TrackerViewPreferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Tracker view preferences
 * 
 */
@WebServlet("/ctf-api/tracker/getTrackerViewPreference")
public class GetTrackerViewPreference extends JSONServlet<String, String> {

	private static final long serialVersionUID = 6201402207406953233L;
	
	@Inject
    CoreService coreService;

    public GetTrackerViewPreference() {
        super(String.class);
    }

  
    @Override
    protected String execute(final HttpServletRequest req,
            final HttpServletResponse resp, String projectPath, Session session) {

        UserSessionKey sessionKey = SessionManager
                .getUserSessionKey(req);
        // The folder path is derived from the project path alone; only the key lookup below needs
        // the session.
        FolderPath trackerAppFolderPath = TrackerApplication
                .getApplicationFolder(ProjectPath.fromMercury(projectPath));
        FolderKey appFolderKey = coreService.getFolderKey(
                trackerAppFolderPath,
                new UserSessionKey[] { sessionKey });
        TrackerViewPreferences trackerViewPreferences = TrackerViewPreferences
                .getPreferences(req, appFolderKey.getGuid());
        return trackerViewPreferences.getTrackerView();
    }
}
