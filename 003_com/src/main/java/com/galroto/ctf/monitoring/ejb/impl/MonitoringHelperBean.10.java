package com.galroto.ctf.monitoring.ejb.impl;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.apps.sfmain.messaging.DevEmailTransport;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event.DocumentVersionEvent;
import com.jalvinex.sf.server.services.event.MassUpdateArtifactsEvent;
import com.jalvinex.sf.server.services.event.MonitoringEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserList;
import com.jalvinex.sf.server.services.monitoring.MonitoringUserRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;

@Dependent
public class MonitoringHelperBean {

    @EJB
    private CoreService coreService;

    @EJB
    private ApplicationRegistryService applicationRegistryService;

    @EJB
    private MessagingService messagingService;
    
    @EJB
    private UserService userService;
    
    private static final Logger smLogger = Logger.getLogger(MonitoringHelperBean.class);

    /**
     * Maps delivery methods to message transport names.
     */
    private static final Map smTransportNameMap = new HashMap(4);

    /**
     * Builds the template context shared by all recipients of a monitoring
     * message for the given event.
     *
     * @param event the event that generated the message.
     * @return the default context.
     */
    private static Map getDefaultContext(final ObjectEvent event) {
        final Map defaultContext = new HashMap();
        defaultContext.put("configuration", SfConfiguration.getConfiguration());
        defaultContext.put("event", event);
        defaultContext.put("time", event.getEventTime());
        defaultContext.put("operation", event.getEventOperation());
        defaultContext.put("category", event.getEventCategory());

        String fullName = null;
        // With no current user, "currentUser" is put in as null.
        final UserDO currentUserDO = ServiceUtil.getAuthenticationService()
            .getCurrentUserData(false, new UserSessionKey[0]);
        if (currentUserDO != null) {
            fullName = currentUserDO.getFullName();
        }
        defaultContext.put("currentUser", fullName);

        try {
            // If the username is invalid, "lastModifiedBy" is left out of the default context.
            final User user = ServiceUtil.getUserService()
                .getUserPOJOUsingCache(event.getUpdateDO().getLastModifiedBy(), new UserSessionKey[0]);
            defaultContext.put("lastModifiedBy", user.getFullName());
        }
        catch (final InvalidUsernameException e) {
            smLogger.warn("getDefaultContext: invalid username: " + event.getUpdateDO().getLastModifiedBy());
        }

        // The link is the root URL followed by "/go/" and the GUID of the original object.
        final String url = SfConfiguration.getConfiguration().getRootUrl() + "/go/" +
                           event.getOriginalDO().getId().getGuid();
        defaultContext.put("url", url);
        final String addComment = NetworkUtil.getAppServerRootUrl() + "/sf-images/icons/comment_icon.png";
        defaultContext.put("addComment", addComment);

        // relationship events carry no auditing changes of their own
        Collection changes = null;
        if (!event.eventInCategory("object.Relationship")) {
            changes = event.getAuditingChanges();
        }

        final Collection templateChanges = new ArrayList();
        int deletedAttachmentCount = 0;
        final List<String> deletedAttachmentsList = new ArrayList<String>();
        // When there are no changes, neither "changes" nor "changesLength" is put in the context.
        // Templates must handle both being absent.
        if (changes != null && changes.size() > 0) {
            for (Iterator i = changes.iterator(); i.hasNext();) {
                final AuditChange auditChange = (AuditChange) i.next();
                // Deleted attachments are counted and listed by their formatted old value, and are
                // left out of the changes shown.
                if (auditChange.getPropertyName().equals("$delete_attachment")) {
                    deletedAttachmentCount++;
                    deletedAttachmentsList.add(auditChange.getFormattedOldValue());
                    continue;
                }
                // Attachment additions, deletions and creations are never shown as field changes.
                if (auditChange.getPropertyName().equals("$add_attachment")
                        || auditChange.getPropertyName().equals("$delete")
                        || auditChange.getPropertyName().equals("$create")) {
                    continue;
                }

                // replace missing values with a blank for the template
                String newValue = auditChange.getNewValue();
                if (auditChange.getNewValue() == null) {
                    newValue = " ";
                }
                String oldValue = auditChange.getOldValue();
                if (auditChange.getOldValue() == null) {
                    oldValue = " ";
                }
                // A new AuditChange is built rather than changing the event's own change, so the
                // event keeps its original null values.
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
                defaultContext.put("changesLength", changeArray.length);
            }
            else {
                defaultContext.put("changesLength", 0);
            }
        }
        // This is always present in the context, even when there were no changes.
        defaultContext.put("deletedAttachmentCount", new Integer(deletedAttachmentCount));
        defaultContext.put("deletedAttachmentsList", deletedAttachmentsList);

        // attachmentsLength is always set, to 0 when there are none. The attachments themselves
        // are only put in when there is at least one.
        final AttachmentDO[] attachments = event.getAttachments();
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
        // Split drops trailing empty strings, and a path with fewer than two components is
        // rejected. For "proj/tracker.x/abc" the result is the folder path of "proj" and
        // "tracker".
        final String[] components = targetPath.split("/");
        if (components.length < 2) {
            throw new SfSystemException();
        }
        final String projectPathString = components[0];
        final String folderPathString = components[1];
        final int endIndex = folderPathString.indexOf(".");
        final String appName;
        // With no dot in the second component, the whole component is used as the application
        // name.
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
        
        final ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        
        // This is null when no application folder path is given, and it is passed through to
        // getDeliveryMethod as is.
        final FolderKey appRootFolderId = appRootFolderPath == null ? 
                null : coreService.getFolderKey(appRootFolderPath, new UserSessionKey[0]);

        // maps locale, date pattern and time zone keys to maps of
        // delivery method to message
        final Map messageLocaleMap = new HashMap();
    
        // maps locale pattern timezone strings to user maps of delivery method to username list
        final Map userLocaleMap = new HashMap();

        // let the application perform its own monitoring actions first
        ApplicationManager applicationManager = null;
        if (applicationName != null) {
            applicationManager = (ApplicationManager) 
                applicationRegistryService.getApplicationManager(applicationName);
            // Only the default-setting subscribers are handed to the application, and this happens
            // before the lists are merged. A result of 0 stops all notification. A result of 2
            // stops it when nobody has an overridden setting; for discussions it drops the
            // default-setting subscribers instead.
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
        for (Iterator iterator = subscribersOverriddenSetting.iterator();
             iterator.hasNext();) {
            MonitoringUserRow userRow = (MonitoringUserRow) iterator.next();
            final String username = userRow.getUsername();
            final String userId = userRow.getId().getGuid();
            final Locale subscriberLocale = Localizer.getLocaleFromString(userRow.getLocale());

            String deliveryMethod;
            try {
                deliveryMethod = getDeliveryMethod(objectKey,
                                                   applicationName,
                                                   folderId,
                                                   appRootFolderId,
                                                   username,
                                                   userId);
            }
            catch (InvalidUsernameException e) {
                // Only this subscriber is skipped; the rest of the list is still processed.
                smLogger.warn("broadcastMonitoringMessage: invalid username encountered: " + username);
                continue;
            }

            // The translator is built from each subscriber's own locale, so the date pattern
            // follows that subscriber's locale and username.
            final Translator translator = new Translator(subscriberLocale);
            final String datePattern = translator.getDatePattern(username);
            final String timeZone = userRow.getTimeZone();
            // Subscribers with the same locale, date pattern and time zone share one rendered
            // message per delivery method. The key is the locale string, the date pattern and the
            // time zone joined by underscores.
            final String localeDatePatternTZ = subscriberLocale.toString() + 
                                               "_" + datePattern + "_" + timeZone;

            // check if locale and date pattern are already mapped
            // used to uniquely identify a message
            Map localeDatePatternMap = (Map) messageLocaleMap
                .get(localeDatePatternTZ);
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

            // This must run before the "none" check and the map lookups, so that a blank setting
            // is grouped under email.
            if (StringUtil.isEmpty(deliveryMethod)) {
                // default to e-mail
                deliveryMethod = "email";
            }
            
            // The per-key maps were already created above, so a key whose users all chose "none"
            // leaves an empty entry. sendMessages then just loops over nothing for it.
            if (deliveryMethod.equals("none")) {
                // do not send messages to this user
                continue;
            }

            List userList = (List) userPatternMap.get(deliveryMethod);

            if (userList == null) {
                userList = new ArrayList();
                userPatternMap.put(deliveryMethod, userList);
            }
            userList.add(username);

            // The message is rendered only for the first subscriber with this key and delivery
            // method. Later subscribers reuse it, so anything set on it from one user's row is
            // shared by everyone in that group.
            TextMessage message = (TextMessage) localeDatePatternMap.get(deliveryMethod);

            if (message == null) {
                try {
                    // Need to create a new hash map in order to add the datePattern
                    // and not affect the context outside of this method.
                    final HashMap localeContext = new HashMap();
                    localeContext.putAll(context);
                    localeContext.put("datePattern", datePattern);
    
                    final ObjectDO updateDO = event.getUpdateDO();
                    
                    // Artifact and document update objects take priority. The mass-update and
                    // document-version branches are only reached when the update object is neither
                    // of these.
                    if (updateDO instanceof ArtifactDO
                            || updateDO instanceof DocumentDO) {
                        Map renderedFlexFieldMap = renderFlexFieldMap(updateDO, translator);
                        localeContext.put("renderedFlexFieldMap", renderedFlexFieldMap);
                    } else if (event instanceof MassUpdateArtifactsEvent) {
                        populateMassUpdateLocaleContext(event, translator, localeContext);
                    } else if (event instanceof DocumentVersionEvent) {
                        populateDocVersionsUpdateLocaleContext(event, translator, localeContext);
                    }
                    // A missing template is logged and rethrown as SfSystemException. A disabled
                    // template ends the whole broadcast before sendMessages, so no subscriber gets
                    // a message, not even those whose messages were already built.
                    message = getMessageForNotificationMethod(deliveryMethod, 
                                                              event, 
                                                              localeContext, 
                                                              subscriberLocale,
                                                              username,
                                                              timeZone);
                    if (applicationManager != null) {
                        applicationManager.alterMonitoringMessage(event, message);
                    }

                    // store message for future re-use
                    localeDatePatternMap.put(deliveryMethod, message);

                    // mark whether the subscriber monitors this artifact itself
                    if (objectKey != null && objectKey instanceof ArtifactKey) {
                        // The value comes from the row of the subscriber whose turn caused the
                        // message to be rendered. The reused message keeps it for every later
                        // recipient.
                        message.setProperty("X-TeamForge-Artifact-Monitored", Boolean.toString(objectKey.equals(userRow.getObjectKey())));
                    }
                }
                catch (NoSuchObjectException e) {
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

    private void populateDocVersionsUpdateLocaleContext(final ObjectEvent event, final Translator translator,
            final HashMap localeContext) {
        final DocumentVersionEvent mdocEvent = (DocumentVersionEvent) event;
        localeContext.put("deletedDocVersionsCount", mdocEvent.getDeletedVersions().size());

        // The original object of a document version event is expected to be a DocumentDO.
        localeContext.put("documentId", ((DocumentDO) mdocEvent.getOriginalDO()).getId());
        localeContext.put("documentTitle", ((DocumentDO) mdocEvent.getOriginalDO()).getTitle());

        localeContext.put("docVersionList", mdocEvent.getDeletedVersionNumbers());

        // This runs against the locale copy, so it replaces the lastModifiedBy taken from the
        // default context. If the username is invalid, the value from the default context stays.
        try {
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
        final MassUpdateArtifactsEvent muaEvent = (MassUpdateArtifactsEvent) event;

        // The result is read by position. Index 0 holds the updated fields, 1 the default field
        // keys, 2 the updated flex fields and 3 the default flex field keys.
        final Object[] updatedFields = renderMassUpdateArtifactsContext(muaEvent, translator);

        localeContext.put("updatedArtifacts", muaEvent.getUpdatedArtifacts());
        localeContext.put("updatedArtifactsCount", muaEvent.getUpdatedArtifacts().length);

        localeContext.put("updatedFields", updatedFields[0]);
        localeContext.put("defaultFieldsKeys", updatedFields[1]);
        localeContext.put("updatedFlexFields", updatedFields[2]);
        localeContext.put("defaultFlexFieldsKeys", updatedFields[3]);

        // This runs against the locale copy, so it replaces the lastModifiedBy taken from the
        // default context. If the username is invalid, the value from the default context stays.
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
        // This counts failures within this call so that the title and body are logged only once.
        // The address details are logged on every failure.
        int messageFailure = 0;
        if (messageDestination != null) {
            // Each recipient is sent separately, so a failure for one recipient does not stop the
            // rest.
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
        // A null destination array sends nothing.
        if (messageDestination != null) {
            // The whole batch goes out in one send, so any failure loses the message for every
            // destination in the batch.
            try {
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
                   StringBuilder destAddress = new StringBuilder();
                    // This joins the destinations with commas for the log, for example three
                    // destinations give "a, b, c".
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

    private void sendMessages(final String modifyingUser, final ProjectKey projectKey,
            final String applicationName, final ConfigurationDO sfConfig,
            final MessagingService messagingService, final Map messageLocaleMap, final Map userLocaleMap)
            throws SfSystemException {
        // iterate through all message and send them to user destinations
        for (Iterator lmIterator = messageLocaleMap.entrySet().iterator();
             lmIterator.hasNext();) {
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
                MessageTransport transport;
                try {
                    transport = messagingService.getMessageTransport(transportName,
                                                                     new UserSessionKey[0]);
                }
                catch (InvalidMessageTransportException e) {
                    // A delivery method with no usable transport aborts the whole sending pass,
                    // including key and method pairs not yet sent.
                    throw new SfSystemException(e);
                }
                MessageSource messageSource;

                // With this setting on, no sender user is passed, so the message goes out as the
                // administrator instead of the modifying user.
                if (sfConfig.getMonitoringEmailFromAdministrator()) {
                    // no sender user, so the message is sent as the administrator
                    messageSource = transport.createSource(null, projectKey, applicationName);
                }
                else {

                    messageSource = transport.createSource(modifyingUser,
                                                           projectKey, applicationName);
                }

                // The user map is keyed exactly like the message map, and both are filled in the
                // same loop pass. So every message found here has a user list that is not empty
                // for the same key and delivery method.
                final Map ldpMap = (Map) userLocaleMap.get(localeDatePattern);
                final List userList = (List) ldpMap.get(deliveryMethod);
                MessageDestination[] messageDestination = null;
                // Batched BCC delivery is used only when it is enabled and the development e-mail
                // transport is not in debug mode. Otherwise each recipient gets a separate send.
                if (sfConfig.getEnableBccMonitoring() && 
                        !DevEmailTransport.isDebugModeEnabled()) {
                    int fromIndex = 0;
                    int bccMailBatchSize = sfConfig.getBccMailBatchSize();
                    List subUserList = null;
                    while (fromIndex < userList.size()) {
                         // This shrinks the final batch to what is left, so subList never runs
                         // past the end of the list. With 25 users and a batch size of 10, the
                         // third pass cuts the size to 5.
                         if ((fromIndex + bccMailBatchSize) > userList.size()) {
                             bccMailBatchSize = userList.size() - fromIndex;
                         }
                         // build destinations list with the user list provided by delivery method
                         // and the destinations list is built with the batch size limit for BCC mail delivery
                         subUserList = userList.subList(fromIndex, fromIndex += bccMailBatchSize);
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
}
