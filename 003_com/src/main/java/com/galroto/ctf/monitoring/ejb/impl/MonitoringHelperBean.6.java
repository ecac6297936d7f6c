package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.google.common.base.Joiner;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.reporting.ReportDO;
import com.jalvinex.sf.server.services.taskmgr.TaskAppFolderDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Builds notification recipient lists: queries path and item subscriptions, merges team and group
 * subscribers, deduplicates by user, filters through RBAC and sorts by name.
 */
@Dependent
public class MonitoringHelperBean {

    @Inject
    private MonitoringSubscriptionRepository monitoringSubscriptionRepository;

    @EJB
    private CoreService coreService;

    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);


    /**
     * Used to get all of the users monitoring the given folder.
     *
     * @param folderData FolderDO to be used as the comparison point for this query
     * @param eventOperation operation type
     * @return list of users who should be notified
     */
    public MonitoringUserList getMonitoringSubscriptionsByObject(FolderDO folderData,
                                                                 String eventOperation) {
        // The folder variant of recipient lookup.
        return getUsersToBeNotified(eventOperation, folderData);
    }


    /**
     * Retrieves a list of users who should be notified about the ItemDO changes. Based on users who have monitoring set at
     * the items, at the objects' folder level, and for artifacts at the planning folder or team level.
     *
     * @param eventOperation operation type
     * @param folder         folder the item was moved/created/deleted in
     * @param originalItems  original item data before it was changed
     * @param items          item data after it has been created/moved
     * @param updatedFields  map of updated fields; the keys "planningFolder" and "team" are checked
     * @return User who should be notified about this activity
     */
    private MonitoringUserList getUsersToBeNotified(String eventOperation,
                                                    FolderDO folder,
                                                    ItemDO[] originalItems,
                                                    ItemDO[] items,
                                                    Map updatedFields) {
        // Returning early keeps items[0] from being read on an empty array.
        if (items.length == 0) {
            return new MonitoringUserList();
        }
        String[] itemsIds = new String[items.length];
        // ALM-only filtering is decided from the first item alone, so every item in the array is
        // treated as the same kind.
        boolean almUsersOnly = isALMItem(items[0]);
        boolean isPlanningFolderChanged = updatedFields.containsKey("planningFolder");
        boolean isTeamChanged = updatedFields.containsKey("team");
        MonitoringUserList<MonitoringUserRow> teamMonitoringUsers = null;
        // The check is on the runtime type of the array, not its elements, so planning-folder and
        // team lookups run only when the caller passes an ArtifactDO[]; an ItemDO[] holding
        // artifacts skips them.
        boolean isArtifactDO = (items instanceof ArtifactDO[]);
        List<String> folderPaths = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            itemsIds[i] = items[i].getId().getGuid();
            try {
                if (isArtifactDO) {
                    // A planning-folder change takes precedence: team subscribers are gathered
                    // only when the planning folder did not change.
                    if (isPlanningFolderChanged) {
                        // originalItems is indexed in step with items, so it must be at least as
                        // long as items whenever artifacts change planning folder or team.
                        getPlanningFolderPath(folderPaths, eventOperation, originalItems[i], items[i]);
                    } else {
                        if (isTeamChanged) {
                            teamMonitoringUsers = getTeamMonitoringUserList(eventOperation, originalItems[i], items[i]);
                        }
                    }
                }
            } catch (NoSuchObjectException e) {
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Exception occurred, when retrieving the planning folder paths. Event Operation : " + eventOperation, e);
                }
            }
        }
        // The item's own folder path goes after any planning folder paths.
        folderPaths.add(folder.getPath().getFolderPathString());
        QueryCombiner query = getSubscribedUsersQuery(false, false, itemsIds, almUsersOnly, folderPaths.toArray(new String[folderPaths.size()]), false);
        FolderDO targetData;
        try {
            // Only tracker and planning folders can be reloaded here; any other folder type is a
            // system error.
            if (folder instanceof TrackerDO) {
                targetData = coreService.getFolderData(((TrackerDO) folder).key(), new UserSessionKey[0]);
            } else if (folder instanceof PlanningFolderDO) {
                targetData = coreService.getFolderData(((PlanningFolderDO) folder).key(), true, new UserSessionKey[0]);
            } else {
                throw new SfSystemException("Unhanded FolderDO object type.");
            }
        } catch (NoSuchObjectException nsoe) {
            throw new SfSystemException(nsoe);
        }

        Map[] params = new Map[2];
        params[0] = new HashMap();
        params[0].put("originFolderPath", folder.getPath().getFolderPathString());
        params[0].put("targetFolderPath", folder.getPath().getFolderPathString());
        params[0].put("targetProjectPath", folder.getPath().getProjectPathString());

        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList(), params);
        // Team subscribers are merged before deduplication so a user reached by both a team and a
        // path is listed once.
        if (teamMonitoringUsers != null) {
            results.addAll(teamMonitoringUsers);
        }
        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results);

        // Filter out users whose do not have permissions to see the Items or Folder
        try {
            // Items fill slots 0 to n-1 and the reloaded target folder takes the last slot, so the
            // folder is checked along with every item.
            ObjectRbacData[] objects = new ObjectRbacData[items.length + 1];
            for (int i = 0; i < items.length; i++) {
                objects[i] = new ObjectRbacData(items[i], false);
            }
            objects[items.length] = new ObjectRbacData(targetData);
            MonitoringUserList userList = filterSubscribersThroughRbac(results, objects);
            // Recipients are sorted by full name, ignoring case; full names must be non-null or
            // the comparator throws.
            Collections.sort(userList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    String fullname1 = ((UserRow) o1).getFullName();
                    String fullname2 = ((UserRow) o2).getFullName();
                    return fullname1.compareToIgnoreCase(fullname2);
                }
            });
            return userList;
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * @param itemDO the item object in question
     * @return true if item is an ALM item
     */
    private boolean isALMItem(ItemDO itemDO) {
        // ALM items limit the subscription query to ALM users.
        return itemDO instanceof ArtifactDO
                || itemDO instanceof DocumentDO
                || itemDO instanceof ReportDO
                || itemDO instanceof TaskDO;
    }


    /**
     * @param folderDO FolderDO
     * @return true if folder is an ALM folder
     */
    private boolean isALMFolder(FolderDO folderDO) {
        // ALM folders limit the subscription query to ALM users.
        return folderDO instanceof DocumentFolderDO
                || folderDO instanceof PlanningFolderDO
                || folderDO instanceof TaskAppFolderDO
                || folderDO instanceof TaskGroupDO
                || folderDO instanceof TrackerDO;
    }

    /**
     * Gets a list of users who are interested in receiving notification related to the given team
     *
     * @param team the team which is in question
     * @return users monitoring the team
     */
    public List<User> getMonitoringUsers(Team team) {
        String projectId = null;
        String selectedTeamId = null;
        // Both team ID and project ID must be non-empty; otherwise a system exception is raised
        // before any lookup.
        if (!StringUtil.isEmpty(team.getId()) && !StringUtil.isEmpty(team.getProjectId())) {
            projectId = team.getProjectId();
            selectedTeamId = team.getId();
        } else {
            throw new SfSystemException("Invalid project id or team id, while extracting the user monitoring list for a team");
        }
        return getMonitoringUsers(projectId, selectedTeamId);
    }

    /**
     * Gets a list of users who are interested in receiving notification related to the given team in the given project
     *
     * @param projectId Id of the project which is in question
     * @param teamId    Id of the team which is in question
     * @return users monitoring the team, or null if they could not be retrieved
     */
    private List<User> getMonitoringUsers(String projectId, String teamId) {
        // Any failure is swallowed and logged at debug level, so callers receive null instead of
        // an exception.
        List<User> userList = null;
        try {
            userList = monitoringSubscriptionRepository.findTeamMonitoringUsers(projectId, teamId);
        } catch (Exception ex) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Error while extracting the user monitoring list for a team :" + teamId, ex);
            }
        }
        return userList;
    }

    /**
     * Gets the users, as value objects, who monitor the origin and target teams of an item
     *
     * @param eventOperation operation type
     * @param originData     original item data
     * @param targetData     item data after the change
     * @return users monitoring the affected teams
     */
    private MonitoringUserList getTeamMonitoringUserList(String eventOperation,
                                                         ItemDO originData,
                                                         ItemDO targetData) {

        MonitoringUserList<MonitoringUserRow> monitoringUserList = new MonitoringUserList();
        // Cases: create notifies the origin team; a team change notifies the origin team and, if
        // set, the new one; no origin team notifies only the target team. An unchanged team on a
        // non-create operation yields an empty list.
        if (originData.getTeamId() != null) {
            if ("create".equals(eventOperation)) {
                List<User> userList = getMonitoringUsers(originData.getProjectId().getGuid(), originData.getTeamId().getGuid());
                monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(originData.getTeamId())));

            } else if (!originData.getTeamId().equals(targetData.getTeamId())) {
                List<User> userList = getMonitoringUsers(originData.getProjectId().getGuid(), originData.getTeamId().getGuid());
                monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(originData.getTeamId())));
                if (targetData.getTeamId() != null) {
                    userList = getMonitoringUsers(targetData.getProjectId().getGuid(), targetData.getTeamId().getGuid());
                    monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(targetData.getTeamId())));
                }
            }
        } else {
            if (targetData.getTeamId() != null) {
                List<User> userList = getMonitoringUsers(targetData.getProjectId().getGuid(), targetData.getTeamId().getGuid());
                monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(targetData.getTeamId())));
            }
        }
        return monitoringUserList;
    }

    /**
     * Gets the users, as value objects, who are interested in receiving notification related to the given team
     *
     * @param teamDO the team in question
     * @return users monitoring the team
     */
    private MonitoringUserList getUsersToBeNotified(TeamDO teamDO) {
        // The result is null when the team subscriber lookup fails.
        return convertToMonitoringUserList(getMonitoringUsers(teamDO.getProjectId(), teamDO.getId().getGuid()), teamDO.getId());
    }

    /**
     * Converts entity list to value object list
     *
     * @param userList  List of user object
     * @param objectKey key of the monitored object
     * @return the converted list, or null if userList is null
     */
    private MonitoringUserList convertToMonitoringUserList(List<User> userList, ObjectKey objectKey) {
        // A null input yields null, not an empty list, so callers must check before adding the
        // result to another list.
        MonitoringUserList<MonitoringUserRow> monitoringUserList = null;
        if (userList != null) {
            monitoringUserList = new MonitoringUserList();
            for (User user : userList) {
                MonitoringUserRow userRow = new MonitoringUserRow();
                userRow.setSurrogateId(user.getSurrogateId());
                userRow.setId(new UserKey(user.getId()));
                userRow.setUsername(user.getUsername());
                userRow.setEmail(user.getEmail());
                userRow.setAlternateEmail1(user.getAlternateEmail1());
                userRow.setAlternateEmail2(user.getAlternateEmail2());
                userRow.setAlternateEmail3(user.getAlternateEmail3());
                userRow.setDateCreated(user.getDateCreated());
                userRow.setFullName(user.getFullName());
                userRow.setCompanyName(user.getCompanyName());
                userRow.setIsSuperUser(user.isSuperUser());
                userRow.setIsRestrictedUser(user.isRestrictedUser());
                userRow.setStatus(user.getStatus());
                userRow.setIsEulaAccepted(user.isEulaAccepted());
                userRow.setVersion(user.getVersion());
                userRow.setLocale(user.getLocale());
                userRow.setTimeZone(user.getTimeZone());
                userRow.setPassword(user.getPassword());
                // Licenses are flattened into one comma-separated string; two licenses give
                // "first,second".
                userRow.setLicenseType(Joiner.on(",").join(LicenseUtil.getLicenseList(user.getUserLicenses())));
                // Each row is tagged with the monitored object's key, which lets deduplication
                // against a target keep direct subscriptions first.
                userRow.setObjectKey(objectKey);
                monitoringUserList.add(userRow);
            }
        }
        return monitoringUserList;
    }


    /**
     * Retrieves a list of users who should be notified about this folder changes.
     *
     * @param eventOperation operation type
     * @param folderData     folder that's being changed
     * @return User who should be notified about this activity
     */
    private MonitoringUserList getUsersToBeNotified(String eventOperation, FolderDO folderData) {
        FolderPath folderPath = folderData.getPath();
        List<String> directMonitoringUsersList = new ArrayList<String>();
        // Whether only ALM users are queried depends on the folder type.
        boolean almUsersOnly = isALMFolder(folderData);
        String[] folderPaths = new String[] { folderPath.getFolderPathString() };

        QueryCombiner query;
        Map[] params;
        // Move and delete build the query with a second part, which needs the extra parameter map
        // filled below; the array size must match the query built.
        if (eventOperation.equals("move") || eventOperation.equals("delete")) {
            query = getSubscribedUsersQuery(true, false, almUsersOnly, folderPaths, true);
            params = new Map[2];
        } else {
            query = getSubscribedUsersQuery(false, false, almUsersOnly, folderPaths, true);
            params = new Map[1];
        }

        params[0] = new HashMap();
        params[0].put("originFolderPath", folderPath.getFolderPathString());
        params[0].put("targetFolderPath", folderPath.getFolderPathString());
        params[0].put("targetProjectPath", folderPath.getProjectPathString());
        // The moved folder's own path is bound separately so subscriptions under it are found.
        if (eventOperation.equals("move") || eventOperation.equals("delete")) {
            params[1] = new HashMap();
            params[1].put("movedFolderPath", folderPath.getFolderPathString());
            params[1].put("targetProjectPath", folderPath.getProjectPathString());
        }
        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList(), params);

        // "Just discussions" have to struck a second query to get group monitoring subscriptions.
        if (folderData.getType().getApplicationName().equalsIgnoreCase("Discussion")) {
            MonitoringUserList groupUsersMonitoringList = getGroupMonitoringUserList(folderData.getId());
            if (groupUsersMonitoringList != null) {
                results.addAll(groupUsersMonitoringList);
            }
        }

        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, folderData);
        // On this path the direct-monitor list is always empty when passed in.
        removeSubscriptionExceptionUsers(folderData.getId(), results, directMonitoringUsersList);
        // Filter out users whose do not have permissions to see the Folder
        try {
            return filterSubscribersThroughRbac(results, new ObjectRbacData(folderData));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * Fetches all the users who monitor the contents of the given project
     *
     * @param eventOperation operation type
     * @param projectData    project that's being changed
     * @return list of users (if any) who monitor the project contents
     */
    public MonitoringUserList getUsersMonitoringProjectContents(String eventOperation,
                                                                ProjectDO projectData) {
        // The project query takes no parameter maps; the project path is built into the query
        // itself.
        QueryCombiner query = getSubscribedUsersForProjectQuery(eventOperation, projectData.getPath().getProjectPathString());
        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList());
        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, projectData);
        // Filter out users whose do not have permissions to see the Project
        try {
            // Only users who can see the project itself remain after this filter.
            return filterSubscribersThroughRbac(results, new ObjectRbacData(projectData));
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }


    /**
     * Fetches a list of users who should be notified about the ItemDO changes. Based on users who have monitoring set at
     * the item, at the objects' folder level, and for artifacts at the planning folder or team level.
     *
     * @param eventOperation operation type
     * @param originData     original item data before it was changed.
     * @param targetData     item data after it has been created/moved.
     * @return User who should be notified about this activity
     */
    private MonitoringUserList getUsersToBeNotified(String eventOperation,
                                                    ItemDO originData,
                                                    ItemDO targetData) {
        // The ALM-only flag is taken from the origin item.
        boolean almUsersOnly = isALMItem(originData);
        List<String> folderPaths = new ArrayList<>();
        MonitoringUserList<MonitoringUserRow> teamMonitoringUsers = null;
        List<String> directMonitoringUsersList = new ArrayList<String>();
        try {
            // Planning-folder paths and team users share one try block, so a missing planning
            // folder also skips the team lookup for this item.
            if (originData instanceof ArtifactDO) {
                getPlanningFolderPath(folderPaths, eventOperation, originData, targetData);
                teamMonitoringUsers = getTeamMonitoringUserList(eventOperation, originData, targetData);
            }
        } catch (NoSuchObjectException e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("getUsersToBeNotified : " + eventOperation, e);
            }
        }
        // Both origin and target folder paths are queried; when the item stayed put the same path
        // appears twice.
        folderPaths.add(originData.getPath().getFolderPathString());
        folderPaths.add(targetData.getPath().getFolderPathString());
        QueryCombiner query = getSubscribedUsersQuery(false, true, almUsersOnly, folderPaths.toArray(new String[folderPaths.size()]), false);
        Map[] params = new Map[2];
        params[0] = new HashMap();
        params[0].put("originFolderPath", originData.getPath().getFolderPathString());
        params[0].put("targetFolderPath", targetData.getPath().getFolderPathString());
        params[0].put("targetProjectPath", targetData.getPath().getProjectPathString());

        // The second parameter map carries the target item ID for the item-level part of the
        // query.
        params[1] = new HashMap();
        params[1].put("targetItemId", targetData.getId().getGuid());
        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList(), params);

        // "Just discussions" have to struck a second query to get group monitoring subscriptions.
        if ((targetData.getType().getApplicationName().equalsIgnoreCase("Discussion"))) {
            MonitoringUserList groupUsersMonitoringList = getGroupMonitoringUserList(targetData.getId());
            if (groupUsersMonitoringList != null) {
                results.addAll(groupUsersMonitoringList);
            }
        }

        if (teamMonitoringUsers != null) {
            results.addAll(teamMonitoringUsers);
            // Team subscribers are recorded as direct monitors against the target's folder, so
            // exception removal treats them as direct.
            addUsersToDirectMonitoringList(teamMonitoringUsers, directMonitoringUsersList, getFolderKey(targetData));
        }
        // 2. Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, targetData);
        // The target item's direct monitors are added to the list consulted when subscription
        // exceptions are removed.
        getDirectMonitoringUsers(directMonitoringUsersList, targetData.getId().getGuid(), targetData.getFolderId());

        // 3. Filter out users who do not have permissions to see the Items
        try {
            MonitoringUserList userList;
            // A move must pass RBAC on both target and origin, applied one after the other;
            // subscription exceptions are then removed using both the source and target folders.
            if (eventOperation.equals("move")) {
                results = filterSubscribersThroughRbac(results, new ObjectRbacData(targetData, true));
                userList = filterSubscribersThroughRbac(results, new ObjectRbacData(originData, true));
                removeSubscriptionExceptionUsersBySourceAndTarget(userList, originData.getFolderId(), targetData.getFolderId(), directMonitoringUsersList);
            } else {
                // For other operations only the target item is checked, and exceptions are looked
                // up on the target's folder.
                userList = filterSubscribersThroughRbac(results, new ObjectRbacData(targetData, false));
                removeSubscriptionExceptionUsers(getFolderKey(targetData), userList, directMonitoringUsersList);
            }
            // Same ordering as the batch variant: full name, case-insensitive, with non-null names
            // required.
            Collections.sort(userList, new Comparator() {
                public int compare(Object o1, Object o2) {
                    String fullname1 = ((UserRow) o1).getFullName();
                    String fullname2 = ((UserRow) o2).getFullName();
                    return fullname1.compareToIgnoreCase(fullname2);
                }
            });
            return userList;

        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

    }


    /**
     * Append the originData & targetData planning folder paths to folderPaths
     *
     * @param folderPaths    List of planning folder path
     * @param eventOperation operation type
     * @param originData     original item data before it was changed.
     * @param targetData     item data after it has been created/moved.
     * @return the given folderPaths list
     * @throws NoSuchObjectException if a planning folder cannot be found
     */
    private List<String> getPlanningFolderPath(List<String> folderPaths,
                                               String eventOperation,
                                               ItemDO originData,
                                               ItemDO targetData) throws NoSuchObjectException {
        // Cases: on create only the origin folder is added; on a change of planning folder both
        // origin and target are added; with no origin folder only the target is added. An
        // unchanged folder on a non-create operation adds nothing.
        if (originData.getPlanningFolderId() != null) {
            if ("create".equals(eventOperation)) {
                folderPaths.add(coreService.getFolderPath(new PlanningFolderKey(originData.getPlanningFolderId().getGuid()), new UserSessionKey[0]).getFolderPathString());
            } else if (!originData.getPlanningFolderId().equals(targetData.getPlanningFolderId())) {
                // The origin planning folder may no longer exist; its lookup failure is only
                // logged so the target path is still added. A failed target lookup propagates to
                // the caller.
                try {
                    folderPaths.add(coreService.getFolderPath(new PlanningFolderKey(originData.getPlanningFolderId().getGuid()), new UserSessionKey[0]).getFolderPathString());
                } catch (NoSuchObjectException e) {
                    if (smLogger.isDebugEnabled()) {
                        smLogger.debug("Exception occurred, when deleting the planning folder : " + originData.getPlanningFolderId().getGuid() + ". Event Operation : " + eventOperation, e);
                    }
                }
                if (targetData.getPlanningFolderId() != null) {
                    folderPaths.add(coreService.getFolderPath(new PlanningFolderKey(targetData.getPlanningFolderId().getGuid()), new UserSessionKey[0]).getFolderPathString());
                }
            }
        } else {
            if (targetData.getPlanningFolderId() != null) {
                folderPaths.add(coreService.getFolderPath(new PlanningFolderKey(targetData.getPlanningFolderId().getGuid()), new UserSessionKey[0]).getFolderPathString());
            }
        }
        return folderPaths;
    }


    /**
     * Removes duplicate users from the monitoring list, keeping the first entry for each user
     *
     * @param original Monitoring Users List
     * @return the deduplicated list
     */
    public MonitoringUserList deleteDuplicateMonitoringSubscriptions(MonitoringUserList original) {
        // Keeps the first row seen for each user ID and preserves the input order.
        Set userIds = new HashSet();
        MonitoringUserList userList = new MonitoringUserList();
        Iterator i = original.iterator();
        while (i.hasNext()) {
            MonitoringUserRow monitoringUserRow = (MonitoringUserRow) i.next();
            if (!userIds.contains(monitoringUserRow.getId())) {
                userList.add(monitoringUserRow);
                userIds.add(monitoringUserRow.getId());
            }
        }

        return userList;
    }

    /**
     * Removes duplicate users from the monitoring list, preferring direct subscriptions on the target and, for posts,
     * subscriptions on the parent of the post's folder
     *
     * @param original Monitoring Users List
     * @param target   target DO associated with monitoring list
     * @return the deduplicated list
     */
    public MonitoringUserList deleteDuplicateMonitoringSubscriptions(MonitoringUserList original, ObjectDO target) {
        // Three passes set priority: first direct, non-group subscriptions on the target itself;
        // then, for posts, subscriptions on the parent of the post's folder; then every remaining
        // row, first occurrence per user ID.
        ObjectKey targetId = target.getId();
        Set userIds = new HashSet();
        MonitoringUserList userList = new MonitoringUserList();
        Iterator i = original.iterator();
        while (i.hasNext()) {
            MonitoringUserRow monitoringUserRow = (MonitoringUserRow) i.next();
            if (targetId.equals(monitoringUserRow.getObjectKey()) && monitoringUserRow.getGroupId() == null) {
                userList.add(monitoringUserRow);
                userIds.add(monitoringUserRow.getId());
            }
        }
        if (target.getType() instanceof PostType) {
            // check for other monitoring for parent folder in the case of posts or replies
            try {
                ItemDO itemData = (ItemDO) target;
                // The post's folder is resolved from its path, and rows are then matched against
                // that folder's parent ID, one level above the folder holding the post.
                FolderDO parentFolder = coreService.getFolderData(coreService.getFolderKey(itemData.getPath().getFolderPath(), new UserSessionKey[0]), new UserSessionKey[0]);
                i = original.iterator();
                while (i.hasNext()) {
                    MonitoringUserRow monitoringUserRow = (MonitoringUserRow) i.next();
                    if (monitoringUserRow.getObjectKey().getGuid().equals(parentFolder.getParentFolderId().getGuid())) {
                        userList.add(monitoringUserRow);
                        userIds.add(monitoringUserRow.getId());
                    }
                }
            } catch (NoSuchObjectException e) {
            }
        }

        i = original.iterator();
        while (i.hasNext()) {
            MonitoringUserRow monitoringUserRow = (MonitoringUserRow) i.next();
            if (!userIds.contains(monitoringUserRow.getId())) {
                userList.add(monitoringUserRow);
                userIds.add(monitoringUserRow.getId());
            }
        }
        return userList;
    }

    // Private methods
    private MonitoringUserList filterSubscribersThroughRbac(MonitoringUserList subscribedUsersList,
                                                            ObjectRbacData objectRbacData)
            throws NoSuchObjectException {
        // Wraps a single object so the array form of the filter applies.
        return filterSubscribersThroughRbac(subscribedUsersList, new ObjectRbacData[]{objectRbacData});
    }

}
