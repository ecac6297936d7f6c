package com.galroto.ctf.monitoring.ejb.impl;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.apps.scm.ScmCommitHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultFolderHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultItemHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultObjectHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultTeamHandler;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helper for monitoring notifications. It picks a handler per event, adds attachment and
 * relationship details to the notification context, and removes subscriptions for removed users or
 * for a project's objects.
 */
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
    private UserService userService;

    /**
     * generic smLogger
     */
    private static final Logger smLogger = Logger
            .getLogger(MonitoringHelperBean.class);

    /**
     * Returns the monitoring handler that gives information about the subscribers for a certain event and the content
     * of the notification emails
     *
     * @param event event for which to return the monitoring handler
     * @return the monitoring handler
     */
    private MonitoringHandler getMonitoringHandler(ObjectEvent event) {
        // check for an artifact update
        if (event.eventInCategory("object.folder")) {
            // Categories are tested in this order and the first match wins, with a new handler
            // created per call. Any other category yields null, so callers must handle null.
            return new DefaultFolderHandler();
        } else if (event.eventInCategory("object.item")) {
            return new DefaultItemHandler();
        } else if (event.eventInCategory("object.team")) {
            return new DefaultTeamHandler();
        } else if (event.eventInCategory("object.Commit")) {
            return new ScmCommitHandler();
        } else if (event.eventInCategory("MassUpdateArtifacts")) {
            MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;
            // Mass artifact updates reuse the folder handler.
            return new DefaultFolderHandler();
        } else if (event.eventInCategory("DocumentVersionEvent")) {
            DocumentVersionEvent muaEvent = (DocumentVersionEvent) event;
            return new DefaultObjectHandler();
        } else if( event.eventInCategory( "object.Relationship" ) ) {
            // Relationship events share the generic object handler with document version events.
            return new DefaultObjectHandler();
        }
        // return null for all other events
        return null;
    }

    /**
     * Puts the number of non-deleted attachments and their download URLs on the context
     *
     * @param event   event carrying the attachments
     * @param context context that contains a list of parameters to be used in notification
     */
    private void processAttachments(ObjectEvent event, Map context) {
        // list to hold the attachment names and URLs
        if (event.getAttachments() != null) {
            // map for the attachments
            Map attachmentUrlMap = new LinkedHashMap();
            // counter for how many attachments we have added
            int addedAttachmentCount = 0;
            // Both context keys are set only when the event has an attachment array. When it is
            // null, the context is left untouched.
            ObjectDO updateDO = (ObjectDO) event.getUpdateDO();
            String url = null;
                
            // Only artifacts get download URLs, built as root URL +
            // "/sfmain/do/downloadAttachment/" + artifact path + "?id=" + attachment guid. For
            // other objects url stays null, the map stays empty, and only the count is meaningful.
            if ( updateDO instanceof ArtifactDO) {
                url = SfConfiguration.getConfiguration().getRootUrl() +
                    "/sfmain/do/downloadAttachment/" + ((ArtifactDO)updateDO).getPath().toString() + "?id=";
            }
            for (int i = 0; i < event.getAttachments().length; i++) {
                AttachmentDO attachmentDO = event.getAttachments()[i];

                // skip anything that was deleted
                if (attachmentDO.getDeleted() == false) {
                    addedAttachmentCount++;

                    if (!StringUtil.isEmpty(url)) {
                        String attachmentUrl = url + attachmentDO.getId().getGuid();
                        // The map is keyed by file name. Two live attachments with the same name
                        // keep only the later URL, but both are still counted in
                        // attachmentsLength.
                        attachmentUrlMap.put(attachmentDO.getFileName(), attachmentUrl);
                    }
                }
            }
            context.put("attachmentsLength", new Integer(addedAttachmentCount));
            context.put("attachmentUrlMap", attachmentUrlMap);
        }
    }

    /**
     * Get users to be notified about relationship changes
     *
     * @param eventOperation event operation
     * @param relDO          relationship DataObject
     * @return list of users to notify
     */
    private MonitoringUserList getUsersToBeNotified(String eventOperation, RelationshipDO relDO)
            throws NoSuchObjectException {
        // Relationship types other than artifact dependency and generic association return this
        // empty list.
        MonitoringUserList subscribers = new MonitoringUserList();

        // get the type of the update DO
        String relTypeName = relDO.getRelationType().getName();

        // check if the update DO is a relationship DO
        if (ArtifactDependencyRelationship.getRelationship().getName().equals(relTypeName) ||
                GenericRelationship.getRelationship().getName().equals(relTypeName)) {
            // we get the origin and target of the relationship
            ObjectKey originId = null;
            ObjectKey targetId = null;
            // get the obbject keys, that might be deleted in which case we cannot get the object data itself anymore
            ObjectKey originKey = relDO.getOriginKey();
            ObjectKey targetKey = relDO.getTargetKey();

            // set the normal object ids
            if (originKey instanceof FolderKey) {
                originId = originKey;
            } else if (originKey instanceof ItemKey && !(originKey instanceof CommitKey)) {
                originId = originKey;
            }

            // set the normal object ids
            if (targetKey instanceof FolderKey) {
                targetId = targetKey;
            } else if (targetKey instanceof ItemKey && !(targetKey instanceof CommitKey)) {
                targetId = targetKey;
            }

            // exit if for some reason neither origin nor target object is an allowed type
            if (originId == null || targetId == null) {
                return subscribers;
            }

            // get the subscribers for the origin and the target
            subscribers = this.getMonitoringSubscriptionsByObject(originId, eventOperation);
            // Subscribers of both ends are merged and deduplicated before the preference check, so
            // each user is checked only once.
            subscribers.addAll(this.getMonitoringSubscriptionsByObject(targetId, eventOperation));

            // delete possible duplicates
            subscribers = this.deleteDuplicateMonitoringSubscriptions(subscribers);

            // remove users which dont want relationship notifications
            Iterator iterator = subscribers.iterator();
            while (iterator.hasNext()) {
                UserRow userRow = (UserRow) iterator.next();
                boolean mustNotify = false;
                try {
                    // check if the user must be notified about this relationship
                    mustNotify = shouldNotifyRelationshipUpdates(userRow.getUsername());
                    if (mustNotify == false) {
                        iterator.remove();
                    }
                } catch (InvalidUsernameException e) {
                    iterator.remove();
                }
            }
        }

        return subscribers;
    }

    /**
	 * Set parameters related to relationship(s) on the context
	 * 
	 * @param context
	 *            context that contains a list of parameters to be used in
	 *            notification
	 */
	private void processRelationships(ObjectEvent event, Map context) throws NoSuchObjectException {

        if( event.eventInCategory( "object.Relationship" ) ) {
            // get the type of the update DO
            RelationshipDO relDO = (RelationshipDO) event.getUpdateDO();
            String relTypeName = relDO.getRelationType().getName();
            // check if the update DO is a revlationship DO
            if (ArtifactDependencyRelationship.getRelationship().getName().equals(relTypeName) ||
                    GenericRelationship.getRelationship().getName().equals(relTypeName)) {

                // now get the object DOs for the origin and target
                // of the relationshhip replacing with new object ids
                ObjectDO from = null;
                ObjectDO to = null;
                ObjectKey originKey = relDO.getOriginKey();
                ObjectKey targetKey = relDO.getTargetKey();

                String originTitle = null;
                String targetTitle = null;
                if (originKey instanceof FolderKey) {
                    from = coreService.getFolderData((FolderKey) originKey);
                    originTitle = ((FolderDO) from).getTitle();
                } else if (originKey instanceof ItemKey) {
                    from = coreService.getItemData((ItemKey) originKey);
                    originTitle = ((ItemDO) from).getTitle();
                }

                if (targetKey instanceof FolderKey) {
                    to = coreService.getFolderData((FolderKey) targetKey);
                    targetTitle = ((FolderDO) to).getTitle();
                } else if (targetKey instanceof ItemKey) {
                    to = coreService.getItemData((ItemKey) targetKey);
                    targetTitle = ((ItemDO) to).getTitle();
                }

                // we are going store these for the emailcontent builder as they are currently missing from the
                // context so we can build urls pointing to the origin and target objects
                context.put("originId", from.getId().getGuid());
                context.put("originTitle", originTitle);
                context.put("lastModifiedDate", event.getEventTime());
                context.put("targetId", to.getId().getGuid());
                context.put("targetTitle", targetTitle);

                // store the url for the origin and targets to the context
                String rootUrl = SfConfiguration.getConfiguration().getRootUrl() + "/go/";
                context.put("originUrl", rootUrl + from.getId().getGuid());
                context.put("targetUrl", rootUrl + to.getId().getGuid());

                boolean isDependency = false;
                boolean isCreate = false;
                // check if it's a create operation
                if ("create".equals(event.getEventOperation())) {
                    isCreate = true;
                }
                // check if it's a dependency
                if (ArtifactDependencyRelationship.getRelationship().getName().equals(relTypeName)) {
                    isDependency = true;
                }
                // A created dependency gives "Dependency added", and a deleted association gives
                // "Association removed". The trailing space in the prefix supplies the gap between
                // the words.
                String relationType = (isDependency) ? "Dependency " : "Association ";
                relationType += (isCreate) ? "added" : "removed";
                context.put("relationType", relationType);
                // Only creations carry the forward description; removals get an empty comment.
                context.put("comment", (isCreate) ? relDO.getForwardDescription() : "");

            }
        }
	}

	/**
	 * Handle removal of user objects. We silently remove all subscriptions of this user
	 * 
	 * @param event the object event
	 * @return true if the event was a user event and needs no further processing
	 */
	private boolean handleUserRemoval(ObjectEvent event) {
		// check for an remove user update event to delete subscriptions of this user
        if (event.eventInCategory("object.user")) {
        	// Any user event returns true, whether or not subscriptions were removed, so callers
        	// never process user events further.
        	UserDO originalUserDO = (UserDO)event.getOriginalDO();
            UserDO updatedUserDO = (UserDO)event.getUpdateDO();
        	// Subscriptions are deleted only on the transition into REMOVED. An update to an
        	// already removed user, or any other status change, deletes nothing.
        	if (!originalUserDO.getStatus().equals(UserStatus.REMOVED) && updatedUserDO.getStatus().equals(UserStatus.REMOVED)) {
        		// user got removed, so we delete all subscriptions for this user
        		try {
					removeSubsciptionsForUser(updatedUserDO.getUsername());
				} catch (InvalidUsernameException e) {
					// An unresolvable username is wrapped in SfSystemException and propagates to
					// the caller.
					throw new SfSystemException(e);
				}
        	}
			// return true to signal all processing is done
            return true;
        }
        
        // return false, other processing is necessary
        return false;
    }
	

	/**
	 * Check if a user wants a copy of an email she modified Used by the
	 * monitoring action and UI to facilitate not notifying users for events
	 * that they initiate
	 *
	 * @param modifyingUsername
	 */
	public boolean shouldCcSelf(String modifyingUsername) {
		String pref = null;

		// Any failure reading the preference is only logged, so the site-wide default applies
		// instead of the error propagating.
		try {
			pref = (String) coreService.getPreferenceValue(MonitoringSubscriptionType
					.getType(), modifyingUsername, null,
					"monitoringCcSelf");
		} catch (Throwable e) {
			MonitoringHelperBean.smLogger.warn(
					"monitorObjectEvent: " + modifyingUsername, e);
		}

		boolean monitoringEmailCcSelf = false;

		// An unset or empty preference falls back to the site-wide default. Any stored value other
		// than "true" (case ignored) means false.
		if (StringUtil.isEmpty(pref)) {
			ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
			monitoringEmailCcSelf = sfConfig.getMonitoringEmailCcSelfDefault();
		} else {
			monitoringEmailCcSelf = Boolean.parseBoolean(pref);
		}

		return monitoringEmailCcSelf;
	}

    /**
     * Uses the user's "notifyRelationship" preference when set, and the
     * NOTIFY_RELATIONSHIP_UPDATES default otherwise. Unlike shouldCcSelf, lookup errors propagate;
     * getUsersToBeNotified drops the user on InvalidUsernameException.
     */
    private boolean shouldNotifyRelationshipUpdates(String username)
            throws InvalidUsernameException {
        boolean notifyRelationshipUpdates;
        String preference = (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(),
                username, null, "notifyRelationship", true);

        if (StringUtil.isEmpty(preference)) {
            notifyRelationshipUpdates = ((Boolean) AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue()).booleanValue();
        } else {
            notifyRelationshipUpdates = Boolean.parseBoolean(preference);
        }
        return notifyRelationshipUpdates;
    }

    /**
     * Deletes all subscriptions to top level project objects (folders, items)
     * from the list of users.
     *
     * @param subscribers The list of users.
     * @param projectDO   The project ID of the project that the object events are
     *                    happening in.
     */
    public void deleteSubscriptionsToProjectObjects(UserList subscribers, ProjectDO projectDO) {
        // Direct subscriptions of these users to items and folders of the project are deleted
        // outright. Group subscriptions to the project's folders are instead masked per user with
        // exception rows.
        FolderFields folderFields = new FolderFields();
        ItemFields itemFields = new ItemFields();
        MonitoringSubscriptionFields msFields = new MonitoringSubscriptionFields();

        Query itemQuery = new Query();

        FieldElement subscriptionIdField = itemQuery.addMember(msFields
                .id(), "ms_id");
        FieldElement usernameField = itemQuery.addMember(msFields
                .user().username(), "ms_username");
        FieldElement objectKeyField = itemQuery
                .addMember(msFields.objectKey(), "objectKey");
        FieldElement itemIdField = itemQuery.addMember(itemFields.id(),
                "item_id");
        FieldElement projectIdField = itemQuery.addMember(itemFields.folder()
                .project().id(), "item_project");

        itemQuery.addWhere(new EqualityClause(objectKeyField,
                EqualityClause.EQUALS, itemIdField));
        itemQuery.addWhere(new EqualityClause(projectIdField,
                EqualityClause.EQUALS, projectDO.getId().getGuid()));

        // Both arrays are filled in one pass over subscribers, so index i refers to the same user
        // in each. Usernames filter the direct subscription queries, and user ids filter the group
        // membership query.
        String usernames[] = new String[subscribers.size()];
        String userIds[] = new String[subscribers.size()];
        int i = 0;
        for (Iterator iter = subscribers.iterator(); iter.hasNext(); ) {
            UserRow userRow = (UserRow) iter.next();
            usernames[i] = userRow.getUsername();
            userIds[i] = userRow.getId().getGuid();
            i++;
        }
        itemQuery.addWhere(new InClause(usernameField,
                usernames));
        itemQuery.addSelect(subscriptionIdField);

        Query folderQuery = new Query();
        FieldElement subscriptionIdField1 = folderQuery.addMember(msFields
                .id(), "ms_id");
        FieldElement usernameField1 = folderQuery.addMember(msFields
                .user().username(), "ms_username");
        FieldElement objectKeyField1 = folderQuery
                .addMember(msFields.objectKey(), "objectKey");
        FieldElement folderIdField = folderQuery.addMember(folderFields
                .id(), "folder_id");
        FieldElement projectIdField1 = folderQuery.addMember(folderFields
                .project().id(), "folder_project");

        folderQuery.addWhere(new EqualityClause(objectKeyField1,
                EqualityClause.EQUALS, folderIdField));
        folderQuery.addWhere(new EqualityClause(projectIdField1,
                EqualityClause.EQUALS, projectDO.getId().getGuid()));
        folderQuery.addWhere(new InClause(usernameField1,
                usernames));
        folderQuery.addSelect(subscriptionIdField1);

        // Combine the queries.
        QueryCombiner query = new QueryCombiner();
        query.addQuery(itemQuery);
        query.addQuery(folderQuery);

        List subscriptions = (List) query.selectSingle(null);
        for (Iterator j = subscriptions.iterator(); j.hasNext(); ) {
            MonitoringSubscriptionKey monitoringSubscriptionKey = (MonitoringSubscriptionKey) j
                    .next();
            deleteMonitoringSubscription(monitoringSubscriptionKey);
        }

        // beginning of group related queries
        Query groupSubscriptionQuery = new Query();

        GroupMonitoringSubscriptionFields gmsFields = new GroupMonitoringSubscriptionFields();
        GroupMembershipFields gmFields = new GroupMembershipFields();

        FieldElement memberGroup = groupSubscriptionQuery.addMember(
                gmFields.group().id(), "memberGroup");
        FieldElement groupMember = groupSubscriptionQuery.addMember(
                gmFields.member().id(), "groupMember");
        FieldElement group = groupSubscriptionQuery.addMember(
                gmsFields.group().id(), "groupId");
        FieldElement objectKeyField2 = groupSubscriptionQuery.addMember(
                gmsFields.objectKey(), "objectKey");
        FieldElement folderIdField2 = groupSubscriptionQuery.addMember(
                folderFields.id(), "folder_id");
        FieldElement projectIdField2 = groupSubscriptionQuery.addMember(
                folderFields.project().id(), "folder_project");

        groupSubscriptionQuery.addWhere(new EqualityClause(objectKeyField2,
                EqualityClause.EQUALS, folderIdField2));
        groupSubscriptionQuery.addWhere(new EqualityClause(projectIdField2,
                EqualityClause.EQUALS, projectDO.getId().getGuid()));
        groupSubscriptionQuery.addWhere(new EqualityClause(group,
                EqualityClause.EQUALS, memberGroup));
        groupSubscriptionQuery.addWhere(new InClause(groupMember, userIds));
        groupSubscriptionQuery.addSelect(group);
        groupSubscriptionQuery.addSelect(objectKeyField2);
        groupSubscriptionQuery.addSelect(groupMember);

        List results = (List) groupSubscriptionQuery.selectMultiple(null);

        Group groupLocal = null;
        UserDO userDO = null;
        for (Iterator j = results.iterator(); j.hasNext(); ) {
            // Columns arrive in the order of the addSelect calls: group key, then object key, then
            // member key.
            Object objects[] = (Object[]) j.next();

            GroupKey grp = (GroupKey) objects[0];
            UserKey user = (UserKey) objects[2];

            try {
                groupLocal = groupService.getGroupHandle(grp);
                userDO = userService.getUserDataByUserKey(user, false, false);
            } catch (NoSuchObjectException ex) {
                // A row whose group or user can no longer be loaded is skipped. This means the
                // groupLocal and userDO values from an earlier row are never reused for it.
                continue;
            }

            ObjectKey objectKey = (ObjectKey) objects[1];

            try {
                // An exception row is created only when this lookup finds none, so running this
                // again for the same group, object and user never adds a duplicate row.
                monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByUserAndObject(grp.getGuid(),
                        objectKey.getGuid(), user.getGuid());
            } catch (NoSuchObjectException ex) {
                // Group subscriptions are shared by all members of the group, so they are not
                // deleted here. Instead, a per-user exception is recorded for the folder, and the
                // group subscription stays in place for the other members.
                monitoringSubscriptionExceptionRepository.
                        create(userDO, groupLocal, null, "*", objectKey.getGuid());
            }

        }
    }
    
    /**
     * Removes all subscriptions that this user had.
     * @param username
     * @throws InvalidUsernameException 
     */
    public void removeSubsciptionsForUser(String username) throws  InvalidUsernameException {
        // An unknown username throws InvalidUsernameException here, before any subscription is
        // touched.
        User user = userService.getUserPOJOUsingCache(username);
    	try {
			// Only subscriptions held by monitoringSubscriptionRepository are removed;
			// subscription exception rows are not changed.
			Collection subscriptions = monitoringSubscriptionRepository.findByUser(user.getId());
			for (Iterator iter = subscriptions.iterator(); iter.hasNext();) {
				MonitoringSubscription monitoringSubscription = (MonitoringSubscription) iter.next();
				monitoringSubscriptionRepository.remove(monitoringSubscription);
			}			
		} catch (NoSuchObjectException e) {
			// nothing to do here, user has no subscriptions
		}
    }


}
