package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionExceptionFields;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionRow;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MonitoringHelperBean {

    @Inject
    private MonitoringSubscriptionRepository monitoringSubscriptionRepository;

    @Inject
    private MonitoringSubscriptionExceptionRepository monitoringSubscriptionExceptionRepository;

    @EJB
    private CoreService coreService;

    @EJB
    private GroupService groupService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private DiscussionService discussionService;

    @EJB
    private UserService userService;

    private final static Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

    /**
     * Returns null when the username is rejected or the user belongs to no group. Otherwise it
     * returns the distinct object keys of matching subscription exceptions. Each selected object
     * key is read as a ForumKey.
     */
    private String[] getObjectKeyExceptionForUser(UserDO user) {
        String[] exceptionIds = null;
        Query query = new Query();
        List groupList = null;
        try {
            // An empty session key array is passed here and in the other service calls of this
            // class.
            groupList = groupService.getUserGroups(user.getUsername(), new UserSessionKey[0]);
        } catch (InvalidUsernameException ex) {
            return exceptionIds;
        }
        if (groupList != null && !groupList.isEmpty()) {
            String[] groupIds = new String[groupList.size()];
            int j = 0;
            for (Object anGroupList : groupList) {
                GroupRow row = (GroupRow) anGroupList;
                groupIds[j] = row.getId().getGuid();
                j++;
            }
            MonitoringSubscriptionExceptionFields mseFields = new MonitoringSubscriptionExceptionFields();
            FieldElement objectKeyField = query.addMember(mseFields.objectKey(), "objectKey");
            FieldElement mseUserField = query.addMember(mseFields.user().id(), "username");
            FieldElement mseGroupField = query.addMember(mseFields.group().id(), "groupname");
            // The user filter and the group filter are both added to the same query.
            query.addWhere(new EqualityClause(mseUserField, 0, user.getId().getGuid()));
            query.addWhere(new InClause(mseGroupField, groupIds));
            query.addSelect(objectKeyField);
            query.setDistinct(true);
            // Only objectKey is selected, so each result entry is a single object key rather than
            // a row.
            List result = query.selectSingle(null);
            exceptionIds = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                exceptionIds[i] = ((ForumKey) result.get(i)).getGuid();
            }
            return exceptionIds;
        } else {
            return exceptionIds;
        }
    }



    /**
     * There are three scopes: a folder-based forum when objectKey is given, a project when only
     * projectPath is given, and the whole site otherwise. Returns null when the folder does not
     * exist. When a forum permission check is denied, the result is an empty array.
     */
    private String[] getGroupsWithPermission(ObjectKey objectKey, ProjectPath projectPath, Operation operation) {
        GroupList groupList = new GroupList();
        String[] groupIds = null;
        if (objectKey != null) {
            FolderDO fodlerDO = null;
            ForumDO forumDO;
            try {
                // In this branch objectKey must be a FolderKey, or the cast fails.
                fodlerDO = coreService.getFolderData((FolderKey) objectKey, new UserSessionKey[0]);
                forumDO = null;
            } catch (NoSuchObjectException ex) {
                return null;
            }

            try {
                forumDO = discussionService.getForumData(fodlerDO.getPath(), new UserSessionKey[0]);
                // For forums, the caller's operation is replaced: private forums need
                // VIEW_PRIVATE_FORUM, all others need VIEW.
                operation = forumDO.getPrivateForum() ? ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM : ForumType.CATEGORY_VIEW.VIEW;
                FolderPath folderPath = forumDO.getPath();
                groupList = accessControlService.listGroupsWithGeneralPermission(operation, folderPath, true, new UserSessionKey[0]);
            } catch (PermissionDeniedException e) {
                // groupList stays the empty list it was created as, so a zero-length array is
                // returned.
                smLogger.info("Permission denied");
            }
        } else if (projectPath != null) {
            groupList = accessControlService.listGroupsWithGeneralPermission(operation, projectPath, true);
        } else {
            groupList = accessControlService.listGroupsWithGeneralPermission(operation);
        }
        groupIds = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            GroupRow groupRow = (GroupRow) groupList.get(i);
            groupIds[i] = groupRow.getId().getGuid();
        }
        return groupIds;
    }


    /**
     * Cc addresses are taken only from posts whose X-TeamForge-WebPost header is exactly "true".
     * In every other case, including a denied permission, the result is "".
     */
    private String getMailIdOfCCUsers(PostKey postKey) {
        String ccMailIds = "";
        try {
            String isWebPost = discussionService.getHeaderValue("X-TeamForge-WebPost", postKey, new UserSessionKey[0]);
            if ("true".equals(isWebPost)) {
                ccMailIds = discussionService.getHeaderValue("Cc", postKey, new UserSessionKey[0]);
            }
        } catch (PermissionDeniedException e) {
        }

        return ccMailIds;
    }

    /**
     * Comma-separated addresses are de-duplicated through a HashSet. For example, "a@x,b@x,a@x"
     * gives two rows. Row order follows set iteration, not input order. Entries are not trimmed,
     * so " b@x" is kept as written. The rows carry only an email, with no user id.
     */
    private void addCcUserstoSubscribersList(String ccMailIds, MonitoringUserList subscribersDefaultSetting) {
        if (!ccMailIds.equals("")) {
            List<String> finalMailList = Arrays.asList(ccMailIds.split(","));
            Set<String> set = new HashSet<String>(finalMailList);
            for (String email : set) {
                // split keeps empty middle entries, for example from "a@x,,b@x", and they are
                // skipped here.
                if (!email.equals("")) {
                    MonitoringUserRow ccRow = new MonitoringUserRow();
                    ccRow.setEmail(email);
                    subscribersDefaultSetting.add(ccRow);
                    ccRow = null;
                }
            }
        }
    }

    /**
     * Appends guest subscribers of the enclosing forum and of the object itself. Nothing is added
     * when a folder is missing, when the forum cannot be read, or when the forum is private.
     * Duplicates between the two lists are not removed.
     */
    private void addGuestSubscribersToRecipientsList(ObjectDO objectDO, MonitoringUserList subscribersDefaultSetting) throws NoSuchObjectException {
        FolderPath forumFolderPath = null;
        ObjectKey objectKey = null;
        try {
            if (objectDO instanceof FolderDO) {
                FolderDO folderDO = (FolderDO) objectDO;
                objectKey = folderDO.getId();
                // A folder holding posts is a topic folder, so its parent is the forum. Any other
                // folder is taken to be the forum itself.
                if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post")) {
                    FolderDO forumFolderDO = coreService.getFolderData(folderDO.getParentFolderId(), new UserSessionKey[0]);
                    forumFolderPath = forumFolderDO.getPath();
                } else {
                    forumFolderPath = folderDO.getPath();
                }
            } else {
                // Every object that is not a FolderDO must be an ItemDO. The item's folder is its
                // topic, and the topic's parent is the forum, so two lookups are needed.
                ItemDO itemDO = (ItemDO) objectDO;
                objectKey = itemDO.getId();
                FolderDO topcFolderDO = coreService.getFolderData(itemDO.getFolderId(), new UserSessionKey[0]);
                FolderDO forumFolderDO = coreService.getFolderData(topcFolderDO.getParentFolderId(), new UserSessionKey[0]);
                forumFolderPath = forumFolderDO.getPath();
            }
        } catch (NoSuchObjectException e) {
            return;
        }

        ForumDO forumDO = null;
        try {
            forumDO = discussionService.getForumData(forumFolderPath, new UserSessionKey[0]);
        } catch (PermissionDeniedException e) {
            smLogger.info("Permission Denied");
        }
        if ((forumDO != null) && !forumDO.getPrivateForum()) {
            // The project-level setting and the forum-level setting are merged into the more
            // restrictive of the two.
            Integer emailMonitoring = ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(coreService.getProjectPath(forumDO.getProjectId(), new UserSessionKey[0]), forumDO.getEmailMonitoring());
            try {

                // Guests are included when monitoring is open to all users, or when the anonymous
                // "nobody" user may view the object.
                if (DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring) ||
                        accessControlService.hasPermission("nobody", ForumType.CATEGORY_VIEW.VIEW, objectKey, new UserSessionKey[0])) {
                    final GuestMonitoringSubscriptionList forumSubscribers = getGuestMonitoringSubscriptions(forumDO.getId());
                    final GuestMonitoringSubscriptionList itemSubscribers = getGuestMonitoringSubscriptions(objectKey);

                    for (Iterator i = forumSubscribers.iterator(); i.hasNext();) {
                        final GuestMonitoringSubscriptionRow gmsRow = (GuestMonitoringSubscriptionRow) i.next();
                        MonitoringUserRow guestRow = new MonitoringUserRow();
                        guestRow.setEmail(gmsRow.getEmail());
                        subscribersDefaultSetting.add(guestRow);
                    }
                    for (Iterator i = itemSubscribers.iterator(); i.hasNext();) {
                        final GuestMonitoringSubscriptionRow gmsRow = (GuestMonitoringSubscriptionRow) i.next();
                        MonitoringUserRow guestRow = new MonitoringUserRow();
                        guestRow.setEmail(gmsRow.getEmail());
                        subscribersDefaultSetting.add(guestRow);
                    }
                }
            } catch (InvalidUsernameException e) {
                smLogger.warn("Invalid username encountered: nobody");
            }
        }
    }

    /**
     * Returns null for a null or empty id. An unknown id is turned into an unchecked
     * SfSystemException.
     */
    private UserDO getUserDO(String userId) {
        if (StringUtil.isEmpty(userId)) {
            return null;
        }
        try {
            return userService.getUserDataByUserKey(new UserKey(userId), false, false, new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * This is a running total across every addQuery call on this instance. Nothing in this class
     * resets it.
     */
    int bindVariablesCount = 0;

    /**
     * The query's bind variables are counted before the limit check, so the query that crosses
     * 25000 is itself dropped. For example, 24990 so far plus a query with 20 gives 25010, so that
     * query is skipped and the combiner is marked truncated. Because the total only grows, every
     * later query is dropped as well.
     */
    private void addQuery(QueryCombiner queryCombiner, com.jalvinex.sf.server.common.querygenerator.Query query) {

        addBindVariableCount(query.getWhereClause().getWhereSet());

        if (bindVariablesCount <= 25000) {
            queryCombiner.addQuery(query);
        } else {
            queryCombiner.setIsTruncated(true);
        }

    }

    /**
     * Walks nested WhereCombiner sets recursively and adds the bind variables of each
     * WhereElement. Other entries are ignored.
     */
    private void addBindVariableCount(Set querySet) {
        Iterator iter = querySet.iterator();
        while (iter.hasNext()) {
            Object whereObject = iter.next();
            if (whereObject instanceof WhereCombiner) {
                WhereCombiner whereCombiner = (WhereCombiner) whereObject;
                if (!whereCombiner.getWhereSet().isEmpty()) {
                    addBindVariableCount(whereCombiner.getWhereSet());
                }
            } else if (whereObject instanceof WhereElement) {
                WhereElement whereElement = (WhereElement) whereObject;
                bindVariablesCount = bindVariablesCount + whereElement.getBindVariables().size();
            }
        }

    }

    public List<MonitoringSubscriptionException> getMonitoringSubscriptionException(ObjectKey objectKey) throws NoSuchObjectException {

        // The result is copied into a fresh ArrayList so the caller can modify it.
        return new ArrayList<MonitoringSubscriptionException>(monitoringSubscriptionExceptionRepository.findByObject(objectKey.getGuid()));
    }

    /**
     * Only document and planning folders get an exception. For other keys nothing is done.
     * folderKey is wrapped in the same key type as objectKey. An empty userId passes a null user
     * to the repository.
     */
    public void createMonitoringSubscriptionException(ObjectKey objectKey, ObjectKey folderKey, String userId) {
        FolderKey mFolderKey = null;
        if (objectKey instanceof DocumentFolderKey) {
            mFolderKey = new DocumentFolderKey(folderKey);
            monitoringSubscriptionExceptionRepository.create(getUserDO(userId), null, mFolderKey, "*", objectKey.getGuid());
        } else if (objectKey instanceof PlanningFolderKey) {
            mFolderKey = new PlanningFolderKey(folderKey);
            monitoringSubscriptionExceptionRepository.create(getUserDO(userId), null, mFolderKey, "*", objectKey.getGuid());
        }

    }

    public void removeSubscriptionExceptionByObjectKeysAndUser(ObjectKey objectKey, String userId) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            // The returned list must be modifiable, because the folder's own id is appended to it.
            // The removal then covers the folder and all its descendants.
            List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());
            childFolders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByObjectKeysAndUser(childFolders, userId);
        }

    }

    public void removeSubscriptionExceptionsByObjectKey(ObjectKey objectKey) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());
            childFolders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByObjectKeys(childFolders);
        }

    }

    /**
     * Unlike the methods above, this matches only exceptions filed under this folder id.
     * Descendants are not included.
     */
    public void removeSubscriptionExceptionsByFolderId(ObjectKey objectKey) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            List<String> folders = new ArrayList<String>();
            folders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByFolderIds(folders);
        }

    }

    /**
     * If the user monitors any parent folder, an exception is filed so that unmonitoring this
     * folder takes effect against the inherited subscription. InvalidUsernameException from the
     * user lookups propagates to the caller.
     */
    private void handleSubscriptionExceptionForUnmonitoringFolder(ObjectKey objectKey, String userId, String username) throws InvalidUsernameException {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            //Handle exceptions for unmonitoring a folder
            //Look for monitoring subscriptions of the user on any parent folder of the folder being unmonitored
            List<String> parentFolderIds = coreService.getAllParentFolders(objectKey.getGuid());
            if (parentFolderIds.size() > 0) {
                Collection<MonitoringSubscription> monitoringSubscriptions = monitoringSubscriptionRepository.findSubscriptionsByFolderIds(parentFolderIds, userId);
                if (monitoringSubscriptions.size() > 0) {
                    //Create an exception on the folder being unmonitored
                    FolderKey folderKey = null;

                    if (objectKey instanceof DocumentFolderKey) {
                        // The exception is filed under the last id returned by
                        // getAllParentFolders.
                        folderKey = new DocumentFolderKey(parentFolderIds.get(parentFolderIds.size() - 1));
                    } else if (objectKey instanceof PlanningFolderKey) {
                        folderKey = new PlanningFolderKey(parentFolderIds.get(parentFolderIds.size() - 1));
                    }
                    monitoringSubscriptionExceptionRepository.create(userService.getUserData(username, new UserSessionKey[0]), null, folderKey, "*", objectKey.getGuid());

                    //Find direct monitoring subscriptions of a user in exception folders which are child folders of the folder being unmonitored
                    //Get Child folders of a folder
                    List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());

                    // Child folders get exceptions too, except those the user monitors directly
                    // and the descendants of those.
                    if (childFolders.size() > 0) {
                        /**
                         * Removing child exception folders which are directly monitored
                         */
                        List<String> directMonitoringFolders = new ArrayList<String>();

                        Collection<MonitoringSubscription> directMonitoringSubscriptions = monitoringSubscriptionRepository.findSubscriptionsByFolderIds(childFolders, userId);

                        for (MonitoringSubscription subscription : directMonitoringSubscriptions) {

                            directMonitoringFolders.add(subscription.getObjectKey());

                            List<String> folders = coreService.getAllChildFolders(subscription.getObjectKey());

                            if (folders != null && folders.size() > 0) {
                                directMonitoringFolders.addAll(folders);
                            }
                        }

                        // Duplicates are removed before removeAll.
                        Set<String> directMonitoringFoldersSet = new HashSet<String>(directMonitoringFolders);
                        directMonitoringFolders = new ArrayList<String>(directMonitoringFoldersSet);
                        //Remove directly monitoring folders and their child folders from child exception folder list
                        childFolders.removeAll(directMonitoringFolders);
                        /**
                         * Adding exception to child folders which are not directly
                         * monitored and don't already have an exception
                         */
                        for (String childFolder : childFolders) {
                            try {
                                // This lookup signals "no exception yet" by throwing
                                // NoSuchObjectException. That is the only path that creates one,
                                // so existing exceptions are not duplicated.
                                monitoringSubscriptionExceptionRepository.findByObjectAndUser(childFolder, userId);
                            } catch (NoSuchObjectException e1) {
                                monitoringSubscriptionExceptionRepository.create(userService.getUserData(username, new UserSessionKey[0]), null, folderKey, "*", childFolder);
                            }
                        }
                    }
                }
            }

            //Remove existing exceptions if any associated with the folder being unmonitored for the particular user
            List<String> folderIds = new ArrayList<String>();
            // This runs even when no parent subscription exists. The exception created above is
            // filed under a parent folder id, so it is not matched here.
            folderIds.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByFolderIdsAndUser(folderIds, userId);

        }

    }

    /**
     * Removes users who have an exception on this folder unless they also monitor it directly.
     * Non-folder keys leave the list unchanged.
     */
    private void removeSubscriptionExceptionUsers(ObjectKey objectKey, MonitoringUserList usersList, List<String> directMonitoringUsersList) {
        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            String[] exceptionIDs = getMonitoringExceptionUsers(objectKey.getGuid());

            if (exceptionIDs != null && exceptionIDs.length > 0) {
                for (String exceptionId : exceptionIDs) {
                    for (int i=0; i < usersList.size(); i++) {

                        if (exceptionId.equals(((MonitoringUserRow) usersList.get(i)).getId().getGuid())) {
                            boolean isDirectMonitoring = false;
                            for (String userId : directMonitoringUsersList) {
                                if (userId.equals(exceptionId)) {
                                    isDirectMonitoring = true;
                                    break;
                                }
                            }
                            if (!isDirectMonitoring) {
                                usersList.remove(i);
                            }
                            // Only the first row with the exception id is considered. Stopping
                            // right after remove(i) also avoids reading a shifted index.
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * A user is removed only if the exception exists on both the source and the target, and only
     * if the user does not monitor directly.
     */
    private void removeSubscriptionExceptionUsersBySourceAndTarget(MonitoringUserList usersList, ObjectKey sourceObjKey, ObjectKey targetObjKey, List<String> directMonitoringUsersList) {

        if ((sourceObjKey instanceof DocumentFolderKey) || (sourceObjKey instanceof PlanningFolderKey)) {

            // The array views are copied into ArrayLists because retainAll cannot shrink a
            // fixed-size Arrays.asList list.
            List<String> sourceExceptionIdsList = new ArrayList<String>(Arrays.asList(getMonitoringExceptionUsers(sourceObjKey.getGuid())));
            List<String> targetExceptionIdsList = new ArrayList<String>(Arrays.asList(getMonitoringExceptionUsers(targetObjKey.getGuid())));

            targetExceptionIdsList.retainAll(sourceExceptionIdsList);

            if (targetExceptionIdsList.size() > 0) {
                for (String exceptionId : targetExceptionIdsList) {
                    for (int i=0; i < usersList.size(); i++) {

                        if (exceptionId.equals(((MonitoringUserRow) usersList.get(i)).getId().getGuid())) {
                            boolean isDirectMonitoring = false;
                            for (String userId : directMonitoringUsersList) {
                                if (userId.equals(exceptionId)) {
                                    isDirectMonitoring = true;
                                    break;
                                }
                            }
                            if (!isDirectMonitoring) {
                                usersList.remove(i);
                            }
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends the user id of every subscription on objectId, for folder keys only. No subscription
     * leaves the list unchanged. Ids are not de-duplicated.
     */
    private void getDirectMonitoringUsers(List<String> directMonitoringUsersList, String objectId, ObjectKey folderKey) {
        try {
            if ((folderKey instanceof DocumentFolderKey) || (folderKey instanceof PlanningFolderKey)) {
                Collection subscriptions = monitoringSubscriptionRepository.findByObject(objectId);
                subscriptions.stream().forEach(mntrSubscription -> {
                    MonitoringSubscription monitoringSubscription = (MonitoringSubscription) mntrSubscription;
                    directMonitoringUsersList.add(monitoringSubscription.getUserId());
                });
            }
        } catch (NoSuchObjectException ignored) {
        }
    }

    private void addUsersToDirectMonitoringList(List<MonitoringUserRow> users,
                                                List<String> directMonitoringUsersList, ObjectKey folderKey) {
        if ((folderKey instanceof DocumentFolderKey) || (folderKey instanceof PlanningFolderKey)) {
            users.stream().forEach(user -> directMonitoringUsersList.add(user.getId().getGuid()));
        }

    }

    /**
     * Items in a tracker are placed by their planning folder. All other items are placed by their
     * own folder.
     */
    private ObjectKey getFolderKey(ItemDO item) {

        ObjectKey objectKey;
        if (item.getFolderId() instanceof TrackerKey) {
            objectKey = item.getPlanningFolderId();
        } else {
            objectKey = item.getFolderId();
        }
        return objectKey;
    }
}
