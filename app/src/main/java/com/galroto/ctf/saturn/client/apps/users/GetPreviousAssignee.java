/*
 * Gathers the assignee choices for an artifact in a tracker folder: the user it was assigned to
 * before its latest assignment change, the calling user, and the placeholder nobody user. The
 * folder id becomes a tracker key and is resolved to a folder path, whose project path drives the
 * edit-permission checks. Each real user is included only if allowed to edit. Failures are logged
 * at debug level, and the response is returned with whatever was filled so far.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.auditing.IAuditChange;
import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetPreviousAssignee implements Command<GetPreviousAssigneeRequest, GetPreviousAssigneeResponse> {

    @Override
    public Class<GetPreviousAssigneeRequest> getInputClass() {
        return GetPreviousAssigneeRequest.class;
    }

    @Override
    public GetPreviousAssigneeResponse execute(UserSessionKey sessionKey, UserDO currentUser,
            GetPreviousAssigneeRequest request, Session session) {
        GetPreviousAssigneeResponse response = new GetPreviousAssigneeResponse();
        TrackerKey trackerKey = new TrackerKey(request.getFolderId());
        try {
            // Throws NoSuchObjectException for an unknown folder. That skips every field below and
            // returns an empty response.
            FolderPath folderPath = coreService.getFolderPath(trackerKey, sessionKey);
            if(!StringUtil.isEmpty(request.getArtifactId())) {
                // Looks at the most recent change to the assignedTo field; its old value is the
                // username held before that change.
                IAuditChange auditChange = auditingService.getLatestAuditChangeForObject(request.getArtifactId(),
                        "assignedTo", sessionKey);
                if (auditChange != null && !StringUtil.isEmpty(auditChange.getOldValue())) {
                    // This inner catch keeps an unresolvable old username from also skipping the
                    // current and nobody users below.
                    try {
                    String userName = auditChange.getOldValue();

                    // Checked against the artifact itself, while the current user's check below
                    // uses the folder path.
                    boolean hasEditPermission = accessControlService.hasPermission(userName,
                            folderPath.getProjectPath(), ArtifactType.CATEGORY_EDIT.EDIT, new ArtifactKey(request.getArtifactId()), sessionKey);

                    if (hasEditPermission) {
                        // The user is looked up again by the same old value to get the id, full
                        // name and email.
                        UserDO previuosAssignee = userService.getUserData(auditChange.getOldValue(), sessionKey);
                        response.setPreviousAssignee(getUserData(previuosAssignee.getId().getGuid(),
                                previuosAssignee.getFullName(), previuosAssignee.getUsername(), previuosAssignee.getEmail(),
                                hasEditPermission));
                    }
                    } catch (InvalidUsernameException e) {
                        smLogger.debug("Previous assignee of the artifact could not be resolved : " + request.getArtifactId(), e);
                    }
                }
            }

            // If this check fails, the current user field stays null.
            boolean hasEditPermission = accessControlService.hasPermission(currentUser.getUsername(), folderPath.getProjectPath(),
                    ArtifactType.CATEGORY_EDIT.EDIT, folderPath, sessionKey);
            if (hasEditPermission) {
                User currentUserUsable = getUserData(currentUser.getId().getGuid(), currentUser.getFullName(),
                        currentUser.getUsername(), currentUser.getEmail(), hasEditPermission);
                response.setCurrentUser(currentUserUsable);
            }
            UserDO nobodyUserData = userService.getNobodyUserData(sessionKey);
            // Unlike the other two entries, this uses the id's toString rather than its GUID, a
            // fixed None display name, no email, and a permission flag that is always true.
            User nobodyUser = getUserData(nobodyUserData.getId().toString(), "None",
                    nobodyUserData.getUsername(), null, true);
            response.setNobodyUser(nobodyUser);
        } catch (InvalidUsernameException e) {
            smLogger.debug("Error while fetching previous Assignee of the artifact : " + request.getArtifactId(), e);
        } catch (NoSuchObjectException e) {
            smLogger.debug("Exception on fetching previous Assignee of the artifact : " + request.getArtifactId(), e);
        }
        return response;
    }

    /**
     * Copies five values into a new User without any lookups or checks.
     */
    private User getUserData(String id, String fullName, String userName, String email, boolean hasPermission) {
        User user = new User();
        user.setId(id);
        user.setName(fullName);
        user.setUserName(userName);
        user.setEmail(email);
        user.setHasPermission(hasPermission);
        return user;
    }

    private static Logger smLogger = Logger.getLogger(GetPreviousAssignee.class);

    @Inject
    CoreService coreService;

    @Inject
    AuditingService auditingService;

    @Inject
    AccessControlService accessControlService;

    @Inject
    UserService userService;

}
