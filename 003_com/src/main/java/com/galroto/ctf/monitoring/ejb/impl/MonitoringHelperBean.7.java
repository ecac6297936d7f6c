package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.UserLicenseFields;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

@Dependent
public class MonitoringHelperBean
{
   @EJB
   private CoreService coreService;
   @EJB
   private AccessControlService                  accessControlService;
   @EJB
   private DiscussionService discussionService;
   private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

   /**
    * Returns the subscribers who can see at least one of the given objects, so the result is a
    * union over all objects. Each row is added at most once. An empty subscriber list returns an
    * empty list with no column names set. A null objects array returns an empty list that does
    * have column names.
    */
   private MonitoringUserList filterSubscribersThroughRbac(
           MonitoringUserList subscribedUsersList,
       ObjectRbacData[] objects)
       throws NoSuchObjectException
   {
       // loop through the objects and narrow down the list of users based on their perms
       // each group will have a default access. we need to figure out the person's access level
       MonitoringUserList verifiedSubscribers = new MonitoringUserList();

       if (subscribedUsersList.size() == 0)
       {
           // no users subscribed at this level
           return verifiedSubscribers;
       }
       else
       {
           // set column names
           verifiedSubscribers.setColumnNames(new String[]{"id", "username", "email", "fullName", "isSuperUser",
               "isRestrictedUser", "status", "version", "objectKey"});
       }

       if (objects == null)
       {
           return verifiedSubscribers;
       }

       for (ObjectRbacData objectRbacData : objects)
       {
           ProjectKey projectId = objectRbacData.getProjectId();
           FolderPath folderPath = objectRbacData.getFolderPath();
           ObjectKey objectKey = objectRbacData.getObjectId();

           Operation operation = null;
           Integer dsEmailMonitoring = null;

           if (objectRbacData.getObjectType().getApplicationName().equalsIgnoreCase("Discussion"))
           {
               // determine the visibility level from the operation's rbac,
               // depending upon what kind of object it is.
               // look for private
               FolderKey folderId = coreService.getFolderKey(folderPath);
               FolderDO folderDO = coreService.getFolderData(folderId);
               FolderPath forumFolderPath = null;
               // Post folders sit under their forum's folder, so the forum is taken from the
               // parent folder. Any other contained type uses the folder itself as the forum.
               if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post"))
               {
                   FolderDO forumFolderDO = coreService.getFolderData(folderDO.getParentFolderId());
                   forumFolderPath = forumFolderDO.getPath();
               }
               else
               {
                   forumFolderPath = folderDO.getPath();
               }

               ForumDO forumDO = null;

               // If the forum can't be read, forumDO stays null. In that case no private-forum
               // operation is chosen, view.view is used, and no email monitoring widening happens.
               try
               {
                   forumDO = discussionService.getForumData(forumFolderPath);
               }
               catch (PermissionDeniedException e)
               {
                   smLogger.info("Permission Denied");
               }

               // Private forums need the private view operation that matches the object type.
               // Types other than Forum, Topic and Post leave operation null, so they fall through
               // to view.view.
               if (forumDO != null && forumDO.getPrivateForum())
               {
                   // is private forum: look up the private view operation
                   // by name based on the object type
                   if (objectRbacData.getObjectType().getObjectTypeName().equalsIgnoreCase("Forum"))
                   {
                       operation = objectRbacData.getObjectType().findOperationByName(
                           "view.viewPrivateForum");
                   }
                   else
                   {
                       if (objectRbacData.getObjectType().getObjectTypeName().equalsIgnoreCase("Topic"))
                       {
                           operation = objectRbacData.getObjectType().findOperationByName(
                               "view.viewPrivateTopic");
                       }
                       else
                       {
                           if (objectRbacData.getObjectType().getObjectTypeName().equalsIgnoreCase("Post"))
                           {
                               operation = objectRbacData.getObjectType().findOperationByName(
                                   "view.viewPrivatePost");
                           }
                       }
                   }
               }

               if (forumDO != null)
               {
                   dsEmailMonitoring =
                       ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(
                           coreService.getProjectPath(forumDO.getProjectId()),
                           forumDO.getEmailMonitoring());
               }
           }
           else if (PlanningApplication.getName().equals(objectRbacData.getObjectType().getApplicationName()))
           {
               // Planning objects are checked against the tracker category view operation, not
               // their own view.view.
               operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
           }

           // fall back to the plain view operation
           if (operation == null)
           {
               operation =
                   objectRbacData.getObjectType().findOperationByName("view.view");
           }

           Integer level = accessControlService.getObjectVisibility(projectId, folderPath, operation);
           if (!RBACConstants.DEFAULT_USER_CLASS_ALL.equals(level) &&
               objectRbacData.getObjectType().getObjectTypeName().equalsIgnoreCase("Forum"))
           {
               // The forum's email monitoring setting can only widen a Forum's visibility, never
               // narrow it. It is skipped when the level is already ALL, and it has no effect when
               // dsEmailMonitoring is null because the forum could not be read.
               level = getForumVisibility(level, dsEmailMonitoring);
           }
           if (level.equals(RBACConstants.DEFAULT_USER_CLASS_NONE))
           {
               // there is restricted access to this folder
               // get the users with direct visibility
               UserList usersWithAccess =
                   accessControlService.listUsersWithPermissionOnObject(objectKey, projectId, folderPath, operation,
                       false, true, true, false, true, false);

               // only keep subscribers who also have view permission on the object
               filterDatalistIntoSet(verifiedSubscribers, subscribedUsersList, usersWithAccess);
           }
           else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_MEMBER))
           {
               // there is restricted access to this folder
               // get the users with direct visibility
               UserList usersWithAccess =
                   accessControlService.listUsersWithPermissionOnObject(objectKey, projectId, folderPath, operation,
                       false, true, true, false, true, true);

               // only keep subscribers who also have view permission on the object
               filterDatalistIntoSet(verifiedSubscribers, subscribedUsersList, usersWithAccess);
           }
           else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED))
           {
               MonitoringUserList unVerifiedSubscribedUsers = new MonitoringUserList();
               unVerifiedSubscribedUsers.setColumnNames(new String[]{"id", "username", "email", "fullName",
                   "isSuperUser", "isRestrictedUser", "status", "version", "objectKey"});

               Iterator i = subscribedUsersList.iterator();
               while (i.hasNext())
               {
                   UserRow row = (UserRow) i.next();

                   Boolean isRestrictedUser = row.getIsRestrictedUser();
                   Boolean isSuperUser = row.getIsSuperUser();

                   // restricted users still have to be checked against the project members
                   if (isRestrictedUser && !isSuperUser)
                   {
                       unVerifiedSubscribedUsers.add(row);
                   }
                   else
                   {
                       // verifiedSubscribers accumulates across every object in the loop, so a
                       // user already kept for an earlier object is not added again.
                       if (!verifiedSubscribers.contains(row))
                       {
                           verifiedSubscribers.add(row);
                       }
                   }
               }

               // Project membership is only looked up when at least one restricted subscriber
               // needs it.
               if (unVerifiedSubscribedUsers.size() > 0)
               {
                   // get list of active project members
                   UserList usersWithAccess =
                       (UserList) coreService.getActiveProjectMembers(projectId);

                   // filter users into verified list
                   filterDatalistIntoSet(verifiedSubscribers, unVerifiedSubscribedUsers, usersWithAccess);
               }
           }
           else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED))
           {
               // include all subscribed users not yet added
               Iterator i = subscribedUsersList.iterator();
               while (i.hasNext())
               {
                   UserRow row = (UserRow) i.next();
                   if (!verifiedSubscribers.contains(row))
                   {
                       verifiedSubscribers.add(row);
                   }
               }
           }
           else if (level.equals(RBACConstants.DEFAULT_USER_CLASS_ALL))
           {
               // include all subscribed users not yet added
               Iterator i = subscribedUsersList.iterator();
               while (i.hasNext())
               {
                   UserRow row = (UserRow) i.next();
                   if (!verifiedSubscribers.contains(row))
                   {
                       verifiedSubscribers.add(row);
                   }
               }
           }
           else
           {
               throw new SfSystemException("Unexpected default user class: " + level);
           }
       }

       return verifiedSubscribers;
   }

   // adds the subscribers that are in usersWithAccess, as well as all super users,
   // to verifiedSubscribers unless already present
   private void filterDatalistIntoSet(MonitoringUserList verifiedSubscribers,
                                      MonitoringUserList subscribedUsersList, UserList usersWithAccess)
   {
       Set usersWithAccessSet = new HashSet();

       Iterator i = usersWithAccess.iterator();
       while (i.hasNext())
       {
           UserRow row = (UserRow) i.next();
           usersWithAccessSet.add(row.getUsername());
       }

       i = subscribedUsersList.iterator();
       while (i.hasNext())
       {
           UserRow row = (UserRow) i.next();
           String username = row.getUsername();
           Boolean isSuperUser = row.getIsSuperUser();
           if (usersWithAccessSet.contains(username) || isSuperUser)
           {
               if (!verifiedSubscribers.contains(row))
               {
                   verifiedSubscribers.add(row);
               }
           }
       }
   }

   /**
    * Maps an RBAC default user class to a possibly wider one based on the forum email monitoring
    * setting. NONE, MEMBER and UNRESTRICTED become AUTHENTICATED for LOGGED_IN_USERS and ALL for
    * MONITOR_ALL_USERS. AUTHENTICATED becomes ALL only for MONITOR_ALL_USERS. Any other
    * combination, including a null setting, returns the level unchanged.
    */
   private Integer getForumVisibility(Integer level, Integer dsEmailMonitoring)
   {
       if (RBACConstants.DEFAULT_USER_CLASS_NONE.equals(level) ||
           RBACConstants.DEFAULT_USER_CLASS_MEMBER.equals(level))
       {
           if (DiscussionConstants.LOGGED_IN_USERS.equals(dsEmailMonitoring))
           {
               level = RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED;
           }
           else
           {
               if (DiscussionConstants.MONITOR_ALL_USERS.equals(dsEmailMonitoring))
               {
                   level = RBACConstants.DEFAULT_USER_CLASS_ALL;
               }
           }
       }
       else
       {
           if (RBACConstants.DEFAULT_USER_CLASS_UNRESTRICTED.equals(level))
           {
               if (DiscussionConstants.LOGGED_IN_USERS.equals(dsEmailMonitoring))
               {
                   level = RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED;
               }
               else
               {
                   if (DiscussionConstants.MONITOR_ALL_USERS.equals(dsEmailMonitoring))
                   {
                       level = RBACConstants.DEFAULT_USER_CLASS_ALL;
                   }
               }
           }
           else
           {
               if (RBACConstants.DEFAULT_USER_CLASS_AUTHENTICATED.equals(level) &&
                   DiscussionConstants.MONITOR_ALL_USERS.equals(dsEmailMonitoring))
               {
                   level = RBACConstants.DEFAULT_USER_CLASS_ALL;
               }
           }
       }
       return level;
   }

   private QueryCombiner getSubscribedUsersQuery(boolean includeContents, boolean isItem, boolean almUsersOnly,
       String[] folderPaths, boolean checkProjectNotDeleted)
   {
       // Same query without an explicit item id list.
       return getSubscribedUsersQuery(includeContents, isItem, null, almUsersOnly, folderPaths, checkProjectNotDeleted);
   }

   private QueryCombiner getSubscribedUsersQuery(boolean includeContents, boolean isItem, String[] ids,
       boolean almUsersOnly, String[] folderPaths, boolean checkProjectNotDeleted)
   {
       // Precondition: isItem cannot be combined with includeContents.
       if (isItem && includeContents)
       {
           throw new SfSystemException("should not set both isItem and isRecursive true.");
       }

       // Precondition: isItem selects a single item through the targetItemId bind variable, so it
       // cannot be combined with an explicit id list.
       if (isItem && ids != null && ids.length > 0)
       {
           throw new SfSystemException("should not set isItem to true and pass in a list of object ids");
       }

       final FolderFields folderFields = new FolderFields();
       final ItemFields itemFields = new ItemFields();
       final MonitoringSubscriptionFields msFields = new MonitoringSubscriptionFields();
       final UserLicenseFields userLicenseFields = new UserLicenseFields();
       // first get a list of all surrogate ids that have folder monitoring ids to this folder
       QueryCombiner query = new QueryCombiner();

       final Query folderQuery = UserList.getBaseQuery(msFields.user());
       final FieldElement objectKeyField = folderQuery.addMember(msFields.objectKey(), "objectKey");
       final FieldElement projectPathField = folderQuery.addMember(folderFields.project().path(), "project_path");
       final FieldElement folderPathField = folderQuery.addMember(folderFields.path(), "folder_path");
       final FieldElement folderIdField = folderQuery.addMember(folderFields.id(), "folder_id");
       final FieldElement statusField = folderQuery.addMember(msFields.status(), "mntr_status");
       folderQuery.addMember(msFields.user().surrogateId(), "user_id");

       // Joins each subscription to the folder it is on; the item subquery below uses the same
       // join with the item id.
       folderQuery.addWhere(new EqualityClause(objectKeyField, 0, folderIdField));
       // Only subscriptions whose status is "A" are returned.
       folderQuery.addWhere(new EqualityClause(statusField, 0, "A"));
       // Users who are not active, for example locked users, never receive monitoring events.
       folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"),
           0, UserStatus.ACTIVE.getValue()));

       if (almUsersOnly)
       {
           folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("userLicenseType"),
               0, LicenseType.ALM.toString()));
       }

       // When folderPaths is null, subscriptions on every folder of the target project match.
       if (folderPaths != null)
       {
           Set folders = new HashSet();
           for (String path : folderPaths)
           {
               // add every ancestor path of the folder
               int index = path.indexOf(".");
               while (index > 0)
               {
                   folders.add(path.substring(0, index));
                   index++;
                   index = path.indexOf(".", index);
               }

               if (!StringUtil.isEmpty(path))
               {
                   folders.add(path);
               }
           }

           OrCombiner pathCombiner = new OrCombiner();
           for (Iterator it = folders.iterator(); it.hasNext();)
           {
               String folder = (String) it.next();
               pathCombiner.add(new EqualityClause(folderPathField, 0, folder));
           }

           folderQuery.addWhere(pathCombiner);
       }
       // The caller must bind targetProjectPath. The item subquery's targetItemId and the move
       // subquery's movedFolderPath also have to be bound when those subqueries are added.
       folderQuery.addWhere(new EqualityClause(projectPathField, 0,
           new BindVariable("targetProjectPath")));

       if (checkProjectNotDeleted)
       {
           final FieldElement projectDeletedField = folderQuery.addMember(folderFields.project().deleted(),
               "projectDeleted");
           // Limits results to folders of projects that are not flagged as deleted.
           folderQuery.addWhere(new EqualityClause(projectDeletedField, 0,
               QueryConstants.BOOLEAN_FALSE));
       }
       // Each subquery is distinct on its own. The combiner merges the subqueries, so a user
       // subscribed through several of them can appear more than once unless the combined result
       // is deduplicated by the caller.
       folderQuery.setDistinct(true);
       folderQuery.addSelect(objectKeyField);
       query.addQuery(folderQuery);

       // The item subquery is added for a single bound item (isItem) or for a non-empty id list.
       // An empty ids array behaves like null and adds no item subquery.
       if (isItem || (ids != null && ids.length > 0))
       {
           // now get a list of all surrogate ids that have item monitoring info on these items
           final Query itemQuery = UserList.getBaseQuery(msFields.user());
           final FieldElement objectKeyField1 = itemQuery.addMember(msFields.objectKey(), "objectKey");
           final FieldElement itemIdField = itemQuery.addMember(itemFields.id(), "item_id");
           final FieldElement statusField1 = itemQuery.addMember(msFields.status(), "mntr_status");
           itemQuery.addMember(msFields.user().surrogateId(), "user_id");

           itemQuery.addWhere(new EqualityClause(objectKeyField1, 0, itemIdField));
           itemQuery.addWhere(new EqualityClause(statusField1, 0, "A"));
           if (isItem)
           {
               itemQuery.addWhere(new EqualityClause(itemIdField, 0, new BindVariable(
                   "targetItemId")));
           }
           else
           {
               itemQuery.addWhere(new InClause(itemIdField, ids));
           }

           itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("status"),
               0, UserStatus.ACTIVE.getValue()));

           if (almUsersOnly)
           {
               itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("userLicenseType"),
                   0, LicenseType.ALM.toString()));
           }
           if (checkProjectNotDeleted)
           {
               // Here the deleted check is on the item's folder, not on the project.
               final FieldElement folderDeletedField = itemQuery.addMember(itemFields.folder().deleted(),
                   "folderDeleted");
               itemQuery.addWhere(new EqualityClause(folderDeletedField, 0,
                   QueryConstants.BOOLEAN_FALSE));
           }
           itemQuery.setDistinct(true);
           itemQuery.addSelect(objectKeyField1);
           query.addQuery(itemQuery);

       }

      // Covers items whose folder path is a prefix of the moved folder path, so their monitors are
      // included when that folder is moved.
      if (includeContents)
      {
         // now get a list of all surrogate ids that have item monitoring info in the case of a move
         final Query moveQuery = UserList.getBaseQuery(msFields.user());
         final FieldElement objectKeyField1 = moveQuery.addMember(msFields.objectKey(), "objectKey");
         final FieldElement itemIdField = moveQuery.addMember(itemFields.id(), "item_id");
         final FieldElement itemFolderPath = moveQuery.addMember(itemFields.folder().path(), "item_folder_path");
         final FieldElement projectPathField1 = moveQuery.addMember(itemFields.folder().project().path(),
             "project_path");
         final FieldElement statusField1 = moveQuery.addMember(msFields.status(), "mntr_status");

         moveQuery.addWhere(new EqualityClause(objectKeyField1, 0, itemIdField));
         moveQuery.addWhere(new EqualityClause(statusField1, 0, "A"));

         moveQuery.addWhere(new EqualityClause(moveQuery.getFieldElement("status"),
             0, UserStatus.ACTIVE.getValue()));

         // get the movedFolderPath string in an expression called target_folder_path_substring
         final FieldElement folderPathLengthField = moveQuery.addOperator("LENGTH", new Object[]{itemFolderPath},
             "folder_path_length");
         // Keeps an item when its folder path equals the first LENGTH(item folder path) characters
         // of the bound movedFolderPath, which means the item's folder is a prefix of the moved
         // path. SQL SUBSTRING is 1-based: with movedFolderPath "a.b.c" and an item in "a.b",
         // SUBSTRING("a.b.c", 1, 3) gives "a.b" and the row matches.
         final FieldElement folderPathSubstringField2 = moveQuery.addOperator("SUBSTRING",
             new Object[]{new BindVariable("movedFolderPath"), "1", folderPathLengthField},
             "target_folder_path_substring");

         moveQuery.addWhere(new EqualityClause(itemFolderPath, 0, folderPathSubstringField2));
         moveQuery.addWhere(new EqualityClause(projectPathField1, 0,
             new BindVariable("targetProjectPath")));
         if (checkProjectNotDeleted)
         {
            final FieldElement folderDeletedField = moveQuery.addMember(itemFields.folder().deleted(), "folderDeleted");
            moveQuery.addWhere(new EqualityClause(folderDeletedField, 0,
               QueryConstants.BOOLEAN_FALSE));
         }
         moveQuery.setDistinct(true);

         query.addQuery(moveQuery);

         moveQuery.addSelect(objectKeyField1);
      }
      return query;
   }

   /**
    * Always excludes locked users even if it would be ok for them to get a monitoring event
    */
   public QueryCombiner getSubscribedUsersForProjectQuery(String eventOperation, String projectPathString)
   {
      final MonitoringSubscriptionFields msFields = new MonitoringSubscriptionFields();
      final FolderFields folderFields = new FolderFields();
      final ItemFields itemFields = new ItemFields();
      // query 1 - users monitoring folders of the project
      final Query folderQuery = UserList.getBaseQuery(msFields.user());

      final FieldElement objectKeyField = folderQuery.addMember(msFields.objectKey(), "objectKey");
      final FieldElement projectPathField = folderQuery.addMember(folderFields.project().path(), "project_path");
      final FieldElement folderIdField = folderQuery.addMember(folderFields.id(), "folder_id");

      // The project path is compared as a literal value here, not through a bind variable.
      folderQuery.addWhere(new EqualityClause(projectPathField, 0, projectPathString));
      // the subscription must be on a folder
      folderQuery.addWhere(new EqualityClause(objectKeyField, 0, folderIdField));
      folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"),
         0, UserStatus.ACTIVE.getValue()));

      folderQuery.setDistinct(true);

      folderQuery.addSelect(objectKeyField);

      // query 2 - users monitoring items in folders of the project
      final Query itemQuery = UserList.getBaseQuery(msFields.user());

      final FieldElement objectKeyField1 = itemQuery.addMember(msFields.objectKey(), "objectKey");
      final FieldElement projectPathField1 = itemQuery.addMember(folderFields.project().path(), "project_path");
      final FieldElement folderIdField1 = itemQuery.addMember(folderFields.id(), "folder_id");
      final FieldElement itemIdField = itemQuery.addMember(itemFields.id(), "item_id");
      final FieldElement itemFolderIdField = itemQuery.addMember(itemFields.folder().id(), "item_folder_id");

      itemQuery.addWhere(new EqualityClause(projectPathField1, 0, projectPathString));
      itemQuery.addWhere(new EqualityClause(objectKeyField1, 0, itemIdField));
      // Only items whose folder matches the folder row are counted, which keeps the item subquery
      // within the given project.
      itemQuery.addWhere(new EqualityClause(itemFolderIdField, 0, folderIdField1));
      itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("status"),
         0, UserStatus.ACTIVE.getValue()));
      itemQuery.setDistinct(true);

      itemQuery.addSelect(objectKeyField1);

      // combine query 1 and query 2
      final QueryCombiner query = new QueryCombiner();
      query.addQuery(folderQuery);
      query.addQuery(itemQuery);

      // Duplicates across the folder and item subqueries are removed, so a user monitoring both a
      // folder and an item in it appears once.
      query.setDistinct(true);
      
      return query;
   }

}
