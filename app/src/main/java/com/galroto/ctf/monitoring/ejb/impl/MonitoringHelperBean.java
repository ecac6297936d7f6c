/*
 * Manages monitoring subscriptions and turns object events into notification messages.
 * Subscriptions live in three stores (individual users, groups and guest email addresses), plus
 * exception rows that opt a user out of a group subscription or out of an inherited parent-folder
 * subscription; the create and delete methods keep these stores in step. monitorObjectEvent is the
 * main flow: it resolves subscribers for the changed object, deduplicates them, filters them by
 * RBAC visibility and drops the modifying user unless they want a copy. broadcastMonitoringMessage
 * then renders one message per locale, date pattern, time zone and delivery method, and
 * sendMessages hands them to transports. Listing methods build query-generator queries and combine
 * them, sharing the bindVariablesCount field to cap the bind variables one listing may use.
 */
package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.group.repository.GroupRepository;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.GroupMonitoringSubscription;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.model.MonitoringTemplateLink;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository;
import com.galroto.ctf.user.service.UserService;
import com.google.common.base.Joiner;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.discussion.permission.ForumPermissionSettingUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.common.filter.ObjectTypeFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.filter.StringFilterable;
import com.jalvinex.sf.common.team.TeamDataConverter;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.LicenseUtil;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.apps.scm.ScmCommitHandler;
import com.jalvinex.sf.server.apps.sfmain.core.CoreUtil;
import com.jalvinex.sf.server.apps.sfmain.messaging.DevEmailTransport;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultFolderHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultItemHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultObjectHandler;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultTeamHandler;
import com.jalvinex.sf.server.common.querygenerator.Aggregators;
import com.jalvinex.sf.server.common.querygenerator.BindVariable;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereCombiner;
import com.jalvinex.sf.server.common.querygenerator.clause.WhereElement;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.fields.AbstractFields;
import com.jalvinex.sf.server.fields.FieldsUtil;
import com.jalvinex.sf.server.fields.FolderExtensionFields;
import com.jalvinex.sf.server.fields.ItemExtensionFields;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.GuestMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionExceptionFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.fields.sfmain.UserLicenseFields;
import com.jalvinex.sf.server.relationships.ArtifactDependencyRelationship;
import com.jalvinex.sf.server.relationships.GenericRelationship;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.DiscussionConstants;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.event.MonitoringEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event.UserMonitoringEvent;
import com.jalvinex.sf.server.services.field.UserValueDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.monitoring.GroupMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionRow;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringTemplateLinkDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.relationship.RelationshipDO;
import com.jalvinex.sf.server.services.reporting.ReportDO;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.taskmgr.TaskAppFolderDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.taskmgr.TaskGroupDO;
import com.jalvinex.sf.server.services.team.TeamDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocumentFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.FolderType;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.ForumType;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.MonitoringTemplateLinkKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ReleaseType;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.ValueMap;
import com.jalvinex.sf.server.types.WikiPageType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.ejb.EJB;
import javax.ejb.NoSuchObjectLocalException;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * CDI helper for monitoring: removes a group's subscriptions, counts a user's monitored objects
 * per type and builds the item subscription query.
 * <p>
 * Dependent-scoped helper that builds the monitoring subscription queries and removes
 * subscriptions, group subscriptions and subscription exceptions tied to a monitored object.
 * <p>
 * Builds notification recipient lists: queries path and item subscriptions, merges team and group
 * subscribers, deduplicates by user, filters through RBAC and sorts by name.
 * <p>
 * Builds and sends monitoring notifications for object events, and renders artifact and document
 * field values into display strings for the notification templates.
 * <p>
 * Helper for monitoring notifications. It picks a handler per event, adds attachment and
 * relationship details to the notification context, and removes subscriptions for removed users or
 * for a project's objects.
 * <p>
 * Helps build and send monitoring notifications and clean up monitoring subscriptions.
 */
@Dependent
public class MonitoringHelperBean {

	// Member Fields
	@Inject
	private MonitoringSubscriptionRepository	monitoringSubscriptionRepository;

	// Used for persistence operations.
	@Inject
	private GroupMonitoringSubscriptionRepository	groupMonitoringSubscriptionRepository;

	/**
	 * Guest subscriptions are keyed by an email address instead of a user id; the discussion
	 * notification path reads them to add guests as recipients.
	 */
	@Inject
	private GuestMonitoringSubscriptionRepository	guestMonitoringSubscriptionRepository;

	@Inject
	private MonitoringTemplateLinkRepository	monitoringTemplateLinkRepository;

	/**
	 * Exception rows record that a user is opted out of a subscription that would otherwise reach
	 * them, either through a group or through a monitored parent document or planning folder.
	 */
	@Inject
	private MonitoringSubscriptionExceptionRepository	monitoringSubscriptionExceptionRepository;
	
	@Inject
	private GroupRepository	groupRepository;

	@EJB
	private CoreService coreService;
	
	@EJB
	private GroupService groupService;
	
	@EJB
	private ApplicationRegistryService applicationRegistryService;
	
	@EJB
	private MessagingService messagingService;

	@EJB
	private AuthenticationService authenticationService;

	@EJB
	private AccessControlService accessControlService;	

	@EJB
	private DiscussionService discussionService;

	@EJB
	private UserService userService;

	// Constants

	private static final String		ORIGIN_FOLDER_PATH					= "originFolderPath";

	/**
	 * Names of the bind variables that getSubscribedUsersQuery reads. Callers fill their parameter
	 * maps under the same strings, so renaming one side alone breaks the lookup.
	 */
	private static final String		TARGET_FOLDER_PATH					= "targetFolderPath";

	private static final String		MOVED_FOLDER_PATH					= "movedFolderPath";

	private static final String	TARGET_PROJECT_PATH			= "targetProjectPath";

	private static final String	TARGET_ITEM_ID				= "targetItemId";

	// For logging errors/messages.
	/**
	 * generic smLogger
	 */
	private static final Logger		smLogger							= Logger.getLogger(MonitoringHelperBean.class);

	private static final String DISCUSSION = "Discussion";
	private static final String DISCUSSION_FORUM = "Discussion.Forum";
	private static final String DISCUSSION_TOPIC = "Discussion.Topic";
	private static final String DISCUSSION_POST = "Discussion.Post";
	private static final String DISCUSSION_APP = "DiscussionApp";

	// The bindvariable count
	int								bindVariablesCount					= 0;
	/**
	 * The map containing the mappings of the transports names from the
	 * keywords to the appropriate value in the database table. e.g. "email"
	 * maps to "EmailTransport" in the database table
	 * Maps delivery methods to message transport names.
	 */
	private static final Map		smTransportNameMap					= new HashMap(4);
	/**
	 * The projects-branch path string followed by ".%", a LIKE pattern that matches any path below
	 * that branch.
	 */
	private static final String	PROJECT_BRANCH_LIKE_STR	= ProjectPath.PROJECTS_BRANCH.getPathString() + "." + "%";
	
	static {
		// Populate transport name mapping
		smTransportNameMap.put("email", "EmailTransport");
		// sendMessages and createMonitoringMessages turn a delivery method into a transport name
		// through this map. A delivery method with no entry here yields a null transport name.
		smTransportNameMap.put("digest", "MessageDigestTransport");
		smTransportNameMap.put("none", "NoOpMessageTransport");
	}

	/**
	 * Subscribes a user to all events ("*") on an object. A null or "nobody" username is rejected.
	 * Paths under the templates branch are ignored, so template projects never get subscriptions.
	 * An existing subscription is reactivated; otherwise one is created without an explicit type
	 * or status, stamped with the current creator, and the user's exceptions on the folder and its
	 * subfolders are cleared.
	 */
	public void createMonitoringSubscription(Path itemPath, ObjectKey itemKey, String updaterName)
			throws InvalidUsernameException {
		if (updaterName == null) {
			throw new InvalidUsernameException(updaterName);
		} else if (updaterName.equals("nobody")) {
			throw new InvalidUsernameException(updaterName);
		}

		// Template objects are skipped silently rather than rejected, so callers that subscribe
		// during template copying need no special case.
		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return;
		} // end if

		// Resolves the full user record. An unknown name can surface here as the
		// InvalidUsernameException the method declares.
		UserDO ud = userService.getUserData(updaterName, false, false, new UserSessionKey[0]);
		String path_type;

		// Team keys are always stored with the "item" target type. Other keys take the type that
		// PathHelper derives from the path, which the type-count queries later match against
		// "item" or "folder".
		if (itemKey instanceof TeamKey) {
			path_type = "item";
		} // end if
		else {
			path_type = PathHelper.getPathType(itemPath);
		} // end else

		// The lookup targets the single "*" subscription of this user on this object.
		// NoSuchObjectException is the signal that none exists yet and one must be created.
		try {
			MonitoringSubscription ms = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(ud.getId()
					.getGuid(), "*", itemKey.getGuid());
			// Only the status is corrected on an existing row; its subscription type is kept as it
			// was.
			if (!"A".equals(ms.getStatus())) {
				ms.setStatus("A");
			} // end if
		} // end try
		catch (NoSuchObjectException nsoe) {
			// No subscription exists
			monitoringSubscriptionRepository.create(ud, "*", itemKey, path_type,
					authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
			// A new direct subscription makes any earlier opt-out on this folder tree obsolete.
			// Only document and planning folder keys have such exceptions; for any other key the
			// call does nothing.
			removeSubscriptionExceptionByObjectKeysAndUser(itemKey, ud.getId().getGuid());
		} // end catch
	}

	/**
	 * Convenience overload that creates or updates an active ("A") subscription and discards the
	 * returned data object.
	 */
	public void createMonitoringSubscription(Path itemPath, ObjectKey itemKey, String userName, int subscriptionType)
			throws InvalidUsernameException {

		createMonitoringSubscription(itemPath, itemKey, userName, subscriptionType, "A");
	}

	/**
	 * Upserts the user's "*" subscription with the given type and status and returns it as a data
	 * object. Returns null for paths under the templates branch. Rejects a null or "nobody"
	 * username with InvalidUsernameException before any lookup is made.
	 */
	public MonitoringSubscriptionDO createMonitoringSubscription
	(Path itemPath, ObjectKey itemKey, String userName, int subscriptionType, String status)
			throws InvalidUsernameException 
	{
		if (userName == null) {
			throw new InvalidUsernameException(userName);
		} else if (userName.equals("nobody")) {
			throw new InvalidUsernameException(userName);
		} // end else if

		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return null;
		} // end if

		UserDO ud = userService.getUserData(userName, false, false, new UserSessionKey[0]);
		// Unlike the three-argument overload, team keys get no special "item" type here; the type
		// always comes from the path.
		String path_type = PathHelper.getPathType(itemPath);

		MonitoringSubscription ms = null;
		try {
			ms = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(ud.getId().getGuid(), "*",
					itemKey.getGuid());
			// Both the type and the status are brought in line with the arguments, so calling
			// twice with the same values leaves the row unchanged.
			if (ms.getSubscriptionType() != subscriptionType) {
				ms.setSubscriptionType(subscriptionType);
			} // end if
			if (!ms.getStatus().equals(status)) {
				ms.setStatus(status);
			} // end if
		} // end try
		catch (NoSuchObjectException nsoe) {
			// No subscription exists
			ms = monitoringSubscriptionRepository.create(ud, "*", itemKey, path_type, subscriptionType, status,
					authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
			removeSubscriptionExceptionByObjectKeysAndUser(itemKey, ud.getId().getGuid());
		} // end catch

		// The data object is built from the entity just found or created, so the caller sees the
		// stored object key, status and user name.
		return getMonitoringSubscriptionData(ms);
	}
	
	/**
	 * Copies only the status from the data object onto the stored subscription. The change is made
	 * on the entity that the repository returns and no save call follows. A missing id is rethrown
	 * as NoSuchObjectException carrying the data object's key.
	 */
	public void setMonitoringSubscriptionData(MonitoringSubscriptionDO msDO) throws NoSuchObjectException
	{
		MonitoringSubscription ms = null;
		try
		{
			ms = monitoringSubscriptionRepository.findById(msDO.getId().getGuid());
			ms.setStatus(msDO.getStatus());		
		}
		catch (NoSuchObjectException nsoe)
		{
	    	throw new NoSuchObjectException(msDO.key().getGuid(),nsoe);			
		} 
	}

	/**
	 * Subscribes each listed group to all events on an object with subscription type 0. Group ids
	 * that no longer resolve are skipped, and groups already subscribed are left untouched, so
	 * repeated calls add nothing new. Template paths are ignored.
	 */
	public void createGroupMonitoringSubscription(Path itemPath, ObjectKey itemKey, String[] groups) {
		/****************************************************************************/
		/* CREATING MONITORING SUBSCRIPTION FOR THE GROUPS */
		/****************************************************************************/
		int subscriptionType = 0;

		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return;
		} // end if

		String path_type = PathHelper.getPathType(itemPath);

		for (int i = 0; i < groups.length; i++) {
			try {
				// Only checks that the group exists; the returned entity is not needed.
				groupRepository.findById(groups[i]);
			} catch (NoSuchObjectException nsoe) {
				continue;
			}

			try {
				// A found subscription is left as is. Only the not-found path creates one, stamped
				// with the current creator.
				groupMonitoringSubscriptionRepository.findSubscriptionByGroupObjectAndEvent(groups[i], "*",
						itemKey.getGuid());
			}// end try
			catch (NoSuchObjectException nsoe) {
				// No subscription exists
				groupMonitoringSubscriptionRepository.create(groups[i], "*", itemKey, path_type, subscriptionType,
						authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
			}// end catch
		}
	}

	/**
	 * Upserts one guest subscription and returns it as a data object. Returns null when the email
	 * is null or the path is under the templates branch, because createGuestMonitoring returns
	 * null in those cases.
	 */
	public GuestMonitoringSubscriptionDO createGuestMonitoringSubscription
	(Path itemPath, ObjectKey itemKey, String guestEmail, int subscriptionType, String status) {
		GuestMonitoringSubscription gms = createGuestMonitoring(itemPath, itemKey, guestEmail, subscriptionType, status);

		if (gms != null) {
			return getGuestMonitoringSubscriptionData(gms);
		} else {
			return null;
		}
	}

	/**
	 * Bulk form of the guest upsert. A null email array or a template path means nothing is done;
	 * a null entry inside the array is skipped by createGuestMonitoring.
	 */
	public void createGuestMonitoringSubscriptions(Path itemPath, ObjectKey itemKey, String[] guestEmails, int subscriptionType, String status) 
	{
		if (guestEmails == null) return;

		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) 
		{
			return;
		}

		for (int i = 0; i < guestEmails.length; i++) 
		{
			createGuestMonitoring(itemPath, itemKey, guestEmails[i], subscriptionType, status);
		}
	}

	/**
	 * Creates or updates the "*" guest subscription for one email on one object and returns the
	 * entity. When a row already exists, its status and subscription type are overwritten with the
	 * arguments; status must be non-null because it is dereferenced in the comparison.
	 */
	private GuestMonitoringSubscription createGuestMonitoring
	(Path itemPath, ObjectKey itemKey, String guestEmail, int subscriptionType, String status) 
	{
		// A null email returns null here, which createGuestMonitoringSubscription passes on to its
		// caller as a null result.
		if (guestEmail == null) { return null; }

		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return null;
		} // end if

		GuestMonitoringSubscription gms = null;
		String path_type = PathHelper.getPathType(itemPath);

		try {
			gms = guestMonitoringSubscriptionRepository.findSubscriptionByEmailObjectAndEvent(guestEmail, "*", itemKey.getGuid());
			if (!status.equals(gms.getStatus())) {
				gms.setStatus(status);
			}

			// The stored type is an Integer; intValue() unboxes it for the comparison with the int
			// argument.
			if (gms.getSubscriptionType().intValue() != subscriptionType) {
				gms.setSubscriptionType(subscriptionType);
			}

		}// end try
		catch (NoSuchObjectException nsoe) {
			// No subscription exists
			gms = guestMonitoringSubscriptionRepository.create(guestEmail, "*", itemKey, path_type, subscriptionType,
					status,
					authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());

		}// end catch

		return gms;
	}

	/**
	 * Guest counterpart of setMonitoringSubscriptionData: only the status is copied, and a missing
	 * id is rethrown with the data object's key.
	 */
	public void setGuestMonitoringSubscriptionData(GuestMonitoringSubscriptionDO msDO) throws NoSuchObjectException
	{
		GuestMonitoringSubscription ms = null;
		try
		{
			ms = guestMonitoringSubscriptionRepository.findById(msDO.getId().getGuid());
			ms.setStatus(msDO.getStatus());				
		}
		catch (NoSuchObjectException nsoe)
		{
	    	throw new NoSuchObjectException(msDO.key().getGuid(),nsoe);			
		} 
	}

	/**
	 * Returns the guest's "*" subscription on the object as a data object, or null when none
	 * exists. The status of the row is not checked here.
	 */
	public GuestMonitoringSubscriptionDO getGuestMonitoringSubscriptionData(ObjectKey objKey, String email)
	{
		try
		{
			GuestMonitoringSubscription guestMonitoringSubscription =
					guestMonitoringSubscriptionRepository.findSubscriptionByEmailObjectAndEvent(email,"*",objKey.getGuid());
			return getGuestMonitoringSubscriptionData(guestMonitoringSubscription);
		}
		catch (NoSuchObjectException nsoe)
		{	
			return null;
		}		
	}

	public boolean isObjectMonitoredByGuest(ObjectKey objKey, String email, int subscriptionType)
	{
		boolean isMonitored= false;
		try
		{
			// The repository method returns only active subscriptions, so an inactive row reads
			// the same as a missing one and leaves isMonitored false.
			GuestMonitoringSubscription guestMonitoringSubscription =
					guestMonitoringSubscriptionRepository.findActiveSubscriptionByEmailObjectAndEvent(email,"*",objKey.getGuid());

			// -1 matches any subscription type
			if(subscriptionType == -1 ||
					guestMonitoringSubscription.getSubscriptionType().intValue() == subscriptionType)
			{
				isMonitored=true;
			}			
		} catch (NoSuchObjectException nsoe) {	
		}
		return isMonitored;
	}

	/**
	 * Checks only the user's own "*" subscription, never a group one. The row must have status
	 * "A", and its type must equal subscriptionType unless -1 is passed. Returns false when no row
	 * exists; an unknown username throws InvalidUsernameException.
	 */
	public boolean isObjectMonitoredByUserIndividual(ObjectKey objKey, String userName, int subscriptionType) throws InvalidUsernameException {
		boolean isMonitored= false;
		User user = userService.getUserPOJOUsingCache(userName, new UserSessionKey[0]);

		try{
			MonitoringSubscription subscription = monitoringSubscriptionRepository.
					findSubscriptionByUserObjectAndEvent(user.getId(), "*", objKey.getGuid());

			if("A".equals(subscription.getStatus()) &&(
					subscriptionType == -1 ||
					subscription.getSubscriptionType() == subscriptionType)){
				isMonitored = true;
			}
		} catch (NoSuchObjectException e) {
		} 
		return isMonitored;
	}

    // Monitoring Subscription
    public boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, int subscriptionType) throws InvalidUsernameException, NoSuchObjectException {
        // Answers whether the user monitors the object, counting forum group subscriptions and
        // applying RBAC view checks in the query. The project path comes from the item, folder or
        // project path and feeds the permission check; any other path type leaves it null.
        ProjectPath projectPath = null;
        if (path instanceof ItemPath){
            projectPath = ((ItemPath)path).getProjectPath();
        } else if (path instanceof FolderPath){
            projectPath = ((FolderPath)path).getProjectPath();
        } else if (path instanceof ProjectPath){
            projectPath = ((ProjectPath)path);
        }
        List userSubscriptions = null;
        try{
            // For items, the query joins the subscription to the item row, requires the named user
            // to be active and the project not deleted, and narrows to this object. No
            // subscription-type condition is added in this branch, so any type counts.
            if (objectKey instanceof ItemKey){

                ItemType itemType = (ItemType) objectKey.getObjectType();
                Query query = new Query();
                MonitoringSubscriptionFields monitoringSubscriptionFields = new MonitoringSubscriptionFields();
                ItemFields itemFields = (((ItemExtensionFields) FieldsUtil.getFields(itemType.getFieldsClassName())).extensionItem());
                FieldElement subscriptionObjectKeyFieldElement = query.addMember(monitoringSubscriptionFields.objectKey(), "objectKey");
                FieldElement userNameFieldElement = query.addMember(monitoringSubscriptionFields.user().username(), "username");
                FieldElement itemIdFieldElement = query.addMember(itemFields.id(), "itemId");
                FieldElement projectPathFieldElement = query.addMember(itemFields.folder().project().path(), "projectPathString");
                FieldElement projectDeleted = query.addMember(itemFields.folder().project().deleted(), "projectDeleted");
                query.addWhere(new JoinClause(subscriptionObjectKeyFieldElement, itemIdFieldElement));
                query.addWhere(new EqualityClause(userNameFieldElement, EqualityClause.EQUALS, username));
                FieldElement userStatusElement = query.addMember(monitoringSubscriptionFields.user().status(), "user_status");
                query.addWhere(new EqualityClause(userStatusElement, EqualityClause.EQUALS,
                        UserStatus.ACTIVE.getValue()));
                query.addWhere(new EqualityClause(subscriptionObjectKeyFieldElement, EqualityClause.EQUALS, objectKey.getGuid()));
                query.addWhere(new EqualityClause(projectDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
                query.addSelect(subscriptionObjectKeyFieldElement);
                query.setDistinct(true);

                // The permission check is added to the query itself, so rows the user may not view
                // are filtered out by the database rather than afterwards.
                Operation operation = itemType.findOperationByName("view.view");
                accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(objectKey.getObjectType().
                        getFieldsClassName()), projectPathFieldElement, projectPath, username, operation);

                // selectSingle returns the selected object keys; one or more rows means the user
                // monitors the item.
                userSubscriptions = query.selectSingle(null);
            } else if (objectKey instanceof FolderKey){
                FolderType folderType = (FolderType) objectKey.getObjectType();
                Query query = new Query();
                MonitoringSubscriptionFields monitoringSubscriptionFields = new MonitoringSubscriptionFields();
                FolderFields folderFields = null;
                // Some folder types register a fields class that is FolderFields itself, others an
                // extension wrapping it; both give the same folder columns.
                if (FieldsUtil.getFields(folderType.getFieldsClassName()) instanceof FolderFields){
                    folderFields = (FolderFields)(FieldsUtil.getFields(folderType.getFieldsClassName()));
                } else {
                    folderFields = (((FolderExtensionFields) FieldsUtil.getFields(folderType.getFieldsClassName())).extensionFolder());
                }
                FieldElement subscriptionObjectKeyFieldElement = query.addMember(monitoringSubscriptionFields.objectKey(), "objectKey");
                FieldElement userNameFieldElement = query.addMember(monitoringSubscriptionFields.user().username(), "username");
                FieldElement subscriptionTypeElement = query.addMember(monitoringSubscriptionFields.subscriptionType(), "subscriptionType");
                FieldElement folderIdFieldElement = query.addMember(folderFields.id(), "itemId");
                FieldElement folderDeletedElement = query.addMember(folderFields.deleted(), "folderDeleted");
                FieldElement projectPathFieldElement = query.addMember(folderFields.project().path(), "projectPathString");
                query.addWhere(new JoinClause(subscriptionObjectKeyFieldElement, folderIdFieldElement));
                query.addWhere(new EqualityClause(userNameFieldElement, EqualityClause.EQUALS, username));
                // A subscriptionType of -1 leaves the type unconstrained; any other value must
                // match the stored type exactly.
                if (subscriptionType != -1){
                    query.addWhere(new EqualityClause(subscriptionTypeElement, EqualityClause.EQUALS, String.valueOf(subscriptionType)));
                }
                FieldElement userStatusElement = query.addMember(monitoringSubscriptionFields.user().status(), "user_status");
                query.addWhere(new EqualityClause(userStatusElement, EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
                query.addWhere(new EqualityClause(subscriptionObjectKeyFieldElement, EqualityClause.EQUALS, objectKey.getGuid()));
                query.addWhere(new EqualityClause(folderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
                query.addSelect(subscriptionObjectKeyFieldElement);
                query.setDistinct(true);

                Operation operation = null;
                // Discussion folders other than the discussion application root need the forum's
                // privacy. For a private forum, forum and topic folders use their private-view
                // operation, and everything else uses plain view.
                if (folderType.getApplicationName().equalsIgnoreCase("Discussion") && !folderType.getPrefix().equalsIgnoreCase("DiscussionApp")){
                    query.addWhere(new EqualityClause(folderDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
                    FolderKey folderKey = coreService.getFolderKey((FolderPath) path, new UserSessionKey[0]);
                    FolderDO  folderDO = coreService.getFolderData(folderKey, new UserSessionKey[0]);
                    FolderPath folderPath = null;
                    // A folder that holds posts sits under the forum folder, so its parent is used
                    // to reach the forum.
                    if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post")){
                        folderPath = coreService.getFolderData(folderDO.getParentFolderId(), new UserSessionKey[0]).getPath();
                    } else {
                        folderPath = folderDO.getPath();
                    }
                    ForumDO forumDO  = discussionService.getForumData(folderPath, new UserSessionKey[0]);
                    if(forumDO.getPrivateForum() && FieldsUtil.getFields(folderType.getFieldsClassName()).toString().equalsIgnoreCase("Discussion.Forum")){
                        operation  = folderType.findOperationByName("view.viewPrivateForum");
                    } else if(forumDO.getPrivateForum() && FieldsUtil.getFields(folderType.getFieldsClassName()).toString().equalsIgnoreCase("Discussion.Topic")){
                        operation  = folderType.findOperationByName("view.viewPrivateTopic");
                    } else{
                        operation  = folderType.findOperationByName("view.view");
                    }
                } else if (PlanningApplication.getName().equalsIgnoreCase(folderType.getApplicationName())) {
                    operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
                } else {
                    operation = folderType.findOperationByName("view.view");
                }
                accessControlService.addPermissionCheckToQuery(query, FieldsUtil.getFields(objectKey.getObjectType().
                        getFieldsClassName()), projectPathFieldElement, projectPath, username, operation);

                userSubscriptions = query.selectSingle(null);
				// For forums, a group subscription that reaches the user through group membership
				// also counts. The user must resolve and be active, otherwise false is returned
				// before the group query runs.
				if(objectKey instanceof ForumKey) {
					UserDO userData = null;
	            	try{
	            		userData = userService.getUserData(username,false,false, new UserSessionKey[0]);
	            	}catch(InvalidUsernameException e){
	            		return false;
	            	}
	            	if(!UserStatus.ACTIVE.equals(userData.getStatus())) {
	            		return false;
	            	}
					// The group query is joined to the folder row and gets the same permission
					// check and operation as the individual query, so both paths apply the same
					// visibility rule.
					Query queryGroup = getGroupMonitoringSubscriptionsByUser(userData,objectKey);
					FieldElement folderIdFieldElement2 = queryGroup.addMember(folderFields.id(), "itemId");
	                FieldElement projectPathFieldElement2 = queryGroup.addMember(folderFields.project().path(), "projectPathString");
	                queryGroup.addWhere(new JoinClause(queryGroup.getFieldElement("objectKey"), folderIdFieldElement2));
	                accessControlService.addPermissionCheckToQuery(queryGroup, FieldsUtil.getFields(objectKey.getObjectType().
	                        getFieldsClassName()), projectPathFieldElement2, projectPath, username, operation);

					// Group rows are appended to the individual results; any row at all makes the
					// method return true.
					userSubscriptions.addAll(queryGroup.selectMultiple(null));
				}
            } else if (objectKey instanceof TeamKey){
                // Team subscriptions skip the query builder: any stored subscription row for the
                // user and team counts, whatever its status or type.
                User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);

                Collection subs = monitoringSubscriptionRepository.findSubscriptionsByUserAndObject(user.getId(), objectKey.getGuid());
                return (subs != null && !subs.isEmpty());
            } else {
                //Invalid monitoring target type
                smLogger.warn("Found invalid monitoring target when checking subscription: " + path.getPathString());
                return false;
            }
        } catch (RBACPermissionDeniedException ex) {
            return false;
        } catch(PermissionDeniedException ex) {
            return false;
        }
        return (userSubscriptions != null && userSubscriptions.size() > 0);
    }

    // Monitoring Template Link
    public MonitoringTemplateLinkDO createMonitoringTemplateLink(MessagingTemplateKey templateKey, String eventOperation, String eventCategory) {
        // Upserts the link between an event (operation and exact category) and a messaging
        // template. When several links match, the first one the iterator returns is updated and a
        // warning is logged; when none match, a new link is created with the current creator.
        MonitoringTemplateLink linkLocal;
        try{
            
            Collection templateLinks = monitoringTemplateLinkRepository.findByExactEventData(eventOperation, eventCategory);
            if (templateLinks.size()>1) {
            	smLogger.warn("createMonitoringTemplateLink: didn't expect multiple matches for operation " + eventOperation + ", category " 
            			+ eventCategory);
            }
            if (templateLinks.size() == 0) {
                linkLocal = monitoringTemplateLinkRepository.create(templateKey, eventOperation, eventCategory, authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
            } else {
                linkLocal = (MonitoringTemplateLink)templateLinks.iterator().next();
                if (!linkLocal.getTemplateId().equals(templateKey.getGuid())) {
                	linkLocal.setTemplateId(templateKey.getGuid());
                }
            }
        } catch(NoSuchObjectException e){
            // The finder may report no matches through NoSuchObjectException instead of an empty
            // collection; both cases end in creating the link.
            linkLocal = monitoringTemplateLinkRepository.create(templateKey, eventOperation, eventCategory, authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
        }
        return getMonitoringTemplateLinkData(linkLocal);
    }
    
    public void deleteMonitoringTemplateLink(MonitoringTemplateLinkKey templateLinkKey) {
        authenticationService.getCurrentUser();
        // getTemplateLink throws SfSystemException for a missing or soft-deleted link, so deleting
        // an unknown key fails rather than being ignored.
        MonitoringTemplateLink templateLinkLocal = getTemplateLink(templateLinkKey);
        monitoringTemplateLinkRepository.remove(templateLinkLocal);
    }

    /**
     * Resolves the path to an object key and delegates to the key-based delete.
     */
    public void deleteMonitoringSubscription(Path path, String username) throws InvalidUsernameException{
        ObjectKey objectKey = coreService.getObjectKey(path , new UserSessionKey[0]);
        deleteMonitoringSubscription(objectKey, username);
    }
    
    /**
     * Removes every subscription the user has on the object, whatever its event operation or type.
     * For forums it also records exceptions against the group subscriptions that reach the user.
     * For document and planning folders, handleSubscriptionExceptionForUnmonitoringFolder keeps a
     * monitored parent folder from still covering this one.
     */
    public void deleteMonitoringSubscription(ObjectKey objectKey, String username) throws InvalidUsernameException{
        User user = userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
        try {
            Collection subscriptions = monitoringSubscriptionRepository.findSubscriptionsByUserAndObject(user.getId(), objectKey.getGuid()); 
            Iterator<MonitoringSubscription> it = subscriptions.iterator();
            while (it.hasNext()) {
                MonitoringSubscription monitoringSubscription = it.next();
                monitoringSubscriptionRepository.remove(monitoringSubscription);
            }
            // Forum group subscriptions cannot be removed for one member, so each one that reaches
            // the user is turned into an exception for that user instead.
            if(objectKey instanceof ForumKey) {
            	deleteGroupSubscriptionByObject(objectKey, user.getId());
            }
            // This runs after the user's own rows are gone; it looks only at subscriptions on
            // parent and child folders, not on this folder.
            handleSubscriptionExceptionForUnmonitoringFolder(objectKey, user.getId(), username);
        } catch (NoSuchObjectException e) {
            //No subscription present
        }
        
    }
    public void deleteMonitoringSubscription(MonitoringSubscriptionKey key) {
    	try {
    	MonitoringSubscription sub = monitoringSubscriptionRepository.findById(key.getGuid());
    	monitoringSubscriptionRepository.remove(sub);
        } catch(NoSuchObjectException | NoSuchObjectLocalException e) {
        	// A missing row, or an entity reference that is no longer valid, is logged at info
        	// level and otherwise ignored, so callers can delete the same key twice.
        	smLogger.info("deleteMonitoringSubscription: could not find matching subscription: " + key );       	
        }
    }
    
    /**
     * Single-email convenience form of removeGuestMonitoringSubscriptions.
     */
    public void removeGuestMonitoringSubscription(String email, String eventOperation, ObjectKey objectKey) {
        removeGuestMonitoringSubscriptions(new String[] {email}, eventOperation, objectKey);
    }

    /**
     * Removes the guest subscription for each email that matches eventOperation exactly on the
     * object. A null array does nothing.
     */
    public void removeGuestMonitoringSubscriptions(String[] emails, String eventOperation, ObjectKey key) {
        if (emails == null) return;
        // look up the guest subscription for each email and delete it
        GuestMonitoringSubscription local;
        for (int i =0; i<emails.length; i++) {
            try {
                // An email without a subscription is skipped, and the loop goes on with the next
                // one.
                local = guestMonitoringSubscriptionRepository.findSubscriptionByEmailObjectAndEvent(emails[i], eventOperation, key.getGuid());
                guestMonitoringSubscriptionRepository.remove(local);
            } catch (NoSuchObjectException e) {
                //No guest subscription present
            }
        }
    }

    /**
     * Removes all guest subscriptions on an object, whatever their event operation. A row whose
     * entity reference is no longer valid is skipped and the loop goes on.
     */
    public void deleteGuestSubscriptionsByObject(ObjectKey objectKey) {
        Collection subscriptions = null;
        String id = null;
        try {
            subscriptions = guestMonitoringSubscriptionRepository.findByObject(objectKey.getGuid());
            for (Iterator iter = subscriptions.iterator(); iter.hasNext(); ) {
                GuestMonitoringSubscription local = (GuestMonitoringSubscription) iter.next();
                try {
                id = local.getId();
                guestMonitoringSubscriptionRepository.remove(local);
                } catch (NoSuchObjectLocalException e) {
                    // Subscriptions that are already gone are skipped.
                }
            }
        }
        catch (NoSuchObjectException e) { /* noop */ }
    }

    /**
     * Returns the messaging template linked to an event. findByEventData may match several links,
     * and the one with the longest event category is chosen. Returns null when nothing matches,
     * when the best link has no template id, or when the lookup throws NoSuchObjectException.
     */
    public MessagingTemplateDO getEventMessagingTemplate(String eventOperation,
        String eventCategory, String deliveryMethod)
        throws NoSuchObjectException, TemplateDisabledException {

        try {
            Collection linkLocals = monitoringTemplateLinkRepository.findByEventData(eventOperation, eventCategory);
            if( linkLocals == null || linkLocals.size()==0) return null;
            // Multiple matching entries can be found. In this case the most specific
            // matched entry (longest event category) is returned.
            if (smLogger.isDebugEnabled() && linkLocals.size()>1) {
                            smLogger.debug("getMonitoringEventTemplate: found [" + linkLocals.size() + "] " +
                                    "matches for combination (" + eventOperation + ", " + eventCategory + ").");
                        }
                        MonitoringTemplateLink bestMatch;
                        MonitoringTemplateLink linkLocal;
                        int maxCategoryLength = 0;
                        bestMatch = null;
                        int currentLength;
                        // Worked example: links with categories "object" (6 characters) and
                        // "object.item" (11) give "object.item". The comparison is strictly
                        // greater, so on equal lengths the first link seen stays, and since the
                        // maximum starts at 0, a link with an empty category is never chosen.
                        for (Iterator iter = linkLocals.iterator(); iter.hasNext(); ) {
                            linkLocal = (MonitoringTemplateLink) iter.next();
                            currentLength = (linkLocal.getEventCategory()).length();
                            if (currentLength > maxCategoryLength) {
                                bestMatch = linkLocal;
                                maxCategoryLength = currentLength;
                            }
                        }

                        if (bestMatch == null || bestMatch.getTemplateId() == null) return null;
                        return messagingService.getMessagingTemplateData(new MessagingTemplateKey(bestMatch.getTemplateId()),
                                new UserSessionKey[0]);

        } catch (NoSuchObjectException e) {
            return null;
        }
    }

    // Helper Methods
    private MonitoringTemplateLink getTemplateLink(MonitoringTemplateLinkKey templateLinkKey) {
        // A soft-deleted link is treated like a missing one. Both end as an unchecked
        // SfSystemException, so callers need no checked-exception handling.
        MonitoringTemplateLink templateLink;
        try {
            templateLink = monitoringTemplateLinkRepository.findById(templateLinkKey.getGuid());
            if (templateLink.getDeleted()) {
                throw new SfSystemException("No such object: " + templateLinkKey.getGuid());
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return templateLink;
    }

    /**
     * Maps the link entity to its data object; CoreUtil.copyMetaDataFromCTFObject copies the
     * shared metadata fields.
     */
    private MonitoringTemplateLinkDO getMonitoringTemplateLinkData(MonitoringTemplateLink templateLink) {
        MonitoringTemplateLinkDO templateLinkDO = new MonitoringTemplateLinkDO();
        templateLinkDO.setId(new MonitoringTemplateLinkKey(templateLink.getId()));
        templateLinkDO.setEventCategory(templateLink.getEventCategory());
        templateLinkDO.setEventOperation(templateLink.getEventOperation());
        templateLinkDO.setTemplate(new MessagingTemplateKey(templateLink.getTemplateId()));
        templateLinkDO.setVersion(templateLink.getVersion());
        CoreUtil.copyMetaDataFromCTFObject(templateLinkDO, templateLink);

        return templateLinkDO;
    }

    // Monitoring Subscription - Private
    private MonitoringSubscription getMonitoringSubscription(MonitoringSubscriptionKey subscriptionKey)
            throws NoSuchObjectException {
        // Rethrows with the requested key's guid so the caller's exception names the key it asked
        // for.
        MonitoringSubscription subscription;
        try {
            subscription = monitoringSubscriptionRepository.findById(subscriptionKey.getGuid());
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(subscriptionKey.getGuid(), e);
        }
        return subscription;
    }

    // Public Methods
    public MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscriptionKey subscriptionKey)
            throws NoSuchObjectException {
        // Loads the subscription by key and converts it to a data object.
        return getMonitoringSubscriptionData(getMonitoringSubscription(subscriptionKey));
    }

    /**
     * Looks up the user's "*" subscription on the object at the path. When none exists,
     * NoSuchObjectException is thrown carrying the object's guid.
     */
    public MonitoringSubscriptionDO getMonitoringSubscriptionData(Path path, String eventOperation, String username) throws InvalidUsernameException, NoSuchObjectException {
        ObjectKey objectKey = coreService.getObjectKey(path);
        User user = userService.getUserPOJOUsingCache(username);
        try {
            MonitoringSubscription MonitoringSubscription = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(user.getId(), "*", objectKey.getGuid());
            return getMonitoringSubscriptionData(MonitoringSubscription);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(objectKey.getGuid(), e);
        }
    }

    /**
     * Converts a subscription entity to its data object. The stored object key string is turned
     * back into a typed key through the application registry. The username is resolved from the
     * stored user id.
     */
    private MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscription subscription) {
        MonitoringSubscriptionDO subscriptionDO = new MonitoringSubscriptionDO();
        ObjectKey objectKey = applicationRegistryService.getObjectKey(subscription.getObjectKey());
        subscriptionDO.setEventOperation(subscription.getEventOperation());
        subscriptionDO.setObjectKey(objectKey);
        subscriptionDO.setStatus(subscription.getStatus());
        // getUserDO returns null only for an empty user id; an id that no longer resolves throws
        // SfSystemException, so the null branch below covers empty ids only.
        UserDO user = getUserDO(subscription.getUserId());
        if (user == null) {
            // user has been deleted somehow
            subscriptionDO.setUser(null);
        } else {
            subscriptionDO.setUser(user.getUsername());
        }

        CoreUtil.copyMetaDataFromCTFObject(subscriptionDO, subscription);
        return subscriptionDO;
    }

    /**
     * Converts a guest subscription to its data object, resolving the creator's username through
     * the user service that NewServiceLookupUtil returns.
     */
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
        // A creator id that no longer resolves turns into an unchecked SfSystemException; when
        // there is no creator id, createdBy is left unset.
        try {
            if (subscription.getCreatedById() != null) {
                com.galroto.ctf.common.services.user.UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
                subscriptionDO.setCreatedBy(userService.getUsername(subscription.getCreatedById()));
            }
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        return subscriptionDO;

    }

    /**
     * Builds, without running, a query over group subscriptions that reach the user. The
     * subscription's group must equal a group in which this user is a member. With an object key,
     * it is narrowed to that object and, when the forum lookup yields groups, to groups holding
     * view permission there. Objects with exceptions for the user's groups are excluded. Selects
     * subscription type and object key, the same columns as the individual query it is combined
     * with.
     */
    private Query getGroupMonitoringSubscriptionsByUser(UserDO userData, ObjectKey objectKey) {
        GroupMonitoringSubscriptionFields groupSubscription = new GroupMonitoringSubscriptionFields();
        GroupMembershipFields groupMember = new GroupMembershipFields();
        Query query = new Query();
        FieldElement objectKeyField = query.addMember(groupSubscription.objectKey(), "objectKey");
        FieldElement groupMonitored = query.addMember(groupSubscription.group().id(), "group");
        FieldElement subscriptionType = query.addMember(groupSubscription.subscriptionType(), "subscriptionType");
        FieldElement memberGroup = query.addMember(groupMember.group().id(), "member_group");
        FieldElement groupMemberField = query.addMember(groupMember.member().id(), "username");

        query.addWhere(new EqualityClause(groupMonitored, EqualityClause.EQUALS, memberGroup));
        query.addWhere(new EqualityClause(groupMemberField, EqualityClause.EQUALS, userData.getId().getGuid()));
        if (objectKey != null) {
            query.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, objectKey.getGuid()));
            // getGroupsWithPermission casts the key to a FolderKey and reads the forum at that
            // folder, so callers pass forum keys or null here.
            String[] groupIds = getGroupsWithPermission(objectKey, null, null);
            if (groupIds != null && groupIds.length > 0) {
                InClause groupIdsInClause = new InClause(groupMonitored, groupIds);
                query.addWhere(groupIdsInClause);
            }
        }

        // Object keys for which the user opted out of a group subscription are excluded with NOT
        // IN.
        String objectKeys[] = getObjectKeyExceptionForUser (userData);
        if (objectKeys != null && objectKeys.length > 0) {
            InClause inClause = new InClause (objectKeyField, objectKeys);
            inClause.setNot (true);
            query.addWhere (inClause);
        }

        query.addSelect(subscriptionType);
        query.addSelect(objectKeyField);
        query.setDistinct(true);
        return query;
    }

    /**
     * Lists the user's subscriptions, individual and group, whose object keys start with the
     * prefix: a prefix P becomes the LIKE pattern "P%". An unknown or inactive user gets an empty
     * list rather than an exception.
     */
    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username, String objectKeyPrefix) throws SearchQuerySyntaxException{

        UserDO userData = null;
        try {
            userData = userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            return new MonitoringSubscriptionList();
        }
        if (!UserStatus.ACTIVE.equals(userData.getStatus()))
            return new MonitoringSubscriptionList();
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();
        Query monitorSubscriptionQuery = new Query();
        FieldElement objectKeyField = monitorSubscriptionQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement subscriptionType = monitorSubscriptionQuery.addMember(subscription.subscriptionType(), "subscriptionType");
        FieldElement userIdField = monitorSubscriptionQuery.addMember(subscription.user().id(), "userId");
        monitorSubscriptionQuery.addWhere(new EqualityClause(userIdField, EqualityClause.EQUALS, userData.getId().getGuid()));
        monitorSubscriptionQuery.addWhere(new EqualityClause(objectKeyField, EqualityClause.LIKE, objectKeyPrefix+"%"));
        monitorSubscriptionQuery.addSelect(subscriptionType);
        monitorSubscriptionQuery.addSelect(objectKeyField);
        monitorSubscriptionQuery.setDistinct (true);
        // The group query is built without an object key, so no group-permission narrowing
        // applies, only the membership join and the user's exceptions.
        Query groupMonitoringQuery = getGroupMonitoringSubscriptionsByUser (userData, null);
        groupMonitoringQuery.addWhere(new EqualityClause(groupMonitoringQuery.getFieldElement("objectKey"), EqualityClause.LIKE, objectKeyPrefix+"%"));




        // The combiner merges the individual and group queries, whose select lists match
        // (subscription type, object key), into one list.
        QueryCombiner combiner = new QueryCombiner();
        combiner.addQuery(monitorSubscriptionQuery);
        combiner.addQuery(groupMonitoringQuery);
        return (MonitoringSubscriptionList) combiner.execute(new MonitoringSubscriptionList());
    }

    /**
     * Lists the user's monitored items and folders for display, one query per monitored object
     * type. Unknown or inactive users get an empty list. The filter is added to every query,
     * except its object-type part, which picks the types instead. When the listing would exceed
     * 25000 bind variables, later queries are dropped and the list is marked truncated.
     */
    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser (String username, Filter filter, boolean includeAppFolders) throws InvalidUsernameException, SearchQuerySyntaxException {
        UserDO userData = null;
        try {
            userData = userService.getUserData(username, false, false);
        } catch (InvalidUsernameException e) {
            return new MonitoringSubscriptionList();
        }

        if (!UserStatus.ACTIVE.equals(userData.getStatus()))
            return new MonitoringSubscriptionList();

        // In SCM mode, the type-count queries are narrowed to discussion, wiki, package and
        // release types, so only those types get listing queries.
        boolean isUserInScmMode = accessControlService.isUserInScmMode();
        ProjectPath projectPath = null;
        // When the filter is a combiner containing a StringFilter on "projectPathString", its
        // value becomes the project path. A non-null project path makes the query builders skip
        // their RBAC permission check.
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
                    if( stringFilterable.getFieldName().equals( "projectPathString" ) )
                    {
                        projectPath = new ProjectPath( stringFilter.getMatch().toString() );
                        break;
                    }
                }
            }
        }
        // Types come from counts of active subscriptions, so no query is built for a type the user
        // does not monitor.
        Map countMap = getMonitoringTypeCounts(userData, isUserInScmMode);

        // Must run before the filter is added to the queries: for a combiner, the object-type
        // filter is removed from it here, and its names are used only to pick types.
        List objectType = extractObjectTypeNameFilter(filter);
        QueryCombiner queryCombiner = new QueryCombiner();
        // The counter is an instance field shared by addQuery and addBindVariableCount, so it is
        // reset for each listing.
        bindVariablesCount = 0;
        for( Iterator i = countMap.entrySet().iterator(); i.hasNext(); )
        {
            Map.Entry entry = (Map.Entry)i.next();
            ObjectType type = (ObjectType)entry.getKey();
            // A null list means no type filter was given, and every counted type is kept.
            if (objectType != null && !objectType.contains(type.getObjectTypeName()))
                continue;
            Query query;
            // A type the user has no permission for is skipped rather than failing the whole
            // listing.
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


            // For forums, the query from getMonitoringFolderQuery is replaced by a group query and
            // an individual query, each given the same filter and each counted against the
            // bind-variable limit.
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
        // An empty combiner is not executed; an empty list is returned instead.
        if( queryCombiner.getNumberOfQueries() > 0 ) {
            monitoringSubscriptionList = (MonitoringSubscriptionList) queryCombiner.execute(new MonitoringSubscriptionList());
        }
        else{
            monitoringSubscriptionList = new MonitoringSubscriptionList();
        }
        // The truncated flag is set by addQuery when a query was dropped for exceeding the
        // bind-variable limit.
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
        folderQuery.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, objectKey.getGuid()));
        // Joins each subscription to its group so the group's full name can be selected and
        // sorted.
        folderQuery.addWhere(new JoinClause(subscriptionGroupIdField, groupId));

        // When the object resolves to a forum, only groups with view permission on it are kept. A
        // null result (the folder does not resolve) or an empty array leaves the query
        // unrestricted.
        String[] groupIds = getGroupsWithPermission(objectKey, null, null);
        if (groupIds != null && groupIds.length > 0) {
            InClause groupIdsInClause = new InClause(subscriptionGroupIdField, groupIds);
            folderQuery.addWhere(groupIdsInClause);
        }

        folderQuery.addSelect(groupId);
        folderQuery.addSelect(groupNameField);
        folderQuery.addSelect(objectKeyField);
        folderQuery.setDistinct(true);

        // Rows are ordered by group full name, giving a stable display order.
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
    	query.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, objectKey.getGuid()));
    	// Only active guest subscriptions are listed; inactive rows are never returned to the
    	// notification path.
    	query.addWhere(new EqualityClause(statusField, EqualityClause.EQUALS, "A"));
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
        // For each group, first clears the exceptions that opted users out of that group's
        // subscription on the object, then removes the subscription for exactly this
        // eventOperation. Missing exceptions or subscriptions are skipped without error.
        List notRemoved =new ArrayList();
         smLogger.debug("removeGroupMonitoringSubscriptions  for objectKey :"+ objectKey);
        for (int i =0; i <groups.length;i++) {
            try {
                try {
                    // The exceptions go first so that no opt-out rows remain pointing at a group
                    // subscription that no longer exists.
                    Collection monitoringSubscriptionExceptionList = monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByGroupAndObject(groups[i], objectKey.getGuid());
                    for (Object obj : monitoringSubscriptionExceptionList) {
                        MonitoringSubscriptionException monitoringSubscriptionException = (MonitoringSubscriptionException) obj;
                        monitoringSubscriptionExceptionRepository.remove(monitoringSubscriptionException);
                    }
                } catch (NoSuchObjectException e) { 
                }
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
        // For each username: removes the user's subscriptions on the object, loads the object's
        // data, fires the removal event and emails the user. Any lookup or permission failure is
        // rethrown as SfSystemException, leaving the users before it already processed.
        ObjectDO objectDO;
        smLogger.debug("removeUsersMonitoringSubscriptions  for objectKey :"+ objectKey);
        for (int i =0; i <users.length;i++) {
            try {

                UserDO userData = userService.getUserData(users[i], false, false);
                deleteMonitoringSubscription(objectKey, userData.getUsername());
                // The object data is needed for the event and the email title; folders, teams and
                // items each load through a different service.
                if (objectKey instanceof FolderKey) {
                    objectDO = coreService.getFolderData((FolderKey) objectKey);
                } else if (objectKey instanceof TeamKey) {
                    // Team data comes from the team service using the current session key, then is
                    // converted to a TeamDO so it can be handled like the other object types.
                    Team team = ServiceUtil.getTeamService().getTeamData(objectKey.getGuid(), ServiceUtil.getAuthenticationService().getCurrentSessionKey().getGuid() );
                    objectDO = TeamDataConverter.convertToTeamDO( team );
                }else {
                    objectDO = coreService.getItemData((ItemKey) objectKey);
                }
                // The event is fired before the email, so it is recorded even if sending fails.
                UserMonitoringEvent.notifyRemoveUsersMonitoring(objectDO, userData);
                setMessageContextAndSendMessage(users[i], objectDO);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            } catch (PermissionDeniedException e) {
                throw new SfSystemException(e);
            }
        }
    }

    private void setMessageContextAndSendMessage(String username,ObjectDO objectDO) {
        // The template context carries the object id and title; the title is read from whichever
        // data type the object is.
        HashMap context = new HashMap();
        String objectTitle = "";
        if (objectDO instanceof FolderDO) {
            objectTitle = ((FolderDO) objectDO).getTitle();
        } else if (objectDO instanceof TeamDO) {
            objectTitle = ((TeamDO) objectDO).getTitle();
        } else {
            objectTitle = ((ItemDO) objectDO).getTitle();
        }
        context.put("objectId", objectDO.getId()); //id
        context.put("objectTitle", objectTitle);

        try {
            UserDO userDO = userService.getUserData(username, false, false);
            // A disabled template means no email is sent, silently; an unknown username is
            // rethrown as SfSystemException.
            messagingService.sendTemplatedSystemEmail(userDO, "user_monitoring_remove_notification", context);
        } catch (TemplateDisabledException e) {
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }

    }

    /**
     * Removes all exception rows and then all subscriptions tied to a deleted group. A
     * NoSuchObjectException from either finder is treated as "nothing to remove" for that step
     * only.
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
     * Counts the user's active subscriptions per object type. Item and folder counts come from one
     * combined query; group folder counts are merged only for types not already present. Worked
     * example: 2 forums monitored directly and 5 through groups keep 2 for the forum type. The
     * LinkedHashMap keeps query order, which is the order the listing builds its queries in.
     */
    private Map getMonitoringTypeCounts(UserDO userData, boolean isScmUser) {
        Query itemQuery = getMonitoringItemTypesQuery(userData.getUsername(), isScmUser);
        Query folderQuery = getMonitoringFolderTypesQuery(userData.getUsername(), isScmUser);

        QueryCombiner combiner = new QueryCombiner();
        combiner.addQuery(itemQuery);
        combiner.addQuery(folderQuery);

        // Each row is [count, type name]; the name is mapped back to its ObjectType to serve as
        // the map key.
        List countList = combiner.selectMultiple(null);
        Map countMap = new LinkedHashMap();
        for (Iterator i = countList.iterator(); i.hasNext();) {
            Object[] objects = (Object[]) i.next();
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
            // Individual counts take precedence; group counts fill in types the user monitors only
            // through groups.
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
        // Returns the type names of the first ObjectTypeFilter found, or null when there is none
        // or the filter is null.
        if (filter == null) {
            return null;
        }
        if (filter instanceof FilterCombiner) {
            FilterCombiner filterCombiner = (FilterCombiner) filter;
            Set filterSet = filterCombiner.getFilterSet();
            Iterator iterator = filterSet.iterator();
            while (iterator.hasNext()) {
                Filter pendingFilter = (Filter) iterator.next();
                // The filter is removed from the combiner before returning, so it is not later
                // applied to the SQL queries; returning at once stops the iteration right after
                // the set is changed.
                if (pendingFilter instanceof ObjectTypeFilter) {
                    ((FilterCombiner) filter).remove(pendingFilter);
                    String[] objectTypeName = (String[]) ((ObjectTypeFilter) pendingFilter).getMatch();
                    return Arrays.asList(objectTypeName);
                }
            }
        } else {
            // A lone ObjectTypeFilter is returned as a list of its names.
            if (filter instanceof ObjectTypeFilter) {
                String[] objectTypeName = (String[]) ((ObjectTypeFilter) filter).getMatch();
                filter = null;
                return Arrays.asList(objectTypeName);
            }
        }
        return null;
    }

    private Query getMonitoringItemTypesQuery(String username, boolean isScmUser) {
        // Builds a count of the user's active, non-deleted "item" subscriptions grouped by item
        // type name, joined to items whose folder is not deleted. Each row is [count, type name],
        // the shape getMonitoringTypeCounts reads.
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
        FieldElement itemCount = query.addOperator(Aggregators.COUNT, monitoringKey, "keyCount");

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "A"));
        query.addWhere(new EqualityClause(objectType, EqualityClause.EQUALS, "item"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
        query.addWhere(new JoinClause(itemKey, monitoringKey));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // SCM users are limited to post, topic and wiki page item types.
        if (isScmUser) {
            List typeList = new ArrayList();
            typeList.add(PostType.getType().getObjectTypeName());
            typeList.add(TopicType.getType().getObjectTypeName());
            typeList.add(WikiPageType.getType().getObjectTypeName());
            query.addWhere(new InClause(itemTypeName, typeList));
        }

        query.addSelect(itemCount);
        query.addSelect(itemTypeName);
        // Grouping by type name makes the count per type rather than one total.
        query.addGroupByColumn(itemTypeName);

        return query;
    }

    private Query getMonitoringFolderTypesQuery(String username, boolean isScmUser) {
        // Folder counterpart of getMonitoringItemTypesQuery: counts active, non-deleted "folder"
        // subscriptions per folder type name, skipping deleted folders.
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

        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "A"));
        query.addWhere(new EqualityClause(objectType, EqualityClause.EQUALS, "folder"));
        query.addWhere(new EqualityClause(usernameField, EqualityClause.EQUALS, username));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new JoinClause(folderKey, monitoringKey));
        query.addSelect(folderCount);
        query.addSelect(folderTypeName);

        // SCM users are limited to forum, package and release folder types.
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

    private Query getGroupMonitoringFolderTypesQuery(UserDO userData, boolean isScmUser) {
        // Counts folder subscriptions that reach the user through group membership, per folder
        // type, excluding objects the user opted out of. The rows have the same [count, type name]
        // shape as the individual count queries.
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

        // Membership join: the subscribed group must be a group that lists this user id as a
        // member.
        query.addWhere(new EqualityClause(groupMonitored, EqualityClause.EQUALS, memberGroup));
        query.addWhere(new EqualityClause(groupMemberField, EqualityClause.EQUALS, userData.getId().getGuid()));
        query.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, folderKey));
        // The user's exceptions are excluded so opted-out folders do not inflate the counts.
        String[] exceptionObjectKeys = getObjectKeyExceptionForUser(userData);
        if (exceptionObjectKeys != null && exceptionObjectKeys.length > 0) {
            InClause inClause = new InClause(objectKeyField, exceptionObjectKeys);
            inClause.setNot(true);
            query.addWhere(inClause);
        }
        query.addWhere(new EqualityClause(deleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(status, EqualityClause.EQUALS, "A"));
        query.addWhere(new EqualityClause(objectType, EqualityClause.EQUALS, "folder"));
        query.addWhere(new EqualityClause(folderDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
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

    private Query getMonitoringItemQuery(UserDO userData, ProjectPath projectPath, ItemType itemType) throws RBACPermissionDeniedException, InvalidUsernameException {
        // Builds the listing query for one item type: the user's subscriptions joined to
        // non-deleted items of that exact type in non-deleted projects. The row carries object
        // key, title, last modified date, a constant false folder flag, type name, project path
        // and project title.
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();

        // Create the query
        Query itemQuery = new Query();
        // The fields class registered for the type gives the type's own item table, wrapped as
        // ItemFields through extensionItem.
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
        // Both the item and its project must be undeleted for the subscription to be listed.
        FieldElement projectDeletedField = itemQuery.addMember(item.folder().project().deleted(), "projectDeleted");
        FieldElement projectTitleField = itemQuery.addMember(item.folder().project().title(), "projectTitle");

        // Retrieve whether or not it is a folder or item; always false for items.
        FieldElement isFolderField = itemQuery.addBooleanMember(false, "objectIsFolder");

        // Retrieve its object type id
        FieldElement objectTypeIdField = itemQuery.addMember(item.typeInternal().id(), "objectTypeId");
        // The type id comes from the application registry; it narrows the shared item table to
        // this type.
        itemQuery.addWhere(new EqualityClause(objectTypeIdField, EqualityClause.EQUALS, applicationRegistryService.getObjectTypeKey(itemType).getGuid()));
        // - Add query fields for monitored object.

        // + Add table that joins SUBSCRIPTIONS with ITEM.
        itemQuery.addWhere(new EqualityClause(itemIsDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addWhere(new EqualityClause(projectDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        itemQuery.addWhere(new JoinClause(objectKeyField, itemIdField));
        // Only the user's own subscriptions are selected here; group subscriptions to items are
        // not part of this query.
        FieldElement userIdField = itemQuery.addMember(subscription.user().id(), "user_id");
        itemQuery.addWhere(new EqualityClause(userIdField, EqualityClause.EQUALS, userData.getId().getGuid()));
        // - Add table that joins SUBSCRIPTIONS with ITEM.

        // Limit this query to items within projects
        itemQuery.addIsProjectCondition("projectPathString", true);

        // Add basic select
        itemQuery.addSelect(objectKeyField);
        // The select order (object key, title, last modified date, folder flag, type name, project
        // path, project title) is the same in the folder queries, so the combined rows share one
        // column layout.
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


        if (projectPath == null) {
            // Limit the query to only the objects the user has VIEW access.
            Operation operation = itemType.findOperationByName("view.view");
            accessControlService.addPermissionCheckToQuery(itemQuery, baseType, projectPathField, projectPath, userData.getUsername(), operation);
        }

        return itemQuery;
    }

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
        // Builds two folder listing queries for a forum-like type, returned in a map. The group
        // query reaches subscriptions through the user's group memberships, limited to groups with
        // general view permission and excluding the user's exceptions. The individual query
        // selects the user's own subscriptions. Only the individual query gets a per-user RBAC
        // check, and only when projectPath is null.
        Query grpFolderQuery = new Query();
        Query indvFolderQuery = new Query();
        GroupMonitoringSubscriptionFields grpSubscription = new GroupMonitoringSubscriptionFields();
        MonitoringSubscriptionFields indvSubscription = new MonitoringSubscriptionFields();
        GroupMembershipFields groupMember = new GroupMembershipFields();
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
        
        // Each query gets its own field elements; a FieldElement belongs to the query that created
        // it, so the two cannot share them.
        FieldElement grpObjectKeyField = grpFolderQuery.addMember(grpSubscription.objectKey(), "objectKey");
        FieldElement indvObjectKeyField = indvFolderQuery.addMember(indvSubscription.objectKey(), "objectKey");
        FieldElement groupMonitored = grpFolderQuery.addMember(grpSubscription.group().id(), "groupId");
        FieldElement userMonitored = indvFolderQuery.addMember(indvSubscription.user().id(), "userId");
        FieldElement grpFolderIdField = grpFolderQuery.addMember(folder.id(), "folderId");
        FieldElement indvFolderIdField = indvFolderQuery.addMember(folder.id(), "folderId");
        FieldElement grpTitleField = grpFolderQuery.addMember(folder.title(), "objectTitle");
        FieldElement indvTitleField = indvFolderQuery.addMember(folder.title(), "objectTitle");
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
        // Both queries select a constant true flag so combined rows can tell folders from items.
        FieldElement isGrpFolderField = grpFolderQuery.addBooleanMember(true, "objectIsFolder");
        FieldElement isIndvFolderField = indvFolderQuery.addBooleanMember(true, "objectIsFolder");
        FieldElement memberGroup = grpFolderQuery.addMember(groupMember.group().id(), "member_group");
        FieldElement groupMemberField = grpFolderQuery.addMember(groupMember.member().id(), "username");

        //where for group subscription
        grpFolderQuery.addWhere(
            new EqualityClause(groupMonitored, EqualityClause.EQUALS, memberGroup));
        // Membership join: the subscribing group must be one that lists this user as a member.
        grpFolderQuery.addWhere(new EqualityClause(groupMemberField, EqualityClause.EQUALS, userData.getId().getGuid()));
        
        //where for individual subscription
        indvFolderQuery.addWhere(new EqualityClause(userMonitored, EqualityClause.EQUALS, userData.getId().getGuid()));

        // group access control
        Operation operation = folderType.findOperationByName("view.view");
        // Groups are read from a general permission on the view operation, with no object or
        // project narrowing.
        String[] groupIds = getGroupsWithPermission(null, null, operation);
        if (null != groupIds && groupIds.length > 0)
        {
            InClause groupIdsInClause = new InClause(groupMonitored, groupIds);
            grpFolderQuery.addWhere(groupIdsInClause);
        }
        
        // filter out the items in the exception table
        String[] objectKeys = getObjectKeyExceptionForUser(userData);
        // Forums the user opted out of through group exceptions are excluded from the group query
        // only.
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
            // Excludes application root folders: LIKE "%.%" needs a period in the path, so a
            // top-level path such as "docman" fails, and a parent path of "." is rejected.
            FieldElement grpFolderPathField = grpFolderQuery.addMember(folder.path(), "folderPathString");
            FieldElement grpParentFolderPathField = grpFolderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            grpFolderQuery.addWhere(new EqualityClause(grpFolderPathField, EqualityClause.LIKE,
                "%.%"));
            // the parent folder must not be the root folder
            grpFolderQuery.addWhere(new EqualityClause(grpParentFolderPathField,
                EqualityClause.NOT_EQUALS, "."));
            FieldElement indvFolderPathField = indvFolderQuery.addMember(folder.path(), "folderPathString");
            FieldElement indvParentFolderPathField = indvFolderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            indvFolderQuery.addWhere(new EqualityClause(indvFolderPathField, EqualityClause.LIKE,
                "%.%"));
            // the parent folder must not be the root folder
            indvFolderQuery.addWhere(new EqualityClause(indvParentFolderPathField,
                EqualityClause.NOT_EQUALS, "."));
        }
        // restrict to the object type of the folder type
        grpFolderQuery.addWhere(new EqualityClause(grpObjectTypeIdField, EqualityClause.EQUALS,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        // Both queries are narrowed to this folder type's id from the application registry.
        indvFolderQuery.addWhere(new EqualityClause(indvObjectTypeIdField, EqualityClause.EQUALS,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        // join
        grpFolderQuery.addWhere(new JoinClause(grpObjectKeyField, grpFolderIdField));
        indvFolderQuery.addWhere(new JoinClause(indvObjectKeyField, indvFolderIdField));
        // project condition on the project path
        grpFolderQuery.addIsProjectCondition("projectPathString", true);
        // Limits both queries to folders inside projects.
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
        // Selects the same seven columns in the same order as the item and folder listing queries,
        // and each row is distinct.
        grpFolderQuery.setDistinct(true);
        if (null == projectPath)
        {
            //indv query only
            accessControlService.addPermissionCheckToQuery(indvFolderQuery, baseFields, indvProjectPathField,
                projectPath, userData.getUsername(), operation);
        }
        // The caller reads the queries back under "grpQry" and "indvQry"; the keys must match.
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
        // The last modified column here is the folder's last modified date; the group and
        // individual forum queries fill the same column from the creation date.
        FieldElement lastModifiedDateField = folderQuery.addMember(folder.dateLastModified(), "lastModifiedDate");
        FieldElement folderIsDeleted = folderQuery.addMember(folder.deleted(), "isDeleted");
        FieldElement objectTypeNameField = folderQuery.addStringMember(folderType.getObjectTypeName(), "objectTypeName");
        FieldElement projectPathField = folderQuery.addMember(folder.project().path(), "projectPathString");
        FieldElement projectTitleField = folderQuery.addMember(folder.project().title(),"projectTitle");
        FieldElement isFolderField = folderQuery.addBooleanMember(true, "objectIsFolder");

        // The type id narrows the shared folder table to this type.
        FieldElement objectTypeIdField = folderQuery.addMember(folder.folderTypeInternal().id(),
            "objectTypeId");
        // perform additional filtering 
        if (!includeAppFolders)
        {
            FieldElement folderPathField = folderQuery.addMember(folder.path(), "folderPathString");
            FieldElement parentFolderPathField = folderQuery.addMember(folder.parentFolder().path(),
                "parentFolderPathString");
            // the folder path must contain a period
            folderQuery.addWhere(new EqualityClause(folderPathField, EqualityClause.LIKE,
                "%.%"));
            // the parent folder must not be the root folder
            folderQuery.addWhere(new EqualityClause(parentFolderPathField,
                EqualityClause.NOT_EQUALS, "."));
        }
        // restrict to the object type of the folder type
        folderQuery.addWhere(new EqualityClause(objectTypeIdField, EqualityClause.EQUALS,
            applicationRegistryService.getObjectTypeKey(folderType).getGuid()));
        folderQuery.addWhere(new EqualityClause(folderIsDeleted, EqualityClause.EQUALS,
            QueryConstants.BOOLEAN_FALSE));
        // join
        folderQuery.addWhere(new JoinClause(objectKeyField, folderIdField));
        folderQuery.addWhere(new EqualityClause(userIdField, EqualityClause.EQUALS, userData.getId()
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
        // With a project path from the filter, no permission check is added; without one, the
        // check limits rows to folders the user may view.
        if (null == projectPath)
        {
            Operation operation = null;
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
     * Updates a template link's category, operation and template. touch receives the data object's
     * version, which is where a stale edit is turned into the declared VersionMismatchException.
     */
    public void setMonitoringTemplateLinkData(MonitoringTemplateLinkDO templateLinkDO)
        throws VersionMismatchException
    {
        UserDO currentUser = this.authenticationService.getCurrentUser();

        // getTemplateLink throws SfSystemException for a missing or soft-deleted link.
        MonitoringTemplateLink templateLink = getTemplateLink(templateLinkDO.key());

        // updating the mutable state
        templateLink.setEventCategory(templateLinkDO.getEventCategory());
        templateLink.setEventOperation(templateLinkDO.getEventOperation());
        templateLink.setTemplateId(templateLinkDO.getTemplate().getGuid());

        this.monitoringTemplateLinkRepository.touch(currentUser, templateLinkDO.getVersion(), templateLink);
    }

    private void deleteGroupSubscriptionByObject(ObjectKey objectKey)
    {
        // Removes all group subscriptions and then all exception rows on an object. The two
        // finders share one try block, so a NoSuchObjectException from the group finder ends the
        // method before the exceptions are removed.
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

            // The exception rows are only meaningful next to group subscriptions, so they are
            // cleared along with them.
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

        groupSubscriptionQuery.addWhere(new EqualityClause(group, EqualityClause.EQUALS,
            memberGroup));
        groupSubscriptionQuery.addWhere(new EqualityClause(groupMember, EqualityClause.EQUALS,
            userId));
        groupSubscriptionQuery.addWhere(new EqualityClause(objectKeyField2,
            EqualityClause.EQUALS, objectKey.getGuid()));

        groupSubscriptionQuery.addSelect(group);
        groupSubscriptionQuery.addSelect(objectKeyField2);
        groupSubscriptionQuery.addSelect(groupMember);

        // Each row is [group key, object key, member user key], one per group subscription on the
        // object that reaches the user through a membership.
        List results = groupSubscriptionQuery.selectMultiple(null);
        UserDO userDO = null;
        Iterator j = results.iterator();
        while (j.hasNext())
        {
            Object[] objects = (Object[]) j.next();
            GroupKey grp = (GroupKey) objects[0];
            UserKey user = (UserKey) objects[2];
            Group groupLocal;

            try
            {
                groupLocal = groupService.getGroupHandle(grp, new UserSessionKey[0]);
                userDO = userService.getUserDataByUserKey(user, false, false, new UserSessionKey[0]);
            }
            catch (NoSuchObjectException ex)
            {
                // A group or user that no longer resolves is skipped rather than failing the whole
                // unsubscribe.
                continue;
            }
            ObjectKey objectId = (ObjectKey) objects[1];
            try
            {
                // The finder serves as an existence check: only when it throws
                // NoSuchObjectException is a new exception created, so one is never recorded
                // twice.
                monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByUserAndObject(
                    grp.getGuid(), objectId.getGuid(), user.getGuid());

            }
            catch (NoSuchObjectException ex)
            {
                // The exception names the group and no folder, which marks it as a group opt-out
                // rather than a folder one.
                monitoringSubscriptionExceptionRepository.create(userDO, groupLocal, null, "*",
                    objectId.getGuid());
            }
        }

    }

    public void deleteSubscriptionsByObject(ObjectKey objectKey)
    {
        // Removes all individual subscriptions on a deleted object, then group subscriptions for
        // forums and exception rows for document and planning folders. A NoSuchObjectException
        // from the first finder skips the forum and folder cleanup as well.
        String id = null;
        try
        {
            Collection subscriptions = monitoringSubscriptionRepository.findByObject(objectKey
                    .getGuid());
            Iterator iter = subscriptions.iterator();
            while (iter.hasNext())
            {
                MonitoringSubscription monitoringSubscription = (MonitoringSubscription) iter.next();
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
                // Forums are the only objects with group subscriptions, so only they need the
                // group cleanup.
                deleteGroupSubscriptionByObject(objectKey);
            }

            //Multilevel folder
            //used by document folders and planning folders
            if (objectKey instanceof DocumentFolderKey || objectKey instanceof PlanningFolderKey)
            {
                // Exceptions recorded with this folder as their parent folder are removed first,
                // then exceptions on the folder and all its subfolders.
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
        // Folders go through the folder notification path; any other key is treated as an item.
        if (objectKey instanceof FolderKey)
        {
            FolderDO folderDO = coreService.getFolderData((FolderKey) objectKey, new UserSessionKey[0]);
            return getUsersToBeNotified(eventOperation, folderDO);
        }
        else
        {
            // The item is passed as both origin and target, so no move or planning-folder change
            // is seen.
            ItemDO itemDO = this.coreService.getItemData((ItemKey) objectKey, true, new UserSessionKey[0]);
            return getUsersToBeNotified(eventOperation, itemDO, itemDO);
        }
    }

    /**
     * Used to get all of the users monitoring the given folder.
     *
     * @param folderData FolderDO to be used as the comparison point for this query
     * @param eventOperation operation type
     * @return list of users who should be notified
     */
    public MonitoringUserList getMonitoringSubscriptionsByObject(FolderDO folderData,
                                                                 String eventOperation) {
        // Uses the folder data the caller already has, so no lookup is made.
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
        // Resolves recipients for a mass update of items in one folder. An empty item array
        // returns an empty list. Subscribers come from the folder and its ancestors, the items
        // themselves and, for artifacts, changed planning folders or teams. The rows are
        // deduplicated, kept when the user can see any one of the items or the folder, and sorted
        // by full name.
        if (items.length == 0) {
            return new MonitoringUserList();
        }
        String[] itemsIds = new String[items.length];
        // The license filter is decided from the first item; a mass update is assumed to hold
        // items of one kind.
        boolean almUsersOnly = isALMItem(items[0]);
        // Planning-folder and team changes are handled exclusively: when the planning folder
        // changed, team subscribers are not collected.
        boolean isPlanningFolderChanged = updatedFields.containsKey("planningFolder");
        boolean isTeamChanged = updatedFields.containsKey("team");
        MonitoringUserList<MonitoringUserRow> teamMonitoringUsers = null;
        // True only when the runtime array type is ArtifactDO[] or a subtype, not when a plain
        // ItemDO[] happens to hold artifacts.
        boolean isArtifactDO = (items instanceof ArtifactDO[]);
        List<String> folderPaths = new ArrayList<>();
        for (int i = 0; i < items.length; i++) {
            itemsIds[i] = items[i].getId().getGuid();
            try {
                if (isArtifactDO) {
                    if (isPlanningFolderChanged) {
                        getPlanningFolderPath(folderPaths, eventOperation, originalItems[i], items[i]);
                    } else {
                        if (isTeamChanged) {
                            MonitoringUserList<MonitoringUserRow> itemTeamUsers = getTeamMonitoringUserList(eventOperation, originalItems[i], items[i]);
                            if (teamMonitoringUsers == null) {
                                teamMonitoringUsers = itemTeamUsers;
                            } else {
                                teamMonitoringUsers.addAll(itemTeamUsers);
                            }
                        }
                    }
                }
            } catch (NoSuchObjectException e) {
                // A planning folder that cannot be found is logged at debug level and its path is
                // left out; the other items still contribute.
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Exception occurred, when retrieving the planning folder paths. Event Operation : " + eventOperation, e);
                }
            }
        }
        // The source folder's path is always added, so its subscribers and those of its ancestors
        // are always included.
        folderPaths.add(folder.getPath().getFolderPathString());
        // The item ids go into an IN clause, so no item bind variable is needed and the second
        // parameter map stays null.
        QueryCombiner query = getSubscribedUsersQuery(false, false, itemsIds, almUsersOnly, folderPaths.toArray(new String[folderPaths.size()]), false);
        FolderDO targetData;
        try {
            // The folder is reloaded so RBAC can check it. Only tracker and planning folders are
            // expected; any other folder type throws.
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

        // Only the first map is filled: it carries the bind values the folder query uses.
        Map[] params = new Map[2];
        params[0] = new HashMap();
        params[0].put("originFolderPath", folder.getPath().getFolderPathString());
        params[0].put("targetFolderPath", folder.getPath().getFolderPathString());
        params[0].put("targetProjectPath", folder.getPath().getProjectPathString());

        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList(), params);
        // Team subscribers are merged before deduplication so a user reached both ways appears
        // once.
        if (teamMonitoringUsers != null) {
            results.addAll(teamMonitoringUsers);
        }
        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results);

        // Filter out users whose do not have permissions to see the Items or Folder
        try {
            // A user is kept when they can see any one of the items or the folder, since
            // filterSubscribersThroughRbac adds the visible users for each object to one result.
            ObjectRbacData[] objects = new ObjectRbacData[items.length + 1];
            for (int i = 0; i < items.length; i++) {
                objects[i] = new ObjectRbacData(items[i], false);
            }
            objects[items.length] = new ObjectRbacData(targetData);
            MonitoringUserList userList = filterSubscribersThroughRbac(results, objects);
            // Sorts case-insensitively by full name; every row is expected to carry a non-null
            // full name.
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
        // ALM items restrict recipients to users holding an ALM license in
        // getSubscribedUsersQuery.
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
        // Folder counterpart of isALMItem, used for the same license filter.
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
        // Both the team id and the project id must be present; otherwise SfSystemException is
        // thrown rather than returning an empty list.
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
        List<User> userList = null;
        try {
            // Any failure is logged at debug level only and leaves the result null, which
            // convertToMonitoringUserList passes on as null.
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
        // Cases: "create" uses the origin team; team A changed to B uses both A and B; A to none
        // uses A only; none to B uses B; an unchanged team on a non-create operation adds nobody.
        if (originData.getTeamId() != null) {
            if ("create".equals(eventOperation)) {
                List<User> userList = getMonitoringUsers(originData.getProjectId().getGuid(), originData.getTeamId().getGuid());
                monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(originData.getTeamId())));

            } else if (!originData.getTeamId().equals(targetData.getTeamId())) {
                // On a team change, both the old and the new team's monitors hear about the
                // artifact leaving or joining their team.
                List<User> userList = getMonitoringUsers(originData.getProjectId().getGuid(), originData.getTeamId().getGuid());
                monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(originData.getTeamId())));
                if (targetData.getTeamId() != null) {
                    userList = getMonitoringUsers(targetData.getProjectId().getGuid(), targetData.getTeamId().getGuid());
                    monitoringUserList.addAll(convertToMonitoringUserList(userList, new TeamKey(targetData.getTeamId())));
                }
            }
        } else {
            // With no origin team, only a new target team's monitors are used, on create as well
            // as on update.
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
        // Converts the team's monitors into rows keyed to the team id, so deduplication can treat
        // the team as the target.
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
        MonitoringUserList<MonitoringUserRow> monitoringUserList = null;
        // A null list from the repository gives a null result rather than an empty one.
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
                // The user's licenses are joined into one comma-separated string, for example two
                // licenses L1 and L2 become "L1,L2".
                userRow.setLicenseType(Joiner.on(",").join(LicenseUtil.getLicenseList(user.getUserLicenses())));
                // The object key records which object the subscription came from; deduplication
                // and delivery-method lookup read it later.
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
        // Folder-level recipients: the folder's own and ancestors' subscribers, plus, for a move
        // or delete, subscribers of items in the folder path. Discussion folders add group
        // subscribers. The list is deduplicated in favour of direct subscriptions, stripped of
        // users with exceptions, and filtered by RBAC on the folder.
        boolean almUsersOnly = isALMFolder(folderData);
        String[] folderPaths = new String[] { folderPath.getFolderPathString() };

        QueryCombiner query;
        Map[] params;
        // Move and delete also notify subscribers of items, using the move query with the folder
        // path as movedFolderPath.
        if (eventOperation.equals("move") || eventOperation.equals("delete")) {
            query = getSubscribedUsersQuery(true, false, almUsersOnly, folderPaths, true);
            params = new Map[2];
        } else {
            query = getSubscribedUsersQuery(false, false, almUsersOnly, folderPaths, true);
            params = new Map[1];
        }

        // The first map carries the bind values of the folder query, which getSubscribedUsersQuery
        // always adds first.
        params[0] = new HashMap();
        params[0].put("originFolderPath", folderPath.getFolderPathString());
        params[0].put("targetFolderPath", folderPath.getFolderPathString());
        params[0].put("targetProjectPath", folderPath.getProjectPathString());
        // The second map carries movedFolderPath and targetProjectPath, the bind variables of the
        // move query, which is added after the folder query.
        if (eventOperation.equals("move") || eventOperation.equals("delete")) {
            params[1] = new HashMap();
            params[1].put("movedFolderPath", folderPath.getFolderPathString());
            params[1].put("targetProjectPath", folderPath.getProjectPathString());
        }
        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList(), params);

        // "Just discussions" have to struck a second query to get group monitoring subscriptions.
        if (folderData.getType().getApplicationName().equalsIgnoreCase("Discussion")) {
            // Group subscriptions are stored apart from user subscriptions and are read only for
            // discussion objects.
            MonitoringUserList groupUsersMonitoringList = getGroupMonitoringUserList(folderData.getId());
            if (groupUsersMonitoringList != null) {
                results.addAll(groupUsersMonitoringList);
            }
        }

        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, folderData);
        // The direct-monitoring list is empty here, so every user with an exception on a document
        // or planning folder is removed.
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
        // Notifies users monitoring any folder or item in the project. The project path is written
        // into the query as a literal, so no parameter maps are needed.
        QueryCombiner query = getSubscribedUsersForProjectQuery(eventOperation, projectData.getPath().getProjectPathString());
        MonitoringUserList results = (MonitoringUserList) query.execute(new MonitoringUserList());
        // Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, projectData);
        // Filter out users whose do not have permissions to see the Project
        try {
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
        // Item-level recipients: subscribers of the origin and target folders and their ancestors,
        // of the item itself and, for artifacts, of planning folders and teams. Discussion items
        // add group subscribers. The rows are deduplicated, filtered by RBAC, stripped of
        // exception users who do not monitor directly, and sorted by full name.
        boolean almUsersOnly = isALMItem(originData);
        List<String> folderPaths = new ArrayList<>();
        MonitoringUserList<MonitoringUserRow> teamMonitoringUsers = null;
        List<String> directMonitoringUsersList = new ArrayList<String>();
        try {
            // A missing planning folder is logged at debug level; the remaining recipients are
            // still computed.
            if (originData instanceof ArtifactDO) {
                getPlanningFolderPath(folderPaths, eventOperation, originData, targetData);
                teamMonitoringUsers = getTeamMonitoringUserList(eventOperation, originData, targetData);
            }
        } catch (NoSuchObjectException e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("getUsersToBeNotified : " + eventOperation, e);
            }
        }
        // Both folders are included so a move notifies subscribers of the source and the
        // destination.
        folderPaths.add(originData.getPath().getFolderPathString());
        folderPaths.add(targetData.getPath().getFolderPathString());
        // isItem=true adds the item query bound to targetItemId; passing ids as well would throw.
        QueryCombiner query = getSubscribedUsersQuery(false, true, almUsersOnly, folderPaths.toArray(new String[folderPaths.size()]), false);
        Map[] params = new Map[2];
        params[0] = new HashMap();
        params[0].put("originFolderPath", originData.getPath().getFolderPathString());
        params[0].put("targetFolderPath", targetData.getPath().getFolderPathString());
        params[0].put("targetProjectPath", targetData.getPath().getProjectPathString());

        // The second map carries targetItemId for the item query, which getSubscribedUsersQuery
        // adds after the folder query.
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

        // Team monitors count as direct monitors, so folder exceptions do not remove them.
        if (teamMonitoringUsers != null) {
            results.addAll(teamMonitoringUsers);
            addUsersToDirectMonitoringList(teamMonitoringUsers, directMonitoringUsersList, getFolderKey(targetData));
        }
        // 2. Dedupe the results based on user IDs
        results = deleteDuplicateMonitoringSubscriptions(results, targetData);
        // Users subscribed to the item itself are added to the direct list as well, but only when
        // the item's folder key is a document or planning folder.
        getDirectMonitoringUsers(directMonitoringUsersList, targetData.getId().getGuid(), getFolderKey(targetData));

        // 3. Filter out users who do not have permissions to see the Items
        try {
            MonitoringUserList userList;
            // On a move, the user must see both the target folder and then the origin folder: the
            // second filter runs on the output of the first. Other operations check the item
            // itself.
            if (eventOperation.equals("move")) {
                results = filterSubscribersThroughRbac(results, new ObjectRbacData(targetData, true));
                userList = filterSubscribersThroughRbac(results, new ObjectRbacData(originData, true));
                // After a move, a user is dropped for exceptions only when both the source and the
                // target folders have an exception for them.
                removeSubscriptionExceptionUsersBySourceAndTarget(userList, originData.getFolderId(), targetData.getFolderId(), directMonitoringUsersList);
            } else {
                userList = filterSubscribersThroughRbac(results, new ObjectRbacData(targetData, false));
                removeSubscriptionExceptionUsers(getFolderKey(targetData), userList, directMonitoringUsersList);
            }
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
        // Adds planning-folder paths with the same cases as the team logic: "create" uses the
        // origin folder; a changed folder uses both; none to a new folder uses the target.
        if (originData.getPlanningFolderId() != null) {
            if ("create".equals(eventOperation)) {
                folderPaths.add(coreService.getFolderPath(new PlanningFolderKey(originData.getPlanningFolderId().getGuid()), new UserSessionKey[0]).getFolderPathString());
            } else if (!originData.getPlanningFolderId().equals(targetData.getPlanningFolderId())) {
                // The origin planning folder may already be gone; only that lookup is allowed to
                // fail, while a failing target lookup propagates.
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
        // Keeps the first row for each user id in list order, so the query order decides which
        // object key a user keeps.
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
        // Deduplicates in three passes so the kept row prefers the most specific subscription:
        // direct rows on the target (no group id), then for posts rows on the forum above the
        // post's folder, then anything else. Worked example: a user with a folder row then a
        // direct item row for target T keeps the item row, whose object key later chooses the
        // delivery method.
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
        // A post sits in a topic folder under the forum, so the parent id of the post's folder
        // points at the forum.
        if (target.getType() instanceof PostType) {
            // check for other monitoring for parent folder in the case of posts or replies
            try {
                ItemDO itemData = (ItemDO) target;
                FolderDO parentFolder = coreService.getFolderData(coreService.getFolderKey(itemData.getPath().getFolderPath(), new UserSessionKey[0]), new UserSessionKey[0]);
                i = original.iterator();
                while (i.hasNext()) {
                    MonitoringUserRow monitoringUserRow = (MonitoringUserRow) i.next();
                    if (monitoringUserRow.getObjectKey().getGuid().equals(parentFolder.getParentFolderId().getGuid())
                            && !userIds.contains(monitoringUserRow.getId())) {
                        userList.add(monitoringUserRow);
                        userIds.add(monitoringUserRow.getId());
                    }
                }
            } catch (NoSuchObjectException e) {
            }
        }

        // The final pass adds everyone not yet seen, keeping the first remaining row per user.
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
        // Single-object form of the array version below.
        return filterSubscribersThroughRbac(subscribedUsersList, new ObjectRbacData[]{objectRbacData});
    }

   /**
    * Keeps subscribers who can see at least one of the objects. For each object it works out the
    * view operation and the default visibility level, then adds the qualifying subscribers to one
    * shared result. A user visible through any object is therefore kept. Rows are compared with
    * contains, so no user is added twice.
    */
   private MonitoringUserList filterSubscribersThroughRbac(
           MonitoringUserList subscribedUsersList,
       ObjectRbacData[] objects)
       throws NoSuchObjectException
   {
       // loop through the objects and narrow down the list of users based on their perms
       // each group will have a default access. we need to figure out the person's access level
       MonitoringUserList verifiedSubscribers = new MonitoringUserList();

       // An empty input returns an empty list without column names; a non-empty one gets the
       // column names the notification code reads.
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

           // Discussion objects pick a private-view operation when the forum is private, and read
           // the forum's email-monitoring setting, which may widen a forum's visibility.
           if (objectRbacData.getObjectType().getApplicationName().equalsIgnoreCase("Discussion"))
           {
               // determine the visibility level from the operation's rbac,
               // depending upon what kind of object it is.
               // look for private
               FolderKey folderId = coreService.getFolderKey(folderPath);
               FolderDO folderDO = coreService.getFolderData(folderId);
               FolderPath forumFolderPath = null;
               // A posts folder sits under the forum folder, so its parent is used to find the
               // forum.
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

               try
               {
                   forumDO = discussionService.getForumData(forumFolderPath);
               }
               catch (PermissionDeniedException e)
               {
                   smLogger.info("Permission Denied");
               }

               // The private operation is looked up by name for the object's own type: forum,
               // topic or post.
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

               // The forum's setting is reduced to the most restrictive value allowed for its
               // project before it is used.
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
               // Planning folders use the tracker category view operation, as in the listing
               // queries.
               operation = TrackerAppFolderType.CATEGORY_VIEW.VIEW;
           }

           // fall back to the plain view operation
           if (operation == null)
           {
               operation =
                   objectRbacData.getObjectType().findOperationByName("view.view");
           }

           // The level is the default visibility of the object for this operation, one of the RBAC
           // default user classes.
           Integer level = accessControlService.getObjectVisibility(projectId, folderPath, operation);
           // A forum's email-monitoring setting can widen a restricted level; an already
           // unrestricted-to-all level is left alone.
           if (!RBACConstants.DEFAULT_USER_CLASS_ALL.equals(level) &&
               objectRbacData.getObjectType().getObjectTypeName().equalsIgnoreCase("Forum"))
           {
               level = getForumVisibility(level, dsEmailMonitoring);
           }
           // NONE and MEMBER both keep only subscribers listed with permission on the object, plus
           // super users; the two calls differ only in their last flag to
           // listUsersWithPermissionOnObject.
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
               // UNRESTRICTED: ordinary users and super users pass at once, while restricted users
               // who are not super users must be active project members.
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
                       if (!verifiedSubscribers.contains(row))
                       {
                           verifiedSubscribers.add(row);
                       }
                   }
               }

               // Project members are listed only when there are restricted users to check.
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
               // AUTHENTICATED keeps every subscriber; all of them are logged-in users.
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
               // ALL keeps every subscriber as well.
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
               // Any other level is treated as a configuration error rather than silently allowing
               // or denying.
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
       // Matching is by username; super users are kept even when they are not in usersWithAccess.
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
    * Widens a forum's visibility level from its email-monitoring setting and never narrows it.
    * NONE, MEMBER or UNRESTRICTED become AUTHENTICATED for LOGGED_IN_USERS and ALL for
    * MONITOR_ALL_USERS; AUTHENTICATED becomes ALL only for MONITOR_ALL_USERS. Any other
    * combination returns the level unchanged.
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

   /**
    * Overload without an id list.
    */
   private QueryCombiner getSubscribedUsersQuery(boolean includeContents, boolean isItem, boolean almUsersOnly,
       String[] folderPaths, boolean checkProjectNotDeleted)
   {
       return getSubscribedUsersQuery(includeContents, isItem, null, almUsersOnly, folderPaths, checkProjectNotDeleted);
   }

   /**
    * Builds a union of up to three subscriber queries, each selecting active users with an active
    * subscription: subscribers of the given folders or their ancestors in the target project;
    * subscribers of one item (bound) or of the given ids; and, with includeContents, subscribers
    * of items whose folder path leads the moved folder path. Bind values come from the caller's
    * parameter maps, one per query in the order added.
    */
   private QueryCombiner getSubscribedUsersQuery(boolean includeContents, boolean isItem, String[] ids,
       boolean almUsersOnly, String[] folderPaths, boolean checkProjectNotDeleted)
   {
       // The item query and the move query both need a second parameter map, so they cannot be
       // combined.
       if (isItem && includeContents)
       {
           throw new SfSystemException("should not set both isItem and isRecursive true.");
       }

       // isItem binds a single targetItemId, so an explicit id list would conflict with it.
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

       // UserList's base query supplies the user columns, including the "status" and
       // "userLicenseType" elements used below.
       final Query folderQuery = UserList.getBaseQuery(msFields.user());
       final FieldElement objectKeyField = folderQuery.addMember(msFields.objectKey(), "objectKey");
       final FieldElement projectPathField = folderQuery.addMember(folderFields.project().path(), "project_path");
       final FieldElement folderPathField = folderQuery.addMember(folderFields.path(), "folder_path");
       final FieldElement folderIdField = folderQuery.addMember(folderFields.id(), "folder_id");
       final FieldElement statusField = folderQuery.addMember(msFields.status(), "mntr_status");
       folderQuery.addMember(msFields.user().surrogateId(), "user_id");

       // Joins the subscription's object key to the folder id, so only folder subscriptions match
       // this query.
       folderQuery.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, folderIdField));
       folderQuery.addWhere(new EqualityClause(statusField, EqualityClause.EQUALS, "A"));
       folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"),
           EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));

       // ALM objects notify only users holding an ALM license.
       if (almUsersOnly)
       {
           folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("userLicenseType"),
               EqualityClause.EQUALS, LicenseType.ALM.toString()));
       }

       // A null path array leaves the folder query unrestricted by path; it is still limited to
       // the target project.
       if (folderPaths != null)
       {
           Set folders = new HashSet();
           for (String path : folderPaths)
           {
               // add every ancestor path of the folder
               int index = path.indexOf(".");
               // Adds every ancestor of the path. Worked example: "docman.a.b" adds "docman"
               // (period at index 6), then "docman.a" (period at index 8), then the full path
               // below. A path that starts with a period ends the loop at once, since index 0
               // fails the test.
               while (index > 0)
               {
                   folders.add(path.substring(0, index));
                   index++;
                   index = path.indexOf(".", index);
               }

               // The full path is added unless it is empty; the set removes repeats shared by
               // several paths.
               if (!StringUtil.isEmpty(path))
               {
                   folders.add(path);
               }
           }

           // The folder paths are OR-ed, so a subscription on any of them matches.
           OrCombiner pathCombiner = new OrCombiner();
           for (Iterator it = folders.iterator(); it.hasNext();)
           {
               String folder = (String) it.next();
               pathCombiner.add(new EqualityClause(folderPathField, EqualityClause.EQUALS, folder));
           }

           folderQuery.addWhere(pathCombiner);
       }
       // The project path is a bind variable, so every caller must supply targetProjectPath in the
       // first map.
       folderQuery.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS,
           new BindVariable("targetProjectPath")));

       // The folder query checks the project; the item and move queries check the item's folder
       // instead.
       if (checkProjectNotDeleted)
       {
           final FieldElement projectDeletedField = folderQuery.addMember(folderFields.project().deleted(),
               "projectDeleted");
           folderQuery.addWhere(new EqualityClause(projectDeletedField, EqualityClause.EQUALS,
               QueryConstants.BOOLEAN_FALSE));
       }
       folderQuery.setDistinct(true);
       folderQuery.addSelect(objectKeyField);
       query.addQuery(folderQuery);

       // The item query is added for isItem or for a non-empty id list; with neither, only folder
       // subscribers are found.
       if (isItem || (ids != null && ids.length > 0))
       {
           // now get a list of all surrogate ids that have item monitoring info on these items
           final Query itemQuery = UserList.getBaseQuery(msFields.user());
           final FieldElement objectKeyField1 = itemQuery.addMember(msFields.objectKey(), "objectKey");
           final FieldElement itemIdField = itemQuery.addMember(itemFields.id(), "item_id");
           final FieldElement statusField1 = itemQuery.addMember(msFields.status(), "mntr_status");
           itemQuery.addMember(msFields.user().surrogateId(), "user_id");

           itemQuery.addWhere(new EqualityClause(objectKeyField1, EqualityClause.EQUALS, itemIdField));
           itemQuery.addWhere(new EqualityClause(statusField1, EqualityClause.EQUALS, "A"));
           // With isItem, the single item id comes from targetItemId in the second map; otherwise
           // the ids are written as an IN list.
           if (isItem)
           {
               itemQuery.addWhere(new EqualityClause(itemIdField, EqualityClause.EQUALS, new BindVariable(
                   "targetItemId")));
           }
           else
           {
               itemQuery.addWhere(new InClause(itemIdField, ids));
           }

           itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("status"),
               EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));

           if (almUsersOnly)
           {
               itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("userLicenseType"),
                   EqualityClause.EQUALS, LicenseType.ALM.toString()));
           }
           if (checkProjectNotDeleted)
           {
               final FieldElement folderDeletedField = itemQuery.addMember(itemFields.folder().deleted(),
                   "folderDeleted");
               itemQuery.addWhere(new EqualityClause(folderDeletedField, EqualityClause.EQUALS,
                   QueryConstants.BOOLEAN_FALSE));
           }
           itemQuery.setDistinct(true);
           itemQuery.addSelect(objectKeyField1);
           query.addQuery(itemQuery);

       }

      if (includeContents)
      {
         // now get a list of all surrogate ids that have item monitoring info in the case of a move
         final Query moveQuery = UserList.getBaseQuery(msFields.user());
         // The move query reaches items through their folder path, not through an id.
         final FieldElement objectKeyField1 = moveQuery.addMember(msFields.objectKey(), "objectKey");
         final FieldElement itemIdField = moveQuery.addMember(itemFields.id(), "item_id");
         final FieldElement itemFolderPath = moveQuery.addMember(itemFields.folder().path(), "item_folder_path");
         final FieldElement projectPathField1 = moveQuery.addMember(itemFields.folder().project().path(),
             "project_path");
         final FieldElement statusField1 = moveQuery.addMember(msFields.status(), "mntr_status");

         moveQuery.addWhere(new EqualityClause(objectKeyField1, EqualityClause.EQUALS, itemIdField));
         moveQuery.addWhere(new EqualityClause(statusField1, EqualityClause.EQUALS, "A"));

         moveQuery.addWhere(new EqualityClause(moveQuery.getFieldElement("status"),
             EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));

         // get the movedFolderPath string in an expression called target_folder_path_substring
         final FieldElement folderPathLengthField = moveQuery.addOperator("LENGTH", new Object[]{itemFolderPath},
             "folder_path_length");
         // Selects items whose folder path is a leading part of movedFolderPath: SUBSTRING takes
         // as many characters as the item's folder path has. Worked example: moved "docman.a.b"
         // matches items in "docman.a" and "docman.a.b" but not "docman.a.b.c", whose 12
         // characters exceed the moved path.
         final FieldElement folderPathSubstringField2 = moveQuery.addOperator("SUBSTRING",
             new Object[]{new BindVariable("movedFolderPath"), "1", folderPathLengthField},
             "target_folder_path_substring");

         moveQuery.addWhere(new EqualityClause(itemFolderPath, EqualityClause.EQUALS, folderPathSubstringField2));
         moveQuery.addWhere(new EqualityClause(projectPathField1, EqualityClause.EQUALS,
             new BindVariable("targetProjectPath")));
         // Items in deleted folders are left out when the caller asks for undeleted projects.
         if (checkProjectNotDeleted)
         {
            final FieldElement folderDeletedField = moveQuery.addMember(itemFields.folder().deleted(), "folderDeleted");
            moveQuery.addWhere(new EqualityClause(folderDeletedField, EqualityClause.EQUALS,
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
      // Builds a union of two queries for active users monitoring anything in the project: folder
      // subscribers and item subscribers. The item query joins the item's folder to a folder of
      // that project. The project path string is written in as a literal, so the combiner runs
      // without parameter maps.
      final MonitoringSubscriptionFields msFields = new MonitoringSubscriptionFields();
      final FolderFields folderFields = new FolderFields();
      final ItemFields itemFields = new ItemFields();
      // query 1 - users monitoring folders of the project
      final Query folderQuery = UserList.getBaseQuery(msFields.user());

      final FieldElement objectKeyField = folderQuery.addMember(msFields.objectKey(), "objectKey");
      final FieldElement projectPathField = folderQuery.addMember(folderFields.project().path(), "project_path");
      final FieldElement folderIdField = folderQuery.addMember(folderFields.id(), "folder_id");

      folderQuery.addWhere(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPathString));
      // the subscription must be on a folder
      folderQuery.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, folderIdField));
      folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"),
         EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));

      folderQuery.setDistinct(true);

      folderQuery.addSelect(objectKeyField);

      // query 2 - users monitoring items in folders of the project
      final Query itemQuery = UserList.getBaseQuery(msFields.user());

      final FieldElement objectKeyField1 = itemQuery.addMember(msFields.objectKey(), "objectKey");
      final FieldElement projectPathField1 = itemQuery.addMember(folderFields.project().path(), "project_path");
      final FieldElement folderIdField1 = itemQuery.addMember(folderFields.id(), "folder_id");
      final FieldElement itemIdField = itemQuery.addMember(itemFields.id(), "item_id");
      final FieldElement itemFolderIdField = itemQuery.addMember(itemFields.folder().id(), "item_folder_id");

      itemQuery.addWhere(new EqualityClause(projectPathField1, EqualityClause.EQUALS, projectPathString));
      itemQuery.addWhere(new EqualityClause(objectKeyField1, EqualityClause.EQUALS, itemIdField));
      // Ties the item to a folder of the project, so the item query matches only items inside this
      // project.
      itemQuery.addWhere(new EqualityClause(itemFolderIdField, EqualityClause.EQUALS, folderIdField1));
      itemQuery.addWhere(new EqualityClause(itemQuery.getFieldElement("status"),
         EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));
      itemQuery.setDistinct(true);

      itemQuery.addSelect(objectKeyField1);

      // combine query 1 and query 2
      final QueryCombiner query = new QueryCombiner();
      query.addQuery(folderQuery);
      query.addQuery(itemQuery);

      // Distinct across the union, so a user monitoring both a folder and an item appears once.
      query.setDistinct(true);
      
      return query;
   }

	/**
	 * Renders an artifact's or document's flex fields into display strings keyed by field name,
	 * for the template. User fields need a name lookup, so the first pass records their ids and a
	 * placeholder; one batched lookup then fills in full names. Re-putting an existing key in a
	 * LinkedHashMap keeps its first position, so the field order is kept.
	 */
	@SuppressWarnings("unchecked")
	private Map renderFlexFieldMap(ObjectDO updateDO, Translator translator)
			throws InvalidUsernameException {
		// Render the flexFields of the current contextDO
		ValueMap flexFieldValues = null;
		// Anything that is not an ArtifactDO is cast as a DocumentDO; the caller calls this only
		// for those two types.
		if (updateDO instanceof ArtifactDO) {
			flexFieldValues = ((ArtifactDO) updateDO).getFlexFields();
		} else { // DocumentDO
			flexFieldValues = ((DocumentDO) updateDO).getFlexFields();
		}
		/*
		 * Lookup the user names if the flexField is a user field
		 */
		TreeSet userids = new TreeSet();
		// User-valued field names are kept so the second pass knows which entries to replace.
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
				renderedFlexFieldMap.put(flexFieldName, StringUtil.join(
						(String[]) null, ", "));
			} else if (values instanceof Date[]) {
				// Dates are formatted by the subscriber's translator, which is why this map is
				// rebuilt for each locale.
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
		// One batched lookup resolves every user id collected across all user fields.
		List<User> neededUserList = userService.listUsersByIds(Arrays.asList(useridArray), new String[0]);
		// TreeMap needs its UserKey keys to be comparable; the values are the full names that
		// replace the placeholders.
		Map userIdToUserFullNameMap = new TreeMap();
		for (Iterator neededUsersIterator = neededUserList.iterator(); neededUsersIterator.hasNext(); ) {
			User user = (User)neededUsersIterator.next();
			userIdToUserFullNameMap.put(new UserKey(user.getId()), user.getFullName());
		}
		// Replaces each user field's placeholder with the full names joined by ", ". An id that
		// did not resolve gives a null entry in the array.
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
	 * Renders the fields changed by a mass update into localized labels and values. The first
	 * updated artifact supplies the application, the type and the flex-field values, so at least
	 * one artifact is required. Returns four elements in fixed positions, read by index in
	 * populateMassUpdateLocaleContext: standard field map, standard labels, flex field map, flex
	 * labels.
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
		// updatedFields maps field keys to their new values as strings; an empty value is shown as
		// the localized "none".
		for (Iterator iterator = updatedFields.keySet().iterator(); iterator
				.hasNext();) {
			String fieldKey = (String) iterator.next();
			String fieldName = fieldKey;
			String fieldValue = (String) updatedFields.get(fieldName);
			boolean isNone = StringUtil.isEmpty(fieldValue);
			// For a flex field, get the updated field value from the artifact.
			if (flexFieldValues.containsKey(fieldName)) {
				// A key present in the first artifact's flex fields is rendered as a flex field;
				// every other key is treated as a standard field.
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
					// The value array is read again by key so the full names come back in the
					// stored order.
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
					fieldValue = StringUtil.join((String[])values, ", ");
				}
				// Flex fields keep their raw name as the key; standard fields are keyed by their
				// localized label.
				renderedFlexFieldsMap.put(fieldName, fieldValue);
			} else {
				// Get the field name
				fieldName = translator.getLocalName(appName, typeName + "."
						+ fieldKey, fieldKey);
				// Get the updated field value
				if (isNone)
					fieldValue = noneString;
				else if (fieldKey.equals("assignedTo")) {
					// assignedTo holds a username, which the translator maps to a display name.
					fieldValue = translator.getUserName(fieldValue);
				} else if (fieldKey.equals("reportedInRelease")) {
					// Release fields show the title of the artifact's release folder rather than
					// the raw value.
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
					// Effort and points values are shown as given, with no translation.
					fieldValue = (String) updatedFields.get(fieldKey);
				} else if (fieldKey.equals("team")) {
					// team holds a team id; a non-empty one is shown by its translated team title.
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
				// Standard fields are keyed by their localized label, so two keys with the same
				// label would share one entry.
				renderedFieldsMap.put(fieldName, fieldValue);
			}
		}
		// Flex labels are the raw field names from the first artifact.
		String[] flexFieldsLabels = (String[]) flexFieldValues.keySet().toArray(
				new String[flexFieldValues.size()]);
		// The fixed list of standard field keys whose localized labels the template uses as column
		// headings.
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
		// Entry point for one object event. It resolves recipients by event category, drops the
		// modifying user unless they want a copy, builds the template context, splits discussion
		// subscribers by delivery method, and broadcasts. Deletions then remove the object's
		// subscriptions. The event user is set as the current user at the start, and the finally
		// block always clears the session context.
		try {
			// Run as the user who triggered the event.
			authenticationService.setCurrentUserPOJO(
					userService.getUserPOJOUsingCache(event.getUsername(), new UserSessionKey[0]));
		
			// Monitoring statistics are recorded before any early return, so user events and
			// events without recipients still count.
			MonitoringEvent.notifyMonitoring(event);

			/*
			 * Handle removing the user regardless of whether notification can
			 * be sent or not.
			 */
			if (handleUserRemoval(event))
				return;

			// For user events, handleUserRemoval has already returned, so only non-user events
			// reach this point.
			ObjectDO originDO = event.getOriginalDO();
			ObjectDO targetDO = event.getUpdateDO();
			MonitoringUserList subscribers = null;
	
			/**
			 * No notification is sent for the deletion of a project.
			 */
			if (event.eventInCategory("object.project")) {
				// Project deletions send nothing; other project events fall through to the
				// category checks below.
				if ("delete".equals(event.getEventOperation())) {
					return;
				}
			}
			// The category decides which resolver runs; an event matching none of them ends here
			// without any message.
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
				// With relationship notifications switched off in the application configuration,
				// nobody is notified of relationship creation or deletion.
				if (!((Boolean)AppConfiguration.NOTIFY_RELATIONSHIP_UPDATES.getValue()).booleanValue()) {
					// Do not notify anyone of the relationship creation or deletion
					return;
				}
				subscribers = getUsersToBeNotified(event.getEventOperation(),	(RelationshipDO) targetDO);	
			} else if (event
					.eventInCategory("MassUpdateArtifacts")) {
				MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;
				// A mass update carries either a tracker or a source planning folder; that folder
				// becomes the base for recipients.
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
				// Document version events resolve recipients from the document key; without a key,
				// no subscriber list is built.
				if (docVersionEvent.getDocumentKey() != null) {
					subscribers = getMonitoringSubscriptionsByObject(docVersionEvent
							.getDocumentKey(), docVersionEvent
							.getEventOperation());
				}
			} else {
				// nothing to notify
				return;
			}

			// The target path is null for team and relationship events, which changes how the
			// project key is found below.
			Path targetPath = getTargetPath(event);

			// The handler builds the event-specific template context.
			MonitoringHandler handler = getMonitoringHandler(event);
			String modifyingUser = null;
			// Mass updates and document versions take the event user; other events take the
			// object's last modifier. A mass update without a username falls back to the first
			// updated artifact's last modifier.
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
			// Team events use the team's project; relationship events have no project; otherwise
			// the project comes from the application root folder of the target path.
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
				// Reduces the target path to its application root folder, whose object type names
				// the application and whose id keys the delivery-method preferences.
				appRootFolderPath =
					getApplicationFolderPath(targetPath.getPathString());
				objectKey = coreService.getObjectKey(appRootFolderPath, new UserSessionKey[0]);
				projectKey = coreService.getProjectKey(appRootFolderPath
						.getProjectPath(), new UserSessionKey[0]);
				// Get the application name
				applicationName = objectKey.getObjectType()
						.getApplicationName();
			}
			// With no subscribers, nothing is sent, except for discussions, where guests and Cc
			// recipients may still be added.
			if (subscribers.size() == 0 &&
					!DiscussionApplication.getName().equals(applicationName) ) {
				smLogger
						.info("["
								+ event.getClass().getName()
								+ "] Monitoring message not sent due to no valid subscribers.");
				return;
			}

			// The default context is built first and the handler extends it; attachments and
			// relationships are added after.
			Map context = handler.getTemplateContext(event,
					getDefaultContext(event));
			processAttachments(event, context);
			processRelationships(event, context);

			// The root folder id keys the per-application notification preference.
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
					// Guest subscribers of public forums are added for new posts; they are
					// email-only rows without user ids.
					addGuestSubscribersToRecipientsList(targetDO, subscribersDefaultSetting);
					// Added for Email Notification Discussion Topic
					String ccMailIds = getMailIdOfCCUsers((PostKey) originDO.getId());
					// An empty Cc string means no Cc recipients; when there are no subscribers,
					// guests or Cc recipients either, nothing is sent.
					if (subscribers.isEmpty() && subscribersDefaultSetting.isEmpty() && 
							"".equals(ccMailIds))	{
						smLogger
						.info("["
								+ event.getClass().getName()
								+ "] Monitoring message not sent due to no valid subscribers and valid cc mail ids.");
						return;
					}
					// Cc addresses become email-only rows on the default (email) list.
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
					// forumID is overwritten for each subscriber; the broadcast uses it only for
					// rows without an object key. It is null when there are no subscribers.
					forumID = userRow.getObjectKey().getGuid();
					try {						
						// Type 0 stands for a missing forum subscription; getDeliveryMethod then
						// falls back to the user's preference.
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
						// A null delivery method is treated as email, so these subscribers join
						// the default list; any other method goes to the overridden list.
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
	
			// Subscriptions are removed only after the message is built and sent, since recipient
			// lookup needs them.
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
	 * Returns the changed object's path for folder, item, commit, mass update and document version
	 * events, and null for any other category.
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
            // Categories are checked in a fixed order and the first match picks the handler; an
            // unmatched category gives null.
            return new DefaultFolderHandler();
        } else if (event.eventInCategory("object.item")) {
            return new DefaultItemHandler();
        } else if (event.eventInCategory("object.team")) {
            return new DefaultTeamHandler();
        } else if (event.eventInCategory("object.Commit")) {
            return new ScmCommitHandler();
        } else if (event.eventInCategory("MassUpdateArtifacts")) {
            MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;
            return new DefaultFolderHandler();
        } else if (event.eventInCategory("DocumentVersionEvent")) {
            DocumentVersionEvent muaEvent = (DocumentVersionEvent) event;
            return new DefaultObjectHandler();
        } else if( event.eventInCategory( "object.Relationship" ) ) {
            // Relationship events use the generic object handler; the relationship details are
            // added by processRelationships.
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
            // Only attachments not marked deleted are counted and linked; this overrides the
            // attachment count that getDefaultContext put in.
            ObjectDO updateDO = event.getUpdateDO();
            String url = null;
                
            // Download links are built only for artifacts; other objects get the count and an
            // empty link map.
            if ( updateDO instanceof ArtifactDO) {
                url = SfConfiguration.getConfiguration().getRootUrl() +
                    "/sfmain/do/downloadAttachment/" + ((ArtifactDO)updateDO).getPath().toString() + "?id=";
            }
            for (int i = 0; i < event.getAttachments().length; i++) {
                AttachmentDO attachmentDO = event.getAttachments()[i];

                // skip anything that was deleted
                if (attachmentDO.getDeleted() == false) {
                    // Worked example: three attachments with one deleted give an attachmentsLength
                    // of 2. Two files with the same name share one map entry but are both counted.
                    addedAttachmentCount++;

                    if (!StringUtil.isEmpty(url)) {
                        String attachmentUrl = url + attachmentDO.getId().getGuid();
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
        // Recipients for a relationship change: subscribers of both ends, deduplicated and
        // filtered by each user's relationship preference. Only dependency and generic
        // relationships notify anyone, and both ends must be folders or non-commit items;
        // otherwise an empty list is returned.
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
            // The keys are used rather than the objects because either end may already be deleted.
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
                // If either end is of a type that cannot be monitored, nobody is notified.
                return subscribers;
            }

            // get the subscribers for the origin and the target
            subscribers = this.getMonitoringSubscriptionsByObject(originId, eventOperation);
            // Origin and target subscribers are merged; duplicates are removed in the next step.
            subscribers.addAll(this.getMonitoringSubscriptionsByObject(targetId, eventOperation));

            // delete possible duplicates
            subscribers = this.deleteDuplicateMonitoringSubscriptions(subscribers);

            // remove users which dont want relationship notifications
            Iterator iterator = subscribers.iterator();
            // Each remaining user's own relationship preference decides whether they stay.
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
                    // A username that no longer resolves is dropped rather than failing the whole
                    // list.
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

        // Adds the ids, titles, links and a change description of both ends to the context, for
        // dependency and generic relationships only.
        if( event.eventInCategory( "object.Relationship" ) ) {
            // get the type of the update DO
            RelationshipDO relDO = (RelationshipDO) event.getUpdateDO();
            // The same relationship-type check as in the relationship recipient lookup, so only
            // the two supported relationship types add context.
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
                // Unlike the recipient lookup, commit keys are loaded here too, as items.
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
                // The event time is used as the modification date because the relationship is not
                // itself a modified object.
                context.put("originTitle", originTitle);
                context.put("lastModifiedDate", event.getEventTime());
                context.put("targetId", to.getId().getGuid());
                context.put("targetTitle", targetTitle);

                // store the url for the origin and targets to the context
                String rootUrl = SfConfiguration.getConfiguration().getRootUrl() + "/go/";
                // Links use the "/go/" short form followed by the object's guid.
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
                // Worked example: a dependency create gives "Dependency added"; a generic
                // relationship delete gives "Association removed".
                String relationType = (isDependency) ? "Dependency " : "Association ";
                relationType += (isCreate) ? "added" : "removed";
                context.put("relationType", relationType);
                // Only a creation carries the forward description as a comment; a removal has an
                // empty one.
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
        	// Every user event returns true, so no notification is ever sent for one. Cleanup
        	// happens only on the transition into REMOVED; an already removed user is left alone.
        	UserDO originalUserDO = (UserDO)event.getOriginalDO();
            UserDO updatedUserDO = (UserDO)event.getUpdateDO();
        	if (!originalUserDO.getStatus().equals(UserStatus.REMOVED) && updatedUserDO.getStatus().equals(UserStatus.REMOVED)) {
        		// user got removed, so we delete all subscriptions for this user
        		try {
					// Only the user's individual subscriptions are removed; group memberships,
					// guest rows and exceptions are not touched.
					removeSubsciptionsForUser(updatedUserDO.getUsername());
				} catch (InvalidUsernameException e) {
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
		// Reads the modifier's "monitoringCcSelf" preference. Any failure in the lookup is logged,
		// and the system default is used.
		String pref = null;

		try {
			pref = (String) coreService.getPreferenceValue(MonitoringSubscriptionType
					.getType(), modifyingUsername, null,
					"monitoringCcSelf");
		} catch (Throwable e) {
			MonitoringHelperBean.smLogger.warn(
					"monitorObjectEvent: " + modifyingUsername, e);
		}

		boolean monitoringEmailCcSelf = false;

		// An empty or missing preference falls back to the system default; otherwise
		// Boolean.parseBoolean is used, so "true" in any case reads true and any other text reads
		// false.
		if (StringUtil.isEmpty(pref)) {
			ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
			monitoringEmailCcSelf = sfConfig.getMonitoringEmailCcSelfDefault();
		} else {
			monitoringEmailCcSelf = Boolean.parseBoolean(pref);
		}

		return monitoringEmailCcSelf;
	}

    private boolean shouldNotifyRelationshipUpdates(String username)
            throws InvalidUsernameException {
        boolean notifyRelationshipUpdates;
        // Reads the user's "notifyRelationship" preference; an unknown username propagates to the
        // caller, which drops that user.
        String preference = (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(),
                username, null, "notifyRelationship", true);

        // An empty preference falls back to the application-wide relationship setting.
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
        // For the given users: deletes their individual subscriptions on items and folders of the
        // project, then records exceptions for group subscriptions that reach them on the
        // project's folders, since group subscriptions cannot be removed for one member.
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

        // Usernames filter the individual subscriptions; user ids filter the group memberships,
        // which store ids.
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

        // The folder query mirrors the item query, so both select subscription ids and can be
        // combined.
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

        // Each selected value is a subscription key; every key is deleted one at a time, and keys
        // already gone are only logged.
        List subscriptions = query.selectSingle(null);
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
        // Only memberships of the listed users are considered.
        groupSubscriptionQuery.addWhere(new InClause(groupMember, userIds));
        groupSubscriptionQuery.addSelect(group);
        groupSubscriptionQuery.addSelect(objectKeyField2);
        groupSubscriptionQuery.addSelect(groupMember);

        List results = groupSubscriptionQuery.selectMultiple(null);

        Group groupLocal = null;
        UserDO userDO = null;
        for (Iterator j = results.iterator(); j.hasNext(); ) {
            Object objects[] = (Object[]) j.next();

            GroupKey grp = (GroupKey) objects[0];
            UserKey user = (UserKey) objects[2];

            try {
                // A group or user that no longer resolves is skipped.
                groupLocal = groupService.getGroupHandle(grp);
                userDO = userService.getUserDataByUserKey(user, false, false);
            } catch (NoSuchObjectException ex) {
                continue;
            }

            ObjectKey objectKey = (ObjectKey) objects[1];

            try {
                // An exception is created only when the finder reports none, so one is never
                // duplicated.
                monitoringSubscriptionExceptionRepository.findRemovedSubscriptionsByUserAndObject(grp.getGuid(),
                        objectKey.getGuid(), user.getGuid());
            } catch (NoSuchObjectException ex) {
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
        // Removes every individual subscription of the user. A NoSuchObjectException from the
        // finder means there were none; an unknown username propagates.
        User user = userService.getUserPOJOUsingCache(username);
    	try {
			Collection subscriptions = monitoringSubscriptionRepository.findByUser(user.getId());
			for (Iterator iter = subscriptions.iterator(); iter.hasNext();) {
				MonitoringSubscription monitoringSubscription = (MonitoringSubscription) iter.next();
				monitoringSubscriptionRepository.remove(monitoringSubscription);
			}			
		} catch (NoSuchObjectException e) {
			// nothing to do here, user has no subscriptions
		}
    }

    /**
     * Builds the template context shared by all recipients of a monitoring
     * message for the given event.
     *
     * @param event the event that generated the message.
     * @return the default context.
     */
    private static Map getDefaultContext(final ObjectEvent event) {
        // Builds the context shared by all recipients: configuration, event, time, operation,
        // category, current user name, last modifier's name, object link and the audit changes.
        // The method is static, so it reaches services through ServiceUtil instead of injected
        // fields.
        final Map defaultContext = new HashMap();
        defaultContext.put("configuration", SfConfiguration.getConfiguration());
        defaultContext.put("event", event);
        defaultContext.put("time", event.getEventTime());
        defaultContext.put("operation", event.getEventOperation());
        defaultContext.put("category", event.getEventCategory());

        String fullName = null;
        // With no current user, currentUser is stored as null.
        final UserDO currentUserDO = ServiceUtil.getAuthenticationService()
            .getCurrentUserData(false, new UserSessionKey[0]);
        if (currentUserDO != null) {
            fullName = currentUserDO.getFullName();
        }
        defaultContext.put("currentUser", fullName);

        // An unknown last modifier is only logged, and lastModifiedBy is left out of the context.
        try {
            final User user = ServiceUtil.getUserService()
                .getUserPOJOUsingCache(event.getUpdateDO().getLastModifiedBy(), new UserSessionKey[0]);
            defaultContext.put("lastModifiedBy", user.getFullName());
        }
        catch (final InvalidUsernameException e) {
            smLogger.warn("getDefaultContext: invalid username: " + event.getUpdateDO().getLastModifiedBy());
        }

        // The link points at the original object's id, through the "/go/" short form.
        final String url = SfConfiguration.getConfiguration().getRootUrl() + "/go/" +
                           event.getOriginalDO().getId().getGuid();
        defaultContext.put("url", url);
        final String addComment = NetworkUtil.getAppServerRootUrl() + "/sf-images/icons/comment_icon.png";
        defaultContext.put("addComment", addComment);

        // relationship events carry no auditing changes of their own
        Collection changes = null;
        // Relationship events carry no audit changes, so changes stays null and no changes entry
        // is added.
        if (!event.eventInCategory("object.Relationship")) {
            changes = event.getAuditingChanges();
        }

        final Collection templateChanges = new ArrayList();
        int deletedAttachmentCount = 0;
        final List<String> deletedAttachmentsList = new ArrayList<String>();
        if (changes != null && changes.size() > 0) {
            for (Iterator i = changes.iterator(); i.hasNext();) {
                final AuditChange auditChange = (AuditChange) i.next();
                // Each deleted attachment is counted and its old formatted value is listed; it is
                // not shown as a field change.
                if (auditChange.getPropertyName().equals("$delete_attachment")) {
                    deletedAttachmentCount++;
                    deletedAttachmentsList.add(auditChange.getFormattedOldValue());
                    continue;
                }
                // Attachment additions and object create or delete markers are not listed as field
                // changes.
                if (auditChange.getPropertyName().equals("$add_attachment")
                        || auditChange.getPropertyName().equals("$delete")
                        || auditChange.getPropertyName().equals("$create")) {
                    continue;
                }

                // replace missing values with a blank for the template
                String newValue = auditChange.getNewValue();
                // Missing values become a single space, so the template prints a blank instead of
                // null.
                if (auditChange.getNewValue() == null) {
                    newValue = " ";
                }
                String oldValue = auditChange.getOldValue();
                if (auditChange.getOldValue() == null) {
                    oldValue = " ";
                }
                // A fresh AuditChange is built so the event's own change objects keep their null
                // values.
                final AuditChange newAuditChange = new AuditChange(auditChange.getPropertyName(),
                        auditChange.isFlexField(), auditChange.getPropertyType(), oldValue,
                        auditChange.getFormattedOldValue(), auditChange.isOldValueDeleted(), newValue,
                        auditChange.getFormattedNewValue(), auditChange.isNewValueDeleted());
                templateChanges.add(newAuditChange);
            }

            final AuditChange[] changeArray = (AuditChange[]) templateChanges.toArray(new AuditChange[0]);
            defaultContext.put("changes", changeArray);
            // a lone description change does not count as a change
            if (changeArray != null && (changeArray.length != 1 || changeArray[0] == null
                    || !"description".equals(changeArray[0].getPropertyName()))) {
                // A lone description change counts as no change: [description] gives changesLength
                // 0, while [description, status] gives 2. With no audit changes at all,
                // changesLength is not set.
                defaultContext.put("changesLength", changeArray.length);
            }
            else {
                defaultContext.put("changesLength", 0);
            }
        }
        // The deleted-attachment count is set even for events without changes, so templates can
        // read it.
        defaultContext.put("deletedAttachmentCount", new Integer(deletedAttachmentCount));
        defaultContext.put("deletedAttachmentsList", deletedAttachmentsList);

        final AttachmentDO[] attachments = event.getAttachments();
        // The count here includes deleted attachments; processAttachments later replaces it with
        // the non-deleted count when attachments are present.
        if (attachments != null) {
            defaultContext.put("attachmentsLength", new Integer(attachments.length));
        }
        else {
            defaultContext.put("attachmentsLength", new Integer(0));
        }
        if (attachments != null && attachments.length > 0) {
            defaultContext.put("attachments", attachments);
        }
        return defaultContext;
    }

    /**
     * Returns the path of the application folder for a target path of the
     * form "project/application[.rest]/...".
     *
     * @param targetPath the target path.
     * @return the application folder path.
     */
    private FolderPath getApplicationFolderPath(final String targetPath) {
        // Worked example: "projects.p/tracker.t1/artf1" splits into "projects.p" and "tracker.t1";
        // the text before the first period gives "tracker", so the result is
        // FolderPath("projects.p", "tracker"). A path without any "/" throws SfSystemException.
        final String[] components = targetPath.split("/");
        if (components.length < 2) {
            throw new SfSystemException();
        }
        final String projectPathString = components[0];
        final String folderPathString = components[1];
        // A component without a period is used whole as the application name.
        final int endIndex = folderPathString.indexOf(".");
        final String appName;
        if (endIndex < 0) {
            appName = folderPathString;
        }
        else {
            appName = folderPathString.substring(0, endIndex);
        }
        return new FolderPath(projectPathString, appName);
    }

    /**
     * Broadcasts a monitoring message to the given subscribers.
     *
     * @param modifyingUser the user that made the change.
     * @param subscribersDefaultSetting subscribers with this object's default
     *     application delivery method
     * @param subscribersOverriddenSetting subscribers with this object's overridden
     *      application delivery method
     * @param appRootFolderPath the path to the object's application folder, can
     *     be null
     * @param event the event that generated this message.
     * @param context the template context for the message.
     * @param projectKey the project key of the project in which this event
     *      occurred.
     * @param objectKey the object key of the object for which this event
     *      occurred.
     * @param applicationName the name of the object's application, can be null.
     * @param folderId the id of the object's folder.
     * @throws com.galroto.ctf.common.exceptions.InvalidUsernameException if
     *      a username cannot be resolved.
     */
    private void broadcastMonitoringMessage(final String modifyingUser, 
                                            final MonitoringUserList subscribersDefaultSetting, 
                                            final MonitoringUserList subscribersOverriddenSetting,
                                            final FolderPath appRootFolderPath,
                                            final ObjectEvent event,
                                            final Map context,
                                            final ProjectKey projectKey, 
                                            final ObjectKey objectKey, 
                                            final String applicationName, 
                                            final String folderId) throws InvalidUsernameException {
        
        // Sends the event message to every subscriber not set to "none". The application manager
        // may stop or narrow the broadcast first. Subscribers then get their delivery method and
        // are grouped by locale, date pattern, time zone and delivery method. Each group's message
        // is rendered once, and sendMessages sends it to every user in that group.
        final ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        
        // The root folder id keys the per-application delivery preference; with no root path it is
        // null.
        final FolderKey appRootFolderId = appRootFolderPath == null ? 
                null : coreService.getFolderKey(appRootFolderPath, new UserSessionKey[0]);

        // maps locale, date pattern and time zone keys to maps of
        // delivery method to message
        final Map messageLocaleMap = new HashMap();
    
        // maps locale pattern timezone strings to user maps of delivery method to username list
        final Map userLocaleMap = new HashMap();

        // let the application perform its own monitoring actions first
        ApplicationManager applicationManager = null;
        // Results handled here: 0 stops everything; 2 stops when no overridden subscribers remain,
        // and for discussions clears the default list; any other value continues.
        if (applicationName != null) {
            applicationManager =
                applicationRegistryService.getApplicationManager(applicationName);
            final int actionResult = applicationManager.doMonitoringActions(
                        subscribersDefaultSetting, event);
            if (actionResult == 0) {
                // do not send any notifications
                return;
            }
            else if (actionResult == 2 && 
                    subscribersOverriddenSetting.isEmpty()) {
                // nobody left to notify
                return;
            }
            else if (DiscussionApplication.getName().equals(applicationName) &&
                     actionResult == 2) {
                // do not send regular notifications
                subscribersDefaultSetting.clear();
            }
        }
        
        // combine overridden with default delivery methods
        subscribersOverriddenSetting.addAll(subscribersDefaultSetting);

        // monitor user messages
        int messageFailure = 0;
        // Default-setting subscribers were appended to the overridden list just before, so this
        // loop covers both.
        for (Iterator iterator = subscribersOverriddenSetting.iterator();
             iterator.hasNext();) {
            MonitoringUserRow userRow = (MonitoringUserRow) iterator.next();
            final String username = userRow.getUsername();
            final String userId = userRow.getId().getGuid();
            // Each subscriber's locale, date pattern and time zone decide which rendered message
            // they share.
            final Locale subscriberLocale = Localizer.getLocaleFromString(userRow.getLocale());

            String deliveryMethod;
            try {
                // The row's object key, when present, picks the forum subscription used for
                // discussion delivery; otherwise folderId is used.
                deliveryMethod = getDeliveryMethod(objectKey,
                                                   applicationName,
                                                   userRow.getObjectKey() != null ? userRow.getObjectKey().getGuid() : folderId,
                                                   appRootFolderId,
                                                   username,
                                                   userId);
            }
            catch (InvalidUsernameException e) {
                smLogger.warn("broadcastMonitoringMessage: invalid username encountered: " + username);
                continue;
            }

            // The translator formats dates and labels in the subscriber's locale.
            final Translator translator = new Translator(subscriberLocale);
            final String datePattern = translator.getDatePattern(username);
            final String timeZone = userRow.getTimeZone();
            // Subscribers with the same locale, date pattern and time zone share one rendered
            // message per delivery method. The key is the locale string, the date pattern and the
            // time zone joined by underscores, plus, for artifacts, whether the subscriber
            // monitors the artifact itself.
            final String localeDatePatternTZ = subscriberLocale.toString() + 
                                               "_" + datePattern + "_" + timeZone +
                                               (objectKey instanceof ArtifactKey ?
                                                "_" + objectKey.equals(userRow.getObjectKey()) : "");

            // check if locale and date pattern are already mapped
            // used to uniquely identify a message
            Map localeDatePatternMap = (Map) messageLocaleMap
                .get(localeDatePatternTZ);
            // The maps are nested as key → delivery method → message, and key → delivery method →
            // usernames; sendMessages walks both with the same keys.
            if (localeDatePatternMap == null) {
                localeDatePatternMap = new HashMap();
                messageLocaleMap.put(localeDatePatternTZ,
                                     localeDatePatternMap);
            }
            Map userPatternMap = (Map) userLocaleMap
                .get(localeDatePatternTZ);
            if (userPatternMap == null) {
                userPatternMap = new HashMap();
                userLocaleMap.put(localeDatePatternTZ, userPatternMap);
            }

            if (smLogger.isDebugEnabled()) {
	            smLogger.debug("broacastMonitoringMessage: user " + username + " has delivery method: " +
                               deliveryMethod);
            }

            // An empty preference means email.
            if (StringUtil.isEmpty(deliveryMethod)) {
                // default to e-mail
                deliveryMethod = "email";
            }
            
            // "none" users are registered under their key but get no message; the empty inner map
            // sends nothing.
            if (deliveryMethod.equals("none")) {
                // do not send messages to this user
                continue;
            }

            // Usernames collect under their key and delivery method, and all of them receive the
            // same message.
            List userList = (List) userPatternMap.get(deliveryMethod);

            if (userList == null) {
                userList = new ArrayList();
                userPatternMap.put(deliveryMethod, userList);
            }
            userList.add(username);

            // Rendering is the costly step, so it runs once per key and delivery method.
            TextMessage message = (TextMessage) localeDatePatternMap.get(deliveryMethod);

            if (message == null) {
                try {
                    // Need to create a new hash map in order to add the datePattern
                    // and not affect the context outside of this method.
                    final HashMap localeContext = new HashMap();
                    // The context is copied so per-locale values do not leak into the shared
                    // context.
                    localeContext.putAll(context);
                    localeContext.put("datePattern", datePattern);
    
                    final ObjectDO updateDO = event.getUpdateDO();
                    
                    // Flex fields are rendered per translator because dates and user names depend
                    // on the locale.
                    if (updateDO instanceof ArtifactDO
                            || updateDO instanceof DocumentDO) {
                        Map renderedFlexFieldMap = renderFlexFieldMap(updateDO, translator);
                        localeContext.put("renderedFlexFieldMap", renderedFlexFieldMap);
                    } else if (event instanceof MassUpdateArtifactsEvent) {
                        // Mass updates add rendered field changes; document version events add the
                        // deleted versions.
                        populateMassUpdateLocaleContext(event, translator, localeContext);
                    } else if (event instanceof DocumentVersionEvent) {
                        populateDocVersionsUpdateLocaleContext(event, translator, localeContext);
                    }
                    // getMessageForNotificationMethod turns a missing template into
                    // TemplateDisabledException, handled below.
                    message = getMessageForNotificationMethod(deliveryMethod, 
                                                              event, 
                                                              localeContext, 
                                                              subscriberLocale,
                                                              username,
                                                              timeZone);
                    // The application manager may change the message after it is rendered and
                    // before it is cached.
                    if (applicationManager != null) {
                        applicationManager.alterMonitoringMessage(event, message);
                    }

                    // store message for future re-use
                    localeDatePatternMap.put(deliveryMethod, message);

                    // mark whether the subscriber monitors this artifact itself
                    if (objectKey != null && objectKey instanceof ArtifactKey) {
                        // The value comes from the row of the subscriber whose turn caused the
                        // message to be rendered. The message key includes this value, so every
                        // later recipient reusing the message shares it.
                        message.setProperty("X-TeamForge-Artifact-Monitored", Boolean.toString(objectKey.equals(userRow.getObjectKey())));
                    }
                }
                catch (NoSuchObjectException e) {
                    // A missing template aborts the whole broadcast with SfSystemException; a
                    // disabled one returns without sending any message, even those already
                    // rendered.
                    smLogger.error("missing message template for method " +
                                   deliveryMethod + ", event: " + event);
                    throw new SfSystemException(e);
                }
                catch (TemplateDisabledException e) {
                    // the message template for this message is disabled
                    return;
                }
            }
        }

        // iterate through all message and send them to user destinations
        sendMessages(modifyingUser, projectKey, applicationName, sfConfig, 
                         messagingService, messageLocaleMap, userLocaleMap);
    }

    /**
     * Adds the deleted document versions, the document's id and title, and the acting user's full
     * name to a per-locale context.
     */
    private void populateDocVersionsUpdateLocaleContext(final ObjectEvent event, final Translator translator,
            final HashMap localeContext) {
        final DocumentVersionEvent mdocEvent = (DocumentVersionEvent) event;
        localeContext.put("deletedDocVersionsCount", mdocEvent.getDeletedVersions().size());

        localeContext.put("documentId", ((DocumentDO) mdocEvent.getOriginalDO()).getId());
        localeContext.put("documentTitle", ((DocumentDO) mdocEvent.getOriginalDO()).getTitle());

        // The version numbers and the count of deleted versions come from the event, not from the
        // document.
        localeContext.put("docVersionList", mdocEvent.getDeletedVersionNumbers());

        try {
            // An unknown event user is only logged, and lastModifiedBy keeps the value from the
            // default context.
            final UserDO userData
                = userService.getUserData(mdocEvent.getUsername(),
                                          false, false, new UserSessionKey[0]);
            localeContext.put("lastModifiedBy", userData.getFullName());
        }
        catch (final InvalidUsernameException e) {
            smLogger.warn("monitorObjectEvent: invalid username: " + mdocEvent.getUsername());
        }
    }

    private void populateMassUpdateLocaleContext(final ObjectEvent event, final Translator translator,
            final HashMap localeContext) {
        // Adds the rendered changes of a mass update to a per-locale context.
        final MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;

        final Object[] updatedFields = renderMassUpdateArtifactsContext(muaEvent, translator);

        localeContext.put("updatedArtifacts", muaEvent.getUpdatedArtifacts());
        localeContext.put("updatedArtifactsCount", muaEvent.getUpdatedArtifacts().length);

        // The rendered array's positions are fixed: 0 standard fields, 1 their labels, 2 flex
        // fields, 3 flex labels.
        localeContext.put("updatedFields", updatedFields[0]);
        localeContext.put("defaultFieldsKeys", updatedFields[1]);
        localeContext.put("updatedFlexFields", updatedFields[2]);
        localeContext.put("defaultFlexFieldsKeys", updatedFields[3]);

        try {
            final UserDO userData
                = userService.getUserData(muaEvent.getUsername(),
                                          false, false, new UserSessionKey[0]);
            localeContext.put("lastModifiedBy", userData.getFullName());
        }
        catch (final InvalidUsernameException e) {
            smLogger.warn("monitorObjectEvent: invalid username: " + muaEvent.getUsername());
        }
    }
    
    /**
     * Sends a text message to a list of message destinations.
     *
     * @param message required.
     * @param messageSource required.
     * @param messageDestination optional.
     */
    private void sendMessage(final TextMessage message,
                             final MessageSource messageSource,
                             final MessageDestination[] messageDestination) {
        // Sends the message separately to each destination. Failures are logged per recipient; the
        // message body is logged only for the first send failure, through the messageFailure
        // counter.
        int messageFailure = 0;
        // A null destination array sends nothing.
        if (messageDestination != null) {
            for (MessageDestination recipient : messageDestination) {
                try {
                    messagingService.sendMessage(message, messageSource, recipient, 
                                                 new UserSessionKey[0]);
                    
                    // collect monitoring statistics
                    MonitoringEvent.notifyMessageSent(message.getBody());
                }
                catch (InvalidMessageDestinationException e) {
                    smLogger.warn("Could not send monitoring message to destination: " +
                                  recipient);
                }
                catch (InvalidMessageSourceException e) {
                    smLogger.warn("Could not send monitoring message from source: " +
                                  messageSource);
                }
                catch (CouldNotSendMessageException e) {
                    // Worked example: three failed sends log the title and body once and the
                    // address details three times.
                    if (messageFailure++ == 0) {
                        smLogger.warn("Could not send the following monitoring message:\n" +
                                      "Title: " + message.getTitle() + 
                                      "\nBody: " + message.getBody());
                    }
                    smLogger.warn("Message address information: " +
                                  "\nTo: " + recipient +
                                  "\nFrom: " + messageSource);
                }
            }
        }
    }
    
    /**
     * Sends a text message BCC to a list of message destinations.
     *
     * @param message required.
     * @param messageSource required.
     * @param messageDestination optional.
     */
    private void sendBCCMessage(final TextMessage message,
                             final MessageSource messageSource,
                             final MessageDestination[] messageDestination) {
        // Sends one message to a whole batch of destinations in a single call; any failure logs
        // the whole batch.
        if (messageDestination != null) {
            try {
                // One statistics record is kept for each batch, not for each recipient.
                messagingService.sendMessage(message, messageSource,
                                             messageDestination, new UserSessionKey[0]);
                // collect monitoring statistics
                MonitoringEvent.notifyMessageSent(message.getBody());
            }
            catch (InvalidMessageDestinationException e) {
                smLogger.warn("Could not send monitoring message to destination: " +
                              messageDestination);
            }
            catch (InvalidMessageSourceException e) {
                smLogger.warn("Could not send monitoring message from source: " +
                              messageSource);
            }
            catch (CouldNotSendMessageException e) {
                   // The destinations are joined with ", " so the log names everyone in the failed
                   // batch.
                   StringBuilder destAddress = new StringBuilder();
                    for (int index = 0; index < messageDestination.length ; index++) {
                        destAddress.append(messageDestination[index]);
                        if (index != messageDestination.length - 1) {
                            destAddress.append(", ");
                        }
                    } 
                    smLogger.warn("Could not send the following monitoring message:\n" +
                                  "Title: " + message.getTitle() + 
                                  "\nBody: " + message.getBody());
                    smLogger.warn("Message address information: " +
                            "\nBcc: " + destAddress.toString() +
                            "\nFrom: " + messageSource);
            }
            
        }
    }

    /**
     * Sends every cached message: for each locale key and delivery method, it picks the transport,
     * builds the sender and sends to the users collected under the same keys. With BCC enabled and
     * debug mode off, users go in batches; otherwise each user gets their own copy.
     */
    private void sendMessages(final String modifyingUser, final ProjectKey projectKey,
            final String applicationName, final ConfigurationDO sfConfig,
            final MessagingService messagingService, final Map messageLocaleMap, final Map userLocaleMap)
            throws SfSystemException {
        // iterate through all message and send them to user destinations
        for (Iterator lmIterator = messageLocaleMap.entrySet().iterator();
             lmIterator.hasNext();) {
            // The locale key from this map is also the key of userLocaleMap, where the recipients
            // are found.
            Map.Entry pairs = (Map.Entry) lmIterator.next();

            // obtain delivery method to message and userlist maps
            final String localeDatePattern = (String) pairs.getKey();
            final Map deliveryMessageMap = (Map) pairs.getValue();

            for (Iterator dmIterator = deliveryMessageMap.entrySet().iterator();
                 dmIterator.hasNext();) {
                Map.Entry dmPairs = (Map.Entry) dmIterator.next();

                final String deliveryMethod = (String) dmPairs.getKey();
                final TextMessage message = (TextMessage) dmPairs.getValue();

                // obtain transport name for the delivery method
                final String transportName = (String) smTransportNameMap.get(deliveryMethod);
                // The delivery method is mapped to a transport name; a transport that cannot be
                // found aborts sending with SfSystemException.
                MessageTransport transport;
                try {
                    transport = messagingService.getMessageTransport(transportName,
                                                                     new UserSessionKey[0]);
                }
                catch (InvalidMessageTransportException e) {
                    throw new SfSystemException(e);
                }
                MessageSource messageSource;

                // When configured, messages come from the administrator rather than the modifying
                // user.
                if (sfConfig.getMonitoringEmailFromAdministrator()) {
                    // no sender user, so the message is sent as the administrator
                    messageSource = transport.createSource(null, projectKey, applicationName);
                }
                else {

                    messageSource = transport.createSource(modifyingUser,
                                                           projectKey, applicationName);
                }

                // The same keys used to cache the message find its recipients.
                final Map ldpMap = (Map) userLocaleMap.get(localeDatePattern);
                final List userList = (List) ldpMap.get(deliveryMethod);
                MessageDestination[] messageDestination = null;
                // Debug-mode email turns BCC batching off, so each address is sent separately.
                if (sfConfig.getEnableBccMonitoring() && 
                        !DevEmailTransport.isDebugModeEnabled()) {
                    int fromIndex = 0;
                    int bccMailBatchSize = sfConfig.getBccMailBatchSize();
                    List subUserList = null;
                    // Worked example: 7 users with a batch size of 3 send [0,3), [3,6) and then
                    // [6,7), the last batch cut to the single remaining user.
                    while (fromIndex < userList.size()) {
                         if ((fromIndex + bccMailBatchSize) > userList.size()) {
                             bccMailBatchSize = userList.size() - fromIndex;
                         }
                         // build destinations list with the user list provided by delivery method
                         // and the destinations list is built with the batch size limit for BCC mail delivery
                         subUserList = userList.subList(fromIndex, fromIndex += bccMailBatchSize);
                         // Within subList the old fromIndex is read first, then advanced by the
                         // batch size, so each batch starts where the last one ended.
                         messageDestination = new MessageDestination[subUserList.size()];
                         for (int index = 0 ; index < subUserList.size() ; index++) {
                             messageDestination[index] = transport.createUserDestination(
                                     (String) subUserList.get(index));
                         }
          
                         // send separate transport message object for each recipients batch
                         sendBCCMessage(message, messageSource, messageDestination);
                     }
                } else {
                    // build destinations list with the user list provided by delivery method
                    messageDestination = new MessageDestination[userList.size()];
                    // One destination per user, each sent separately by sendMessage.
                    for (int index = 0 ; index < userList.size() ; index++) {
                        messageDestination[index] = transport.createUserDestination(
                                 (String) userList.get(index));
                    }
                    // send separate transport message object for each recipient
                    sendMessage(message, messageSource, messageDestination);
                }
            }   
        }
    }

    /**
     * Single-destination sender that also sets the artifact-monitored property on the message for
     * this recipient before sending; a null destination sends nothing.
     */
    private void sendMessage(ObjectKey objectKey, MessagingService messagingService,
                             MonitoringUserRow userRow, TextMessage message,
                             MessageSource messageSource,
                             MessageDestination messageDestination)
    {
        int messageFailure = 0;

        if (messageDestination != null)
        {
            // for artifacts, tell whether the artifact itself is the monitored object
            if (objectKey != null && objectKey instanceof ArtifactKey)
            {
                // The property compares the artifact key with the row's object key, telling
                // whether the recipient monitors the artifact itself.
                message.setProperty("X-TeamForge-Artifact-Monitored", Boolean.toString(objectKey.equals(
                    userRow.getObjectKey())));
            }

            try
            {
                messagingService.sendMessage(message, messageSource, messageDestination);

                // report the sent message body
                MonitoringEvent.notifyMessageSent(message.getBody());
            }
            catch (InvalidMessageDestinationException e)
            {
                smLogger.warn("Could not send monitoring message to destination: " + messageDestination);
            }
            catch (InvalidMessageSourceException e)
            {
                smLogger.warn("Could not send monitoring message from source: " + messageSource);
            }
            catch (CouldNotSendMessageException e)
            {
                // messageFailure is local, so a single call logs the body at most once.
                if (messageFailure++ == 0)
                {
                    smLogger.warn("Could not send the following monitoring message:\n" + "Title: " + message.getTitle() +
                        "\n" + "Body: " + message.getBody());
                }
                smLogger.warn("Message address information: \n" + "To: " + messageDestination + "\nFrom: " +
                    messageSource);
            }
        }
    }

    public List createMonitoringMessages(String modifyingUser,        //username of the person who modified the object
                                         UserList subscribers,        // users who may receive the messages
                                         FolderPath appRootFolderPath,
                                         String eventOperation,
                                         String eventCategory,
                                         Map context,                 //template context
                                         ProjectKey projectKey,
                                         String applicationName)
    {
        // translate the folder path to the folder id used for the preference lookup
        FolderKey appRootFolderId = appRootFolderPath == null ? null : coreService.getFolderKey(appRootFolderPath);

        // Cache messages by locale, date pattern and time zone
        // (value is map of messages by delivery method)
        Map messageLocaleMap = new HashMap();

        // Collects [message, source, destination] lists instead of sending, so the caller can send
        // later with sendMonitoringMessages.
        List emailList = new ArrayList();   // messages are collected here and sent later

        // Each subscriber gets the delivery method from their "monitorNotification" preference,
        // keyed by the root folder id; unknown usernames are skipped.
        for (Iterator iterator = subscribers.iterator(); iterator.hasNext();)
        {
            UserRow userRow = (UserRow) iterator.next();

            String destUsername = userRow.getUsername();
            Locale destLocale = Localizer.getLocaleFromString(userRow.getLocale());    //localize message to user's locale

            String deliveryMethod;
            try
            {
                // Uses the preference only; unlike broadcastMonitoringMessage, no discussion
                // subscription type is consulted.
                deliveryMethod =
                    (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(), destUsername,
                                                            appRootFolderId,
                                                            "monitorNotification");
            }
            catch (InvalidUsernameException e)
            {
                smLogger.warn("createMonitoringMessages: invalid destUsername encountered: " + destUsername);
                continue;
            }

            Translator translator = new Translator(destLocale);
            String datePattern = "";

            try
            {
                // A failing date-pattern lookup aborts the whole call with SfSystemException.
                datePattern = translator.getDatePattern(destUsername);
            }
            catch (InvalidUsernameException e)
            {
                throw new SfSystemException(e);
            }
            String timeZone = userRow.getTimeZone();
            // The key is locale, date pattern and time zone, for example "en_US_MM/dd/yyyy_UTC";
            // there is no artifact suffix here.
            String localeDatePatternTZ = destLocale + "_" + datePattern + "_" + timeZone;
            Map localeDatePatternMap = (Map) messageLocaleMap.get(localeDatePatternTZ);
            if (localeDatePatternMap == null)
            {
                localeDatePatternMap = new HashMap();
                messageLocaleMap.put(localeDatePatternTZ, localeDatePatternMap);
            }

            if (smLogger.isDebugEnabled())
            {
                smLogger.debug("createMonitoringMessages: user " + destUsername +
                    " has delivery method: " + deliveryMethod);
            }

            if (StringUtil.isEmpty(deliveryMethod))
            {
                // no preference set, send an email
                deliveryMethod = "email";
            }

            if (deliveryMethod.equals("none"))
            {
                continue;
            }

            // reuse the cached message for this delivery method or build it from its template
            TextMessage message = (TextMessage) localeDatePatternMap.get(deliveryMethod);
            // Messages are rendered once per key and delivery method and then reused for later
            // users.
            if (message == null)
            {
                try
                {
                    MessagingTemplateDO template = getEventMessagingTemplate(eventOperation, eventCategory,
                                                                             deliveryMethod);
                    if (template == null)
                    {
                        // A missing or disabled template returns an empty list, discarding any
                        // messages already collected.
                        return new ArrayList();
                    }
                    message =
                        messagingService.getTextMessageFromTemplate(template.getName(), context, null,
                                                                    new MimeAttachment[0], destLocale,
                                                                    destUsername, timeZone);
                    localeDatePatternMap.put(deliveryMethod, message);
                }
                catch (TemplateDisabledException e)
                {
                    return new ArrayList();
                }
                catch (NoSuchObjectException e)
                {
                    smLogger.error("missing message template for method " + deliveryMethod + ", event: " +
                        eventOperation + " for " + eventCategory);
                    throw new SfSystemException(e);
                }
            }

            // The transport is looked up for each subscriber, even when the message came from the
            // cache.
            String transportName = (String) smTransportNameMap.get(deliveryMethod);
            MessageTransport transport;
            try
            {
                transport = messagingService.getMessageTransport(transportName);
            }
            catch (InvalidMessageTransportException e)
            {
                throw new SfSystemException(e);
            }

            // The sender is always the modifying user here; the administrator-sender setting is
            // not consulted.
            MessageSource messageSource = transport.createSource(modifyingUser, projectKey, applicationName);

            MessageDestination messageDestination = transport.createUserDestination(destUsername);

            // The order message, source, destination must match the positions read back in
            // sendMonitoringMessages.
            List individualEmail = new ArrayList();
            //Add individual items into list
            individualEmail.add(message);
            individualEmail.add(messageSource);
            individualEmail.add(messageDestination);

            emailList.add(individualEmail);
        }

        return emailList;
    }

    public void sendMonitoringMessages(List emailList)
    {
        // Sends each collected triple separately. A failure is logged and the next one is sent;
        // the body is logged only once per call.
        int messageFailure = 0;
        //Loop through each "individual" item and fetch data for sendMessage() call.
        for (int i = 0; i < emailList.size(); i++)
        {
            // Each entry is the [message, source, destination] list built by
            // createMonitoringMessages.
            List email = (List) emailList.get(i);
            TextMessage message = (TextMessage) email.get(0);
            MessageSource messageSource = (MessageSource) email.get(1);
            MessageDestination messageDestination = (MessageDestination) email.get(2);

            if (messageDestination != null)
            {
                try
                {
                    messagingService.sendMessage(message, messageSource, messageDestination);
                    // report the sent message body
                    MonitoringEvent.notifyMessageSent(message.getBody());
                }
                catch (InvalidMessageDestinationException e)
                {
                    smLogger.warn("Could not send monitoring message to destination: " + messageDestination);
                }
                catch (InvalidMessageSourceException e)
                {
                    smLogger.warn("Could not send monitoring message from source: " + messageSource);
                }
                catch (CouldNotSendMessageException e)
                {
                    if (messageFailure++ == 0)
                    {
                        smLogger.warn("Could not send the following monitoring message:\n" + "Title: " +
                            message.getTitle() + "\n" + "Body: " + message.getBody());
                    }
                    smLogger.warn("Message address information: \n" +
                                  "To: " + messageDestination + "\nFrom: " + messageSource);
                }
            }
        }
    }

    /**
     * Generate an output message for a monitoring notification method from the event's template
     *
     * @return generated message object
     */
    private TextMessage  getMessageForNotificationMethod(String notificationMethod, ObjectEvent event, Map context,
                                                         Locale locale, String username, String timeZone)
        throws NoSuchObjectException, TemplateDisabledException
    {
        // Picks the template for the event and delivery method and renders it for the recipient's
        // locale, username and time zone.
        MessagingTemplateDO template = getEventMessagingTemplate(event.getEventOperation(), event.getEventCategory(),
                                                                 notificationMethod);
        // A missing template is reported as a disabled one, so callers stop quietly instead of
        // failing.
        if (template == null)
        {
            throw new TemplateDisabledException("");    // no template is treated as a disabled one
        }
        return messagingService.getTextMessageFromTemplate(template.getName(), context, null, new MimeAttachment[0],
                                                           locale, username, timeZone);
    }

    // Clean up monitoring subscriptions of items and folders which have been deleted
    public void cleanOrphanedMntringSubscriptions()
    {
        // Deletes individual subscriptions whose item or folder is marked deleted. The two queries
        // select subscription ids and are combined as distinct; each id is then deleted, and ids
        // already gone are only logged.
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();

        Query itemQuery = new Query();
        ItemFields item = new ItemFields();
        FieldElement keyField = itemQuery.addMember(subscription.id(), "id");
        FieldElement objectKeyField = itemQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement itemIdField = itemQuery.addMember(item.id(), "itemId");
        FieldElement itemDeletedField = itemQuery.addMember(item.deleted(), "itemDeleted");
        // Only deleted items match; live items keep their subscriptions.
        itemQuery.addWhere(new EqualityClause(itemDeletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        itemQuery.addWhere(new JoinClause(objectKeyField, itemIdField));
        itemQuery.addSelect(keyField);

        Query folderQuery = new Query();
        FolderFields folder = new FolderFields();
        FieldElement keyField2 = folderQuery.addMember(subscription.id(), "id");
        FieldElement objectKeyField2 = folderQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement folderIdField = folderQuery.addMember(folder.id(), "folderId");
        FieldElement folderDeletedField2 = folderQuery.addMember(folder.deleted(), "folderDeleted2");
        folderQuery.addWhere(new EqualityClause(folderDeletedField2, EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        folderQuery.addWhere(new JoinClause(objectKeyField2, folderIdField));
        folderQuery.addSelect(keyField2);

        QueryCombiner query = new QueryCombiner();
        query.addQuery(folderQuery);
        query.addQuery(itemQuery);
        query.setDistinct(true);

        List subscriptions = query.selectSingle(null);

        smLogger.debug("subscriptions list:" + subscriptions.size());
        for (Iterator iterator = subscriptions.iterator(); iterator.hasNext();)
        {
            MonitoringSubscriptionKey monitoringSubscriptionKey = (MonitoringSubscriptionKey) iterator.next();
            deleteMonitoringSubscription(monitoringSubscriptionKey);
        }
        smLogger.debug("after delete subscriptions");
    }

    /**
     * Holds the project, folder, object id and type that the RBAC filter needs for one object,
     * taken from a project, folder or item data object.
     */
    public static class ObjectRbacData
    {
        private ObjectType mObjectType;   // Type of object which has monitoring events
        private ObjectKey mObjectId;      // Object id of passed object
        private ProjectKey mProjectId;    // Project id in which object occurs
        private ProjectPath mProjectPath; // Path of Project id in which object occurs
        private FolderPath mFolderPath;   // Folder path in which object occurs

        public ObjectRbacData(ProjectDO projectData)
        {
            mObjectType = projectData.getType();
            mObjectId = projectData.getId();
            mProjectId = projectData.key();
            mProjectPath = projectData.getPath();
            // A project has no folder path; the RBAC filter passes this null on to the visibility
            // lookup.
            mFolderPath = null;
        }

        public ObjectRbacData(FolderDO folderData)
        {
            mObjectType = folderData.getType();
            mObjectId = folderData.getId();
            mProjectId = folderData.getProjectId();
            mProjectPath = folderData.getPath().getProjectPath();
            mFolderPath = folderData.getPath();
        }

        // If forFolder is set, the item's folder values are used. Otherwise item values are used.
        public ObjectRbacData(ItemDO itemData, boolean forFolder)
        {
            // With forFolder, the item's folder is checked instead of the item, as is done for the
            // source and target folders of a move.
            if (forFolder)
            {
                mObjectId = itemData.getFolderId();
                mObjectType = itemData.getFolderId().getObjectType();
                mProjectId = itemData.getProjectId();
                mProjectPath = itemData.getPath().getProjectPath();
                mFolderPath = itemData.getPath().getFolderPath();
            }
            else
            {
                mObjectType = itemData.getType();
                mObjectId = itemData.getId();
                mProjectId = itemData.getProjectId();
                mProjectPath = itemData.getPath().getProjectPath();
                mFolderPath = itemData.getPath().getFolderPath();
            }
        }

        public ObjectType getObjectType()
        {
            return mObjectType;
        }

        public ObjectKey getObjectId()
        {
            return mObjectId;
        }

        public ProjectKey getProjectId()
        {
            return mProjectId;
        }

        public ProjectPath getProjectPath()
        {
            return mProjectPath;
        }

        public FolderPath getFolderPath()
        {
            return mFolderPath;
        }

    }

    /**
     * Returns the delivery method for one subscriber. Discussions map the subscription type on the
     * forum or object (1 email, 2 digest, 3 none); a missing subscription or any other type uses
     * the user's "monitorNotification" preference. Other applications always use that preference.
     */
    private String getDeliveryMethod(ObjectKey objectKey, String applicationName, String folderId, FolderKey appRootFolderId, String username,
                                String userId)
        throws InvalidUsernameException
    {
        String deliveryMethod = null;
        if (DiscussionApplication.getName().equals(applicationName))
        {
            int type = 0;
            try
            {
                // folderId, when given, names the forum whose subscription sets the method;
                // otherwise the object key is used.
                MonitoringSubscription subscriptions = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(userId, "*", folderId == null ? objectKey.getGuid() : folderId);
                type = subscriptions.getSubscriptionType();
            }
            catch (NoSuchObjectException e)
            {
                type = 0;
            }

            deliveryMethod =  getDeliveryMethod(type, coreService, username, appRootFolderId);
        }
        else
        {
            deliveryMethod = (String) coreService.getPreferenceValue(
                                                     MonitoringSubscriptionType.getType(), username,
                                                     appRootFolderId,
                                                     "monitorNotification");
        }
        return deliveryMethod;
    }

    private String getDeliveryMethod(int type, CoreService coreService, String username, FolderKey appRootFolderId)
            throws InvalidUsernameException
    {
        String deliveryMethod = null;
        // Worked mapping: type 1 gives "email", 2 "digest", 3 "none"; 0 or any other value reads
        // the user's preference, which may be null.
        switch (type)
        {
            case 1:
                deliveryMethod = "email";
                break;
            case 2:
                deliveryMethod = "digest";
                break;
            case 3:
                deliveryMethod = "none";
                break;
            default:
                // fall back to the user's preference
                deliveryMethod = (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(), username,
                                                            appRootFolderId, "monitorNotification");
                break;
        }
        return deliveryMethod;
    }

    // Return a list of the users who have group monitoring enabled on the object specified
    private MonitoringUserList getGroupMonitoringUserList(ObjectKey objectKey)
    {
        // Lists active users whose groups monitor the object, without users who have an exception
        // on it. Posts move up to their topic folder and topics to their forum, so group
        // subscriptions are read from the forum. Returns null when an object on that chain cannot
        // be loaded; callers check for null.
        MonitoringUserList groupMonitoringUserList = null;

        // Monitoring setting from the parent folder is used for the topic or post
        try
        {
            // A post resolves to its folder; if that folder is a topic, the next step moves on
            // again to the forum.
            if (objectKey.getObjectType() instanceof PostType)
            {
                ItemDO itemDO = coreService.getItemData((ItemKey) objectKey);
                objectKey = itemDO.getFolderId();
            }

            if (objectKey.getObjectType() instanceof TopicType)
            {
                FolderDO folderDO = coreService.getFolderData((FolderKey) objectKey);
                objectKey = folderDO.getParentFolderId();
            }
        }
        catch (NoSuchObjectException ex)
        {
            return groupMonitoringUserList;
        }

        new FolderFields();
        new ItemFields();
        GroupMembershipFields groupMembershipFields = new GroupMembershipFields();
        GroupMonitoringSubscriptionFields gmsFields = new GroupMonitoringSubscriptionFields();

        // Users joined with the group monitoring subscriptions and group memberships
        Query folderQuery = UserList.getBaseQuery(new UserFields());

        // The user base query is joined to group subscriptions and memberships.
        FieldElement objectKeyField = folderQuery.addMember(gmsFields.objectKey(), "objectKey");
        FieldElement mntrGroupIdField = folderQuery.addMember(gmsFields.group().id(), "groupId");
        FieldElement groupIdField = folderQuery.addMember(groupMembershipFields.group().id(),
                "group_id");
        FieldElement memberField = folderQuery.addMember(groupMembershipFields.member().id(), "member");

        // Common query logic for group monitoring
        folderQuery.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, objectKey.toString()));
        // The monitoring group must be one of the user's membership groups, and the user must be
        // that membership's member.
        folderQuery.addWhere(new EqualityClause(mntrGroupIdField, EqualityClause.EQUALS, groupIdField));
        folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("id"), EqualityClause.EQUALS, memberField));

        String[] groupIds;
        // When the object resolves to a forum, only groups with view permission on it count; a
        // null or empty result adds no restriction.
        groupIds = getGroupsWithPermission(objectKey, null, null);
        if (groupIds != null && groupIds.length > 0)
        {
            InClause groupIdsInClause = new InClause(mntrGroupIdField, groupIds);
            folderQuery.addWhere(groupIdsInClause);
        }

        // Leave out users who have a monitoring exception on the object
        String[] exceptionIDs = getMonitoringExceptionUsers(objectKey.getGuid());
        // Users with any exception on the object are left out, whatever group the exception names.
        if (exceptionIDs != null && exceptionIDs.length > 0)
        {
            InClause usersNotInExceptionIds = new InClause(folderQuery.getFieldElement("id"), exceptionIDs);
            usersNotInExceptionIds.setNot(true);
            folderQuery.addWhere(usersNotInExceptionIds);
        }

        // Add clause to exclude users who are not active
        folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"), EqualityClause.EQUALS, UserStatus.ACTIVE.getValue()));

        // Distinct, so a user reached through several groups appears once per selected object and
        // group.
        folderQuery.setDistinct(true);

        folderQuery.addSelect(objectKeyField);
        folderQuery.addSelect(mntrGroupIdField);

        groupMonitoringUserList =
            (MonitoringUserList) folderQuery.execute(new MonitoringUserList());

        return groupMonitoringUserList;
    }

    // Returns a list of the user ids whose group monitoring should be disabled
    private String[] getMonitoringExceptionUsers(String objectKey)
    {
        // Returns the ids of every user with an exception row on the object, whatever its group or
        // folder. An object without exceptions gives an empty array, never null.
        String[] exceptionIds = null;

        Query query = new Query();

        MonitoringSubscriptionExceptionFields mseFields = new MonitoringSubscriptionExceptionFields();
        FieldElement objectKeyField = query.addMember(mseFields.objectKey(), "objectKey");
        FieldElement mseUserField = query.addMember(mseFields.user().id(), "username");

        query.addWhere(new EqualityClause(objectKeyField, EqualityClause.EQUALS, objectKey));
        query.addSelect(mseUserField);
        query.setDistinct(true);

        List result = query.selectSingle(null);

        // Each selected value is a UserKey; its guid is compared against the row ids of the
        // subscriber lists.
        exceptionIds = new String[result.size()];
        for (int i = 0; i < result.size(); i++)
        {
            exceptionIds[i] = ((UserKey) result.get(i)).getGuid();
        }

        return exceptionIds;
    }

    /**
     * Returns the object keys of the user's exceptions that name one of the user's groups. Returns
     * null when the username does not resolve or the user has no groups; otherwise an array,
     * possibly empty.
     */
    private String[] getObjectKeyExceptionForUser(UserDO user) {
        String[] exceptionIds = null;
        Query query = new Query();
        List groupList = null;
        try {
            groupList = groupService.getUserGroups(user.getUsername(), new UserSessionKey[0]);
        } catch (InvalidUsernameException ex) {
            return exceptionIds;
        }
        // Group ids are needed because an exception counts only when it names a group the user
        // still belongs to.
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
            query.addWhere(new EqualityClause(mseUserField, EqualityClause.EQUALS, user.getId().getGuid()));
            query.addWhere(new InClause(mseGroupField, groupIds));
            query.addSelect(objectKeyField);
            query.setDistinct(true);
            List result = query.selectSingle(null);
            exceptionIds = new String[result.size()];
            for (int i = 0; i < result.size(); i++) {
                // Each selected key is cast to ForumKey before its guid is read.
                exceptionIds[i] = ((ForumKey) result.get(i)).getGuid();
            }
            return exceptionIds;
        } else {
            return exceptionIds;
        }
    }

    /**
     * Returns the ids of groups with a general view permission. With an object key, the key is
     * loaded as a folder and the forum there decides the operation: private view for a private
     * forum, view otherwise. With a project path, the permission is scoped to it; with neither, it
     * is global. A folder that cannot be loaded returns null.
     */
    private String[] getGroupsWithPermission(ObjectKey objectKey, ProjectPath projectPath, Operation operation) {
        GroupList groupList = new GroupList();
        String[] groupIds = null;
        if (objectKey != null) {
            FolderDO fodlerDO = null;
            ForumDO forumDO;
            try {
                fodlerDO = coreService.getFolderData((FolderKey) objectKey, new UserSessionKey[0]);
                forumDO = null;
            } catch (NoSuchObjectException ex) {
                return null;
            }

            try {
                forumDO = discussionService.getForumData(fodlerDO.getPath(), new UserSessionKey[0]);
                // When an object key is given, the operation argument is replaced by the forum's
                // view operation.
                operation = forumDO.getPrivateForum() ? ForumType.CATEGORY_VIEW.VIEW_PRIVATE_FORUM : ForumType.CATEGORY_VIEW.VIEW;
                FolderPath folderPath = forumDO.getPath();
                groupList = accessControlService.listGroupsWithGeneralPermission(operation, folderPath, true, new UserSessionKey[0]);
            } catch (PermissionDeniedException e) {
                smLogger.info("Permission denied");
            }
        } else if (projectPath != null) {
            groupList = accessControlService.listGroupsWithGeneralPermission(operation, projectPath, true);
        } else {
            groupList = accessControlService.listGroupsWithGeneralPermission(operation);
        }
        // The group rows are turned into id strings for IN clauses.
        groupIds = new String[groupList.size()];
        for (int i = 0; i < groupList.size(); i++) {
            GroupRow groupRow = (GroupRow) groupList.get(i);
            groupIds[i] = groupRow.getId().getGuid();
        }
        return groupIds;
    }

    /**
     * Returns the post's Cc header only for posts made on the web, as marked by their web-post
     * header; otherwise, or when permission is denied, returns "".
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
     * Splits the Cc header on commas, removes repeats and skips empty parts, adding an email-only
     * row for each. Parts are not trimmed: "a,,b,a" gives rows "a" and "b", while "a, b" gives "a"
     * and " b" with its leading space.
     */
    private void addCcUserstoSubscribersList(String ccMailIds, MonitoringUserList subscribersDefaultSetting) {
        if (!ccMailIds.equals("")) {
            List<String> finalMailList = Arrays.asList(ccMailIds.split(","));
            Set<String> set = new HashSet<String>(finalMailList);
            for (String email : set) {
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
     * Adds guest subscribers of the forum and of the object as email-only rows, for public forums
     * only. Guests are included when the forum's setting monitors all users or the "nobody" user
     * may view the object. A folder lookup failure returns without adding anyone. Forum and object
     * guests are not deduplicated against each other.
     */
    private void addGuestSubscribersToRecipientsList(ObjectDO objectDO, MonitoringUserList subscribersDefaultSetting) throws NoSuchObjectException {
        FolderPath forumFolderPath = null;
        ObjectKey objectKey = null;
        try {
            // A posts folder's parent is the forum; any other folder is taken as the forum itself.
            if (objectDO instanceof FolderDO) {
                FolderDO folderDO = (FolderDO) objectDO;
                objectKey = folderDO.getId();
                if (folderDO.getContainedType().getTypeString().equalsIgnoreCase("Discussion.Post")) {
                    FolderDO forumFolderDO = coreService.getFolderData(folderDO.getParentFolderId(), new UserSessionKey[0]);
                    forumFolderPath = forumFolderDO.getPath();
                } else {
                    forumFolderPath = folderDO.getPath();
                }
            } else {
                ItemDO itemDO = (ItemDO) objectDO;
                objectKey = itemDO.getId();
                // An item sits in a topic folder, whose parent is the forum.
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
            // The forum setting is reduced to the most restrictive value allowed for its project,
            // as in the RBAC filter.
            Integer emailMonitoring = ForumPermissionSettingUtil.getMostRestrictiveForumEmailMonitoring(coreService.getProjectPath(forumDO.getProjectId(), new UserSessionKey[0]), forumDO.getEmailMonitoring());
            try {

                // Either condition is enough: the forum monitors all users, or anonymous users may
                // view the object.
                if (DiscussionConstants.MONITOR_ALL_USERS.equals(emailMonitoring) ||
                        accessControlService.hasPermission("nobody", ForumType.CATEGORY_VIEW.VIEW, objectKey, new UserSessionKey[0])) {
                    // Guest subscriptions are read for the forum and for the object; only active
                    // ones are returned.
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
     * Returns null for an empty id. An id that does not resolve throws SfSystemException instead
     * of returning null.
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
     * Adds the query's bind-variable count to the shared total first, then adds the query only
     * while the total stays at or below 25000; otherwise it marks the combiner truncated and drops
     * the query. Worked example: a total of 24990 plus a query with 20 gives 25010, so that query
     * is dropped. The total grows even for dropped queries.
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
     * Walks the where clauses recursively, counting the bind variables of each element inside
     * nested combiners.
     */
    private void addBindVariableCount(Set querySet) {
        Iterator iter = querySet.iterator();
        while (iter.hasNext()) {
            Object whereObject = iter.next();
            // Empty combiners are skipped; nested ones are counted at any depth.
            if (whereObject instanceof WhereCombiner) {
                WhereCombiner whereCombiner = (WhereCombiner) whereObject;
                if (!whereCombiner.getWhereSet().isEmpty()) {
                    addBindVariableCount(whereCombiner.getWhereSet());
                }
            } else if (whereObject instanceof WhereElement) {
                WhereElement whereElement = (WhereElement) whereObject;
                // Each where element adds the size of its bind-variable list, for example an IN
                // clause over 3 ids adds 3 if each id is bound.
                bindVariablesCount = bindVariablesCount + whereElement.getBindVariables().size();
            }
        }

    }

    /**
     * Copies the exception rows on the object into a new list; a NoSuchObjectException from the
     * finder propagates to the caller.
     */
    public List<MonitoringSubscriptionException> getMonitoringSubscriptionException(ObjectKey objectKey) throws NoSuchObjectException {

        return new ArrayList<MonitoringSubscriptionException>(monitoringSubscriptionExceptionRepository.findByObject(objectKey.getGuid()));
    }

    /**
     * Records that the user is opted out of the object through the given parent folder. Only
     * document and planning folder keys create a row, with the folder key wrapped in the matching
     * folder-key type; any other key does nothing.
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

    /**
     * For document and planning folders, removes the user's exceptions on the folder and all its
     * subfolders; any other key does nothing.
     */
    public void removeSubscriptionExceptionByObjectKeysAndUser(ObjectKey objectKey, String userId) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());
            // The child-folder list from the core service is extended with the folder itself
            // before the bulk removal.
            childFolders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByObjectKeysAndUser(childFolders, userId);
        }

    }

    /**
     * Removes everyone's exceptions on the folder and all its subfolders, for document and
     * planning folders only.
     */
    public void removeSubscriptionExceptionsByObjectKey(ObjectKey objectKey) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());
            childFolders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByObjectKeys(childFolders);
        }

    }

    /**
     * Removes exceptions that were recorded with this folder as their parent folder, which differs
     * from removing exceptions on the folder itself.
     */
    public void removeSubscriptionExceptionsByFolderId(ObjectKey objectKey) {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            List<String> folders = new ArrayList<String>();
            folders.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByFolderIds(folders);
        }

    }

    /**
     * When a user stops monitoring a document or planning folder while monitoring one of its
     * parent folders, exceptions keep the parent from covering it. Worked example: with A
     * monitored and C under B under A, unmonitoring C records an exception on C and on each
     * subfolder of C that has none, except subfolders the user monitors directly and their
     * children. Exceptions recorded with C as their folder are then cleared for the user.
     */
    private void handleSubscriptionExceptionForUnmonitoringFolder(ObjectKey objectKey, String userId, String username) throws InvalidUsernameException {

        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            //Handle exceptions for unmonitoring a folder
            //Look for monitoring subscriptions of the user on any parent folder of the folder being unmonitored
            List<String> parentFolderIds = coreService.getAllParentFolders(objectKey.getGuid());
            // With no parent folders, or no subscription on any of them, no new exceptions are
            // needed.
            if (parentFolderIds.size() > 0) {
                Collection<MonitoringSubscription> monitoringSubscriptions = monitoringSubscriptionRepository.findSubscriptionsByFolderIds(parentFolderIds, userId);
                if (monitoringSubscriptions.size() > 0) {
                    //Create an exception on the folder being unmonitored
                    FolderKey folderKey = null;

                    // The exception is recorded with the last id in the parent list as its folder,
                    // wrapped in the same folder-key type as the unmonitored folder.
                    if (objectKey instanceof DocumentFolderKey) {
                        folderKey = new DocumentFolderKey(parentFolderIds.get(parentFolderIds.size() - 1));
                    } else if (objectKey instanceof PlanningFolderKey) {
                        folderKey = new PlanningFolderKey(parentFolderIds.get(parentFolderIds.size() - 1));
                    }
                    monitoringSubscriptionExceptionRepository.create(userService.getUserData(username, new UserSessionKey[0]), null, folderKey, "*", objectKey.getGuid());

                    //Find direct monitoring subscriptions of a user in exception folders which are child folders of the folder being unmonitored
                    //Get Child folders of a folder
                    List<String> childFolders = coreService.getAllChildFolders(objectKey.getGuid());

                    // Subfolders need exceptions of their own, because the parent subscription
                    // would otherwise still reach them.
                    if (childFolders.size() > 0) {
                        /**
                         * Removing child exception folders which are directly monitored
                         */
                        List<String> directMonitoringFolders = new ArrayList<String>();

                        // Subfolders the user monitors directly, together with everything beneath
                        // them, keep getting notifications and so get no exception.
                        Collection<MonitoringSubscription> directMonitoringSubscriptions = monitoringSubscriptionRepository.findSubscriptionsByFolderIds(childFolders, userId);

                        for (MonitoringSubscription subscription : directMonitoringSubscriptions) {

                            directMonitoringFolders.add(subscription.getObjectKey());

                            List<String> folders = coreService.getAllChildFolders(subscription.getObjectKey());

                            if (folders != null && folders.size() > 0) {
                                directMonitoringFolders.addAll(folders);
                            }
                        }

                        // The set removes repeats before the list is subtracted from the
                        // subfolders.
                        Set<String> directMonitoringFoldersSet = new HashSet<String>(directMonitoringFolders);
                        directMonitoringFolders = new ArrayList<String>(directMonitoringFoldersSet);
                        //Remove directly monitoring folders and their child folders from child exception folder list
                        childFolders.removeAll(directMonitoringFolders);
                        /**
                         * Adding exception to child folders which are not directly
                         * monitored and don't already have an exception
                         */
                        for (String childFolder : childFolders) {
                            // The finder serves as an existence check, so a subfolder with an
                            // exception for this user is not given a second one.
                            try {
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
            // Whether or not new exceptions were made, the user's exceptions recorded with this
            // folder as their folder are removed.
            folderIds.add(objectKey.getGuid());
            monitoringSubscriptionExceptionRepository.removeByFolderIdsAndUser(folderIds, userId);

        }

    }

    /**
     * Removes users with an exception on the document or planning folder, unless they monitor
     * directly. At most one row is removed per exception id; the list is already deduplicated, so
     * there is one row per user.
     */
    private void removeSubscriptionExceptionUsers(ObjectKey objectKey, MonitoringUserList usersList, List<String> directMonitoringUsersList) {
        if ((objectKey instanceof DocumentFolderKey) || (objectKey instanceof PlanningFolderKey)) {

            String[] exceptionIDs = getMonitoringExceptionUsers(objectKey.getGuid());

            if (exceptionIDs != null && exceptionIDs.length > 0) {
                for (String exceptionId : exceptionIDs) {
                    for (int i=0; i < usersList.size(); i++) {

                        // After a removal the loop breaks, so the shifted indices never skip a
                        // row.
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
     * After a move, removes users with exceptions on both the source and the target folder, unless
     * they monitor directly. Only the source key's type is checked before the target's exceptions
     * are read.
     */
    private void removeSubscriptionExceptionUsersBySourceAndTarget(MonitoringUserList usersList, ObjectKey sourceObjKey, ObjectKey targetObjKey, List<String> directMonitoringUsersList) {

        if ((sourceObjKey instanceof DocumentFolderKey) || (sourceObjKey instanceof PlanningFolderKey)) {

            List<String> sourceExceptionIdsList = new ArrayList<String>(Arrays.asList(getMonitoringExceptionUsers(sourceObjKey.getGuid())));
            List<String> targetExceptionIdsList = new ArrayList<String>(Arrays.asList(getMonitoringExceptionUsers(targetObjKey.getGuid())));

            // retainAll keeps ids present in both lists: source [u1, u2] and target [u2, u3] give
            // [u2].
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
     * Adds the user id of every subscription on the object, whatever its status, when the folder
     * key is a document or planning folder; a NoSuchObjectException from the finder adds nothing.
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

    /**
     * Adds the given users as direct monitors, but only for document and planning folder keys,
     * which are the only folders with exceptions.
     */
    private void addUsersToDirectMonitoringList(List<MonitoringUserRow> users,
                                                List<String> directMonitoringUsersList, ObjectKey folderKey) {
        if ((folderKey instanceof DocumentFolderKey) || (folderKey instanceof PlanningFolderKey)) {
            users.stream().forEach(user -> directMonitoringUsersList.add(user.getId().getGuid()));
        }

    }

    /**
     * Artifacts in a tracker answer with their planning folder, which may be null; other items
     * answer with their own folder. The result keys exception handling, which acts only on
     * document and planning folders.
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
