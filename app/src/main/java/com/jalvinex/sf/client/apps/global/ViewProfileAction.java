/*
 * Serves the profile picture of the user named by the request to a logged-in caller. It loads the
 * user's detailed data through the user service with the session GUID. It then answers a matching
 * conditional request with 304, streams the stored image through SfResponseUtil, or writes an HTML
 * img tag that points at a default picture. The response is written directly, so no Struts forward
 * is returned.
 */
package com.jalvinex.sf.client.apps.global;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SfResponseUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.types.GuidKey;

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
 * Action class that displays a user profile picture.
 * 
 */
public class ViewProfileAction extends AbstractAction {

    /**
     * Site-relative path placed in the img tag that is written when the user has no stored profile
     * file.
     */
    private static final String DEFAULT_PROFILE_PICTURE = "/sf-images/misc/no_profile.jpg";


    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) throws RBACPermissionDeniedException,
            InvalidUsernameException {
        requireUserLoggedIn();
        String username = getViewedUsername(request);

        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        User user = userService.getUserDetailedData(username, new String[] { getSessionKey().getGuid() });

        try {
            // A null profile file id means no picture is stored, which selects the default-image
            // branch below.
            if (user.getProfileFileId() != null) {
                // The raw file key doubles as the ETag, so the tag changes only when a different
                // file is stored; it is set on both the 304 and the full response.
                String token = user.getProfileRawFileKey();
                response.setHeader("ETag", token);
                String previousToken = request.getHeader("If-None-Match");
                // Only an exact string match counts, so a quoted value or a list of tags from the
                // client is treated as a miss and the full image is sent.
                if (previousToken != null && previousToken.equals(token)) {
                    response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
                    response.setHeader("Last-Modified", request.getHeader("If-Modified-Since"));
                    PrintWriter out = response.getWriter();
                    out.flush();
                } else {
                    Calendar cal = Calendar.getInstance();
                    // Milliseconds are cleared because HTTP dates carry whole seconds; the
                    // timestamp is the current time, not the time the file was stored.
                    cal.set(Calendar.MILLISECOND, 0);
                    Date lastModified = cal.getTime();
                    response.setDateHeader("Last-Modified", lastModified.getTime());
                    // max-age=0 makes the client revalidate every time, so the ETag check above
                    // runs on every view.
                    response.setHeader("Cache-Control", "max-age=0");

                    SfResponseUtil.doFileDownload(request, response, user.getProfileMimeType(), "Profile",
                            new GuidKey(user.getProfileRawFileKey()));
                }
            } else {
                PrintWriter out = response.getWriter();
                out.write(new StringBuilder("<img src=\"").append(DEFAULT_PROFILE_PICTURE).append("\" alt=\"Profile Picture\" >").toString());
                out.flush();
            }
            // Null tells Struts the response is already complete, so no forward is followed.
            return null;
        } catch (IOException e) {
            throw new SfSystemException("Unable to view user profile image.", e);
        }
    }
}
