package com.galroto.ctf.monitoring.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.monitoring.model.MonitoringSubscription;
import com.galroto.ctf.monitoring.repository.MonitoringSubscriptionRepository;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryCombiner;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.InClause;
import com.jalvinex.sf.server.common.querygenerator.clause.JoinClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.fields.sfmain.FolderFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMembershipFields;
import com.jalvinex.sf.server.fields.sfmain.GroupMonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.ItemFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionExceptionFields;
import com.jalvinex.sf.server.fields.sfmain.MonitoringSubscriptionFields;
import com.jalvinex.sf.server.fields.sfmain.UserFields;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.event.MonitoringEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionKey;
import com.jalvinex.sf.server.types.MonitoringSubscriptionType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Helps build and send monitoring notifications and clean up monitoring subscriptions.
 */
@Dependent
public class MonitoringHelperBean
{
    // Constants

    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

    private static final Map smTransportNameMap = new HashMap(4);

    // Member Fields

    @Inject
    private MonitoringSubscriptionRepository monitoringSubscriptionRepository;

    @EJB
    private CoreService coreService;

    @EJB
    private MessagingService messagingService;

    /**
     * Sends one message. Failures are logged and swallowed. A null destination sends nothing.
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
                // "true" when the subscription is on this artifact itself, "false" when it came
                // from another object key.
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
                // messageFailure is local to this call, so the body is logged on each failure
                // here.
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

    /**
     * Builds one [message, source, destination] entry per subscriber who should be notified. If
     * the template for any subscriber's delivery method is missing or disabled, an empty list is
     * returned and entries already built for earlier subscribers are dropped, so nothing is sent
     * to anyone.
     */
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

        List emailList = new ArrayList();   // messages are collected here and sent later

        for (Iterator iterator = subscribers.iterator(); iterator.hasNext();)
        {
            UserRow userRow = (UserRow) iterator.next();

            String destUsername = userRow.getUsername();
            Locale destLocale = Localizer.getLocaleFromString(userRow.getLocale());    //localize message to user's locale

            String deliveryMethod;
            try
            {
                deliveryMethod =
                    (String) coreService.getPreferenceValue(MonitoringSubscriptionType.getType(), destUsername,
                                                            appRootFolderId,
                                                            "monitorNotification");
            }
            catch (InvalidUsernameException e)
            {
                // An unknown subscriber is skipped, not fatal. A failure in the date pattern
                // lookup below is fatal instead.
                smLogger.warn("createMonitoringMessages: invalid destUsername encountered: " + destUsername);
                continue;
            }

            Translator translator = new Translator(destLocale);
            String datePattern = "";

            try
            {
                datePattern = translator.getDatePattern(destUsername);
            }
            catch (InvalidUsernameException e)
            {
                // The username already resolved in the preference lookup above, so a failure here
                // is treated as a system error.
                throw new SfSystemException(e);
            }
            String timeZone = userRow.getTimeZone();
            // Key for the message cache: users who share locale, date pattern and time zone share
            // the rendered text. For example, locale en_US, pattern "dd.MM.yyyy" and zone "UTC"
            // give "en_US_dd.MM.yyyy_UTC".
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

            // An empty or null preference means the user never chose a method, so the default is
            // email.
            if (StringUtil.isEmpty(deliveryMethod))
            {
                // no preference set, send an email
                deliveryMethod = "email";
            }

            // "none" opts the user out. The cache map for their key may still have been created
            // above.
            if (deliveryMethod.equals("none"))
            {
                continue;
            }

            // reuse the cached message for this delivery method or build it from its template
            TextMessage message = (TextMessage) localeDatePatternMap.get(deliveryMethod);
            if (message == null)
            {
                try
                {
                    MessagingTemplateDO template = getEventMessagingTemplate(eventOperation, eventCategory,
                                                                             deliveryMethod);
                    if (template == null)
                    {
                        // A null template counts as disabled; see the TemplateDisabledException
                        // case below.
                        return new ArrayList();
                    }
                    message =
                        messagingService.getTextMessageFromTemplate(template.getName(), context, null,
                                                                    new MimeAttachment[0], destLocale,
                                                                    destUsername, timeZone);
                    // The same TextMessage instance is reused for every later subscriber with this
                    // key and delivery method. Only the source and destination differ per
                    // subscriber.
                    localeDatePatternMap.put(deliveryMethod, message);
                }
                catch (TemplateDisabledException e)
                {
                    // Returning here discards every message collected so far, not just this
                    // subscriber's.
                    return new ArrayList();
                }
                catch (NoSuchObjectException e)
                {
                    smLogger.error("missing message template for method " + deliveryMethod + ", event: " +
                        eventOperation + " for " + eventCategory);
                    throw new SfSystemException(e);
                }
            }

            // A delivery method with no entry in smTransportNameMap yields a null transport name.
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

            MessageSource messageSource = transport.createSource(modifyingUser, projectKey, applicationName);

            MessageDestination messageDestination = transport.createUserDestination(destUsername);

            // The order here is a contract: sendMonitoringMessages reads index 0 as the message, 1
            // as the source and 2 as the destination.
            List individualEmail = new ArrayList();
            //Add individual items into list
            individualEmail.add(message);
            individualEmail.add(messageSource);
            individualEmail.add(messageDestination);

            emailList.add(individualEmail);
        }

        return emailList;
    }

    /**
     * Sends entries built by createMonitoringMessages. Entries with a null destination are skipped
     * silently. Send failures are logged and never stop the rest of the batch.
     */
    public void sendMonitoringMessages(List emailList)
    {
        int messageFailure = 0;
        //Loop through each "individual" item and fetch data for sendMessage() call.
        for (int i = 0; i < emailList.size(); i++)
        {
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
                    // Only the first CouldNotSendMessageException in the batch logs the title and
                    // body, so large bodies are not repeated. Every failure still logs the
                    // addresses.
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
        MessagingTemplateDO template = getEventMessagingTemplate(event.getEventOperation(), event.getEventCategory(),
                                                                 notificationMethod);
        if (template == null)
        {
            // An empty-message TemplateDisabledException lets callers handle a missing template
            // and a disabled one the same way.
            throw new TemplateDisabledException("");    // no template is treated as a disabled one
        }
        return messagingService.getTextMessageFromTemplate(template.getName(), context, null, new MimeAttachment[0],
                                                           locale, username, timeZone);
    }

    // Clean up monitoring subscriptions of items and folders which have been deleted
    public void cleanOrphanedMntringSubscriptions()
    {
        // Finds subscriptions whose object key joins to a deleted item or a deleted folder. The
        // two queries are combined with distinct so a key is handled once, and each key is passed
        // to deleteMonitoringSubscription.
        MonitoringSubscriptionFields subscription = new MonitoringSubscriptionFields();

        Query itemQuery = new Query();
        ItemFields item = new ItemFields();
        FieldElement keyField = itemQuery.addMember(subscription.id(), "id");
        FieldElement objectKeyField = itemQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement itemIdField = itemQuery.addMember(item.id(), "itemId");
        FieldElement itemDeletedField = itemQuery.addMember(item.deleted(), "itemDeleted");
        itemQuery.addWhere(new EqualityClause(itemDeletedField, 0, QueryConstants.BOOLEAN_TRUE));
        itemQuery.addWhere(new JoinClause(objectKeyField, itemIdField));
        itemQuery.addSelect(keyField);

        Query folderQuery = new Query();
        FolderFields folder = new FolderFields();
        FieldElement keyField2 = folderQuery.addMember(subscription.id(), "id");
        FieldElement objectKeyField2 = folderQuery.addMember(subscription.objectKey(), "objectKey");
        FieldElement folderIdField = folderQuery.addMember(folder.id(), "folderId");
        FieldElement folderDeletedField2 = folderQuery.addMember(folder.deleted(), "folderDeleted2");
        folderQuery.addWhere(new EqualityClause(folderDeletedField2, 0, QueryConstants.BOOLEAN_TRUE));
        folderQuery.addWhere(new JoinClause(objectKeyField2, folderIdField));
        folderQuery.addSelect(keyField2);

        QueryCombiner query = new QueryCombiner();
        query.addQuery(folderQuery);
        query.addQuery(itemQuery);
        query.setDistinct(true);

        // The list holds only the selected subscription id column, which is why each element is
        // cast to MonitoringSubscriptionKey.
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
     * Project, folder and path data of a monitored object. Which fields are set depends on the
     * constructor used.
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
            // A project has no folder path, so getFolderPath returns null for this form.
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
            if (forFolder)
            {
                // The type is read from the folder key, not from the item, so it is the folder's
                // type.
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
     * Discussion objects use a per-user subscription row, looked up with event "*" on folderId, or
     * on the object's GUID when folderId is null. Other applications always use the user's
     * "monitorNotification" preference.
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
                MonitoringSubscription subscriptions = monitoringSubscriptionRepository.findSubscriptionByUserObjectAndEvent(userId, "*", folderId == null ? objectKey.getGuid() : folderId);
                type = subscriptions.getSubscriptionType();
            }
            catch (NoSuchObjectException e)
            {
                // With no subscription row, type 0 falls through to the user's preference.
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

    /**
     * Maps a subscription type to a delivery method: 1 is "email", 2 is "digest", 3 is "none". Any
     * other value, including 0, uses the stored preference, which may be empty or null.
     */
    private String getDeliveryMethod(int type, CoreService coreService, String username, FolderKey appRootFolderId)
            throws InvalidUsernameException
    {
        String deliveryMethod = null;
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
        MonitoringUserList groupMonitoringUserList = null;

        // Monitoring setting from the parent folder is used for the topic or post
        try
        {
            // The post check must come first. A post resolves to its folder, and if that folder is
            // a topic, the next step moves on to the topic's parent folder. Subscriptions are then
            // read two levels up.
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

        FieldElement objectKeyField = folderQuery.addMember(gmsFields.objectKey(), "objectKey");
        FieldElement mntrGroupIdField = folderQuery.addMember(gmsFields.group().id(), "groupId");
        FieldElement groupIdField = folderQuery.addMember(groupMembershipFields.group().id(),
                "group_id");
        FieldElement memberField = folderQuery.addMember(groupMembershipFields.member().id(), "member");

        // Common query logic for group monitoring
        folderQuery.addWhere(new EqualityClause(objectKeyField, 0, objectKey.toString()));
        // Links each group subscription to group memberships of that group, and each user row to a
        // member. A user is returned once per subscribed group they belong to, before distinct.
        folderQuery.addWhere(new EqualityClause(mntrGroupIdField, 0, groupIdField));
        folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("id"), 0, memberField));

        String[] groupIds;
        groupIds = getGroupsWithPermission(objectKey, null, null);
        // Subscribed groups are limited only when getGroupsWithPermission returns a non-empty
        // array. With null or empty, every subscribed group counts.
        if (groupIds != null && groupIds.length > 0)
        {
            InClause groupIdsInClause = new InClause(mntrGroupIdField, groupIds);
            folderQuery.addWhere(groupIdsInClause);
        }

        // Leave out users who have a monitoring exception on the object
        String[] exceptionIDs = getMonitoringExceptionUsers(objectKey.getGuid());
        // A NOT IN over an empty array is never added; with no exceptions, no user is left out.
        if (exceptionIDs != null && exceptionIDs.length > 0)
        {
            InClause usersNotInExceptionIds = new InClause(folderQuery.getFieldElement("id"), exceptionIDs);
            usersNotInExceptionIds.setNot(true);
            folderQuery.addWhere(usersNotInExceptionIds);
        }

        // Add clause to exclude users who are not active
        folderQuery.addWhere(new EqualityClause(folderQuery.getFieldElement("status"), 0, UserStatus.ACTIVE.getValue()));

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
        String[] exceptionIds = null;

        Query query = new Query();

        MonitoringSubscriptionExceptionFields mseFields = new MonitoringSubscriptionExceptionFields();
        FieldElement objectKeyField = query.addMember(mseFields.objectKey(), "objectKey");
        FieldElement mseUserField = query.addMember(mseFields.user().id(), "username");

        query.addWhere(new EqualityClause(objectKeyField, 0, objectKey));
        query.addSelect(mseUserField);
        query.setDistinct(true);

        List result = query.selectSingle(null);

        exceptionIds = new String[result.size()];
        for (int i = 0; i < result.size(); i++)
        {
            exceptionIds[i] = ((UserKey) result.get(i)).getGuid();
        }

        return exceptionIds;
    }
}
