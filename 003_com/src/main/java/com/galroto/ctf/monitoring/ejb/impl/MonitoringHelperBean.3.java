package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.GuestMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event.UserMonitoringEvent;
import com.jalvinex.sf.server.services.monitoring.GroupMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MonitoringHelperBean {
    @Inject
    private MonitoringSubscriptionRepository monitoringSubscriptionRepository;

    @Inject
    private GroupMonitoringSubscriptionRepository groupMonitoringSubscriptionRepository;

    @Inject
    private MonitoringSubscriptionExceptionRepository monitoringSubscriptionExceptionRepository;

    @EJB
    private CoreService coreService;

    @EJB
    private ApplicationRegistryService applicationRegistryService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private UserService userService;
    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);
    /**
     * Per-call counter kept on the bean rather than as a local.
     * getMonitoringSubscriptionsByUser(username, filter, includeAppFolders) resets it to zero
     * before building its queries and checks it against 25000 after each object type's queries are
     * added.
     */
    int bindVariablesCount = 0;


    public MonitoringSubscriptionDO getMonitoringSubscriptionData(Path path, String eventOperation, String username) throws InvalidUsernameException, NoSuchObjectException {
        ObjectKey objectKey = coreService.getObjectKey(path);
        User user = userService.getUserPOJOUsingCache(username);
        try {
            MonitoringSubscription MonitoringSubscription = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(user.getId(), "*", objectKey.getGuid());
            return getMonitoringSubscriptionData(MonitoringSubscription);
        } catch (NoSuchObjectException e) {
            // Rethrown with the object's GUID so the caller learns which object has no
            // subscription for this user.
            throw new NoSuchObjectException(objectKey.getGuid(), e);
        }
    }

    private MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscription subscription) {
        MonitoringSubscriptionDO subscriptionDO = new MonitoringSubscriptionDO();
        ObjectKey objectKey = applicationRegistryService.getObjectKey(subscription.getObjectKey());
        subscriptionDO.setEventOperation(subscription.getEventOperation());
        subscriptionDO.setObjectKey(objectKey);
        subscriptionDO.setStatus(subscription.getStatus());
        UserDO user = getUserDO(subscription.getUserId());
        // A subscription can outlive its user. The DO then carries a null username instead of
        // failing.
        if (user == null) {
            // user has been deleted somehow
            subscriptionDO.setUser(null);
        } else {
            subscriptionDO.setUser(user.getUsername());
        }

        CoreUtil.copyMetaDataFromCTFObject(subscriptionDO, subscription);
        return subscriptionDO;
    }


    private GuestMonitoringSubscriptionDO getGuestMonitoringSubscriptionData(GuestMonitoringSubscription subscription) {
        ObjectKey objectKey = applicationRegistryService.getObjectKey(subscription.getObjectKey());
        GuestMonitoringSubscriptionDO subscriptionDO = new GuestMonitoringSubscriptionDO();
        subscriptionDO.setId(applicationRegistryService.getObjectKey(subscription.getId()));
        subscriptionDO.setEmail(subscription.getEmail());
        subscriptionDO.setEventOperation(subscription.getEventOperation());
        subscriptionDO.setObjectKey(objectKey);
        subscriptionDO.setStatus(subscription.getStatus());
        subscriptionDO.setEventTargetType(subscription.getEventTargetType());
        subscriptionDO.setSubscriptionType(subscription.getSubscriptionType());
        subscriptionDO.setCreatedDate(subscription.getDateCreated());
        try {
            // createdBy is set only when a creator id is stored. An id with no matching user
            // becomes an SfSystemException.
            if (subscription.getCreatedById() != null) {
                com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
                subscriptionDO.setCreatedBy(userService.getUsername(subscription.getCreatedById()));
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        return subscriptionDO;

    }

    private Query getGroupMonitoringSubscriptionsByUser(UserDO userData, ObjectKey objectKey) {
        GroupMonitoringSubscriptionFields groupSubscription = new GroupMonitoringSubscriptionFields();
        GroupMembershipFields groupMember = new GroupMembershipFields();
        Query query = new Query();
        FieldElement objectKeyField = query.addMember(groupSubscription.objectKey(), "objectKey");
        FieldElement groupMonitored = query.addMember(groupSubscription.group().id(), "group");
        FieldElement subscriptionType = query.addMember(groupSubscription.subscriptionType(), "subscriptionType");
        FieldElement memberGroup = query.addMember(groupMember.group().id(), "member_group");
        FieldElement groupMemberField = query.addMember(groupMember.member().id(), "username");

        // Joins subscriptions to memberships by group id. Together with the next condition, it
        // keeps only groups the user belongs to.
        query.addWhere(new EqualityClause(groupMonitored, 0, memberGroup));
        query.addWhere(new EqualityClause(groupMemberField, 0, userData.getId().getGuid()));
        if (objectKey != null) {
            query.addWhere(new EqualityClause(objectKeyField, 0, objectKey.getGuid()));
            String[] groupIds = getGroupsWithPermission(objectKey, null, null);
            // With null or no permitted groups, no group restriction is added. Every group
            // subscribed to the object then qualifies.
            if (groupIds != null && groupIds.length > 0) {
                InClause groupIdsInClause = new InClause(groupMonitored, groupIds);
                query.addWhere(groupIdsInClause);
            }
        }

        // Object keys returned here are excluded with NOT IN. With null or an empty array, nothing
        // is excluded.
        String objectKeys[] = getObjectKeyExceptionForUser (userData);
        if (objectKeys != null && objectKeys.length > 0) {
            InClause inClause = new InClause (objectKeyField, objectKeys);
            inClause.setNot (true);
            query.addWhere (inClause);
        }

        // Selects the same two columns, type then object key, as the individual-subscription query
        // in getMonitoringSubscriptionsByUser(username, objectKeyPrefix). Both queries are fed to
        // one QueryCombiner, so keep the two select lists aligned. DISTINCT collapses rows where
        // the user reaches the same object through several groups.
        query.addSelect(subscriptionType);
        query.addSelect(objectKeyField);
        query.setDistinct(true);
        return query;
    }



    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username, String objectKeyPrefix) throws SearchQuerySyntaxException{

        UserDO userData = null;
        try {
            userData = userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            return new MonitoringSubscriptionList();
        }
        // Unknown and non-active users both get an empty list instead of an error.
        if (!UserStatus.ACTIVE.equals(userData.getStatus()))
            return new MonitoringSubscriptionList();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        Query monitorSubscriptionQuery = new Query();
        FieldElement objectKeyField = monitorSubscriptionQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement subscriptionType = monitorSubscriptionQuery.addMember(subscription.subscriptionType(), "subscriptionType");
        FieldElement userIdField = monitorSubscriptionQuery.addMember(subscription.user().id(), "userId");
        monitorSubscriptionQuery.addWhere(new EqualityClause(userIdField, 0, userData.getId().getGuid()));
        // The appended "%" makes this a prefix match. Keys that start with objectKeyPrefix are
        // returned; for example, a prefix "abc" matches "abc123".
        monitorSubscriptionQuery.addWhere(new EqualityClause(objectKeyField, 6, objectKeyPrefix+"%"));
        monitorSubscriptionQuery.addSelect(subscriptionType);
        monitorSubscriptionQuery.addSelect(objectKeyField);
        monitorSubscriptionQuery.setDistinct (true);
        Query groupMonitoringQuery = getGroupMonitoringSubscriptionsByUser (userData, null);




        QueryCombiner combiner = new QueryCombiner();
        combiner.addQuery(monitorSubscriptionQuery);
        combiner.addQuery(groupMonitoringQuery);
        MonitoringSubscriptionList monitoringSubscriptionList = (MonitoringSubscriptionList) combiner.execute(new MonitoringSubscriptionList());
        return monitoringSubscriptionList;
    }

    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser (String username, Filter filter, boolean includeAppFolders) throws InvalidUsernameException, SearchQuerySyntaxException {
        UserDO userData = null;
        try {
            userData = userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            return new MonitoringSubscriptionList();
        }

        // Same rule as above: a user who is not active sees no subscriptions.
        if (!UserStatus.ACTIVE.equals(userData.getStatus()))
            return new MonitoringSubscriptionList();

        boolean isUserInScmMode = accessControlService.isUserInScmMode();
        ProjectPath projectPath = null;
        if( (Object)filter instanceof FilterCombiner )
        {
            FilterCombiner filterCombiner = (FilterCombiner)(Object)filter;
            Set filterSet = filterCombiner.getFilterSet();
            Iterator iterator = filterSet.iterator();
            while( iterator.hasNext() )
            {
                Filter pendingFilter = (Filter)iterator.next();
                if( pendingFilter instanceof StringFilter )
                {
                    StringFilter stringFilter = (StringFilter)pendingFilter;
                    StringFilterable stringFilterable = stringFilter.getTarget();
                    // Only the first string filter on "projectPathString" is used to scope the
                    // queries to a project. Without one, projectPath stays null.
                    if( stringFilterable.getFieldName().equals( "projectPathString" ) )
                    {
                        projectPath = new ProjectPath( stringFilter.getMatch().toString() );
                        break;
                    }
                }
            }
        }
        Map countMap = getMonitoringTypeCounts(userData, isUserInScmMode);

        List objectType = extractObjectTypeNameFilter(filter);
        QueryCombiner queryCombiner = new QueryCombiner();
        // The reset must come before the loop. Otherwise a count left over from an earlier call
        // could stop the loop after the first type.
        bindVariablesCount = 0;
        for( Iterator i = countMap.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            ObjectType type = (ObjectType)entry.getKey();
            // A null type list means no type filter, so every type in countMap is queried.
            if (objectType != null && !objectType.contains(type.getObjectTypeName()))
                continue;
            Query query;
            // Object types whose query build is denied by RBAC are skipped, not reported. Any type
            // that is neither an item nor a folder type is treated as a system error.
            if( type instanceof ItemType ) {
                try {
                    query = getMonitoringItemQuery(userData, projectPath, (ItemType) type);
                } catch (RBACPermissionDeniedException e) {
                    continue;
                }
            } else if( type instanceof FolderType ) {
                try {
                    query = getMonitoringFolderQuery(userData, projectPath, (FolderType) type, includeAppFolders);
                } catch (RBACPermissionDeniedException e) {
                    continue;
                }
            }
            else
                throw new SfSystemException();


            // Forum types discard the folder query built above and use a separate group query and
            // individual query instead. Each gets the caller's filter and is added on its own. A
            // permission denial on either skips the forum type.
            if( (Object)type instanceof ForumType){ //in forums both group and individual user are possible monitors , so in this case split in 2 queries.

                try
                {
                    HashMap hquery =  getUserMonitoringFolderQuery(userData, projectPath, (FolderType) type, includeAppFolders);
                    Query grpquery = (Query) hquery.get("grpQry");
                    Query indvquery = (Query) hquery.get("indvQry");
                    grpquery.addFilter(filter);
                    indvquery.addFilter(filter);
                    addQuery(queryCombiner, grpquery);
                    addQuery(queryCombiner, indvquery);
                }
                catch (RBACPermissionDeniedException e) {
                    continue;
                }
            }
            else {
                query.addFilter (filter);
                addQuery(queryCombiner, query);
            }
            // stop adding queries once the bind variable limit is reached
            if(bindVariablesCount >= 25000)
                break;
        }
        MonitoringSubscriptionList monitoringSubscriptionList;
        // With no queries added, for example when every type was filtered out or denied, an empty
        // list is returned without running anything.
        if( queryCombiner.getNumberOfQueries() > 0 ) {
            monitoringSubscriptionList = (MonitoringSubscriptionList) queryCombiner.execute(new MonitoringSubscriptionList());
        }
        else{
            monitoringSubscriptionList = new MonitoringSubscriptionList();
        }
        // The truncation flag is copied from the combiner so callers can tell when the result is
        // incomplete.
        monitoringSubscriptionList.setIsTruncated(queryCombiner.isTruncated());
        return monitoringSubscriptionList;
    }

    /**
     * Fetches group monitoring subscriptions for an object.
     * @param objectKey item/folder object key
     * @return list of group monitoring subscriptions
     */
    public GroupMonitoringSubscriptionList getGroupMonitoringSubscriptions (ObjectKey objectKey) {
        smLogger.debug("getGroupMonitoringSubscriptions  for objectKey :"+ objectKey);
        Query folderQuery = new Query();
        GroupMonitoringSubscriptionFields subscription = new GroupMonitoringSubscriptionFields();
        GroupFields group = new GroupFields();
        FieldElement objectKeyField = folderQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement subscriptionGroupIdField = folderQuery.addMember(subscription.group().id(), "mntrGroupId");
        FieldElement groupId = folderQuery.addMember(group.id(), "groupId");
        FieldElement groupNameField = folderQuery.addMember(group.fullName(), "fullName");
        folderQuery.addWhere(new EqualityClause(objectKeyField, 0, objectKey.getGuid()));
        // Joins to the group table so each row can carry the group's full name, which is also the
        // sort key.
        folderQuery.addWhere(new JoinClause(subscriptionGroupIdField, groupId));

        // Restricts to groups holding permission on the object when there are any; otherwise all
        // subscribed groups are returned.
        String[] groupIds = getGroupsWithPermission(objectKey, null, null);
        if (groupIds != null && groupIds.length > 0) {
            InClause groupIdsInClause = new InClause(subscriptionGroupIdField, groupIds);
            folderQuery.addWhere(groupIdsInClause);
        }

        folderQuery.addSelect(groupId);
        folderQuery.addSelect(groupNameField);
        folderQuery.addSelect(objectKeyField);
        folderQuery.setDistinct(true);

        // Results are ordered by group full name.
        folderQuery.addOrderByColumn(groupNameField, 0);

        return (GroupMonitoringSubscriptionList)folderQuery.execute(new GroupMonitoringSubscriptionList());
    }

    
    /**
     * Fetches guest monitoring subscriptions for an object.
     * @param objectKey item/folder object key
     * @return list of guest monitoring subscriptions
     */
    public GuestMonitoringSubscriptionList getGuestMonitoringSubscriptions(ObjectKey objectKey)
    {
    	GuestMonitoringSubscriptionFields subscription = new GuestMonitoringSubscriptionFields();
    	Query query = new Query();
    	FieldElement objectKeyField = query.addMember(subscription.objectKey(), "objectKey");
    	FieldElement subscriptionType = query.addMember(subscription.subscriptionType(), "subscriptionType");
    	FieldElement emailIdField = query.addMember(subscription.email(), "email");
    	FieldElement eventTargetType = query.addMember(subscription.eventTargetType(), "eventTargetType");
    	FieldElement eventOperation = query.addMember(subscription.eventOperation(), "eventOperation");
    	FieldElement statusField = query.addMember(subscription.status(), "status");
    	query.addWhere(new EqualityClause(objectKeyField, 0, objectKey.getGuid()));
    	// Only subscriptions with status "A" are returned.
    	query.addWhere(new EqualityClause(statusField, 0, "A"));
    	query.addSelect(subscriptionType);
    	query.addSelect(objectKeyField);
    	query.addSelect(emailIdField);
    	query.addSelect(eventTargetType);
    	query.addSelect(eventOperation);
    	query.addSelect(statusField);
    	
    	return (GuestMonitoringSubscriptionList)query.execute(new GuestMonitoringSubscriptionList());
    }


    /**
     * Removes group monitoring Subscription list for a particular object.
     * @param groups list of group id's
     * @param eventOperation EventOperation string.
     * @param objectKey Object key of the item/folder
     * @return list of group id's not removed
     */
    public List removeGroupMonitoringSubscriptions(String[] groups, String eventOperation, ObjectKey objectKey) {
        List notRemoved =new ArrayList();
         smLogger.debug("removeGroupMonitoringSubscriptions  for objectKey :"+ objectKey);
        for (int i =0; i <groups.length;i++) {
            try {
                try {
                    // Exception records for this group and object are deleted before the
                    // subscription itself. If the subscription lookup then fails, those records
                    // stay deleted. A lookup that finds none is ignored.
                    Collection monitoringSubscriptionExceptionList = monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByGroupAndObject(groups[i], objectKey.getGuid());
                    for (Object obj : monitoringSubscriptionExceptionList) {
                        MonitoringSubscriptionException monitoringSubscriptionException = (MonitoringSubscriptionException) obj;
                        monitoringSubscriptionExceptionRepository.remove(monitoringSubscriptionException);
                    }
                } catch (NoSuchObjectException e) { 
                }
                // A group with no subscription for this event and object is skipped silently. The
                // loop goes on with the next group.
                GroupMonitoringSubscription groupMonitoringSubscription = groupMonitoringSubscriptionRepository.findSubscriptionByGroupObjectAndEvent(groups[i], eventOperation, objectKey.getGuid());
                groupMonitoringSubscriptionRepository.remove(groupMonitoringSubscription);
            }
            catch(NoSuchObjectException e) {
            }
        }
        return notRemoved;
    }

    /**
     * Removes user monitoring subscriptions for a particular object.
     * @param users list of user names
     * @param eventOperation EventOperation string.
     * @param objectKey Object key of the item/folder
     */
    public void removeUsersMonitoringSubscriptions(String[] users, String eventOperation, ObjectKey objectKey) throws InvalidUsernameException {
        ObjectDO objectDO;
        smLogger.debug("removeUsersMonitoringSubscriptions  for objectKey :"+ objectKey);
        for (int i =0; i <users.length;i++) {
            try {

                // An unknown username throws InvalidUsernameException and stops the loop. Users
                // earlier in the array have already been processed.
                UserDO userData = userService.getUserData(users[i], false, false);
                deleteMonitoringSubscription(objectKey, userData.getUsername());
                // The object is loaded by key kind for the event. Folder and team keys are
                // handled; any other key is cast to ItemKey.
                if (objectKey instanceof FolderKey) {
                    objectDO = coreService.getFolderData((FolderKey) objectKey);
                } else if (objectKey instanceof TeamKey) {
                    // Team data is read with the current session's key.
                    Team team = ServiceUtil.getTeamService().getTeamData(objectKey.getGuid(), ServiceUtil.getAuthenticationService().getCurrentSessionKey().getGuid() );
                    objectDO = TeamDataConverter.convertToTeamDO( team );
                }else {
                    objectDO = coreService.getItemData((ItemKey) objectKey);
                }
                // The removal event fires after the subscription is deleted and before the message
                // is sent.
                UserMonitoringEvent.notifyRemoveUsersMonitoring(objectDO, userData);
                setMessageContextAndSendMessage(users[i], objectDO);
            } catch (NoSuchObjectException e) {
                // Lookup and permission failures for the object are wrapped as system errors. This
                // aborts the remaining users.
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        }
    }
}
