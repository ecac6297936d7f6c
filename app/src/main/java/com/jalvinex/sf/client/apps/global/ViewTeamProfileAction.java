/*
 * Serves a team's profile picture to a logged-in user who may view the tracker folder of the
 * team's project. The team id is the first global-context component. The team is loaded, its
 * project path resolved, and the tracker view permission checked before anything is written. A
 * matching ETag then yields 304, a stored file is streamed through SfResponseUtil, or an HTML img
 * tag with a default picture is written. Lookup, permission and I/O failures are all rethrown as
 * SfSystemException.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action class that displays a team profile picture.
 * 
 */
public class ViewTeamProfileAction extends AbstractAction {

    /**
     * Path used in the fallback img tag when the team has no stored picture.
     */
    private static final String DEFAULT_PROFILE_PICTURE = "/sf-images/misc/no_profile.jpg";

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException {
        requireUserLoggedIn();

        String teamId = null;
        String[] urlComponents = getGlobalContext();
        // A null or empty context, or an empty first component, leaves teamId null, and it is
        // still passed to the team service.
        if (urlComponents != null && urlComponents.length > 0 && !StringUtil.isEmpty(urlComponents[0])) {
            teamId = urlComponents[0];
        }

        try {
            TeamService teamService = ServiceUtil.getTeamService();
            // The team service takes the session GUID as a string, while the core service below
            // takes the session key object.
            Team team = teamService.getTeamData(teamId, new String[] {getSessionKey().getGuid()});
            // A team is shown on its project's teams page, which needs the tracker view permission.
            ProjectPath projectPath = getCoreService().getProjectPath(new ProjectKey(team.getProjectId()),
                    new UserSessionKey[] {getSessionKey()});
            // The check follows the project lookup and comes before any output, so a denied caller
            // gets neither the picture nor the ETag.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                    TrackerApplication.getApplicationFolder(projectPath));
            if (team.getProfileFileId() != null) {
                // The raw file key is the ETag, so a cached copy stays valid until a different
                // file is stored.
                String token = team.getProfileRawFileKey();
                response.setHeader("ETag", token);
                String previousToken = request.getHeader("If-None-Match");
                if (previousToken != null && previousToken.equals(token)) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    response.setHeader("Last-Modified", request.getHeader("If-Modified-Since"));
                    PrintWriter out = response.getWriter();
                    out.flush();
                } else {
                    // Last-Modified is the current time to the whole second, and max-age=0 below
                    // forces revalidation on each view.
                    Calendar cal = Calendar.getInstance();
                    cal.set(Calendar.MILLISECOND, 0);
                    Date lastModified = cal.getTime();
                    response.setDateHeader("Last-Modified", lastModified.getTime());
                    response.setHeader("Cache-Control", "max-age=0");

                    SfResponseUtil.doFileDownload(request, response, team.getProfileMimeType(), "Profile",
                            new GuidKey(team.getProfileRawFileKey()));
                }
            } else {
                PrintWriter out = response.getWriter();
                out.write(new StringBuilder("<img src=\"").append(DEFAULT_PROFILE_PICTURE).append("\" alt=\"Profile Picture\" >").toString());
                out.flush();
            }
            // Null means the response is already written, so Struts follows no forward.
            return null;
        } catch (IOException e) {
            throw new SfSystemException("Unable to view team profile image.", e);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException("Unable to view team profile image.", e);
        } catch (PermissionDeniedException e) {
            throw new SfSystemException("Unable to view team profile image.", e);
        }
    }
}
