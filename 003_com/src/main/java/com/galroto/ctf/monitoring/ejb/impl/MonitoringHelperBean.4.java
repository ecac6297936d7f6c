package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.ObjectTypeFilter;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * CDI helper for monitoring: removes a group's subscriptions, counts a user's monitored objects
 * per type and builds the item subscription query.
 */
@Dependent
public class MonitoringHelperBean {

    // Used for persistence operations.
    @Inject
    private GroupMonitoringSubscriptionRepository groupMonitoringSubscriptionRepository;

    @Inject
    private MonitoringSubscriptionExceptionRepository monitoringSubscriptionExceptionRepository;

    @EJB
    private ApplicationRegistryService applicationRegistryService;

    @EJB
    private MessagingService messagingService;

    @EJB
    private AccessControlService accessControlService;

    @EJB
    private UserService userService;

    // For logging errors/messages.
    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

    /**
     * Emails the user that a monitoring subscription on objectDO was removed, passing the object's
     * id and title to the template.
     */
    private void setMessageContextAndSendMessage(String username,ObjectDO objectDO) {
        HashMap context = new HashMap();
        String objectTitle = "";
        if (objectDO instanceof FolderDO) {
            objectTitle = ((FolderDO) objectDO).getTitle();
        } else if (objectDO instanceof TeamDO) {
            objectTitle = ((TeamDO) objectDO).getTitle();
        } else {
            // Any object that is neither a FolderDO nor a TeamDO is cast to ItemDO, so other
            // ObjectDO kinds throw ClassCastException here.
            objectTitle = ((ItemDO) objectDO).getTitle();
        }
        context.put("objectId", objectDO.getId()); //id
        context.put("objectTitle", objectTitle);

        // A disabled template means no mail is sent and no error is raised. An unknown username is
        // rethrown as SfSystemException.
        try {
            UserDO userDO = userService.getUserData(username, false, false);
            messagingService.sendTemplatedSystemEmail(userDO, "user_monitoring_remove_notification", context);
        } catch (TemplateDisabledException e) {
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Deletes every subscription exception and then every group monitoring subscription stored for
     * the group. Each lookup has its own try, so a NoSuchObjectException from the first still lets
     * the second run. A group with nothing stored is not an error.
     */
    public void removeGroupSubscription(String group) {
        smLogger.debug("removeGroupSubscription  for group on Group Delete event :" + group);

        try {
            Collection monitoringSubscriptionExceptionList = monitoringSubscriptionExceptionRepository.findByGroup(group);
            for (Iterator iter = monitoringSubscriptionExceptionList.iterator(); iter.hasNext();) {
                MonitoringSubscriptionException monitoringSubscriptionException = (MonitoringSubscriptionException) iter.next();
                monitoringSubscriptionExceptionRepository.remove(monitoringSubscriptionException);
            }
        } catch (NoSuchObjectException e) {
            // do nothing.
        }

        try {
            Collection groupMonitoringSubscriptionList = groupMonitoringSubscriptionRepository.findByGroup(group);
            for (Iterator iter = groupMonitoringSubscriptionList.iterator(); iter.hasNext();) {
                GroupMonitoringSubscription groupMonitoringSubscription = (GroupMonitoringSubscription) iter.next();
                groupMonitoringSubscriptionRepository.remove(groupMonitoringSubscription);
            }
        } catch (NoSuchObjectException e) {
            // do nothing.
        }

    }

    /**
     * Maps each ObjectType to the number of objects of that type the user monitors. Counts come
     * from direct item and folder subscriptions, plus folder subscriptions held through groups.
     */
    private Map getMonitoringTypeCounts(UserDO userData, boolean isScmUser) {
        Query itemQuery = getMonitoringItemTypesQuery(userData.getUsername(), isScmUser);
        Query folderQuery = getMonitoringFolderTypesQuery(userData.getUsername(), isScmUser);

        QueryCombiner combiner = new QueryCombiner();
        combiner.addQuery(itemQuery);
        combiner.addQuery(folderQuery);

        List countList = combiner.selectMultiple(null);
        // A LinkedHashMap keeps types in the order the rows came back, so types found only through
        // groups come after the direct ones.
        Map countMap = new LinkedHashMap();
        for (Iterator i = countList.iterator(); i.hasNext();) {
            Object[] objects = (Object[]) i.next();
            // Column 0 is the count and column 1 is the type name, because every counting query
            // selects keyCount before typeName.
            Integer count = (Integer) objects[0];
            String name = (String) objects[1];
            ObjectType type = ObjectType.findObjectType(name);
            countMap.put(type, count);
        }

        Query groupFolderQuery = getGroupMonitoringFolderTypesQuery(userData, isScmUser);
        countList = groupFolderQuery.selectMultiple(null);
        for (Iterator i = countList.iterator(); i.hasNext();) {
            Object[] objects = (Object[]) i.next();
            Integer count = (Integer) objects[0];
            String name = (String) objects[1];
            ObjectType type = ObjectType.findObjectType(name);
            // Direct subscriptions take precedence. A type already counted from the user's own
            // item or folder subscriptions keeps that count, and the group count for that type is
            // dropped rather than added. For example, 2 own forum subscriptions and 5 through
            // groups gives 2.
            if (!countMap.containsKey(type)) {
                countMap.put(type, count);
            }
        }
        return countMap;
    }

    /**
     * Helper method to return (and remove from the filter) a list of
     * strings specifying the object type from the filter.
     *
     * @param filter
     */
    private List extractObjectTypeNameFilter(Filter filter) {
        // Null is returned both for a null filter and when no ObjectTypeFilter is present.
        if (filter == null) {
            return null;
        }
        if (filter instanceof FilterCombiner) {
            FilterCombiner filterCombiner = (FilterCombiner) filter;
            Set filterSet = filterCombiner.getFilterSet();
            Iterator iterator = filterSet.iterator();
            while (iterator.hasNext()) {
                Filter pendingFilter = (Filter) iterator.next();
                if (pendingFilter instanceof ObjectTypeFilter) {
                    ((FilterCombiner) filter).remove(pendingFilter);
                    String[] objectTypeName = (String[]) ((ObjectTypeFilter) pendingFilter).getMatch();
                    return Arrays.asList(objectTypeName);
                }
            }
        } else {
            if (filter instanceof ObjectTypeFilter) {
                String[] objectTypeName = (String[]) ((ObjectTypeFilter) filter).getMatch();
                filter = null;
                return Arrays.asList(objectTypeName);
            }
        }
        return null;
    }


    /**
     * Counts the user's direct item subscriptions per item type name. Only non-deleted
     * subscriptions with status "A" on items whose folder is not deleted are counted.
     */
    private Query getMonitoringItemTypesQuery(String username, boolean isScmUser) {
        Query query = new Query();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        ItemFields item = new ItemFields();

        FieldElement usernameField = query.addMember(subscription.user().username(), "username");
        FieldElement monitoringKey = query.addMember(subscription.objectKey(), "monitoringKey");
        FieldElement objectType = query.addMember(subscription.eventTargetType(), "type");
        FieldElement status = query.addMember(subscription.status(), "status");
        FieldElement deleted = query.addMember(subscription.deleted(), "deleted");
        FieldElement folderDeleted = query.addMember(item.folder().deleted(), "folderDeleted");
        FieldElement itemKey = query.addMember(item.id(), "itemKey");
        FieldElement itemTypeName = query.addMember(item.typeInternal().name(), "typeName");
        // COUNT of subscription keys per type name gives the number of monitored objects of that
        // type.
        FieldElement itemCount = query.addOperator(Aggregators.COUNT, monitoringKey, "keyCount");

        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, 0, "A"));
        // The "item" target type keeps folder subscriptions out of this count; the folder query
        // filters on "folder" instead.
        query.addWhere(new EqualityClause(objectType, 0, "item"));
        query.addWhere(new EqualityClause(usernameField, 0, username));
        query.addWhere(new JoinClause(itemKey, monitoringKey));
        query.addWhere(new EqualityClause(folderDeleted, 0, QueryConstants.BOOLEAN_FALSE));
        // SCM users only get counts for posts, topics and wiki pages.
        if (isScmUser) {
            List typeList = new ArrayList();
            typeList.add(PostType.getType().getObjectTypeName());
            typeList.add(TopicType.getType().getObjectTypeName());
            typeList.add(WikiPageType.getType().getObjectTypeName());
            query.addWhere(new InClause(itemTypeName, typeList));
        }

        query.addSelect(itemCount);
        query.addSelect(itemTypeName);
        query.addGroupByColumn(itemTypeName);

        return query;
    }

    /**
     * Same count as the item query, but for direct folder subscriptions, grouped by folder type
     * name.
     */
    private Query getMonitoringFolderTypesQuery(String username, boolean isScmUser) {
        Query query = new Query();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        FolderFields folder = new FolderFields();

        FieldElement usernameField = query.addMember(subscription.user().username(), "username");
        FieldElement monitoringKey = query.addMember(subscription.objectKey(), "monitoringKey");
        FieldElement objectType = query.addMember(subscription.eventTargetType(), "type");
        FieldElement status = query.addMember(subscription.status(), "status");
        FieldElement deleted = query.addMember(subscription.deleted(), "deleted");
        FieldElement folderKey = query.addMember(folder.id(), "folderKey");
        FieldElement folderTypeName = query.addMember(folder.folderTypeInternal().name(), "typeName");
        FieldElement folderDeleted = query.addMember(folder.deleted(), "folderDeleted");
        FieldElement folderCount = query.addOperator(Aggregators.COUNT, monitoringKey, "keyCount");

        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, 0, "A"));
        query.addWhere(new EqualityClause(objectType, 0, "folder"));
        query.addWhere(new EqualityClause(usernameField, 0, username));
        query.addWhere(new EqualityClause(folderDeleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new JoinClause(folderKey, monitoringKey));
        query.addSelect(folderCount);
        query.addSelect(folderTypeName);

        // SCM users only get counts for forums, packages and releases.
        if (isScmUser) {
            List typeList = new ArrayList();
            typeList.add(ForumType.getType().getObjectTypeName());
            typeList.add(PackageType.getType().getObjectTypeName());
            typeList.add(ReleaseType.getType().getObjectTypeName());
            query.addWhere(new InClause(folderTypeName, typeList));
        }

        query.addGroupByColumn(folderTypeName);
        return query;
    }

    /**
     * Counts folders monitored through any group the user belongs to, grouped by folder type.
     * Object keys listed as exceptions for the user are left out.
     */
    private Query getGroupMonitoringFolderTypesQuery(UserDO userData, boolean isScmUser) {
        Query query = new Query();
        GroupMonitoringSubscriptionFields groupSubscription = new GroupMonitoringSubscriptionFields();

        GroupMembershipFields groupMember = new GroupMembershipFields();

        // This is the main entity we're querying for.
        GroupMonitoringSubscriptionFields subscription = new GroupMonitoringSubscriptionFields();
        FolderFields folder = new FolderFields();

        FieldElement groupMonitored = query.addMember(groupSubscription.group().id(), "group");
        FieldElement memberGroup = query.addMember(groupMember.group().id(), "member_group");
        FieldElement groupMemberField = query.addMember(groupMember.member().id(), "username");
        FieldElement objectKeyField = query.addMember(subscription.objectKey(), "monitoringKey");
        FieldElement objectType = query.addMember(subscription.eventTargetType(), "type");
        FieldElement status = query.addMember(subscription.status(), "status");
        FieldElement deleted = query.addMember(subscription.deleted(), "deleted");
        FieldElement folderKey = query.addMember(folder.id(), "folderKey");
        FieldElement folderTypeName = query.addMember(folder.folderTypeInternal().name(), "typeName");
        FieldElement folderDeleted = query.addMember(folder.deleted(), "folderDeleted");
        FieldElement folderCount = query.addOperator(Aggregators.COUNT, objectKeyField, "keyCount");

        // Ties the monitored group to a membership row for this user, so only subscriptions held
        // by groups the user belongs to are counted.
        query.addWhere(new EqualityClause(groupMonitored, 0, memberGroup));
        // Membership is matched on the user's GUID, not on the username the direct-subscription
        // queries use.
        query.addWhere(new EqualityClause(groupMemberField, 0, userData.getId().getGuid()));
        query.addWhere(new EqualityClause(objectKeyField, 0, folderKey));
        String[] exceptionObjectKeys = getObjectKeyExceptionForUser(userData);
        // getObjectKeyExceptionForUser may return null or an empty array, and both mean nothing is
        // excluded. The NOT IN clause is added only when there is at least one key, so it never
        // receives an empty list.
        if (exceptionObjectKeys != null && exceptionObjectKeys.length > 0) {
            InClause inClause = new InClause(objectKeyField, exceptionObjectKeys);
            inClause.setNot(true);
            query.addWhere(inClause);
        }
        query.addWhere(new EqualityClause(deleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, 0, "A"));
        query.addWhere(new EqualityClause(objectType, 0, "folder"));
        query.addWhere(new EqualityClause(folderDeleted, 0, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(folderCount);
        query.addSelect(folderTypeName);

        if (isScmUser) {
            List typeList = new ArrayList();
            typeList.add(ForumType.getType().getObjectTypeName());
            typeList.add(PackageType.getType().getObjectTypeName());
            typeList.add(ReleaseType.getType().getObjectTypeName());
            query.addWhere(new InClause(folderTypeName, typeList));
        }
        query.addGroupByColumn(folderTypeName);
        return query;
    }


    /**
     * Lists the user's subscriptions to items of one item type, dropping deleted items and items
     * in deleted projects. Each row holds objectKey, title, last modified date, false for
     * objectIsFolder, type name, project path and project title, in that order.
     */
    private Query getMonitoringItemQuery(UserDO userData, ProjectPath projectPath, ItemType itemType) throws RBACPermissionDeniedException, InvalidUsernameException {
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();

        // Create the query
        Query itemQuery = new Query();
        // The fields class for itemType must implement ItemExtensionFields, or the cast below
        // fails.
        AbstractFields baseType = FieldsUtil.getFields(itemType.getFieldsClassName());

        // + Add query fields for monitored object.
        ItemFields item = ((ItemExtensionFields) baseType).extensionItem();
        FieldElement objectKeyField = itemQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement itemIdField = itemQuery.addMember(item.id(), "itemId");
        FieldElement titleField = itemQuery.addMember(item.title(), "objectTitle");
        FieldElement lastModifiedDateField = itemQuery.addMember(item.dateLastModified(), "lastModifiedDate");

        FieldElement itemIsDeleted = itemQuery.addMember(item.deleted(), "isDeleted");

        // Retrieve its object type name
        FieldElement objectTypeNameField = itemQuery.addStringMember(itemType.getObjectTypeName(), "objectTypeName");

        // Retrieve its project path and title
        FieldElement projectPathField = itemQuery.addMember(item.folder().project().path(), "projectPathString");
        FieldElement projectDeletedField = itemQuery.addMember(item.folder().project().deleted(), "projectDeleted");
        FieldElement projectTitleField = itemQuery.addMember(item.folder().project().title(), "projectTitle");

        // Retrieve whether or not it is a folder or item; always false for items.
        FieldElement isFolderField = itemQuery.addBooleanMember(false, "objectIsFolder");

        // Retrieve its object type id
        FieldElement objectTypeIdField = itemQuery.addMember(item.typeInternal().id(), "objectTypeId");
        // Restricts rows to exactly this item type by its registered object type key.
        itemQuery.addWhere(new EqualityClause(objectTypeIdField, 0, applicationRegistryService.getObjectTypeKey(itemType).getGuid()));
        // - Add query fields for monitored object.

        // + Add table that joins SUBSCRIPTIONS with ITEM.
        itemQuery.addWhere(new EqualityClause(itemIsDeleted, 0, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addWhere(new EqualityClause(projectDeletedField, 0, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addWhere(new JoinClause(objectKeyField, itemIdField));
        FieldElement userIdField = itemQuery.addMember(subscription.user().id(), "user_id");
        itemQuery.addWhere(new EqualityClause(userIdField, 0, userData.getId().getGuid()));
        // - Add table that joins SUBSCRIPTIONS with ITEM.

        // Limit this query to items within projects
        itemQuery.addIsProjectCondition("projectPathString", true);

        // Add basic select
        itemQuery.addSelect(objectKeyField);
        itemQuery.addSelect(titleField);
        itemQuery.addSelect(lastModifiedDateField);
        itemQuery.addSelect(isFolderField);
        itemQuery.addSelect(objectTypeNameField);
        itemQuery.addSelect(projectPathField);
        itemQuery.addSelect(projectTitleField);

        // Add default order by column to get consistent default order when query results are exact same (for pagination)
        itemQuery.addOrderByColumn(objectKeyField);

        // Ensure results are distinct
        itemQuery.setDistinct(true);


        // The VIEW permission check is added only when no project path is given; with a project
        // path the query is returned without it.
        if (projectPath == null) {
            // Limit the query to only the objects the user has VIEW access.
            Operation operation = itemType.findOperationByName("view.view");
            accessControlService.addPermissionCheckToQuery(itemQuery, baseType, projectPathField, projectPath, userData.getUsername(), operation);
        }

        return itemQuery;
    }

}
