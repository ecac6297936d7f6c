package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.group.repository.GroupRepository;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.GuestMonitoringSubscription;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.repository.GroupMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.GuestMonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionExceptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.galroto.ctf.monitoring.repository.MonitoringTemplateLinkRepository;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PathHelper;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TeamKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class MonitoringHelperBean {

	@Inject
	private MonitoringSubscriptionRepository	monitoringSubscriptionRepository;

	@Inject
	private GroupMonitoringSubscriptionRepository	groupMonitoringSubscriptionRepository;

	@Inject
	private GuestMonitoringSubscriptionRepository	guestMonitoringSubscriptionRepository;

	@Inject
	private MonitoringTemplateLinkRepository	monitoringTemplateLinkRepository;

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

	private static final String		ORIGIN_FOLDER_PATH					= "originFolderPath";

	private static final String		TARGET_FOLDER_PATH					= "targetFolderPath";

	private static final String		MOVED_FOLDER_PATH					= "movedFolderPath";

	private static final String	TARGET_PROJECT_PATH			= "targetProjectPath";

	private static final String	TARGET_ITEM_ID				= "targetItemId";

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
	 */
	private static final Map		smTransportNameMap					= new HashMap(4);
	/**
	 * SQL LIKE pattern for anything under the projects branch: the branch path followed by ".%".
	 */
	private static final String	PROJECT_BRANCH_LIKE_STR	= ProjectPath.PROJECTS_BRANCH.getPathString() + "." + "%";
	
	static {
		// Populate transport name mapping
		smTransportNameMap.put("email", "EmailTransport");
		smTransportNameMap.put("digest", "MessageDigestTransport");
		smTransportNameMap.put("none", "NoOpMessageTransport");
	}

	public void createMonitoringSubscription(Path itemPath, ObjectKey itemKey, String updaterName)
			throws InvalidUsernameException {
		// Null and the "nobody" account are rejected before any lookup, so neither can own a
		// subscription.
		if (updaterName == null) {
			throw new InvalidUsernameException(updaterName);
		} else if (updaterName.equals("nobody")) {
			throw new InvalidUsernameException(updaterName);
		}

		// Items under the templates branch never get subscriptions, and the call quietly does
		// nothing.
		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return;
		} // end if

		UserDO ud = userService.getUserData(updaterName, false, false, new UserSessionKey[0]);
		String path_type;

		// Team keys are always recorded with path type "item" instead of the type derived from the
		// path.
		if (itemKey instanceof TeamKey) {
			path_type = "item";
		} // end if
		else {
			path_type = PathHelper.getPathType(itemPath);
		} // end else

		try {
			// The event "*" stands for all events on the item. The same wildcard is used for both
			// lookup and create, which keeps one row per user and item.
			MonitoringSubscription ms = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(ud.getId()
					.getGuid(), "*", itemKey.getGuid());
			// An existing subscription, even an inactive one, is reused and set back to active, so
			// one user, item and event never gets a second row.
			if (!"A".equals(ms.getStatus())) {
				ms.setStatus("A");
			} // end if
		} // end try
		catch (NoSuchObjectException nsoe) {
			// No subscription exists
			monitoringSubscriptionRepository.create(ud, "*", itemKey, path_type,
					authenticationService.getCreatedByUserPOJO() == null ? null : authenticationService.getCreatedByUserPOJO().getId());
			// A fresh subscription overrides any earlier per-user exception on this item, so the
			// exception is removed. Otherwise an old opt-out would keep suppressing the new
			// subscription.
			removeSubscriptionExceptionByObjectKeysAndUser(itemKey, ud.getId().getGuid());
		} // end catch
	}

	/**
	 * Same as the five-argument form with status "A".
	 */
	public void createMonitoringSubscription(Path itemPath, ObjectKey itemKey, String userName, int subscriptionType)
			throws InvalidUsernameException {

		createMonitoringSubscription(itemPath, itemKey, userName, subscriptionType, "A");
	}

	/**
	 * Creates or updates the user's subscription and returns its data. Returns null for template
	 * items. An existing row takes the given type and status.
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
		String path_type = PathHelper.getPathType(itemPath);

		MonitoringSubscription ms = null;
		try {
			ms = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(ud.getId().getGuid(), "*",
					itemKey.getGuid());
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
			// A new subscription replaces any earlier exception this user had on the item, so the
			// exception is dropped.
			removeSubscriptionExceptionByObjectKeysAndUser(itemKey, ud.getId().getGuid());
		} // end catch

		return getMonitoringSubscriptionData(ms);
	}
	
	/**
	 * Copies only the status onto the stored subscription. A missing row is reported under the key
	 * of the passed object.
	 */
	public void setMonitoringSubscriptionData(MonitoringSubscriptionDO msDO) throws NoSuchObjectException
	{
		MonitoringSubscription ms = null;
		try
		{
			ms = (MonitoringSubscription) monitoringSubscriptionRepository.findById(msDO.getId().getGuid());
			ms.setStatus(msDO.getStatus());		
		}
		catch (NoSuchObjectException nsoe)
		{
	    	throw new NoSuchObjectException(msDO.key().getGuid(),nsoe);			
		} 
	}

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
				// Group ids that do not resolve are skipped without failing the whole batch.
				groupRepository.findById(groups[i]);
			} catch (NoSuchObjectException nsoe) {
				continue;
			}

			try {
				// An existing group subscription is left as it is. Only a missing one is created,
				// always with type 0.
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
	 * Returns null when nothing was created, for example for a template item or a null email.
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

	public void createGuestMonitoringSubscriptions(Path itemPath, ObjectKey itemKey, String[] guestEmails, int subscriptionType, String status) 
	{
		// A null email array is a no-op. Null entries inside it are skipped one by one.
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
	 * Upserts one guest subscription keyed by email and item. Returns null for a null email or a
	 * template item, so batch callers can pass null entries.
	 */
	private GuestMonitoringSubscription createGuestMonitoring
	(Path itemPath, ObjectKey itemKey, String guestEmail, int subscriptionType, String status) 
	{
		if (guestEmail == null) { return null; }

		if (itemPath.getPathString().startsWith(ProjectPath.TEMPLATES_BRANCH.getPathString())) {
			return null;
		} // end if

		GuestMonitoringSubscription gms = null;
		String path_type = PathHelper.getPathType(itemPath);

		try {
			gms = guestMonitoringSubscriptionRepository.findSubscriptionByEmailObjectAndEvent(guestEmail, "*", itemKey.getGuid());
			// The status is read before the stored value, so it must not be null here.
			if (!status.equals(gms.getStatus())) {
				gms.setStatus(status);
			}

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
	 * Copies only the status. A missing row is reported under the passed object's key.
	 */
	public void setGuestMonitoringSubscriptionData(GuestMonitoringSubscriptionDO msDO) throws NoSuchObjectException
	{
		GuestMonitoringSubscription ms = null;
		try
		{
			ms = (GuestMonitoringSubscription) guestMonitoringSubscriptionRepository.findById(msDO.getId().getGuid());
			ms.setStatus(msDO.getStatus());				
		}
		catch (NoSuchObjectException nsoe)
		{
	    	throw new NoSuchObjectException(msDO.key().getGuid(),nsoe);			
		} 
	}

	/**
	 * Returns null when the guest has no subscription on the object.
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
	 * Checks only the user's own subscription, not ones held through groups. Only status "A"
	 * counts, and -1 accepts any type.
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
}
