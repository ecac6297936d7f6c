/*
 * Declares the monitoring operations callers reach on the session bean. These cover creating,
 * reading and removing subscriptions of users, groups and guests to objects addressed by path or
 * key, linking event operations and categories to messaging templates, handling subscription
 * exceptions, and turning an ObjectEvent into notifications. Every method but six ends in a
 * UserSessionKey varargs, so callers may pass no key at all. The six are monitorObjectEvent,
 * createMonitoringMessages, sendMonitoringMessages, start, stop and status, and they take none.
 * Building and sending notifications are split: the raw List returned by createMonitoringMessages
 * has the declared type of sendMonitoringMessages' parameter.
 */
package com.galroto.ctf.monitoring.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.monitoring.model.MonitoringSubscriptionException;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.ObjectEvent;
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

import java.util.Map;

/**
 * Local business interface of the MonitoringServiceImpl session bean.
 */
public interface MonitoringService {

    void createMonitoringSubscription(Path path, ObjectKey objectKey, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    void createMonitoringSubscription(Path path, ObjectKey objectKey, String username, int subscriptionType,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Of the three overloads, each adds a parameter to the last (subscriptionType, then status),
     * and only this one returns the created MonitoringSubscriptionDO.
     */
    MonitoringSubscriptionDO createMonitoringSubscription(Path path, ObjectKey objectKey, String username,
            int subscriptionType, String status, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Declares NoSuchObjectException rather than the InvalidUsernameException of the create
     * methods.
     */
    void setMonitoringSubscriptionData(MonitoringSubscriptionDO msDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * Takes group names as an array and declares no checked exception.
     */
    void createGroupMonitoringSubscription(Path path, ObjectKey objectKey, String[] groups,
            UserSessionKey... sessionKey);

    GroupMonitoringSubscriptionList getGroupMonitoringSubscriptions(ObjectKey objectKey, UserSessionKey... sessionKey);

    /**
     * Returns a raw List, so the element type is not declared and callers must cast.
     */
    java.util.List removeGroupMonitoringSubscriptions(String[] groupnames, String eventOperation, ObjectKey objectKey,
            UserSessionKey... sessionKey);

    /**
     * Unlike its group counterpart it returns nothing and declares InvalidUsernameException.
     */
    void removeUsersMonitoringSubscriptions(String[] usernames, String eventOperation, ObjectKey objectKey,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    void removeGroupSubscription(String groupname, UserSessionKey... sessionKey);

    /**
     * The single-guest form returns the created DO, while the array form below returns void.
     */
    GuestMonitoringSubscriptionDO createGuestMonitoringSubscription(Path path, ObjectKey objectKey, String guestEmail,
            int subscriptionType, String deliveryMethod, UserSessionKey... sessionKey);

    void createGuestMonitoringSubscriptions(Path path, ObjectKey objectKey, String[] guestEmails, int subscriptionType,
            String deliveryMethod, UserSessionKey... sessionKey);

    void setGuestMonitoringSubscriptionData(GuestMonitoringSubscriptionDO msDO, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    GuestMonitoringSubscriptionDO getGuestMonitoringSubscriptionData(ObjectKey objectKey, String guestEmail,
            UserSessionKey... sessionKey);

    GuestMonitoringSubscriptionList getGuestMonitoringSubscriptions(ObjectKey objectKey, UserSessionKey... sessionKey);

    boolean isObjectMonitoredByGuest(ObjectKey objKey, String emailAlias, int subscriptionType,
            UserSessionKey... sessionKey);

    void removeGuestMonitoringSubscription(String guestEmail, String eventOperation, ObjectKey objectKey,
            UserSessionKey... sessionKey);

    void removeGuestMonitoringSubscriptions(String[] guestEmails, String eventOperation, ObjectKey objectKey,
            UserSessionKey... sessionKey);

    void deleteGuestSubscriptionsByObject(ObjectKey objectKey, UserSessionKey... sessionKey);

    MonitoringTemplateLinkDO createMonitoringTemplateLink(MessagingTemplateKey messagingTemplateKey,
            String eventOperation, String eventCategory, UserSessionKey... sessionKey);

    /**
     * Finds one subscription by path, operation and username; the overload below needs only the
     * subscription key.
     */
    MonitoringSubscriptionDO getMonitoringSubscriptionData(Path path, String eventOperation, String username,
            UserSessionKey... sessionKey) throws NoSuchObjectException, InvalidUsernameException;

    MonitoringSubscriptionDO getMonitoringSubscriptionData(MonitoringSubscriptionKey subscriptionKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username, String objectKeyPrefix,
            UserSessionKey... sessionKey) throws SearchQuerySyntaxException;

    /**
     * Unlike the prefix overload above, it takes a Filter and an includeAppFolders flag and also
     * declares InvalidUsernameException.
     */
    MonitoringSubscriptionList getMonitoringSubscriptionsByUser(String username, Filter filter,
            boolean includeAppFolders, UserSessionKey... sessionKey) throws InvalidUsernameException,
            SearchQuerySyntaxException;

    UserList getMonitoringSubscriptionsByObject(ObjectKey objectKey, String eventOperation,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    /**
     * Same lookup as above, but for a FolderDO the caller has already loaded instead of a key.
     */
    UserList getMonitoringSubscriptionsByObject(FolderDO folderData, String eventOperation,
            UserSessionKey... sessionKey) throws NoSuchObjectException;

    java.util.List<User> getMonitoringUsers(Team team, UserSessionKey... sessionKey);

    /**
     * The returned UserList has the type of the first parameter of
     * deleteSubscriptionsToProjectObjects below.
     */
    UserList getUsersMonitoringProjectContents(String objectEvent, ProjectDO projectDO, UserSessionKey... sessionKey);

    void deleteSubscriptionsToProjectObjects(UserList userList, ProjectDO projectDO, UserSessionKey... sessionKey);

    void monitorObjectEvent(ObjectEvent objectEvent) throws NoSuchObjectException, InvalidUsernameException;

    void deleteSubscriptionsByObject(ObjectKey objectKey, UserSessionKey... sessionKey);

    void deleteMonitoringSubscription(Path path, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    void deleteMonitoringSubscription(ObjectKey objectKey, String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    /**
     * Removes by subscription key alone, needs no username and declares no checked exception.
     */
    void deleteMonitoringSubscription(MonitoringSubscriptionKey key, UserSessionKey... sessionKey);

    void deleteMonitoringTemplateLink(MonitoringTemplateLinkKey key, UserSessionKey... sessionKey);

    void start(ServiceMetaData serviceMetaData) throws SfApplicationException;

    void stop(ServiceMetaData serviceMetaData) throws SfApplicationException;

    /**
     * Overloaded below without subscriptionType; isObjectMonitoredByUserIndividual takes the
     * object key but no path.
     */
    boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, int subscriptionType,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    boolean isObjectMonitoredByUserIndividual(ObjectKey objectKey, String username, int subscriptionTYpe,
            UserSessionKey... sessionKey) throws InvalidUsernameException;

    boolean isObjectMonitoredByUser(String username, Path path, ObjectKey objectKey, UserSessionKey... sessionKey)
            throws InvalidUsernameException;

    boolean shouldCcSelf(String modifyingUsername, UserSessionKey... sessionKey);

    void cleanOrphanedMntringSubscriptions(UserSessionKey... sessionKey);

    String status(ServiceMetaData serviceMetaData) throws SfApplicationException;

    /**
     * additionalVariables is a raw Map, and triggerEvent and objectType are plain strings, not
     * typed keys.
     */
    java.util.List createMonitoringMessages(String modifyingUser, UserList listToMonitor, FolderPath objectPath,
            String triggerEvent, String objectType, Map additionalVariables, ProjectKey projectKey,
            String applicationName);

    void sendMonitoringMessages(java.util.List emailList);

    void removeMonitoringSubscriptionException(ObjectKey objKey, String username, UserSessionKey... sessionKey);

    /**
     * Same as the overload above without the username.
     */
    void removeMonitoringSubscriptionException(ObjectKey objKey, UserSessionKey... sessionKey);

    /**
     * Links an old and a new object key for one user id.
     */
    void createMonitoringSubscriptionException(ObjectKey oldObjKey, ObjectKey newObjKey, String userId,
            UserSessionKey... sessionKey);

    /**
     * Returns a typed list, unlike the raw lists elsewhere in this interface.
     */
    java.util.List<MonitoringSubscriptionException> getMonitoringSubscriptionException(ObjectKey objKey,
            UserSessionKey... sessionKey) throws NoSuchObjectException;
}
