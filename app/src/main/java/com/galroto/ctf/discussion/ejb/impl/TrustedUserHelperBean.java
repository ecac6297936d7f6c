/*
 * Keeps the set of trusted users for a discussion forum and decides whether each one may post.
 * Creation, lookup and the user-data listing all depend on hasPostPermission. That method first
 * asks the access-control service for the forum's post permission. If refused, it can fall back to
 * the forum's email-posting setting through checkEmailPostingForTrustedUser. The nobody user is
 * never added, and a user already reported as trusted is not added again.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.model.TrustedUser;
import com.galroto.ctf.discussion.repo.TrustedUserRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.discussion.TrustedUserFields;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

@Dependent
public class TrustedUserHelperBean extends DiscussionHelperBean {

    @Inject
    private Logger smLogger;

    @Inject
    TrustedUserRepository trustedUserRepo;
    @EJB
    private UserService userService;
    @EJB
    private AccessControlService accessControlService;

    @EJB
    private CoreService coreService;

    /**
     * Returns at once when isTrustedUser already reports the user as trusted. Otherwise a record
     * is created only for a user who is not the nobody user and who passes hasPostPermission;
     * failing either test only logs. Exceptions from the nobody-user lookup or the repository are
     * logged and rethrown wrapped in SfSystemException.
     */
    public void createTrustedUser(String forumId, String userId)
            throws NoSuchObjectException {
        if (isTrustedUser(userId, forumId)) {
            return;
        }

        try {
            // Check Nobody user id and then add the trusted user to the database
            com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().
                    getNewUserService();
            // userService here is the local common user service from NewServiceLookupUtil, not the
            // injected field, which it hides until the try block ends. Comparing its nobody user's
            // id with userId keeps that account out of the trusted list.
            User nobodyUser = userService.getNobodyUserData();
            if (!nobodyUser.getId().equals(userId) && hasPostPermission(forumId, userId)) {
                trustedUserRepo.create(forumId, userId);
            } else {
                smLogger.error("Error creating forum trusted user , no discussion post permission " +
                        userId);
            }
        } catch (Exception e) {
            smLogger.error("Error creating forum trusted user ");
            throw new SfSystemException(e);
        }
    }

    /**
     * A missing record surfaces as NoResultException and gives false. So does a record whose user
     * no longer passes hasPostPermission, which means createTrustedUser will go on to try to
     * create one for that user.
     */
    public boolean isTrustedUser(String userId, String forumId) {
        try {
            trustedUserRepo.findByForumUser(forumId, userId);
            return hasPostPermission(forumId, userId);
        } catch (NoResultException fe) {
            return false;
        }
    }

    /**
     * Removes the forum's records without flushing between removals. Returns false only when
     * findByForum throws NoResultException, and true otherwise, including when the forum has none.
     */
    public boolean removeAllTrustedUsers(String forumId) {

        try {
            Collection trustedUsers = trustedUserRepo.findByForum(forumId);

            for (Object trustedUserLocal : trustedUsers) {
                trustedUserRepo.remove((TrustedUser) trustedUserLocal);
            }

        } catch (NoResultException fe) {
            smLogger.error("Error while removing forum trusted users ");
            return false;
        }

        return true;
    }

    /**
     * Selects the trusted user ids for forumId. When ignorePostPermission is false it keeps all of
     * them; when true it keeps only those passing hasPostPermission. It returns null instead of an
     * empty array when nothing remains. Because hasPostPermission here includes the email-posting
     * fallback, the filtered result can hold users whom the forum's access permission alone
     * refuses.
     */
    @SuppressWarnings("unchecked")
    public UserDO[] getUserDataForTrustedUsers(String forumId, boolean ignorePostPermission)
            throws NoSuchObjectException {

        Query query = new Query();
        TrustedUserFields modFields = new TrustedUserFields();

        FieldElement trustedUserId = query.addMember(modFields.userId(), "userId");
        FieldElement modforumId = query.addMember(modFields.forumId(), "forumId");

        query.addSelect(trustedUserId);
        query.addWhere(new EqualityClause(modforumId, EqualityClause.EQUALS, forumId));

        List trustedUserList = query.selectSingle(null);
        String userId = null;

        if (trustedUserList.size() > 0) {
            List validTrustedUserList = new ArrayList();
            for (int i = 0; i < trustedUserList.size(); i++) {
                userId = (String) trustedUserList.get(i);
                if (ignorePostPermission && hasPostPermission(forumId, userId)) {
                    validTrustedUserList.add(userId);
                } else if (!ignorePostPermission) {
                    validTrustedUserList.add(userId);
                }
            }

            if (validTrustedUserList.size() > 0) {
                UserDO[] userDOs = new UserDO[validTrustedUserList.size()];
                for (int i = 0; i < validTrustedUserList.size(); i++) {
                    userId = (String) validTrustedUserList.get(i);
                    userDOs[i] =
                            userService.getUserDataByUserKey(new UserKey(userId), false, false,
                                    new UserSessionKey[0]);
                }
                return userDOs;
            }
        }

        return null;

    }

    /**
     * Resolves the forum folder and its path, the forum data, the user's name and cached user
     * object, and the project path before deciding. Any exception in these steps is swallowed and
     * yields false.
     */
    private boolean hasPostPermission(String forumId, String userId) {
        boolean hasPermission = false;
        try {
            Folder folder = (Folder) coreService.getFolderHandle(new ForumKey(forumId));
            FolderPath folderPath = coreService.getFolderPath(folder);
            ForumDO forumData = getForumData(folderPath);
            // Use username, instead of userId to get User object
            String username = userService.getUsername(userId, new UserSessionKey[0]);
            // Only the restricted flag of this cached user object is used below.
            User userTrust = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
            Project project = (Project) coreService.getProjectLocal(folder);
            ProjectPath projectPath = coreService.getProjectPath(project);
            // boolean to indicate whether the user is restricted
            boolean isUserRestricted = userTrust.isRestrictedUser();
            // On a private forum, a restricted user refused CREATE_PRIVATE_POST stays refused. The
            // email-posting fallback runs only for unrestricted users.
            if (forumData.getPrivateForum()) {

                hasPermission = accessControlService.
                        hasGeneralPermission(username,
                                projectPath,
                                TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST, folderPath,
                                new UserSessionKey[0]);
                // For an unrestricted user a refused permission is not final. The email-posting
                // setting can still grant trust.
                if (!hasPermission && !isUserRestricted) {
                    // Considering User Posting from email right as fallback default
                    hasPermission = checkEmailPostingForTrustedUser(username, projectPath,
                            isUserRestricted, forumData);
                }
            } else {
                hasPermission = accessControlService.
                        hasGeneralPermission(username,
                                projectPath,
                                TopicType.CATEGORY_CREATE.CREATE_POST, folderPath,
                                new UserSessionKey[0]);
                // On a public forum, the fallback runs after any refusal, whether or not the user
                // is restricted. With a permissive email-posting setting, even a restricted user
                // can therefore be granted permission.
                if (!hasPermission) {
                    hasPermission = checkEmailPostingForTrustedUser(username, projectPath,
                            isUserRestricted, forumData);
                }
            }
        } catch (Exception e) {
            // any failure is treated as no permission
        }

        return hasPermission;
    }

    // Handle trusted users posting rights using the new model.
    // Considering User Posting from email right as fallback default
    private boolean checkEmailPostingForTrustedUser(String username,
                                                    ProjectPath projectPath,
                                                    boolean isUserRestricted,
                                                    ForumDO forumData) {
        // Grants permission only when the value from ForumPermissionSettingUtil, given the project
        // path and the forum's own email-posting setting, equals LOGGED_IN_USERS, KNOWN_EMAILS or
        // ALL_USERS. Any other value, null included, fails all three equals checks and leaves
        // false. Example: if the call yields ALL_USERS the third branch sets true; if it yields a
        // value outside those three constants the method returns false.
        boolean hasPostPermission = false;
        Integer emailPosting =
                ForumPermissionSettingUtil.getMostRestrictiveForumEmailPosting(projectPath,
                        forumData.getEmailPosting());
        coreService.getProjectKey(projectPath, new UserSessionKey[0]);
        if (DiscussionConstants.LOGGED_IN_USERS.equals(emailPosting)) {
            // trust any known user
            hasPostPermission = true;
        } else if (DiscussionConstants.KNOWN_EMAILS.equals(emailPosting)) {
            // trust any one whose email address known to application
            hasPostPermission = true;
        } else if (DiscussionConstants.ALL_USERS.equals(emailPosting)) {
            // trust even unknown users
            hasPostPermission = true;
        }
        return hasPostPermission;
    }

}
