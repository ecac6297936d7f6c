/*
 * Connects the discussion application to the project lifecycle and sends mail when a post is
 * created. The enable and copy hooks each get a helper bean from CDI, delegate to it and destroy
 * it in a finally block. The delete hooks pass folders and items to DiscussionService's
 * prepare-for-delete calls. doMonitoringActions builds one shared template context for a newly
 * created post, then renders a message per distinct locale and date pattern through getMessage. It
 * sends that message to each subscriber and records the returned mail id on the post. The two
 * convert methods turn the post's stored mime-part rows into an EmailBodyPart list in which the
 * rendered template text replaces the primary part.
 */
package com.jalvinex.sf.server.apps.discussion;

import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.core.IItem;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.discussion.ejb.impl.ForumHelperBean;
import com.galroto.ctf.discussion.ejb.impl.TopicHelperBean;
import com.galroto.ctf.discussion.service.DiscussionService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.server.apps.sfmain.messaging.EmailBodyPart;
import com.jalvinex.sf.server.apps.sfmain.monitoring.DefaultItemHandler;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.application.ApplicationManager;
import com.jalvinex.sf.server.services.application.ApplicationMetaData;
import com.jalvinex.sf.server.services.application.ApplicationTemplatingException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.DiscussionUtil;
import com.jalvinex.sf.server.services.discussion.ForumDO;
import com.jalvinex.sf.server.services.discussion.MimePartList;
import com.jalvinex.sf.server.services.discussion.MimePartRow;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.event.MonitoringEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.GenericMimeAttachment;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingConstants;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.monitoring.MonitoringHandler;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.DiscussionAppFolderKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ForumKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.MimePartKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TopicKey;
import com.jalvinex.sf.server.types.TopicType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.activation.FileDataSource;
import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.mail.Address;
import javax.mail.Header;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Discussion-specific ApplicationManager; every service is looked up through ServiceUtil per call,
 * so instances hold no state beyond the inherited fields and the static logger.
 */
public class DiscussionApplicationManager extends ApplicationManager {
    private static Logger smLogger = Logger.getLogger(DiscussionApplicationManager.class);

    @Override
    public void initialize(ApplicationMetaData applicationData) throws SfApplicationException {
        // Only delegates; no discussion-specific setup is added on top of the base initialization.
        super.initialize(applicationData);
    }

    /**
     * Enable the discussion application for a project.
     * @param projectId the id of the project whose discussion is being enabled
     */
    public void enableApplication(ProjectKey projectId, FolderKey rootFolderId, boolean isContentAndStructureTemplate) {
    	if(smLogger.isDebugEnabled())
    		smLogger.debug("DiscussionApplicationManager: enableApplication()");
    	// A fresh ForumHelperBean is selected from the current CDI container on every call, and
    	// the finally block below destroys it, so no bean instance outlives this method even when
    	// initialize throws.
    	Instance<ForumHelperBean> instance = CDI.current().select(ForumHelperBean.class);
    	ForumHelperBean forumHelperBean = instance.get();
    	try
    	{
    		forumHelperBean.initialize(projectId, rootFolderId);
    	}
    	finally
    	{
    		instance.destroy(forumHelperBean);
    	}
        // Reached only when initialize returned normally; an exception from the helper propagates
        // past this line and leaves the inherited flag unchanged.
        mCopyApplicationLevelFolderToObjectsMap = true;
    }

    /**
     * Copies forum folder structure between projects by the same get, delegate and destroy pattern
     * as enableApplication; the exceptions declared here pass straight through from the helper.
     */
    public void copyApplicationFolders(ProjectKey sourceProjectKey,
                                       ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException {

    	Instance<ForumHelperBean> instance = CDI.current().select(ForumHelperBean.class);
    	ForumHelperBean forumHelperBean = instance.get();
    	try
    	{
    		forumHelperBean.copyApplicationFolders(sourceProjectKey, targetProjectKey);
    	}
    	finally
    	{
    		instance.destroy(forumHelperBean);
    	}
    }

    /**
     * Copy the discussion items from a source project to a target project.
     * @param sourceProjectKey the source project.
     * @param targetProjectKey the target project.
     */
    public void copyApplicationItems(ProjectKey sourceProjectKey,
                                     ProjectKey targetProjectKey)
            throws NoSuchObjectException, RBACPermissionDeniedException, ApplicationTemplatingException {

    	// Items are copied by TopicHelperBean, not the forum helper used for folders, and its
    	// instance is likewise released in the finally block.
    	Instance<TopicHelperBean> instance = CDI.current().select(TopicHelperBean.class);
    	TopicHelperBean topicHelperBean = instance.get();
    	try
    	{
    		topicHelperBean.copyApplicationItems(sourceProjectKey, targetProjectKey);
    	}
    	finally
    	{
    		instance.destroy(topicHelperBean);
    	}
    }

    /**
     * Dispatches on the concrete key class: forums are prepared for deletion by folder path,
     * topics by their key, and the discussion application's own folder needs no preparation.
     */
    public void deleteApplicationFolder(IFolder folder,
                                        boolean projectDeleteContext)
            throws PermissionDeniedException {
        CoreService coreService = ServiceUtil.getCoreService();
        // Both key and path are read up front, although only the forum branch uses the path.
        FolderKey key = coreService.getFolderKey(folder);
        FolderPath folderPath = coreService.getFolderPath(folder);

        if (key instanceof ForumKey) {
            ServiceUtil.getDiscussionService().prepareForDeleteForum(folderPath,
                                                                     projectDeleteContext,
                                                                     new UserSessionKey[0]);
        }
        else if (key instanceof TopicKey) {
            ServiceUtil.getDiscussionService().prepareForDeleteTopic((TopicKey) key,
                                                                     projectDeleteContext,
                                                                     new UserSessionKey[0]);
        }
        else if (key instanceof DiscussionAppFolderKey) {
            // Nothing to do
        }
        else {
            // Any folder whose key is none of the three discussion kinds stops the delete with a
            // system exception instead of being skipped.
            throw new SfSystemException();
        }
    }

    public void deleteApplicationItem(IItem item,
                                      boolean projectDeleteContext)
            throws PermissionDeniedException {
        // Every item under the discussion application is handed over as a post; no type check is
        // made here.
        ServiceUtil.getDiscussionService().prepareForDeletePost(item,
                                                                projectDeleteContext,
                                                                new UserSessionKey[0]);
    }

    /**
     * Handles a monitoring event for discussion objects and returns 0, 1 or 2. A topic event other
     * than "delete" returns 0. Any other event that is not a post creation returns 1, and that
     * includes a topic delete. Once the subscriber loop has run, it returns 2, even if a caught
     * exception skipped some subscribers.
     */
    public int doMonitoringActions(UserList subscribers,
                                   ObjectEvent event) {

        // Caches built messages keyed by locale plus date pattern, so subscribers who share both
        // get the same Message instance instead of a fresh template render.
        Map messageMap = new HashMap();

        String eventOperation = event.getEventOperation();
        ObjectType objectType = event.getObjectType();
        // Example: a topic "update" returns 0 here, while a topic "delete" falls through and
        // returns 1 at the next check because it is not a create.
        if (TopicType.getType().equals(objectType) && !"delete".equals(eventOperation)) {
            return 0;
        }

        if (!"create".equals(eventOperation)) {
            return 1;
        }
        // From here on the event is known to be a post creation, which is the only case that sends
        // mail.
        if (!PostType.getType().equals(objectType)) {
            return 1;
        }
        // The post's folder is its topic, and the topic's parent folder is the forum whose
        // settings control list behaviour.
        PostDO originalDO = (PostDO) event.getOriginalDO();
        DiscussionService discussionService = ServiceUtil.getDiscussionService();
        FolderPath topicPath = originalDO.getPath().getFolderPath();
        ForumDO forumData;
        try {
            forumData = ServiceUtil.getDiscussionService().getForumData(topicPath.getParentFolderPath(),
                                                                        new UserSessionKey[0]);
        }
        catch (PermissionDeniedException e) {
            // Failing to read the forum aborts the whole notification, so no subscriber gets mail.
            throw new SfSystemException("Unable to get forum data",
                                        e);
        }

        boolean isMailingListEnabled = forumData.getListEnabled();

        AuthenticationService authService = ServiceUtil.getAuthenticationService();
        UserService userService = ServiceUtil.getUserService();
        ConfigurationDO configuration = SfConfiguration.getConfiguration();
        // The current user is only a starting value; the check below is always true after the
        // early returns, so the sender becomes the post's creator.
        User userDO = authService.getCurrentUserPOJO(new UserSessionKey[0]);
        MessageSource messageSource = null;
        try {
            if ("create".equals(eventOperation) && PostType.getType().equals(objectType)) {
                userDO = userService.getUserPOJOUsingCache(event.getOriginalDO().getCreatedBy(),
                                                new UserSessionKey[0]);
            }
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        EmailSource source;
        // For the user named nobody, the post's poster id is used as both the display name and the
        // address of the sender.
        if ("nobody".equals(userDO.getUsername())) {
            source = new EmailSource(originalDO.getPosterId(),
                                     originalDO.getPosterId());
        }
        else {
            source = new EmailSource(userDO.getFullName(),
                                     userDO.getEmail());
        }

        MessagingService messagingService = ServiceUtil.getMessagingService();
        MessageTransport transport;
        try {
            // The transport name "EmailTransport" is also the key used below to read the sent
            // message id out of sendMessage's result.
            transport = messagingService.getMessageTransport("EmailTransport",
                                                             new UserSessionKey[0]);
        }
        catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        // One context is shared by every subscriber's render, so entries put here must not depend
        // on the recipient.
        HashMap context = new HashMap();
        // No metadata is built; null is passed through to the template call for every message.
        HashMap metaData = null;
        GenericMimeAttachment[] attachments = null;
        MimePartList mBodyParts = null;
        try {
            CoreService core = ServiceUtil.getCoreService();
            ProjectDO projectData = core.getProjectData(forumData.getProjectId(),
                                                        new UserSessionKey[0]);

            context.put("project",
                        projectData);
            context.put("folder",
                        forumData);
            context.put("item",
                        originalDO);
            // Only list-enabled forums get an unsubscribe address, built as list name, dash,
            // project name, then "-unsubscribe@" and the configured mail domain.
            if (isMailingListEnabled) {
                context.put("unsubscribe",
                            forumData.getListName() + "-" + projectData.getPath().getProjectName() + "-unsubscribe@" + configuration.getEmailFqdn());
            }
            // Forum and post data are each stored under two keys, "folder"/"forum" and
            // "item"/"post", so templates may use either name; getMessage reads "forum" and "post"
            // back out of this map.
            context.put("configuration",
                        configuration);
            context.put("forum",
                        forumData);
            context.put("post",
                        originalDO);
            //Put url too...
            String url = SfConfiguration.getConfiguration().getRootUrl() + "/go/"
                + event.getOriginalDO().getId().getGuid();
            context.put("url",
                        url);
            context.put("time",
                        event.getEventTime());

            //Put last user
            User user = userService.getUserPOJOUsingCache(event.getUpdateDO().getLastModifiedBy(),
                                               new UserSessionKey[0]);
            context.put("lastModifiedBy",
                        user.getFullName());

            // DefaultItemHandler adds its own entries to the same context after the
            // discussion-specific ones.
            MonitoringHandler handler = new DefaultItemHandler();
            handler.getTemplateContext(event,
                                       context);

            // Fetch mime parts
            mBodyParts = discussionService.listMimeParts(event.getOriginalDO().getId(),
                                                         new UserSessionKey[0]);


            if (mBodyParts == null) {
                //If there are no mime parts, send the attachments instead
                AttachmentService attachmentService = ServiceUtil.getAttachmentService();
                FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);

                List<AttachmentData> attachmentList = attachmentService.listAttachments(event.getOriginalDO().getId(),
                                                                                        false,
                                                                                        new UserSessionKey[0]);
                //Add attachment to message
                attachments = new GenericMimeAttachment[attachmentList.size()];

                for (int i = 0; i < attachments.length; i++) {
                    AttachmentData att = attachmentList.get(i);
                    try {
                        attachments[i] = new GenericMimeAttachment(att.getMimeType(),
                                                                   att.getFileName(),
                                                                   rawFileStorage.fetchStoredFile(new GuidKey(att.getRawFileId())));
                    }
                    catch (IOException e) {
                        smLogger.error("Cannot fetch attachment: " + e);
                    }
                }
            }
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
        catch (PermissionDeniedException e) {
            throw new SfSystemException(e);
        }

        //Iterate through the subscribers
        for (Iterator iterator = subscribers.iterator(); iterator.hasNext();) {
            // Every checked exception caught below only skips the current subscriber, and the
            // failure is logged. The remaining subscribers still get their mail.
            try {
                // next() runs inside the try, so a failure for one subscriber still advances the
                // iterator and the loop moves on.
                UserRow userRow = (UserRow) iterator.next();
                MessageDestination destination;
                String username = userRow.getUsername();
                Locale locale = null;
                // A row without a username is an address-only subscriber: mail goes straight to
                // its e-mail, rendered in the system default locale.
                if (username == null) {
                    destination = new EmailDestination(userRow.getEmail(),
                                                       userRow.getEmail());
                    locale = configuration.getSystemDefaultLocale();
                }
                else {
                    User destUser =
                        userService.getUserPOJOUsingCache(username, new UserSessionKey[0]);
                    // Registered users get a transport-created destination, and their own locale
                    // when it parses, else the system default.
                    destination = transport.createUserDestination(username);
                    locale =
                        Localizer.getLocaleFromString(destUser.getLocale());
                    if (locale == null) {
                        locale = configuration.getSystemDefaultLocale();
                    }
                }

                {
                    // The locale string becomes part of the cache key in getMessage, so two users
                    // with the same locale and date pattern share the message built for whichever
                    // came first.
                    Message message = getMessage(locale.toString(), context, metaData, attachments, mBodyParts,
                                                 isMailingListEnabled, username, messageMap);

                    // sendMessage returns ids per transport name; only the e-mail transport's id
                    // is used.
                    Map messageIds = messagingService.sendMessage(message,
                                                                  source,
                                                                  destination,
                                                                  new UserSessionKey[0]);


                    String messageId = (String) messageIds.get("EmailTransport");
                    MonitoringEvent.notifyMessageSent(message.getBody());
                    // Example: an id of "<abc@host>" is stored as "abc@host". This runs for each
                    // subscriber whose send returned an id, and getMessage later reads the stored
                    // id back for the In-Reply-To header of replies.
                    if (messageId != null) {
                        // Store the id of the sent e-mail, without angle brackets, on the post
                        discussionService.setPostMessageId(originalDO.key(),
                                                           messageId.replaceAll("[<>]",
                                                                                ""),
                                                           new UserSessionKey[0]);
                    }
                }
            }
        catch (InvalidMessageDestinationException e) {
            smLogger.warn("Could not send list post" + e.getMessage());
        }
        catch (InvalidMessageSourceException e) {
            smLogger.warn("Could not send list post message from source: " + source);
        }
        catch (CouldNotSendMessageException e) {
            smLogger.warn("Could not send list post: " + e.getMessage());
        }
        catch (NoSuchObjectException e) {
            // NoSuchObjectException can also come from getMessage, not only from storing the
            // message id, but every case logs this same text.
            smLogger.error("Could not set post message id to correspond to message id in email: " +
                           originalDO.getId().getGuid());
        }
        catch (InvalidUsernameException e) {
            smLogger.warn("Could not find user: " + e.getMessage());
        }
        catch (TemplateDisabledException te) {
            //Nothing to do
        }
        catch (PermissionDeniedException e) {
            smLogger.warn("Permission Denied" + e.getMessage());
        }
        }

        // Returned after the loop no matter how many sends succeeded.
        return 2;
    }

    /**
     * Builds or reuses the message for one locale and user; the cache is keyed by the locale and
     * the user's date pattern together, and headers are derived from the forum settings,
     * configuration and the post's stored header data.
     */
    private Message getMessage(String locale,
                               HashMap context,
                               HashMap metaData,
                               MimeAttachment[] mimeAttachments,
                               MimePartList mBodyParts,
                               boolean isMailingListEnabled,
                               String username,
                               Map messageMap)
            throws NoSuchObjectException,
            TemplateDisabledException,
            PermissionDeniedException {

        Translator translator = new Translator(Localizer.getLocaleFromString(locale));
        String datePattern = "";
        try {
            // A null username, as for address-only subscribers, is passed on as is; only an
            // InvalidUsernameException is turned into a system exception.
            datePattern = translator.getDatePattern(username);
        }
        catch (InvalidUsernameException e1) {
            throw new SfSystemException(e1);
        }
        // Example: locale "en_US" and pattern "MM/dd/yyyy" give the key "en_US_MM/dd/yyyy"; an
        // empty pattern gives "en_US_".
        String localeDatePattern = locale + "_" + datePattern;
        if (messageMap.containsKey(localeDatePattern)) {
            Object obj = messageMap.get(localeDatePattern);
            // Cached values are either the TextMessage or the GenericMessage built below,
            // depending on whether the post had mime parts.
            return (obj instanceof TextMessage) ? (TextMessage) obj : (GenericMessage) obj;
        }

        ForumDO forumDO = (ForumDO) context.get("forum");
        PostDO originalDO = (PostDO) context.get("post");

        MessagingService messagingService = ServiceUtil.getMessagingService();
        DiscussionService discussionService = ServiceUtil.getDiscussionService();
        UserService userService = ServiceUtil.getUserService();
        ConfigurationDO configDO = SfConfiguration.getConfiguration();

        //Message Header
        Map<String, String> headers = new HashMap<String, String>();

        // The configuration holds comma-separated "Name:value" entries; when it is non-empty, a
        // "UDH" header set to "true" is added besides the listed ones.
        String configAddHeaders = configDO.getDiscussionAddHeaders();
        if (!StringUtil.isEmpty(configAddHeaders)) {
            headers.put("UDH", "true");

            //Retrieve to see what headers to set
            String[] allAddHeader = configAddHeaders.split(",");
            for (int i = 0; i < allAddHeader.length; i++) {
                int separatorIndex = allAddHeader[i].indexOf(":");
                // Entries with no colon, or one at index 0, are skipped; only the first colon
                // splits, so the value may itself contain colons. Nothing is trimmed, so "A:1,
                // B:2" yields a header named " B".
                if (separatorIndex > 0) {
                    String headerName = allAddHeader[i].substring(0, separatorIndex);
                    String headerValue = allAddHeader[i].substring(separatorIndex + 1);

                    //Perform replacements.
                    if (headerValue.contains("<#d#>")) {
                        headerValue = headerValue.replace("<#d#>",
                                                          configDO.getServerName() + "/sf/discussion/do/listTopics/" + forumDO.getPath().getPathString());
                    }
                    if (headerValue.contains("<#m#>")) {
                        // This uses the post key's own string form, while <#n#> below uses only
                        // its guid.
                        headerValue = headerValue.replace("<#m#>",
                                                          configDO.getServerName() + "/sf/go/" + originalDO.getId());
                    }
                    if (headerValue.contains("<#h#>")) {
                        headerValue = headerValue.replace("<#h#>",
                                                          configDO.getServerName());
                    }
                    if (headerValue.contains("<#l#>")) {
                        ProjectPath projectPath = forumDO.getPath().getProjectPath();
                        String listName = DiscussionUtil.getFullForumListName(projectPath,
                                                                              forumDO.getListName());
                        headerValue = headerValue.replace("<#l#>",
                                                          listName);

                    }
                    if (headerValue.contains("<#n#>")) {
                        headerValue = headerValue.replace("<#n#>",
                                                          originalDO.getId().getGuid());
                    }
                    headers.put(headerName,
                                headerValue);

                }
            }

        }

        Address toAddress = null;

        // Reply-to, displayed To, In-Reply-To and Cc are only set for forums with mailing lists
        // enabled.
        if (isMailingListEnabled) {
            String replyToAddress = null;
            // The forum's reply-to setting is one of REPLYTOLIST, REPLYTOSENDER, NOREPLYTO, or
            // else a literal address used as is.
            if (forumDO.getReplyTo().equals("REPLYTOLIST")) {
                try {
                    ProjectPath projectPath = forumDO.getPath().getProjectPath();
                    String listName = DiscussionUtil.getFullForumListName(projectPath,
                                                                          forumDO.getListName());
                    replyToAddress = DiscussionUtil.getFullForumListAddress(projectPath,
                                                                            forumDO.getListName(),
                                                                            configDO.getEmailFqdn());
                    // replyToAddress is already set when this constructor runs, so if the display
                    // name cannot be encoded the code below still builds a plain address without a
                    // name.
                    toAddress = new InternetAddress(replyToAddress,
                                                    listName);
                }
                catch (UnsupportedEncodingException e) {
                    toAddress = null;
                }

            }
            else if (forumDO.getReplyTo().equals("REPLYTOSENDER")) {
                try {
                    User user =
                        userService.getUserPOJOUsingCache(originalDO.getCreatedBy(),
                                               new UserSessionKey[0]);
                    // Mirrors the sender rule: the nobody user's replies go to the poster id
                    // instead of an account e-mail.
                    if ("nobody".equals(user.getUsername())) {
                        replyToAddress = originalDO.getPosterId();
                    }
                    else {
                        replyToAddress = user.getEmail();
                    }
                }
                catch (InvalidUsernameException e) {
                    //Leave the reply-to address unset
                }
            }
            else if (!forumDO.getReplyTo().equals("NOREPLYTO")) {
                replyToAddress = forumDO.getReplyTo();
            }

            // The reply-to address doubles as the displayed To address when none was built above;
            // an address that does not parse is fatal for this subscriber's call.
            if (replyToAddress != null) {
                if (toAddress == null) {
                    try {
                        toAddress = new InternetAddress(replyToAddress);
                    }
                    catch (AddressException e1) {
                        throw new SfSystemException(e1);
                    }
                }
                //Set the Reply-to header
                headers.put("Reply-to",
                            replyToAddress);
            }
            // For a reply, the parent post's stored message id, written after its own mail was
            // sent, links the two mails in the reader's thread.
            PostKey replyToKey = originalDO.getReplyToId();
            if (replyToKey != null) {
                //Get the reply to key data
                PostDO replyToDO = null;
                try {
                    replyToDO = discussionService.getPostData(replyToKey,
                                                              new UserSessionKey[0]);
                }
                catch (PermissionDeniedException e) {
                    throw new SfSystemException(e);
                }
                //set In-Reply-To header
                String inReplyTo = replyToDO.getMessageId();
                headers.put("In-Reply-To",
                            inReplyTo);
            }
            //Set the Cc headers
            String cc = ServiceUtil.getDiscussionService().getHeaderValue("Cc",
                                                                          originalDO.getId(),
                                                                          new UserSessionKey[0]);
            if (!StringUtil.isEmpty(cc)) {
                headers.put("Cc",
                            cc);
            }
        }

        // The template renders in the subscriber's locale and for their username; mimeAttachments
        // is null whenever the post had mime parts.
        TextMessage txtMessage =
            messagingService.getTextMessageFromTemplate("discussion_mailinglist_post_template",
                                                        context,
                                                        metaData,
                                                        mimeAttachments,
                                                        Localizer.getLocaleFromString(locale),
                                                        username,
                                                        null,
                                                        new UserSessionKey[0]);
        // Without mime parts, the rendered text message itself is sent and cached.
        if (mBodyParts == null) {
            setProperties(headers,
                          txtMessage,
                          toAddress);

            messageMap.put(localeDatePattern,
                           txtMessage);
            return txtMessage;
        }
        // With mime parts, the stored structure is rebuilt, and the template body takes the place
        // of the primary part.
        List<EmailBodyPart> bodyParts = convert(txtMessage.getBody(),
                                                mBodyParts);

        GenericMessage gMessage = new GenericMessage(txtMessage.getTitle(),
                                                     txtMessage.getBody(),
                                                     bodyParts);

        setProperties(headers,
                      gMessage,
                      toAddress);

        // Must run after setProperties: the GenericMessage is a new object built from title and
        // body only, so template-set custom headers would otherwise be lost.
        setCustomProperties(txtMessage,
                            gMessage);
        messageMap.put(localeDatePattern,
                       gMessage);
        return gMessage;
    }

    /**
     * Copies every header in the map onto the message; the map is a HashMap, so the order of the
     * setProperty calls is not defined.
     */
    private void setProperties(Map<String, String> headers,
                               TextMessage message,
                               Address toAddress) {
        for (java.util.Map.Entry<String, String> entry : headers.entrySet()) {
            //Set each header
            String name = entry.getKey();
            String value = entry.getValue();
            message.setProperty(name,
                                value);
        }

        // Without an address, the message keeps whatever To display the messaging layer gives it
        // by default.
        if (toAddress != null) {
            message.setDisplayedToAddress(toAddress);
        }

    }

    /**
     * Copies only the header names listed in MessagingConstants.HEADER_X_CUSTOM_LIST, and only the
     * ones with non-empty values in the template output.
     */
    private void setCustomProperties(TextMessage txtMessage,
                                     GenericMessage gMessage) {
        //Add Other Headers From Template
        for (int i = 0; i < MessagingConstants.HEADER_X_CUSTOM_LIST.length; i++) {
            String name = MessagingConstants.HEADER_X_CUSTOM_LIST[i];
            String value = txtMessage.getProperty(name);
            if (!StringUtil.isEmpty(value)) {
                gMessage.setProperty(name,
                                     StringUtil.replaceCRLF(value));
            }
        }
    }

    /**
     * Convert discussion mime parts to message body structure.
     */
    public List<EmailBodyPart> convert(String primaryBody,
                                       MimePartList rows)
            throws PermissionDeniedException {
        // The result is a flat list: the root part first, then its descendants in depth-first
        // order, as gathered by the four-argument overload.
        List<EmailBodyPart> result = new ArrayList<EmailBodyPart>();
        FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
        RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);
        //Go through the list to find the child and fetch the root
        for (Iterator i = rows.iterator(); i.hasNext();) {
            MimePartRow row = (MimePartRow) i.next();

            //If Parentid is null, this is the root.
            if (row.getParentMimeId() == null) {
                // Each row's serialized headers are parsed through the discussion service into
                // Header objects before a part is built.
                List<Header> headers = ServiceUtil.getDiscussionService().deserializeMailHeaders(row.getHeader(),
                                                                                                 new UserSessionKey[0]);

                // A primary root takes the rendered body; a multipart root gets an empty body and
                // collects its children; a root with only a stored file is sent as that file.
                if (row.getIsPrimary()) {
                    result.add(EmailBodyPart.getRoot(headers,
                                                     primaryBody));

                }
                else if (row.getIsMultipart()) {
                    MimePartKey parentMimeId = row.getId();
                    EmailBodyPart root = EmailBodyPart.getRoot(headers,
                                                               "");
                    result.add(root);
                    result.addAll(convert(primaryBody,
                                          rows,
                                          parentMimeId,
                                          root));
                }
                else if (row.getRawFileId() != null) {
                    try {
                        //Convert the DO to Data Source
                        result.add(EmailBodyPart.getRoot(headers,
                                                         new FileDataSource(rawFileStorage.fetchStoredFile(row.getRawFileId()).getAbsolutePath())));
                    }
                    catch (FileNotFoundException e) {
                        // A missing file is logged and leaves out that part, so the list may then
                        // be empty.
                        smLogger.warn("File does not exist:" + e.getMessage());
                    }
                }
                // Once found, end
                break;
            }


        }
        // Empty when there are no rows, when no row lacks a parent, or when the root is neither
        // primary, multipart nor file-backed.
        return result;
    }

    /**
     * Collects the body parts that are children of the given parent mime part.
     */
    public List<EmailBodyPart> convert(String primaryBody,
                                       MimePartList rows,
                                       MimePartKey parentMimeId,
                                       EmailBodyPart parentPart)
            throws PermissionDeniedException {
        // Every row is scanned for each parent, so children are returned in their order in the
        // list, and each multipart child is followed at once by its own descendants.
        List<EmailBodyPart> result = new ArrayList<EmailBodyPart>();
        //Go through the list to find the children of the parent
        for (Iterator i = rows.iterator(); i.hasNext();) {
            MimePartRow row = (MimePartRow) i.next();
            // The null check comes first because root rows have no parent id to compare.
            if (row.getParentMimeId() != null &&
                row.getParentMimeId().equals(parentMimeId)) {
                List<Header> headers = ServiceUtil.getDiscussionService().deserializeMailHeaders(row.getHeader(),
                                                                                                 new UserSessionKey[0]);
                if (row.getIsPrimary()) {
                    result.add(parentPart.getChild(headers,
                                                   primaryBody));

                }
                else {
                    // Nested multipart parts recurse with their own id as the new parent and the
                    // new part as the parent part.
                    if (row.getIsMultipart()) {
                        EmailBodyPart root = parentPart.getChild(headers,
                                                                 "");
                        result.add(root);
                        result.addAll(convert(primaryBody,
                                              rows,
                                              row.getId(),
                                              root));
                    }
                    else {
                        try {
                            // The raw storage is looked up again for each file part instead of
                            // being passed down from the caller.
                            FileStorageService fileStorageService = ServiceUtil.getFileStorageService();
                            RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage(new UserSessionKey[0]);

                            result.add(parentPart.getChild(headers,
                                                           new FileDataSource(rawFileStorage.fetchStoredFile(row.getRawFileId()).getAbsolutePath())));
                        }
                        catch (FileNotFoundException e) {
                            smLogger.warn("File does not exist:" + e.getMessage());
                        }
                    }
                }
            }
        }
        // Parts whose files are missing are logged and left out, so the result can be shorter than
        // the number of matching rows.
        return result;
    }

    /**
     * @see com.jalvinex.sf.server.services.application.ApplicationManager#getRequiredLicenseSet()
     */
    public Set<LicenseType> getRequiredLicenseSet() {
        // A new set is built on each call, so callers receive their own instance holding three
        // license types.
        Set requiredLicenseSet = new HashSet();

        requiredLicenseSet.add(LicenseType.ALM);
        requiredLicenseSet.add(LicenseType.SCM);
        requiredLicenseSet.add(LicenseType.COLLABORATION);
        return requiredLicenseSet;
    }
}
