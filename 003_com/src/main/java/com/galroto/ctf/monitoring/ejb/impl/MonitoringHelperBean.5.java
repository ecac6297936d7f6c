package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.model.MonitoringTemplateLink;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringTemplateLinkDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.ejb.EJB;
import javax.ejb.NoSuchObjectLocalException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent-scoped helper that builds the monitoring subscription queries and removes
 * subscriptions, group subscriptions and subscription exceptions tied to a monitored object.
 */
@Dependent
public class MonitoringHelperBean
{
    @Inject
    private MonitoringSubscriptionRepository monitoringSubscriptionRepository;
    @Inject
    private GroupMonitoringSubscriptionRepository groupMonitoringSubscriptionRepository;
    @Inject
    private MonitoringTemplateLinkRepository monitoringTemplateLinkRepository;
    @Inject
    private MonitoringSubscriptionExceptionRepository monitoringSubscriptionExceptionRepository;

    @EJB
    private CoreService coreService;
    @EJB
    private GroupService groupService;
    @EJB
    private ApplicationRegistryService applicationRegistryService;
    @EJB
    private AuthenticationService authenticationService;
    @EJB
    private AccessControlService accessControlService;
    @EJB
    private UserService userService;

    /**
     * For a given user, build the queries listing the folder subscriptions of that user, both through his groups and
     * individually. Each query returns the objectKey, folder title, last modified date, isFolder, object type name,
     * project path and project title.
     *
     * @param userData      The user data
     * @param projectPath   The project path; when null, a permission check is added to the individual query
     * @param folderType    The folderType such as DOCUMENT_FORUM
     * @param includeAppFolders sets whether or not to include application specific folders
     * @return a map holding the group query under "grpQry" and the individual query under "indvQry"
     */

    private HashMap getUserMonitoringFolderQuery(UserDO userData, ProjectPath projectPath, FolderType folderType,
            boolean includeAppFolders)
            throws RBACPermissionDeniedException, InvalidUsernameException
    {
        Query grpFolderQuery = new Query();
        Query indvFolderQuery = new Query();
        GroupMonitoringSubscriptionFields grpSubscription = new GroupMonitoringSubscriptionFields();
        MonitoringSubscriptionFields indvSubscription = new MonitoringSubscriptionFields();
        GroupMembershipFields groupMember = new GroupMembershipFields();
        AbstractFields baseFields = FieldsUtil.getFields(folderType.getFieldsClassName());
        FolderFields folder;
        // The fields for a folder type may be an extension that wraps a folder; it is unwrapped
        // here so that both branches give the FolderFields whose id, title, path and project the
        // queries use.
        if ((Object) baseFields instanceof FolderExtensionFields)
        {
            folder = ((FolderExtensionFields) (Object) baseFields).extensionFolder();
        }
        else
        {
            folder = (FolderFields) (Object) baseFields;
        }
        
        // Every column is registered on each query separately, because a FieldElement belongs to
        // the query that created it and cannot be shared between the group query and the
        // individual query.
        FieldElement grpObjectKeyField = grpFolderQuery.addMember(grpSubscription.objectKey(), "objectKey");
        FieldElement indvObjectKeyField = indvFolderQuery.addMember(indvSubscription.objectKey(), "objectKey");
        FieldElement groupMonitored = grpFolderQuery.addMember(grpSubscription.group().id(), "groupId");
        FieldElement userMonitored = indvFolderQuery.addMember(indvSubscription.user().id(), "userId");
        FieldElement grpFolderIdField = grpFolderQuery.addMember(folder.id(), "folderId");
        FieldElement indvFolderIdField = indvFolderQuery.addMember(folder.id(), "folderId");
        FieldElement grpTitleField = grpFolderQuery.addMember(folder.title(), "objectTitle");
        FieldElement indvTitleField = indvFolderQuery.addMember(folder.title(), "objectTitle");
        // The column named lastModifiedDate carries the folder's creation date in both queries
        // built here, while the single-query builder below fills it from dateLastModified.
        FieldElement grpLastModifiedDateField = grpFolderQuery.addMember(folder.dateCreated(), "lastModifiedDate");
        FieldElement indvLastModifiedDateField = indvFolderQuery.addMember(folder.dateCreated(), "lastModifiedDate");
        FieldElement grpObjectTypeNameField = grpFolderQuery.addStringMember(folderType.getObjectTypeName(),
            "objectTypeName");
        FieldElement indvObjectTypeNameField = indvFolderQuery.addStringMember(folderType.getObjectTypeName(),
            "objectTypeName");
        FieldElement grpProjectPathField=grpFolderQuery.addMember(folder.project().path(), "projectPathString");
        FieldElement indvProjectPathField=indvFolderQuery.addMember(folder.project().path(), "projectPathString");
        FieldElement grpProjectTitleField=grpFolderQuery.addMember(folder.project().title(),"projectTitle");
        FieldElement indvProjectTitleField=indvFolderQuery.addMember(folder.project().title(),"projectTitle");        
        // A constant true column, so every row from these queries reports objectIsFolder as true.
        FieldElement isGrpFolderField = grpFolderQuery.addBooleanMember(true, "objectIsFolder");
        FieldElement isIndvFolderField = indvFolderQuery.addBooleanMember(true, "objectIsFolder");
        // The group query reaches the user through the group membership rows: the subscribing
        // group must equal a membership group whose member is this user.
        FieldElement memberGroup = grpFolderQuery.addMember(groupMember.group().id(), "member_group");
        FieldElement groupMemberField = grpFolderQuery.addMember(groupMember.member().id(), "username");

        //where for group subscription
        grpFolderQuery.addWhere(
            new EqualityClause(groupMonitored, 0, memberGroup));
        grpFolderQuery.addWhere(new EqualityClause(groupMemberField, 0, userData.getId().getGuid()));
        
        //where for individual subscription
        indvFolderQuery.addWhere(new EqualityClause(userMonitored, 0, userData.getId().getGuid()));

        // group access control
        Operation operation = folderType.findOperationByName("view.view");
        // Only groups holding the view operation for this folder type are kept. When the lookup
        // returns null or an empty array, no group filter is added and every subscribing group the
        // user belongs to is kept.
        String[] groupIds = getGroupsWithPermission(null, null, operation);
        if (null != groupIds && groupIds.length > 0)
        {
            InClause groupIdsInClause = new InClause(groupMonitored, groupIds);
            grpFolderQuery.addWhere(groupIdsInClause);
        }
        
        // filter out the items in the exception table
        String[] objectKeys = getObjectKeyExceptionForUser(userData);
        // Objects the user has opted out of are dropped from the group query only; individual
        // subscriptions are not affected. A null or empty list adds no clause.
        if (null != objectKeys && objectKeys.length > 0)
        {
            InClause inclause = new InClause(grpObjectKeyField, objectKeys);
            inclause.setNot(true);
            grpFolderQuery.addWhere(inclause);
        }
        
        FieldElement grpObjectTypeIdField = grpFolderQuery.addMember(folder.folderTypeInternal().id(),
            "objectTypeId");
        FieldElement indvObjectTypeIdField = indvFolderQuery.addMember(folder.folderTypeInternal().id(),
            "objectTypeId");
        
        // perform additional filtering 
        if (!includeAppFolders)
        {
            FieldElement grpFolderPathField = grpFolderQuery.addMember(folder.path(), "folderPathString");
            FieldElement grpParentFolderPathField = grpFolderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            grpFolderQuery.addWhere(new EqualityClause(grpFolderPathField, 6,
                "%.%"));
            // the parent folder must not be the root folder
            grpFolderQuery.addWhere(new EqualityClause(grpParentFolderPathField,
                1, "."));
            FieldElement indvFolderPathField = indvFolderQuery.addMember(folder.path(), "folderPathString");
            FieldElement indvParentFolderPathField = indvFolderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            indvFolderQuery.addWhere(new EqualityClause(indvFolderPathField, 6,
                "%.%"));
            // the parent folder must not be the root folder
            indvFolderQuery.addWhere(new EqualityClause(indvParentFolderPathField,
                1, "."));
        }
        // restrict to the object type of the folder type
        grpFolderQuery.addWhere(new EqualityClause(grpObjectTypeIdField, 0,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        indvFolderQuery.addWhere(new EqualityClause(indvObjectTypeIdField, 0,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        // join
        grpFolderQuery.addWhere(new JoinClause(grpObjectKeyField, grpFolderIdField));
        indvFolderQuery.addWhere(new JoinClause(indvObjectKeyField, indvFolderIdField));
        // project condition on the project path
        grpFolderQuery.addIsProjectCondition("projectPathString", true);
        indvFolderQuery.addIsProjectCondition("projectPathString", true);
        
        // select
        // individual query
        indvFolderQuery.addSelect(indvObjectKeyField);
        indvFolderQuery.addSelect(indvTitleField);
        indvFolderQuery.addSelect(indvLastModifiedDateField);
        indvFolderQuery.addSelect(isIndvFolderField);
        indvFolderQuery.addSelect(indvObjectTypeNameField);
        indvFolderQuery.addOrderByColumn(indvObjectKeyField);
        indvFolderQuery.addSelect(indvProjectPathField);
        indvFolderQuery.addSelect(indvProjectTitleField);
        indvFolderQuery.setDistinct(true);
        //group query
        grpFolderQuery.addSelect(grpObjectKeyField);
        grpFolderQuery.addSelect(grpTitleField);
        grpFolderQuery.addSelect(grpLastModifiedDateField);
        grpFolderQuery.addSelect(isGrpFolderField);
        grpFolderQuery.addSelect(grpObjectTypeNameField);        
        grpFolderQuery.addSelect(grpProjectPathField);
        grpFolderQuery.addSelect(grpProjectTitleField);
        grpFolderQuery.addOrderByColumn(grpObjectKeyField);
        grpFolderQuery.setDistinct(true);
        // The permission check is only added when no project path is given, and only to the
        // individual query; the group query relies on the group filter above instead.
        if (null == projectPath)
        {
            //indv query only
            accessControlService.addPermissionCheckToQuery(indvFolderQuery, baseFields, indvProjectPathField,
                projectPath, userData.getUsername(), operation);
        }
        // Callers read the two queries back by the keys "grpQry" and "indvQry", so these strings
        // must not change.
        HashMap hquery = new HashMap();
        hquery.put("grpQry", grpFolderQuery);
        hquery.put("indvQry", indvFolderQuery);
        return hquery;
    }

    /**
     * Get a query listing the folder subscriptions of a user for the given folder type. The query returns the
     * objectKey, folder title, last modified date, isFolder, object type name, project path and project title of
     * folders that are not deleted.
     *
     * @param userData      The user data
     * @param projectPath   The project path; when null, a permission check is added to the query
     * @param folderType    The folderType such as DOCUMENT_FORUM
     * @param includeAppFolders sets whether or not to include application specific folders
     * @return folderQuery the query object
     */
    private Query getMonitoringFolderQuery(UserDO userData, ProjectPath projectPath, FolderType folderType,
            boolean includeAppFolders)
            throws RBACPermissionDeniedException, InvalidUsernameException
    {
        Query folderQuery = new Query();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        AbstractFields baseFields = FieldsUtil.getFields(folderType.getFieldsClassName());
        FolderFields folder;
        if ((Object) baseFields instanceof FolderExtensionFields)
        {
            folder = ((FolderExtensionFields) (Object) baseFields).extensionFolder();
        }
        else
        {
            folder = (FolderFields) (Object) baseFields;
        }

        // selected field
        FieldElement objectKeyField = folderQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement userIdField = folderQuery.addMember(subscription.user().id(), "mntrUserId");
        FieldElement folderIdField = folderQuery.addMember(folder.id(), "folderId");
        FieldElement titleField = folderQuery.addMember(folder.title(), "objectTitle");
        // Unlike the group and individual queries above, this one takes lastModifiedDate from the
        // folder's last modification date.
        FieldElement lastModifiedDateField = folderQuery.addMember(folder.dateLastModified(), "lastModifiedDate");
        FieldElement folderIsDeleted = folderQuery.addMember(folder.deleted(), "isDeleted");
        FieldElement objectTypeNameField = folderQuery.addStringMember(folderType.getObjectTypeName(), "objectTypeName");
        FieldElement projectPathField = folderQuery.addMember(folder.project().path(), "projectPathString");
        FieldElement projectTitleField = folderQuery.addMember(folder.project().title(),"projectTitle");
        FieldElement isFolderField = folderQuery.addBooleanMember(true, "objectIsFolder");

        FieldElement objectTypeIdField = folderQuery.addMember(folder.folderTypeInternal().id(),
            "objectTypeId");
        // perform additional filtering 
        if (!includeAppFolders)
        {
            FieldElement folderPathField = folderQuery.addMember(folder.path(), "folderPathString");
            FieldElement parentFolderPathField = folderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            folderQuery.addWhere(new EqualityClause(folderPathField, 6,
                "%.%"));
            // the parent folder must not be the root folder
            folderQuery.addWhere(new EqualityClause(parentFolderPathField,
                1, "."));
        }
        // restrict to the object type of the folder type
        folderQuery.addWhere(new EqualityClause(objectTypeIdField, 0,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        // Subscriptions on deleted folders are left out of the result.
        folderQuery.addWhere(new EqualityClause(folderIsDeleted, 0,
            QueryConstants.BOOLEAN_FALSE));
        // join
        folderQuery.addWhere(new JoinClause(objectKeyField, folderIdField));
        // Restricts the rows to subscriptions held by this user.
        folderQuery.addWhere(new EqualityClause(userIdField, 0, userData.getId()
            .getGuid()));
        // project condition on the project path
        folderQuery.addIsProjectCondition("projectPathString", true);

        // select
        folderQuery.addSelect(objectKeyField);
        folderQuery.addSelect(titleField);
        folderQuery.addSelect(lastModifiedDateField);
        folderQuery.addSelect(isFolderField);
        folderQuery.addSelect(objectTypeNameField);        
        folderQuery.addSelect(projectPathField);
        folderQuery.addSelect(projectTitleField);
        folderQuery.addOrderByColumn(objectKeyField);
        folderQuery.setDistinct(true);
        if (null == projectPath)
        {
            Operation operation = null;
            // Planning folders are checked against the tracker category view operation rather than
            // an operation found on their own folder type.
            if (PlanningApplication.getName().equalsIgnoreCase(folderType.getApplicationName()))
            { // planning folders are checked with the tracker view operation
                operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
            }
            else
            {
                operation = folderType.findOperationByName("view.view");
            }
            accessControlService.addPermissionCheckToQuery(folderQuery, baseFields, projectPathField,
                projectPath, userData.getUsername(), operation);
        }
        return folderQuery;
    }

    /**
     * Copies the event category, event operation and template id from the DO onto the stored link;
     * the key and version of the DO are not copied.
     */
    public void setMonitoringTemplateLinkData(MonitoringTemplateLinkDO templateLinkDO)
        throws VersionMismatchException
    {
        UserDO currentUser = this.authenticationService.getCurrentUser();

        MonitoringTemplateLink templateLink = getTemplateLink(templateLinkDO.key());

        // updating the mutable state
        templateLink.setEventCategory(templateLinkDO.getEventCategory());
        templateLink.setEventOperation(templateLinkDO.getEventOperation());
        templateLink.setTemplateId(templateLinkDO.getTemplate().getGuid());

        // The DO's version goes to touch together with the current user; the method declares
        // VersionMismatchException for a version that does not match the stored link.
        this.monitoringTemplateLinkRepository.touch(currentUser, templateLinkDO.getVersion(), templateLink);
    }

    /**
     * Removes every group subscription on the object and then every subscription exception on it.
     * A NoSuchObjectException from the first lookup skips the exception cleanup as well.
     */
    private void deleteGroupSubscriptionByObject(ObjectKey objectKey)
    {
        String id = null;
        try
        {
            Collection subscriptions = groupMonitoringSubscriptionRepository.findByObject(objectKey
                    .getGuid());
            Iterator iter = subscriptions.iterator();
            while (iter.hasNext())
            {
                GroupMonitoringSubscription monitoringSubscription =
                        (GroupMonitoringSubscription) iter.next();
                // A row that is already gone when it is removed is ignored, so the loop still
                // removes the remaining rows.
                try
                {
                    id = monitoringSubscription.getId();
                    groupMonitoringSubscriptionRepository.remove(monitoringSubscription);
                }
                catch (NoSuchObjectLocalException e)
                {
                    //  don't do anything
                }
            }

            Collection exceptionSubscriptions = monitoringSubscriptionExceptionRepository
                .findByObject(objectKey.getGuid());
            Iterator iter1 = exceptionSubscriptions.iterator();
            while (iter1.hasNext())
            {
                MonitoringSubscriptionException monitoringSubscriptionException =
                        (MonitoringSubscriptionException) iter1.next();
                try
                {
                    id = monitoringSubscriptionException.getId();
                    monitoringSubscriptionExceptionRepository.remove(monitoringSubscriptionException);
                }
                catch (NoSuchObjectLocalException e)
                {
                    //  don't do anything
                }
            }
        }
        catch (NoSuchObjectException e)
        {
            //  do nothing
        }

    }

    /*
     * For each group subscription on the object that reaches the user through a group membership, records a
     * subscription exception for the user unless one already exists.
     */
    private void deleteGroupSubscriptionByObject(final ObjectKey objectKey, final String userId)
    {
        //1.  from the groupmembership table get all the groups the user is member of.
        Query groupSubscriptionQuery = new Query();
        GroupMonitoringSubscriptionFields gmsFields = new GroupMonitoringSubscriptionFields();
        GroupMembershipFields gmFields = new GroupMembershipFields();
        FieldElement memberGroup =
                groupSubscriptionQuery.addMember(gmFields.group().id(), "memberGroup");
        FieldElement groupMember =
                groupSubscriptionQuery.addMember(gmFields.member().id(), "groupMember");

        FieldElement group = groupSubscriptionQuery.addMember(gmsFields.group().id(), "groupId");
        FieldElement objectKeyField2 =
                groupSubscriptionQuery.addMember(gmsFields.objectKey(), "objectKey");

        groupSubscriptionQuery.addWhere(new EqualityClause(group, 0,
            memberGroup));
        groupSubscriptionQuery.addWhere(new EqualityClause(groupMember, 0,
            userId));
        groupSubscriptionQuery.addWhere(new EqualityClause(objectKeyField2,
            0, objectKey.getGuid()));

        groupSubscriptionQuery.addSelect(group);
        groupSubscriptionQuery.addSelect(objectKeyField2);
        groupSubscriptionQuery.addSelect(groupMember);

        // Each row is an Object[] laid out in select order: group key, object key, member key. The
        // indexes read below depend on that order.
        List results = (List) groupSubscriptionQuery.selectMultiple(null);
        UserDO userDO = null;
        Iterator j = results.iterator();
        while (j.hasNext())
        {
            Object[] objects = (Object[]) j.next();
            GroupKey grp = (GroupKey) objects[0];
            UserKey user = (UserKey) objects[2];
            Group groupLocal;

            // A group or user that can no longer be found is skipped, and no exception is created
            // for that row.
            try
            {
                groupLocal = groupService.getGroupHandle(grp, new UserSessionKey[0]);
                userDO = userService.getUserDataByUserKey(user, false, false, new UserSessionKey[0]);
            }
            catch (NoSuchObjectException ex)
            {
                continue;
            }
            ObjectKey objectId = (ObjectKey) objects[1];
            try
            {
                // This lookup is used only as an existence probe: when it finds a match nothing is
                // done, and NoSuchObjectException triggers the create below.
                monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByUserAndObject(
                    grp.getGuid(), objectId.getGuid(), user.getGuid());

            }
            catch (NoSuchObjectException ex)
            {
                // The exception is created with a null third argument and the operation string "*"
                // for the object on this row.
                monitoringSubscriptionExceptionRepository.create(userDO, groupLocal, null, "*",
                    objectId.getGuid());
            }
        }

    }

    /**
     * Deletes the individual subscriptions on the object. For a forum it also clears group
     * subscriptions and exceptions. For document and planning folders it clears exceptions by
     * folder id and by object key. A NoSuchObjectException from the first lookup skips all of the
     * later steps.
     */
    public void deleteSubscriptionsByObject(ObjectKey objectKey)
    {
        String id = null;
        try
        {
            Collection subscriptions = monitoringSubscriptionRepository.findByObject(objectKey
                    .getGuid());
            Iterator iter = subscriptions.iterator();
            while (iter.hasNext())
            {
                MonitoringSubscription monitoringSubscription = (MonitoringSubscription) iter.next();
                // A subscription that is already gone is ignored, so the loop keeps going.
                try
                {
                    id = monitoringSubscription.getId();
                    monitoringSubscriptionRepository.remove(monitoringSubscription);
                }
                catch (NoSuchObjectLocalException e)
                {
                    //  don't do anything
                }
            }
            //Delete the group subscription also when the forum is deleted
            if ((Object) objectKey instanceof ForumKey)
            {
                deleteGroupSubscriptionByObject(objectKey);
            }

            //Multilevel folder
            //used by document folders and planning folders
            if (objectKey instanceof DocumentFolderKey || objectKey instanceof PlanningFolderKey)
            {
                removeSubscriptionExceptionsByFolderId(objectKey);
                removeSubscriptionExceptionsByObjectKey(objectKey);
            }
        }
        catch (NoSuchObjectException e)
        {
            //  do nothing
        }
    }

    public MonitoringUserList getMonitoringSubscriptionsByObject(ObjectKey objectKey, String eventOperation)
        throws NoSuchObjectException
    {
        // Folder keys are resolved as folders. Any other key is cast to ItemKey, so a key that is
        // neither throws ClassCastException. Both lookups use an empty session key array.
        if (objectKey instanceof FolderKey)
        {
            FolderDO folderDO = coreService.getFolderData((FolderKey) objectKey, new UserSessionKey[0]);
            return getUsersToBeNotified(eventOperation, folderDO);
        }
        else
        {
            ItemDO itemDO = this.coreService.getItemData((ItemKey) objectKey, true, new UserSessionKey[0]);
            // The item data is passed twice, as both the second and the third argument.
            return getUsersToBeNotified(eventOperation, itemDO, itemDO);
        }
    }
}
