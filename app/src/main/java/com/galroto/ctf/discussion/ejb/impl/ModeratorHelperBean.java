/*
 * Manages moderator records for a discussion forum and checks whether a moderator still has the
 * right to post there. Creation, lookup and the user-data listing all rely on hasPostPermission.
 * That method finds the forum's folder and project, reads whether the forum is private, and asks
 * the access-control service for the matching post permission. A stored record is not enough by
 * itself: isModerator, and the listing when asked, also require that permission at the time of the
 * call.
 */
package com.galroto.ctf.discussion.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.model.Moderator;
import com.galroto.ctf.discussion.repo.ModeratorRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.discussion.ModeratorFields;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ForumKey;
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
public class ModeratorHelperBean extends DiscussionHelperBean {


    @EJB
    private UserService userService;
    @EJB
    private AccessControlService accessControlService;

    @Inject
    private ModeratorRepository moderatorRepo;

    @EJB
    private CoreService coreService;


    @Inject
    private Logger smLogger;

    /**
     * Creates a record only when the user may post in the forum. Without that permission the call
     * only logs and returns normally, so its outcome does not show whether a record was made.
     * Because hasPostPermission swallows its own failures, any exception caught here comes from
     * the repository and is rethrown wrapped in SfSystemException.
     */
    public void createModerator(String forumId, String userId)
            throws NoSuchObjectException {
        try {
            if (hasPostPermission(forumId, userId)) {
                moderatorRepo.create(forumId, userId);
            } else {
                smLogger.error("Error creating forum moderator , no discussion post permission " +
                        userId);
            }
        } catch (Exception e) {
            smLogger.error("Error creating forum moderator ");
            throw new SfSystemException(e);
        }
    }

    /**
     * Parameters come as userId then forumId, the reverse of the repository and permission calls.
     * A missing record surfaces as NoResultException and gives false. An existing record gives
     * true only if the user still passes hasPostPermission.
     */
    public boolean isModerator(String userId, String forumId) {
        try {
            moderatorRepo.findByForumUser(forumId, userId);
            return hasPostPermission(forumId,userId);
        } catch (NoResultException fe) {
            return false;
        }
    }

    /**
     * Returns false only when findByForum throws NoResultException. An empty collection skips the
     * loop and returns true. Flushing after each removal sends every delete to the database before
     * the next one is issued.
     */
    public boolean removeAllModerators(String forumId) {

        try {
            Collection moderators = moderatorRepo.findByForum(forumId);

            for (Object moderatorLocal: moderators) {
                moderatorRepo.remove((Moderator)moderatorLocal);
                moderatorRepo.getEntityManager().flush();
            }
        } catch (NoResultException fe) {
            smLogger.error("Error while removing forum moderators ");
            return false;
        }

        return true;
    }

    /**
     * Selects the user ids of the moderator rows whose forum id equals forumId, then turns each
     * kept id into user data. When ignorePostPermission is true, only ids passing
     * hasPostPermission are kept; when it is false, every id is kept. If there are no rows, or
     * none survive, the method returns null rather than an empty array. Example: three moderators
     * with the flag true, one of them refused, give a two-element array in the order the query
     * returned them.
     */
    @SuppressWarnings("unchecked")
    public UserDO[] getUserDataForModerators(String forumId, boolean ignorePostPermission)
            throws NoSuchObjectException {

        Query query = new Query();
        ModeratorFields modFields = new ModeratorFields();

        FieldElement moderatorId = query.addMember(modFields.userId(), "userId");
        FieldElement modforumId = query.addMember(modFields.forumId(), "forumId");

        query.addSelect(moderatorId);
        query.addWhere(new EqualityClause(modforumId, EqualityClause.EQUALS, forumId));

        List modList = query.selectSingle(null);
        String userId = null;

        if (modList.size() > 0) {
            List validModList = new ArrayList();
            for (int i = 0; i < modList.size(); i++) {
                // Each selected element holds only the userId column, so it is cast directly to a
                // String.
                userId = (String) modList.get(i);
                if (ignorePostPermission && hasPostPermission(forumId, userId)) {
                    validModList.add(userId);
                } else if (!ignorePostPermission) {
                    validModList.add(userId);
                }
            }
            if (validModList.size() > 0) {
                UserDO[] userDOs = new UserDO[validModList.size()];
                for (int i = 0; i < validModList.size(); i++) {
                    userId = (String) validModList.get(i);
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
     * Private forums are checked against CREATE_PRIVATE_POST and other forums against CREATE_POST,
     * both on the forum's folder path within its project. Any exception in these lookups, casts
     * included, is swallowed and yields false, so a failed lookup looks the same as a refused
     * permission.
     */
    private boolean hasPostPermission(String forumId, String userId) {
        boolean hasPermission = false;
        try {
            Folder folder = (Folder) coreService.getFolderHandle(new ForumKey(forumId));
            ForumDO forumData = getForumData(coreService.getFolderPath(folder));
            Project project = (Project) coreService.getProjectLocal(folder);
            if (forumData.getPrivateForum()) {
                hasPermission = accessControlService.
                        hasGeneralPermission(userService.getUsername(userId,
                                new UserSessionKey[0]), coreService.
                                        getProjectPath(project),
                                TopicType.CATEGORY_CREATE.CREATE_PRIVATE_POST, coreService.
                                        getFolderPath(folder),
                                new UserSessionKey[0]);
            } else {
                hasPermission = accessControlService.
                        hasGeneralPermission(userService.getUsername(userId,
                                new UserSessionKey[0]), coreService.
                                        getProjectPath(project),
                                TopicType.CATEGORY_CREATE.CREATE_POST, coreService.
                                        getFolderPath(folder),
                                new UserSessionKey[0]);
            }
        } catch (Exception e) {
            // any failure is treated as no permission
        }

        return hasPermission;
    }
}
