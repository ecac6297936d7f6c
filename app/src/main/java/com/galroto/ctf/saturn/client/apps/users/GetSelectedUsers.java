/*
 * Lists the users attached to a document review or a discussion forum, chosen by the request's
 * type string: required reviewers, optional reviewers, forum moderators or trusted forum users.
 * Review lists come from the document service by review id. Forum lists are found by joining the
 * project and folder paths into a forum path, then asking the discussion service for that forum's
 * users. Either kind is converted to SimpleUser entries sorted by full name. A null request or a
 * failed lookup marks the response Invalid; an unrecognised type leaves it Success with no users
 * set.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;

/**
 * Holds no instance state; services are fetched from ServiceUtil on each call rather than
 * injected.
 */
@Dependent
public class GetSelectedUsers implements Command<GetSelectedUsersRequest, GetSelectedUsersResponse> {

    @Override
    public GetSelectedUsersResponse execute(UserSessionKey sessionKey, UserDO userData,
            GetSelectedUsersRequest request, Session session)
    {
        GetSelectedUsersResponse response = new GetSelectedUsersResponse();

        if (request == null) {
            response.setType(GetSelectedUsersResponseType.Invalid);
            return response;
        }
        // Success unless one of the lookups below fails
        response.setType(GetSelectedUsersResponseType.Success);

        // Type names are compared ignoring case, so RequiredReviewers also matches.
        if (REQUIRED_REVIEWERS.equalsIgnoreCase(request.getType())) {
            UserList requiredReviewers = null;

            try {
                DocumentService docMan = ServiceUtil.getDocumentService();
                DocumentReviewKey key = new DocumentReviewKey(request.getReviewId());
                requiredReviewers = docMan.getRequiredReviewers(key, new UserSessionKey[] { sessionKey });
            } catch (PermissionDeniedException e) {
                response.setType(GetSelectedUsersResponseType.Invalid);
            }

            if (requiredReviewers != null) {
                response.setUsers(getUsersList(requiredReviewers));
            }
        } else if (OPTIONAL_REVIEWERS.equalsIgnoreCase(request.getType())) {
            UserList optionalReviewers = null;

            try {
                DocumentService docMan = ServiceUtil.getDocumentService();
                DocumentReviewKey key = new DocumentReviewKey(request.getReviewId());
                optionalReviewers = docMan.getOptionalReviewers(key, new UserSessionKey[] { sessionKey });
            } catch (PermissionDeniedException e) {
                response.setType(GetSelectedUsersResponseType.Invalid);
            }

            if (optionalReviewers != null) {
                response.setUsers(getUsersList(optionalReviewers));
            }
        }
        else if (MODERATORS.equalsIgnoreCase(request.getType())) {

            DiscussionService discussionService = ServiceUtil.getDiscussionService();
            // For example, project a and folder b resolve to the path a/b.
            FolderPath folderPath = getFolderPath(request.getProjectPath(), request.getFolderPath());
            // Starts as an empty array, so a caught lookup failure leaves a non-null value that
            // the length check below skips.
            UserDO[] moderatorUserDO = new UserDO[0];

            try {
                ForumDO forumDO = discussionService.getForumData(folderPath, new UserSessionKey[] {sessionKey});
                // Uses the forum's GUID. If getForumData throws, this call is never reached.
                moderatorUserDO = discussionService.getUserDataForModerators(
                        forumDO.getId().getGuid(), true, new UserSessionKey[] {sessionKey});
            } catch (NoSuchObjectException e) {
                smLogger.error("Moderators cannot be found. NoSuchObject exception " + e.getMessage());
                response.setType(GetSelectedUsersResponseType.Invalid);
            } catch (PermissionDeniedException e) {
                smLogger.error("Moderators cannot be found. PermissionDenied exception " + e.getMessage());
                response.setType(GetSelectedUsersResponseType.Invalid);
            }

            if (moderatorUserDO != null && moderatorUserDO.length > 0) {
                response.setUsers(getUsersList(moderatorUserDO));
            }
        } else if (TRUSTED_USERS.equalsIgnoreCase(request.getType())) {

            DiscussionService discussionService = ServiceUtil.getDiscussionService();
            FolderPath folderPath = getFolderPath(request.getProjectPath(), request.getFolderPath());
            UserDO[] trustedUserDO = new UserDO[0];
            try {
                ForumDO forumDO = discussionService.getForumData(folderPath, new UserSessionKey[] {sessionKey});
                trustedUserDO = discussionService.getUserDataForTrustedUsers(
                        forumDO.getId().getGuid(), true, new UserSessionKey[] {sessionKey});
            } catch (NoSuchObjectException e) {
                smLogger.error("Moderators cannot be found. NoSuchObject exception " + e.getMessage());
                response.setType(GetSelectedUsersResponseType.Invalid);
            } catch (PermissionDeniedException e) {
                smLogger.error("Moderators cannot be found. Permission exception " + e.getMessage());
                response.setType(GetSelectedUsersResponseType.Invalid);
            }

            if (trustedUserDO != null && trustedUserDO.length > 0) {
                response.setUsers(getUsersList(trustedUserDO));
            }
        }
        return response;
    }

    /**
     * Reads only id, full name, email and username from each row; status, license and admin flags
     * stay unset, unlike the UserDO overload.
     */
    private static List<SimpleUser> getUsersList(UserList<UserRow> userList) {
        List<SimpleUser> listUsers = new ArrayList<>();

        for (UserRow row : userList) {
            SimpleUser user = new SimpleUser();
            user.setUserId(row.getId().toString());
            user.setFullName(row.getFullName());
            user.setEmail(row.getEmail());
            user.setUsername(row.getUsername());
            listUsers.add(user);
        }
        // Sorted by full name, ignoring case, through the comparator below.
        Collections.sort(listUsers, new SimpleUserFullNameComparator());
        return listUsers;
    }

    /**
     * Get a List of SimpleUsers from DomainObjects
     * @param userDOs list of UserDO
     * @return list of SimpleUsers
     */
    private List<SimpleUser> getUsersList(UserDO[] userDOs) {
        List<SimpleUser> listUsers = new ArrayList<>();
        for (UserDO userDO : userDOs) {
            SimpleUser user = new SimpleUser();
            user.setFullName(userDO.getFullName());
            // Enum valueOf throws IllegalArgumentException if the status value is not a Status
            // constant name, and nothing in execute catches it.
            user.setStatus(Status.valueOf(userDO.getStatus().getValue()));
            user.setUserId(userDO.getId().toString());
            user.setUsername(userDO.getUsername());
            user.setRestrictedUser(userDO.getIsRestrictedUser());
            user.setEmail(userDO.getEmail());
            // The user's license type is expanded to a list of strings, each mapped by name to a
            // LicenseType constant. An unknown name throws IllegalArgumentException.
            List<String> stringList = LicenseUtil.getLicenseList(userDO.getLicenseType());
            List<com.galroto.ctf.common.server.types.LicenseType> licenseTypes = stringList.stream()
                    .map(s -> com.galroto.ctf.common.server.types.LicenseType.valueOf(s)).collect(Collectors.toList());
            user.setLicenseType(licenseTypes);
            user.setSiteAdmin(userDO.getIsSuperUser());
            listUsers.add(user);
        }
        Collections.sort(listUsers, new SimpleUserFullNameComparator());
        return listUsers;
    }

    /**
     * Orders by full name ignoring case, for example alice before Bob. A null full name on either
     * side throws NullPointerException.
     */
    public static class SimpleUserFullNameComparator implements Comparator<SimpleUser> {
        @Override
        public int compare(SimpleUser user1, SimpleUser user2) {
            return user1.getFullName().compareToIgnoreCase(user2.getFullName());
        }
    }

    /**
     * Builds a FolderPath from the project path and the folder path joined by a separator
     *
     * @param projectPath path of the project
     * @param folderPath  path of the folder within the project
     * @return FolderPath for the joined path
     */
    private FolderPath getFolderPath(String projectPath, String folderPath) {
        // Plain concatenation with a slash, so a null part appears as the text null.
        return FolderPath.createFolderPathFromString(projectPath + "/" + folderPath);
    }

    /**
     * Request type values accepted by execute, matched with equalsIgnoreCase.
     */
    private final static String OPTIONAL_REVIEWERS = "optionalReviewers";
    private final static String REQUIRED_REVIEWERS = "requiredReviewers";
    private static final String MODERATORS = "moderators";
    private static final String TRUSTED_USERS = "trustedUsers";

    private static final Logger smLogger = Logger.getLogger(GetSelectedUsers.class);

    /**
     * Declares GetSelectedUsersRequest as the input type this command accepts.
     */
    @Override
    public Class<GetSelectedUsersRequest> getInputClass() {
        return GetSelectedUsersRequest.class;
    }
}
