/*
 * Singleton EJB front for monitoring subscriptions of users, groups and guests, for the template
 * links that tie messaging templates to event operations, and for subscription exceptions. Almost
 * every public method hands its arguments straight to the injected MonitoringHelperBean and drops
 * the trailing session-key varargs. A few methods first reject a null or "nobody" username. At
 * startup it registers two event listeners and links the notification templates to operation and
 * category pairs inside a system-user transaction. It then schedules a cleanup job; stopping
 * removes both listeners again, and mStatus records each step for status().
 */
package com.galroto.ctf.monitoring.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.event.service.EventService;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.ejb.impl.MonitoringHelperBean;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.galroto.ctf.monitoring.service.MonitoringServiceRemote;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.CleanOrphanedMntringSubscriptionsJob;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringListener;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AutoMonitoringListener;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.monitoring.GroupMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.GuestMonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionDO;
import com.jalvinex.sf.server.services.monitoring.MonitoringSubscriptionList;
import com.jalvinex.sf.server.services.monitoring.MonitoringTemplateLinkDO;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.MonitoringTemplateLinkKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Remote;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

@Profiled
@Singleton
@Local(MonitoringService.class)
@Remote(MonitoringServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"events-impl.jar#EventServiceImpl", "events-impl.jar#Event2ServiceImpl", "MessagingServiceImpl", "SchedulerServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class MonitoringServiceImpl extends Service implements MonitoringService {

    // Every use is guarded by isDebugEnabled, so the debug message strings are only built when
    // debug logging is on.
    @Inject
    private Logger smLogger;

    // Passed to event2Service together with mEventListener so that only matching object events
    // reach the asynchronous listener.
    private final MonitoringEventFilter mEventFilter = new MonitoringEventFilter();
    // stop() must pass this same instance to unregisterAsynchronousEventListener, which is why the
    // field holds it for the bean's lifetime.
    private final MonitoringListener mEventListener = new MonitoringListener();
    // Registered with eventService in start() and removed by identity in stop(), so the field must
    // not be reassigned between those calls.
    private AutoMonitoringListener mAutoMonitoringListener = new AutoMonitoringListener();

    // Lifecycle text returned by status(): it moves to "Failed to start" before startup work and
    // to "Started" after it. During stop it moves to "Failed to stop" and then "Stopped", so an
    // exception partway through leaves the failure text in place.
    private String mStatus = "Initialized";

    // Holds all subscription logic; the public methods below only check arguments and delegate
    // here.
    @Inject
    private MonitoringHelperBean monitoringHelper;

    @EJB
    private AuthenticationService authenticationService;

    @EJB
    private EventService eventService;

    @EJB
    private Event2Service event2Service;

    @EJB
    private MessagingService messagingService;

    @EJB
    private SchedulerService schedulerService;

    // Names and groups handed to schedulerService.scheduleJob in start(), identifying the cleanup
    // job and its trigger.
    private static final String MNTR_SUBSC_TRIGGER = "mntrSubscTrigger";
    private static final String MNTR_SUBSC_TRIGGER_GROUP = "mntrSubscTriggerGroup";
    private static final String CLEAN_MNTR_SUBSC_JOB = "cleanMntrSubscJob";
    private static final String CLEAN_MNTR_SUBSC_JOB_GROUP = "cleanMntrSubscJobGroup";


    // Plain delegation; the session keys are accepted for the interface but not forwarded.
    @Override
    public void createMonitoringSubscription(Path path,
                                             ObjectKey objectKey,
                                             String username,
                                             UserSessionKey... sessionKey)
            throws InvalidUsernameException {

        monitoringHelper.createMonitoringSubscription(path, objectKey, username);
    }

    // Same as the overload above, but passes subscriptionType through to the helper.
    public void createMonitoringSubscription(Path path,
                                             ObjectKey objectKey,
                                             String username,
                                             int subscriptionType,
                                             UserSessionKey... sessionKey)
            throws InvalidUsernameException {

        monitoringHelper.createMonitoringSubscription(path, objectKey, username, subscriptionType);
    }

    // Variant that also takes a status string and returns the subscription object the helper
    // created.
    public MonitoringSubscriptionDO createMonitoringSubscription(Path path, ObjectKey objectKey, String username, int subscriptionType, String status, UserSessionKey... sessionKey) throws InvalidUsernameException {
        return monitoringHelper.createMonitoringSubscription(path, objectKey, username, subscriptionType, status);
    }

    // Updates an existing subscription from msDO; NoSuchObjectException comes from the helper when
    // nothing matches.
    public void setMonitoringSubscriptionData(MonitoringSubscriptionDO msDO,
                                              UserSessionKey... sessionKey) throws NoSuchObjectException {

        monitoringHelper.setMonitoringSubscriptionData(msDO);
    }

    // Creates one subscription per name in the groups array on the object at path/objectKey.
    public void createGroupMonitoringSubscription(Path path,
                                             ObjectKey objectKey,
                                             String[] groups,
                                             UserSessionKey... sessionKey) {

    	monitoringHelper.createGroupMonitoringSubscription(path, objectKey, groups);

    }

    // Returns the group subscriptions the helper finds for objectKey.
    public GroupMonitoringSubscriptionList getGroupMonitoringSubscriptions(ObjectKey objectKey,
                                                                      UserSessionKey... sessionKey) {
        return monitoringHelper.getGroupMonitoringSubscriptions(objectKey);
    }

    // Returns the helper's raw List unchanged; its element type is decided by the helper.
    public java.util.List removeGroupMonitoringSubscriptions(String[] groupnames,
                                                   String eventOperation,
                                                   ObjectKey objectKey,
                                                   UserSessionKey... sessionKey)
    {
        return monitoringHelper.removeGroupMonitoringSubscriptions(groupnames, eventOperation, objectKey);
    }
    

    // Removes the listed users' subscriptions for eventOperation on objectKey, unlike the delete
    // methods below with no "nobody" check here.
    public void removeUsersMonitoringSubscriptions(String[] usernames,
                                                   String eventOperation,
                                                   ObjectKey objectKey,
                                                   UserSessionKey... sessionKey)
            throws InvalidUsernameException {

            monitoringHelper.removeUsersMonitoringSubscriptions(usernames, eventOperation, objectKey);

    }


    // Removes the subscriptions of a whole group by name, across objects.
    @Override
    public void removeGroupSubscription(String groupname, UserSessionKey... sessionKey) {
        monitoringHelper.removeGroupSubscription(groupname);
    }


    // Guests are identified by email instead of username; the created subscription is returned.
    public GuestMonitoringSubscriptionDO createGuestMonitoringSubscription(Path path,
                                                     ObjectKey objectKey,
                                                     String guestEmail,
                                                     int subscriptionType,
                                                     String deliveryMethod,
                                                     UserSessionKey... sessionKey) {
        return monitoringHelper.createGuestMonitoringSubscription(path, objectKey, guestEmail, subscriptionType, deliveryMethod);
    }

    // Batch form of the method above; it returns nothing, so callers needing the created objects
    // use the single form.
    public void createGuestMonitoringSubscriptions(Path path,
                                                     ObjectKey objectKey,
                                                     String[] guestEmails,
                                                     int subscriptionType,
                                                     String deliveryMethod,
                                                     UserSessionKey... sessionKey) {
        monitoringHelper.createGuestMonitoringSubscriptions(path, objectKey, guestEmails, subscriptionType, deliveryMethod);
    }

    // Updates a guest subscription; NoSuchObjectException comes from the helper.
    public void setGuestMonitoringSubscriptionData(GuestMonitoringSubscriptionDO msDO,
                                            UserSessionKey... sessionKey) throws NoSuchObjectException {
        monitoringHelper.setGuestMonitoringSubscriptionData(msDO);
    }

    // Looks up one guest subscription by object key and guest email.
    public GuestMonitoringSubscriptionDO getGuestMonitoringSubscriptionData(ObjectKey objectKey, String guestEmail, UserSessionKey... sessionKey) {
        return monitoringHelper.getGuestMonitoringSubscriptionData(objectKey, guestEmail);
    }

    // Returns all guest subscriptions on objectKey.
    public GuestMonitoringSubscriptionList getGuestMonitoringSubscriptions(ObjectKey objectKey, UserSessionKey... sessionKey) {
    	return monitoringHelper.getGuestMonitoringSubscriptions(objectKey);
 	}
    
    // Membership test for a guest email alias and subscription type on objKey.
    public boolean isObjectMonitoredByGuest(ObjectKey objKey, String emailAlias, int subscriptionType, UserSessionKey... sessionKey) {
    	return monitoringHelper.isObjectMonitoredByGuest(objKey, emailAlias, subscriptionType);
    }
    
    // Single-guest removal for one event operation on objectKey.
    public void removeGuestMonitoringSubscription(String guestEmail, String eventOperation, ObjectKey objectKey,
    		UserSessionKey... sessionKey) {
    	monitoringHelper.removeGuestMonitoringSubscription(guestEmail, eventOperation, objectKey);
    }

    // Array form of removeGuestMonitoringSubscription.
    public void removeGuestMonitoringSubscriptions(String[] guestEmails, String eventOperation, ObjectKey objectKey,
    		UserSessionKey... sessionKey) {
    	monitoringHelper.removeGuestMonitoringSubscriptions(guestEmails, eventOperation, objectKey);
    }

    // Removes every guest subscription on the object, for example when the object itself is
    // deleted.
    @Override
    public void deleteGuestSubscriptionsByObject(ObjectKey objectKey, UserSessionKey... sessionKey){
        monitoringHelper.deleteGuestSubscriptionsByObject(objectKey);
    }

    // Links a messaging template to an eventOperation/eventCategory pair; start() calls this once
    // per built-in notification template.
    public MonitoringTemplateLinkDO createMonitoringTemplateLink(MessagingTemplateKey messagingTemplateKey,
                                                                 String eventOperation,
                                                                 String eventCategory,
                                                                 UserSessionKey... sessionKey) {

        return monitoringHelper.createMonitoringTemplateLink(messagingTemplateKey, eventOperation, eventCategory);
    }


    // Lookup by path, operation and username; the helper raises NoSuchObjectException or
    // InvalidUsernameException.
    public MonitoringSubscriptionDO getMonitoringSubscriptionData(Path path, String eventOperation, String username,
                                                                  UserSessionKey... sessionKey)
            throws NoSuchObjectException, InvalidUsernameException {

        return monitoringHelper.getMonitoringSubscriptionData(path, eventOperation, username);

    }



    // Lookup by subscription key alone.
    public MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscriptionKey subscriptionKey,
                                                                  UserSessionKey... sessionKey)
            throws NoSuchObjectException {

       return monitoringHelper.getMonitoringSubscriptionData(subscriptionKey);
    }

    // Selects a user's subscriptions by an object-key prefix; a malformed query surfaces as
    // SearchQuerySyntaxException.
    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username,
                                                                       String objectKeyPrefix,
                                                                       UserSessionKey... sessionKey)
            throws SearchQuerySyntaxException {

      return  monitoringHelper.getMonitoringSubscriptionsByUser(username, objectKeyPrefix);


    }

    // Filter-based variant; includeAppFolders is passed through to decide whether application
    // folders are part of the result.
    public MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username,
                                                                       Filter filter,
                                                                       boolean includeAppFolders,
                                                                       UserSessionKey... sessionKey)
            throws InvalidUsernameException, SearchQuerySyntaxException {

      return  monitoringHelper.getMonitoringSubscriptionsByUser(username, filter, includeAppFolders);

    }


    // Returns the users subscribed to objectKey for eventOperation.
    public UserList getMonitoringSubscriptionsByObject(ObjectKey objectKey, String eventOperation,
                                                       UserSessionKey... sessionKey)
            throws NoSuchObjectException {

      return   monitoringHelper.getMonitoringSubscriptionsByObject(objectKey, eventOperation);
    }

    // Same query but keyed by folder data instead of an object key.
    @Override
    public UserList getMonitoringSubscriptionsByObject(FolderDO folderData, String eventOperation, UserSessionKey... sessionKey) throws NoSuchObjectException {

        return monitoringHelper.getMonitoringSubscriptionsByObject(folderData, eventOperation);
    }

    // Returns the users the helper finds monitoring the given team.
    public java.util.List<User> getMonitoringUsers(Team team, UserSessionKey... sessionKey) {
        return monitoringHelper.getMonitoringUsers(team);
    }

    // Finds users monitoring a project's contents; deleteSubscriptionsToProjectObjects below
    // accepts such a list with the same project.
    @Override
    public UserList getUsersMonitoringProjectContents(String objectEvent,
                                                      ProjectDO projectDO,
                                                      UserSessionKey... sessionKey) {
       return monitoringHelper.getUsersMonitoringProjectContents(objectEvent, projectDO);
    }

    // Deletes the subscriptions of the listed users to objects of projectDO.
    public void deleteSubscriptionsToProjectObjects(UserList userList, ProjectDO projectDO, UserSessionKey... sessionKey) {

        monitoringHelper.deleteSubscriptionsToProjectObjects(userList, projectDO);
    }

    // Excluded from the class interceptors and takes no session keys, so it runs without
    // SessionInterceptor for each event handed to it.
    @Override
    @ExcludeClassInterceptors
    public void monitorObjectEvent(ObjectEvent objectEvent)
            throws NoSuchObjectException,
            InvalidUsernameException {

        monitoringHelper.monitorObjectEvent(objectEvent);
    }

    // Removes all user subscriptions on objectKey; guest ones go through
    // deleteGuestSubscriptionsByObject.
    @Override
    public void deleteSubscriptionsByObject(ObjectKey objectKey, UserSessionKey... sessionKey) {
        monitoringHelper.deleteSubscriptionsByObject(objectKey);
    }


    // The null check runs first so equals is never called on null; "nobody" is refused before
    // reaching the helper.
    public void deleteMonitoringSubscription(Path path, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException {

        if (username == null || username.equals("nobody")) {
            throw new InvalidUsernameException(username);
        }

        monitoringHelper.deleteMonitoringSubscription(path, username);
    }

    // Same username guard as the path-based overload above.
    public void deleteMonitoringSubscription(ObjectKey objectKey, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException {

        if (username == null || username.equals("nobody")) {
            throw new InvalidUsernameException(username);
        }


        monitoringHelper.deleteMonitoringSubscription(objectKey, username);
    }

    // Deletion by subscription key has no username, so no guard applies.
    public void deleteMonitoringSubscription(MonitoringSubscriptionKey key, UserSessionKey... sessionKey) {
      monitoringHelper.deleteMonitoringSubscription(key);
    }

    // Removes one template link created by createMonitoringTemplateLink.
    public void deleteMonitoringTemplateLink(MonitoringTemplateLinkKey key, UserSessionKey... sessionKey) {
      monitoringHelper.deleteMonitoringTemplateLink(key);
    }


    // Runs once when the container creates the singleton, and again whenever
    // start(ServiceMetaData) is called. Listener registration comes first, then template linking,
    // then job scheduling.
    @PostConstruct
    private void start()
            {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Monitoring Service...");
        }

        // Set before any registration, so if a listener registration or template lookup throws,
        // status() reports the failure.
        mStatus = "Failed to start";

        // Register Automonitoring Subscription listener
        eventService.registerEventListener(mAutoMonitoringListener, new AutoMonitoringEventFilter());

        // Register object event listener
        event2Service.registerAsynchronousEventListener(
                mEventListener,
                1000,
                mEventFilter,
                new String[]{
                    "object.*",
                    "ProjectMembership.*",
                    "RoleEvent.*",
                    "RoleMembership.*",
                    "RoleOperation.*",
                    "RoleUserClassMembership.*",
                    "MassUpdateArtifacts.*",
                    "DocumentVersionEvent.*"
                }
        );

    // The returned flag tells whether a new system-user transaction context was opened here; the
    // finally block clears the context only in that case, leaving an outer caller's context alone.
    boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
    try {
        // Each template gets its own try block, so a TemplateDisabledException only skips that one
        // link. A NoSuchObjectException is wrapped in SfSystemException and aborts startup,
        // leaving mStatus at "Failed to start".
        try {
            MessagingTemplateDO changeTemplateDO =
                    this.messagingService.getMessagingTemplateData("item_change_notification",
                                                              new UserSessionKey[0]);

            // For example, the "item_change_notification" template is tied to the "update"
            // operation on the "object.item" category.
            createMonitoringTemplateLink(changeTemplateDO.key(), "update", "object.item");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO createTemplateDO =
                    this.messagingService.getMessagingTemplateData("item_create_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(createTemplateDO.key(), "create", "object.item");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO deleteTemplateDO =
                    this.messagingService.getMessagingTemplateData("item_delete_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(deleteTemplateDO.key(), "delete", "object.item");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO moveTemplateDO =
                    this.messagingService.getMessagingTemplateData("item_move_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(moveTemplateDO.key(), "move", "object.item");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO createFolderTemplateDO =
                    this.messagingService.getMessagingTemplateData("folder_create_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(createFolderTemplateDO.key(), "create", "object.folder");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO changeFolderTemplateDO =
                    this.messagingService.getMessagingTemplateData("folder_change_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(changeFolderTemplateDO.key(), "update", "object.folder");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO moveFolderTemplateDO =
                    this.messagingService.getMessagingTemplateData("folder_move_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(moveFolderTemplateDO.key(), "move", "object.folder");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO deleteFolderTemplateDO =
                    this.messagingService.getMessagingTemplateData("folder_delete_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(deleteFolderTemplateDO.key(), "delete", "object.folder");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // The team update link reuses the folder change template instead of a team-specific one.
        try {
            MessagingTemplateDO teamUpdateTemplateDO =
                    this.messagingService.getMessagingTemplateData("folder_change_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(teamUpdateTemplateDO.key(), "update", "object.team");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO deleteProjectTemplateDO =
                    this.messagingService.getMessagingTemplateData("project_delete_notification",
                                                              new UserSessionKey[0]);

            createMonitoringTemplateLink(deleteProjectTemplateDO.key(), "delete", "object.project");

        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        // The same association template is fetched again in the next block and linked to both
        // create and delete on "object.Relationship".
        try {
            MessagingTemplateDO addTemplateDO =
                    this.messagingService.getMessagingTemplateData("association_dependency_monitoring_template",
                            new UserSessionKey[0]);

            createMonitoringTemplateLink(addTemplateDO.key(), "create", "object.Relationship");
        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }

        try {
            MessagingTemplateDO removeTemplateDO =
                    this.messagingService.getMessagingTemplateData("association_dependency_monitoring_template",
                            new UserSessionKey[0]);

            createMonitoringTemplateLink(removeTemplateDO.key(), "delete", "object.Relationship");
        } catch (TemplateDisabledException ignore) {
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    } finally {
        // Runs even when a wrapped NoSuchObjectException escapes, so the context opened above
        // never leaks.
        if (isNewTransactionContext) {
            TransactionUtil.clearTransactionContext();
        }

    }


        // Set before scheduling, so status() reports "Started" even if scheduleJob throws.
        mStatus = "Started";
	
	// The cron expression has a seconds field: second 0, minute 0, hours from 2 in steps of 12.
	// That fires at 02:00 and 14:00 every day.
	schedulerService.scheduleJob(CLEAN_MNTR_SUBSC_JOB, CLEAN_MNTR_SUBSC_JOB_GROUP, 
        CleanOrphanedMntringSubscriptionsJob.class, MNTR_SUBSC_TRIGGER, MNTR_SUBSC_TRIGGER_GROUP,
	    "0 0 2/12 * * ?");

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Monitoring Service.");
        }
    }

    // Excluded from the class interceptors and reruns the whole private start sequence, including
    // listener registration and scheduling.
    @ExcludeClassInterceptors
    public void start(ServiceMetaData serviceMetaData) throws SfApplicationException {
        start();
    }

    // Delegates to the private stop(), which also runs as the container's @PreDestroy callback.
    public void stop(ServiceMetaData serviceMetaData) throws SfApplicationException {
    	
    	stop();
    	
    }
    
    // Removes the automonitoring listener from eventService and the object event listener from
    // event2Service.
    @PreDestroy
    private void stop() {

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Monitoring Service stopping");
        }

        // Set before unregistering, so status() reports failure if event2Service throws.
        mStatus = "Failed to stop";

        // Unregister automonitoring event listener
        try {
            // A failure here is swallowed so that the event2Service listener is still unregistered
            // below.
            eventService.removeEventListener(mAutoMonitoringListener);
        } catch (SfApplicationException ignore) {
        }

        // Unregister object event listener
        event2Service.unregisterAsynchronousEventListener(mEventListener);

        // Reached only when both unregistration steps have returned.
        mStatus = "Stopped";

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Monitoring Service stopped successfully");
        }
    }

    // Rejects a null or "nobody" username first. A NoSuchObjectException from the helper is
    // rethrown as InvalidPathException carrying the path, so callers see which path failed.
    public boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, int subscriptionType, UserSessionKey... sessionKey)
            throws InvalidUsernameException {

        if (username == null || username.equals("nobody")) {
            throw new InvalidUsernameException(username);
        }

        try {
            return monitoringHelper.isObjectMonitoredByUser(username, path, objectKey, subscriptionType);

        } catch (NoSuchObjectException e) {
            throw new InvalidPathException(path, e);
        }


    }

    // Delegates without the username guard used by the path-based variants.
    public boolean isObjectMonitoredByUserIndividual(ObjectKey objectKey, String username, int subscriptionTYpe, UserSessionKey... sessionKey)
            throws InvalidUsernameException {
        return monitoringHelper.isObjectMonitoredByUserIndividual(objectKey, username, subscriptionTYpe);
    }

    // Calls the four-argument overload with -1 as the subscription type and no session keys, so
    // the username guard and path-exception conversion apply. As a plain this-call it does not
    // pass through the container's interceptors.
    @Override
    public boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws InvalidUsernameException {
        return isObjectMonitoredByUser(username, path, objectKey, -1);
    }


    // Passes the modifying user's name to the helper, which decides whether that user is copied on
    // the notification.
    @Override
    public boolean shouldCcSelf(String modifyingUsername, UserSessionKey... sessionKey) {

        return monitoringHelper.shouldCcSelf(modifyingUsername);
    }

    // Calls the same helper cleanup named by the job scheduled in start().
    @Override
    public void cleanOrphanedMntringSubscriptions(UserSessionKey... sessionKey) {
	 monitoringHelper.cleanOrphanedMntringSubscriptions();
    }
    
    // Ignores serviceMetaData and returns the lifecycle text set by start and stop.
    public String status(ServiceMetaData serviceMetaData) throws SfApplicationException {
        return mStatus;
    }

    // Builds the messages from the modifying user, the recipients, the object path, the trigger
    // event and extra variables. sendMonitoringMessages takes the returned list.
    @Override
    public java.util.List createMonitoringMessages(String modifyingUser, UserList listToMonitor,
                                                    FolderPath objectPath,
                                                    String triggerEvent,
                                                    String objectType,
                                                    Map additionalVariables,
                                                    ProjectKey projectKey,
                                                    String applicationName) {
        return monitoringHelper.createMonitoringMessages(modifyingUser, listToMonitor, objectPath, triggerEvent, objectType, additionalVariables, projectKey, applicationName);
    }

    // Sends a list such as the one built by createMonitoringMessages.
    @Override
    public void sendMonitoringMessages(java.util.List emailList) {
        monitoringHelper.sendMonitoringMessages(emailList);
    }

    // Removes only the exception for this user on objKey; the overload below removes every
    // exception on objKey.
    public void removeMonitoringSubscriptionException(ObjectKey objKey, String username, UserSessionKey... sessionKey) {
        monitoringHelper.removeSubscriptionExceptionByObjectKeysAndUser(objKey, username);
    }

    @Override
    public void removeMonitoringSubscriptionException(ObjectKey objKey, UserSessionKey... sessionKey) {
        monitoringHelper.removeSubscriptionExceptionsByObjectKey(objKey);
    }

    // Records an exception for userId that relates oldObjKey to newObjKey.
    @Override
    public void createMonitoringSubscriptionException(ObjectKey oldObjKey, ObjectKey newObjKey, String userId, UserSessionKey... sessionKey) {
        monitoringHelper.createMonitoringSubscriptionException(oldObjKey, newObjKey, userId);
    }

    // Returns the exceptions stored for objKey; NoSuchObjectException comes from the helper.
    @Override
    public java.util.List<MonitoringSubscriptionException> getMonitoringSubscriptionException(ObjectKey objKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
        return  monitoringHelper.getMonitoringSubscriptionException(objKey);
    }

}
