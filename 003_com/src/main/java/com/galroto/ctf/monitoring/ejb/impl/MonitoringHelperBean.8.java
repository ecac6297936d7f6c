package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.event.MonitoringEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Builds and sends monitoring notifications for object events, and renders artifact and document
 * field values into display strings for the notification templates.
 */
@Dependent
public class MonitoringHelperBean {

	@Inject
	private MonitoringSubscriptionRepository monitoringSubscriptionRepository;
	
	@EJB
	private CoreService coreService;

	@EJB
	private AuthenticationService authenticationService;

	@EJB
	private UserService userService;
		
	static private final Logger smLogger = Logger
			.getLogger(MonitoringHelperBean.class);

	/**
	 * Returns flex field name mapped to a display string, with multiple values joined by ", ", for
	 * example two dates become "date1, date2". The argument must be an ArtifactDO or a DocumentDO,
	 * because any other type fails the cast below. Fields whose values are none of the handled
	 * array types are left out of the result.
	 */
	@SuppressWarnings("unchecked")
	private Map renderFlexFieldMap(ObjectDO updateDO, Translator translator)
			throws InvalidUsernameException {
		// Render the flexFields of the current contextDO
		ValueMap flexFieldValues = null;
		if (updateDO instanceof ArtifactDO) {
			flexFieldValues = ((ArtifactDO) updateDO).getFlexFields();
		} else { // DocumentDO
			flexFieldValues = ((DocumentDO) updateDO).getFlexFields();
		}
		/*
		 * Lookup the user names if the flexField is a user field
		 */
		TreeSet userids = new TreeSet();
		List userFlexFields = new ArrayList();
		Map renderedFlexFieldMap = new LinkedHashMap();
		for (Iterator iterator = flexFieldValues.keySet().iterator(); iterator
				.hasNext();) {
			// Get the flexField name and value
			String flexFieldName = (String) iterator.next();
			Object[] values = flexFieldValues.get(flexFieldName);
			// Merge the values in a string if necessary and put in the
			// renderedFlexFieldMap
			if (values instanceof UserKey[]) {
				userFlexFields.add(flexFieldName);
				for (int i = 0; i < values.length; i++) {
					UserKey userKey = (UserKey) values[i];
					userids.add(userKey.toString());
				}
				// This placeholder holds the field's position in the LinkedHashMap. The loop
				// further down replaces it with full names, and the field keeps its original order
				// because re-putting an existing key does not move it.
				renderedFlexFieldMap.put(flexFieldName, StringUtil.join(
						(String[]) null, ", "));
			} else if (values instanceof Date[]) {
				String[] renderedDates = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					renderedDates[i] =
						translator.getFormattedDate((Date)values[i]);
				}
				renderedFlexFieldMap.put(flexFieldName, StringUtil.join(
						renderedDates, ", "));
			} else if (values instanceof String[]) {
				renderedFlexFieldMap.put(flexFieldName, StringUtil.join(
						(String[])values, ", "));
			} else if (values instanceof UserValueDO[]) {
				// Use full name
				String[] fullNames = new String[values.length];
				for (int i = 0; i < values.length; i++) {
					fullNames[i] =
						((UserValueDO)values[i]).getFullName();
				}
				renderedFlexFieldMap.put(flexFieldName, StringUtil.join(
						fullNames, ", "));
			}
		}
		com.galroto.ctf.common.services.user.UserService userService = 
			NewServiceLookupUtil.getInstance().getNewUserService();
		// Get the User by Ids
		String[] useridArray = (String[])userids.toArray(new String[userids.size()]);
		// One batched lookup covers every user across all user fields, and the TreeSet has already
		// removed duplicate ids.
		List<User> neededUserList = userService.listUsersByIds(Arrays.asList(useridArray), new String[0]);
		Map userIdToUserFullNameMap = new TreeMap();
		for (Iterator neededUsersIterator = neededUserList.iterator(); neededUsersIterator.hasNext(); ) {
			User user = (User)neededUsersIterator.next();
			// The map is keyed by UserKey because the lookup below uses the field's UserKey
			// values. An id the service does not return leaves a null entry in fullNames.
			userIdToUserFullNameMap.put(new UserKey(user.getId()), user.getFullName());
		}
		for (Iterator flexFieldIterator = userFlexFields.iterator(); flexFieldIterator
				.hasNext();) {
			String flexFieldName = (String) flexFieldIterator.next();
			UserKey[] values = (UserKey[])flexFieldValues.get(flexFieldName);
			String[] fullNames = new String[values.length];
			for (int i = 0; i < values.length; i++) {
				userids.add(values[i].toString());
				fullNames[i] =
					(String)userIdToUserFullNameMap.get(values[i]);
			}
			renderedFlexFieldMap.put(flexFieldName, StringUtil.join(fullNames,
					", "));
		}
		return renderedFlexFieldMap;
	}

	/**
	 * Renders the fields changed by a mass update. It returns a fixed layout: [0] standard fields
	 * as localized label to value, [1] localized standard labels in fixed order, [2] flex fields
	 * as raw name to value, [3] flex field names. Callers read these by position. It needs at
	 * least one updated artifact, and the type, flex fields and release paths are all taken from
	 * the first one.
	 */
	private Object[] renderMassUpdateArtifactsContext(
			MassUpdateArtifactsEvent event, Translator translator) {
		ArtifactDO updatedArtifact = event.getUpdatedArtifacts()[0];
		// Get the name of the application
		ObjectType artifactType = updatedArtifact.getType();
		String appName = artifactType.getApplicationName();
		String typeName = artifactType.getObjectTypeName();
		// Get the flex fields
		ValueMap flexFieldValues = updatedArtifact.getFlexFields();
		Map updatedFields = event.getUpdatedFields();
		Map renderedFieldsMap = new HashMap();
		Map renderedFlexFieldsMap = new HashMap();
		// Get a localized none string to use below
		String noneString = translator.getLocalName("common", "none");
		for (Iterator iterator = updatedFields.keySet().iterator(); iterator
				.hasNext();) {
			String fieldKey = (String) iterator.next();
			String fieldName = fieldKey;
			String fieldValue = (String) updatedFields.get(fieldName);
			// Emptiness is judged on the submitted value before any type-specific rendering, so an
			// empty update always shows the localized "none" string.
			boolean isNone = StringUtil.isEmpty(fieldValue);
			// For a flex field, get the updated field value from the artifact.
			if (flexFieldValues.containsKey(fieldName)) {
				Object[] values = flexFieldValues.get(fieldName);
				if (isNone)
					fieldValue = noneString;
				else if (values instanceof UserKey[]) {
					TreeSet userids = new TreeSet();
					for (int i = 0; i < values.length; i++) {
						UserKey userKey = (UserKey) values[i];
						userids.add(userKey.toString());
					}
					com.galroto.ctf.common.services.user.UserService userService = 
						NewServiceLookupUtil.getInstance().getNewUserService();
					// Get the User by Ids
					String[] useridArray = (String[])userids.toArray(new String[userids.size()]);
					List<User> neededUserList = userService.listUsersByIds(Arrays.asList(useridArray), new String[0]);
					Map userIdToUserFullNameMap = new TreeMap();
					for (Iterator neededUsersIterator = neededUserList.iterator(); neededUsersIterator.hasNext(); ) {
						User user = (User)neededUsersIterator.next();
						userIdToUserFullNameMap.put(new UserKey(user.getId()), user.getFullName());
					}
					UserKey[] userValues = (UserKey[])flexFieldValues.get(fieldKey);
					String[] fullNames = new String[userValues.length];
					for (int i = 0; i < userValues.length; i++) {
						userids.add(userValues[i].toString());
						fullNames[i] =
							(String)userIdToUserFullNameMap.get(userValues[i]);
					}
					fieldValue = StringUtil.join(fullNames, ", ");
				} else if (values instanceof Date[]) {
					String[] renderedDates = new String[values.length];
					for (int i = 0; i < values.length; i++) {
						renderedDates[i] =
							translator.getFormattedDate((Date)values[i]);
					}
					fieldValue = StringUtil.join(renderedDates, ", ");
				} else if (values instanceof String[]) {
					// For any other value type, fieldValue stays the raw submitted string.
					fieldValue = StringUtil.join((String[])values, ", ");
				}
				renderedFlexFieldsMap.put(fieldName, fieldValue);
			} else {
				// Get the field name
				fieldName = translator.getLocalName(appName, typeName + "."
						+ fieldKey, fieldKey);
				// Get the updated field value
				if (isNone)
					fieldValue = noneString;
				else if (fieldKey.equals("assignedTo")) {
					// For assignedTo the submitted value is a username, not a display name.
					fieldValue = translator.getUserName(fieldValue);
				} else if (fieldKey.equals("reportedInRelease")) {
					// The release fields ignore the submitted value and show the title of the
					// artifact's own release path.
					FolderPath folderPath = updatedArtifact.getReleasePath();
					if (folderPath != null)
						fieldValue = translator.getTitle(folderPath.toString());
					else
						fieldValue = noneString;
				} else if (fieldKey.equals("resolvedInRelease")) {
					FolderPath folderPath = updatedArtifact
							.getResolvedReleasePath();
					if (folderPath != null)
						fieldValue = translator.getTitle(folderPath.toString());
					else
						fieldValue = noneString;
				}
				// don't translate effort fields
				else if (fieldKey.equals("estimatedEffort")
						|| fieldKey.equals("actualEffort")
						|| fieldKey.equals("remainingEffort")
						|| fieldKey.equals("points")) {
					fieldValue = (String) updatedFields.get(fieldKey);
				} else if (fieldKey.equals("team")) {
					// The submitted team value is a team id, which is resolved to its title.
					fieldValue = (String) updatedFields.get(fieldKey);
					if (StringUtil.isEmpty(fieldValue)) {
						fieldValue = noneString;
					} else {
						// Translate the team name
						fieldValue = 
							translator.getTeamTitle(new TeamKey(fieldValue));
					}
				} else
					fieldValue = translator.getLocalValue(fieldKey, fieldValue,
							artifactType);
				renderedFieldsMap.put(fieldName, fieldValue);
			}
		}
		// These are the raw flex field names, not localized labels.
		String[] flexFieldsLabels = (String[]) flexFieldValues.keySet().toArray(
				new String[flexFieldValues.size()]);
		String[] defaultFieldsKeys = { "group", "status", "category",
				"customer", "priority", "team", "assignedTo",
				"reportedInRelease", "resolvedInRelease", "estimatedEffort",
				"remainingEffort", "actualEffort", "points", "planningFolder",
				"autosumming", "tags" };
		List defaultFieldsLabels = new ArrayList();
		for (int i = 0; i < defaultFieldsKeys.length; i++) {
			String fieldKey = defaultFieldsKeys[i];
			defaultFieldsLabels.add(translator.getLocalName(appName, typeName
					+ "." + fieldKey, fieldKey));
		}
		return new Object[] { renderedFieldsMap, defaultFieldsLabels
				.toArray(new String[defaultFieldsLabels.size()]),
				renderedFlexFieldsMap, flexFieldsLabels };
	}

	/**
	 * Finds the users monitoring the object changed by the given event and
	 * broadcasts a monitoring message to them.
	 * 
	 * @param event the object event
	 */
	public void monitorObjectEvent(ObjectEvent event)
			throws NoSuchObjectException, InvalidUsernameException {
		// The finally block clears the session context on every early return and on exceptions.
		try {
			// Run as the user who triggered the event.
			authenticationService.setCurrentUserPOJO(
					userService.getUserPOJOUsingCache(event.getUsername(), new UserSessionKey[0]));
		
			// Listeners are notified before any subscriber filtering, so they receive events even
			// when no message is sent.
			MonitoringEvent.notifyMonitoring(event);

			/*
			 * Handle removing the user regardless of whether notification can
			 * be sent or not.
			 */
			if (handleUserRemoval(event))
				return;

			ObjectDO originDO = event.getOriginalDO();
			ObjectDO targetDO = event.getUpdateDO();
			MonitoringUserList subscribers = null;
	
			/**
			 * No notification is sent for the deletion of a project.
			 */
			if (event.eventInCategory("object.project")) {
				// A deleted project returns here only after the listeners have been notified and
				// user removal has been handled.
				if ("delete".equals(event.getEventOperation())) {
					return;
				}
			}
			if (event.eventInCategory("object.folder")) {
				subscribers = getUsersToBeNotified(event.getEventOperation(),
						(FolderDO) targetDO);
			} else if (event.eventInCategory("object.item")) {
				subscribers = getUsersToBeNotified(event.getEventOperation(),
						(ItemDO) originDO, (ItemDO) targetDO);
			} else if (event.eventInCategory("object.Commit")) {
				subscribers = getUsersToBeNotified(event.getEventOperation(),
						(CommitDO) originDO, (CommitDO) targetDO);
			} else if (event.eventInCategory("object.team") && 
					"update".equals(event.getEventOperation())) {
				subscribers = getUsersToBeNotified((TeamDO) targetDO);
			} else if (event.eventInCategory("object.Relationship") &&
					("create".equals(event.getEventOperation()) || 
							"delete".equals(event.getEventOperation()))) {					
				// Relationship events reach this point only on create or delete, and they are
				// dropped entirely when the configuration flag is off.
				if (!((Boolean)AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue()).booleanValue()) {
					// Do not notify anyone of the relationship creation or deletion
					return;
				}
				subscribers = getUsersToBeNotified(event.getEventOperation(),	(RelationshipDO) targetDO);	
			} else if (event
					.eventInCategory("MassUpdateArtifacts")) {
				MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;
				if (muaEvent.getTracker() != null)
					 // case : Mass update via Tracker
					subscribers = getUsersToBeNotified(muaEvent
							.getEventOperation(), muaEvent.getTracker(),
						    muaEvent.getOriginalArtifacts(), 
						    muaEvent.getUpdatedArtifacts(),
						    muaEvent.getUpdatedFields());
				else
					 // case : Mass update via Planning
					subscribers = getUsersToBeNotified(muaEvent
							.getEventOperation(), muaEvent
							.getSourcePlanningFolder(), muaEvent
							.getOriginalArtifacts(), muaEvent
							.getUpdatedArtifacts(), muaEvent.getUpdatedFields());
			} else if (event
					.eventInCategory("DocumentVersionEvent")) {
				DocumentVersionEvent docVersionEvent = (DocumentVersionEvent) event;
				if (docVersionEvent.getDocumentKey() != null) {
					subscribers = getMonitoringSubscriptionsByObject(docVersionEvent
							.getDocumentKey(), docVersionEvent
							.getEventOperation());
				}
			} else {
				// nothing to notify
				return;
			}

			// For team and relationship events this path is null. The projectKey branches below
			// depend on that, and the team and relationship checks must stay ahead of the
			// ProjectPath and folder-resolution branches.
			Path targetPath = getTargetPath(event);

			MonitoringHandler handler = getMonitoringHandler(event);
			String modifyingUser = null;
			// When there is no update DO, modifyingUser stays null and the modifier is not
			// filtered out.
			if (targetDO != null) {
				if (event instanceof MassUpdateArtifactsEvent) {
					modifyingUser = event.getUsername();
					// modifying user can be inferred from the updated artifacts
					// if the username value was not specified
					if (modifyingUser == null) {
						ArtifactDO[] artifacts = ((MassUpdateArtifactsEvent) event)
								.getUpdatedArtifacts();
						if (artifacts.length > 0)
							modifyingUser = artifacts[0].getLastModifiedBy();
					}
				} else if (event instanceof DocumentVersionEvent) {
					modifyingUser = event.getUsername();
				} else
					modifyingUser = targetDO.getLastModifiedBy();
				// filter out the user who made the changes
				if (!shouldCcSelf(modifyingUser)) {
					// This removes entries from the subscriber list itself, so the list passed on
					// no longer contains the modifier.
					for (Iterator iterator = subscribers.iterator(); iterator
							.hasNext();)
						if (((UserRow) iterator.next()).getUsername().equals(
								modifyingUser))
							iterator.remove();
				}
			}
			
			String applicationName = null;
			FolderPath appRootFolderPath = null;
			ProjectKey projectKey;
			if (targetPath == null && event.eventInCategory("object.team")) {
				// Use the project to which team is updated
				TeamDO updatedTeamDO = (TeamDO)targetDO;
				projectKey = 
					new ProjectKey(updatedTeamDO.getProjectId());
			} else if (targetPath == null && event.eventInCategory("object.Relationship")) {
				projectKey = null;
			}
			else if (targetPath instanceof ProjectPath) {
				// Use the project that is updated.
				projectKey = ((ProjectDO) originDO).key();
			} else {
				// Resolve the application root folder of the target path.
				ObjectKey objectKey;
				// Here targetPath comes from a folder, item, commit, mass update or document
				// version event.
				appRootFolderPath =
					getApplicationFolderPath(targetPath.getPathString());
				objectKey = coreService.getObjectKey(appRootFolderPath, new UserSessionKey[0]);
				projectKey = coreService.getProjectKey(appRootFolderPath
						.getProjectPath(), new UserSessionKey[0]);
				// Get the application name
				applicationName = objectKey.getObjectType()
						.getApplicationName();
			}
			// Discussion events go on even with no subscribers, because guest and cc recipients
			// are added later and checked again at that point.
			if (subscribers.size() == 0 &&
					!DiscussionApplication.getName().equals(applicationName) ) {
				smLogger
						.info("["
								+ event.getClass().getName()
								+ "] Monitoring message not sent due to no valid subscribers.");
				return;
			}

			// The handler builds the context first, and attachments and relationships are then
			// added to that same map.
			Map context = handler.getTemplateContext(event,
					getDefaultContext(event));
			processAttachments(event, context);
			processRelationships(event, context);

			// A folder key is resolved only when an application root folder was found.
			FolderKey appRootFolderId = appRootFolderPath == null ? null
					: coreService.getFolderKey(appRootFolderPath, new UserSessionKey[0]);
		
			MonitoringUserList subscribersDefaultSetting = new MonitoringUserList();
			MonitoringUserList subscribersOverriddenSetting = new MonitoringUserList();

			// For Discussion events the forum id comes from the subscriber rows
			String forumID = null;
			
			// This change is done to send email notification for Discussion Application
			if (DiscussionApplication.getName().equals(applicationName)) {
				
				// added to handle guests in New Topic Notification
				if (event.eventInCategory("object.item")) {
					addGuestSubscribersToRecipientsList(targetDO, subscribersDefaultSetting);
					// Added for Email Notification Discussion Topic
					String ccMailIds = getMailIdOfCCUsers((PostKey) originDO.getId());
					if (subscribers.isEmpty() && subscribersDefaultSetting.isEmpty() && 
							"".equals(ccMailIds))	{
						smLogger
						.info("["
								+ event.getClass().getName()
								+ "] Monitoring message not sent due to no valid subscribers and valid cc mail ids.");
						return;
					}
					addCcUserstoSubscribersList(ccMailIds, subscribersDefaultSetting);
				}

				// For Email Notification Discussion
				// Settings for Default Email Id
				for (Iterator iterator = subscribers.iterator(); iterator
						.hasNext();) {
					MonitoringUserRow userRow = (MonitoringUserRow) iterator
							.next();
					String username = userRow.getUsername();
					String userId = userRow.getId().getGuid();
					// forumID is overwritten for each subscriber, so the broadcast gets the last
					// subscriber's object key. It is null when there are no subscribers.
					forumID = userRow.getObjectKey().getGuid();
					try {						
						// A value of 0 stands for no stored subscription, and getDeliveryMethod
						// receives it in that case.
						int type = 0;
						try {
							MonitoringSubscription subscriptions =
								monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(userId, "*", forumID);							
							type = subscriptions.getSubscriptionType();
						} catch(NoSuchObjectException fe) {
							if(smLogger.isDebugEnabled()) {
								smLogger.debug("MonitoringObject: no susbcription for the user : " + username
										+ " , in the forum :" + forumID );
							}
						}
						// A missing delivery method defaults to email
                        
						String deliveryMethod = getDeliveryMethod(type, coreService, 
							username, appRootFolderId);
						// A null or "email" delivery method goes to the default list, and every
						// other method goes to the overridden list.
						if (deliveryMethod == null || deliveryMethod.equals("email"))						
							subscribersDefaultSetting.add(userRow);
						else
							subscribersOverriddenSetting.add(userRow);
					} catch (InvalidUsernameException e) {
						smLogger
								.warn("MonitoringObject: invalid username encountered: "
										+ username);
					}
				}
			} else {
				// For all other applications the default delivery method is e-mail
				subscribersDefaultSetting = subscribers;
			}
			// Broadcast the message to notify the interested users.
			broadcastMonitoringMessage(modifyingUser,
					subscribersDefaultSetting, subscribersOverriddenSetting,
					appRootFolderPath, event, context, projectKey, originDO.getId(),applicationName,forumID);
	
			// Subscriptions are removed only after broadcasting, so subscribers of a deleted
			// object still get the delete notification.
			if ("delete".equals(event.getEventOperation())) {
				// When an object is deleted its subscriptions are removed
				deleteSubscriptionsByObject(event.getObjectId());
			}
		} finally {
			// Clear the session context set above.
			authenticationService.clearSessionContext();
		}
	}// monitorObjectEvent

	/**
	 * Returns null for every category not listed, including team and relationship events. For mass
	 * updates the update DO is a folder.
	 */
	private Path getTargetPath(ObjectEvent event) {
		Path targetPath = null;
		ObjectDO targetDO = event.getUpdateDO();
		if (event.eventInCategory("object.folder")) {
			targetPath = ((FolderDO) targetDO).getPath();

		} else if (event.eventInCategory("object.item")) {
			targetPath = ((ItemDO) targetDO).getPath();

		} else if (event.eventInCategory("object.Commit")) {
			targetPath = ((CommitDO) targetDO).getPath();
		} else if (event.eventInCategory("MassUpdateArtifacts")) {
			MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;
			targetPath = ((FolderDO) targetDO).getPath();
		} else if (event.eventInCategory("DocumentVersionEvent")) {
			DocumentVersionEvent docVersionEvent = (DocumentVersionEvent) event;
			targetPath = ((ItemDO) targetDO).getPath();
		}
		return targetPath;
	}

}
