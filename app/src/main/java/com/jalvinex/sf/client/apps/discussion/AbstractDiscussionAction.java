package com.jalvinex.sf.client.apps.discussion;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.SfActionMapping;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.types.DiscussionAppFolderType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

/**
 * Abstract class which can be extended by other discussion actions to inherit
 * the permission checking functionality of this class. This class is also used
 * to define any method common to other discussion actions.
 */
abstract public class AbstractDiscussionAction extends AbstractAction
{
    private static final String DISCUSSION_FOLDER = "discussion.";

    /**
     * Logger object to log information to the logger
     */
    private static final Logger smLogger = Logger
            .getLogger(AbstractDiscussionAction.class);
    
    /**
     * This method is used to provide permission checking functionality to
     * Discussion Actions . This method overrides the checkPermission method of
     * AbstractActions. Whenever permission checking needs to be done, for
     * Discussion actions one needs to call this method rather than
     * AbstractAction's checkPermission.
     * 
     * @param request
     *            servlet request
     * @param sfActionMapping
     *            SfActionMapping which is passed corresponding to an action
     * @param permissionObjectType
     *            objecttype corresponding to which permission is checked
     */
    @Override
    protected void checkPermission(HttpServletRequest request, 
            SfActionMapping sfActionMapping,
            ObjectType permissionObjectType)
            throws RBACPermissionDeniedException {
        try {
            checkDiscussionPermission(request, sfActionMapping, 
                    permissionObjectType);
        } catch (PermissionDeniedException e) {
            // Callers of this override only ever see RBACPermissionDeniedException, so a
            // PermissionDeniedException from reading the forum data is logged and turned into a
            // plain permission denial.
            smLogger.error("Permission denied Exception");
            throw new RBACPermissionDeniedException();
        }       
    }

    /**
     * Checks the permissions mapped to an action against the forum the
     * request refers to.
     * 
     * @param request servlet request
     * @param sfActionMapping mapping holding the permission names of the action
     * @param permissionObjectType objecttype used to look up the operations
     * @throws RBACPermissionDeniedException if the user lacks the permission
     * @throws PermissionDeniedException if the forum data cannot be read
     */
    static void checkDiscussionPermission(HttpServletRequest request,            
            SfActionMapping sfActionMapping,
            ObjectType permissionObjectType) 
        throws RBACPermissionDeniedException, PermissionDeniedException {
        
        // checking the permissions for other 
        // actions in the discussion application
        // these permissions are checked at the forum level 
        DiscussionService discussion = ServiceUtil
                .getDiscussionService();

        // Forum data is read at forum level. When the request path points at a topic, the lookup
        // below has to use the topic's parent folder.
        FolderPath folderPath = RequestUtil.getFolderPath(request);
        FolderKey folderKey = getCoreService().getFolderKey(folderPath,
                new UserSessionKey[] { getSessionKey() });
        if (folderKey instanceof TopicKey) {
            folderPath = folderPath.getParentFolderPath();
        }
        ForumDO forumDO = discussion.
                getForumData(
                        folderPath, 
                        new UserSessionKey[] { getSessionKey() }
                        );
        // Counts the position of each permission name in the mapping. For a private forum only the
        // second name (index 1) is checked, and for a public forum only the first (index 0). Names
        // after the second are never checked.
        int indexChk = 0;
        // for each action the getPermissionNames 
        // will give us the set of permission names and using the permission 
        // name we get the corresponding operation from the permissionObjectType
        // for any action we can have more than one permission name mapped to it
        for (Iterator listIterator = sfActionMapping.getPermissionNames();
                listIterator.hasNext();) {
            // Permission names in the action mapping must be Strings, or this cast fails.
            String permissionName = (String) listIterator.next();
            Operation operation = permissionObjectType.findOperationByName(
                    permissionName);
                // only one permission per action is checked: the second one
                // for private forums, the first one for public forums
                if (forumDO.getPrivateForum() && indexChk == 1 ) {
                    // for create.createPrivateTopic and
                    // create.createPrivatePost the check is on the forum
                    // web posting instead of the permission
                    if ("create.createPrivateTopic".equals(permissionName) || 
                        "create.createPrivatePost".equals(permissionName)) {
                        
                        // Private posting actions are governed by the forum's web posting setting
                        // instead of by the operation alone.
                        checkForumWebPostingPermission(request, 
                                forumDO, 
                                operation);
                        
                    } else {
                        // in other actions the user needs to have
                        // the appropriate role to access
                        // those actions
                        AccessControl.checkPermission(request, 
                                operation);
                    }
                    
                    // for create.createTopic and create.createPost the
                    // check is on the forum web posting instead of the
                    // permission
                } else if (!forumDO.getPrivateForum() && indexChk == 0) {
                    if ("create.createTopic".equals(permissionName) || 
                        "create.createPost".equals(permissionName)) {
                        
                        // Public posting actions are governed by the forum's web posting setting
                        // instead of by the operation alone.
                        checkForumWebPostingPermission(request, 
                                forumDO, 
                                operation);
                        
                    } else {
                        // in other actions the user needs to have
                        // the appropriate role to access
                        // those actions
                        AccessControl.checkPermission(request, 
                                operation);
                    }
                    
                }
            // Runs on every pass, including passes that check nothing, so indexChk always equals
            // the name's position in the mapping.
            indexChk++;
        }
    }    

    /** 
     * This method is used to check the forum web posting permission.
     * 
     * @param request HttpServletRequest
     * @param forumData ForumDO
     * @param operation operation 
     * @throws RBACPermissionDeniedException 
     */
    private static void checkForumWebPostingPermission(
        HttpServletRequest request, 
        ForumDO forumData, 
        Operation operation) 
        throws RBACPermissionDeniedException {
    
        // The setting used is the more restrictive of the project-level value and the forum's own
        // value.
        Integer webPosting = ForumPermissionSettingUtil.
            getMostRestrictiveForumWebPosting(
                RequestUtil.getProjectPath(request), 
                forumData.getWebPosting());
        // A private forum accepts only the admins and posters settings. Any other value, including
        // the logged-in and all-web-users settings, is denied.
        if (forumData.getPrivateForum()) {
            // With the admins setting, the create-forum permission is required rather than the
            // action's own operation.
            if (DiscussionConstants.FORUM_ADMINS.equals(webPosting)) {
                AccessControl.checkPermission(
                    request, 
                    DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM);
            } else if (DiscussionConstants.FORUM_POSTERS.equals(webPosting)) {
                AccessControl.checkPermission(
                    request, 
                    operation);
            } else {
                throw new RBACPermissionDeniedException();
            }
        } else {
            if (DiscussionConstants.FORUM_ADMINS.equals(webPosting)) {
                AccessControl.checkPermission(
                    request, 
                    DiscussionAppFolderType.CATEGORY_CREATE.CREATE_FORUM);
            } else if (DiscussionConstants.FORUM_POSTERS.equals(webPosting)) {
                AccessControl.checkPermission(
                    request, 
                    operation);
            } else if (DiscussionConstants.LOGGED_IN_WEB_USERS.
                    equals(webPosting)) {
                // The user must be logged in before the view check applies. Having view permission
                // alone is not enough under this setting.
                if (!isLoggedIn()) {
                    throw new RBACPermissionDeniedException();
                }
                AccessControl.checkPermission(
                    request, 
                    TopicType.CATEGORY_VIEW.VIEW);
            } else if (DiscussionConstants.ALL_WEB_USERS.equals(webPosting)) {
                // With all web users allowed, only view permission on the topic category is
                // needed.
                AccessControl.checkPermission(
                    request, 
                    TopicType.CATEGORY_VIEW.VIEW);

            }
        }
    }

    /**
     * Refuses a user who is not a moderator of the forum: only moderators approve or reject posts.
     *
     * @param forumFolder the forum's folder
     * @return the forum's data
     * @throws RBACPermissionDeniedException if the user is not a moderator of the forum
     * @throws PermissionDeniedException if the forum data cannot be read
     */
    static ForumDO checkModerator(FolderPath forumFolder) throws RBACPermissionDeniedException, PermissionDeniedException {
        DiscussionService discussion = ServiceUtil.getDiscussionService();
        ForumDO forumData = discussion.getForumData(forumFolder, new UserSessionKey[] {getSessionKey()});
        if (!discussion.isModerator(getUserData().getId().getGuid(), forumData.getId().getGuid(),
                new UserSessionKey[] {getSessionKey()})) {
            throw new RBACPermissionDeniedException();
        }
        return forumData;
    }
}
