/*
 * Sends notification email and other messages as a singleton enterprise bean. At startup it copies
 * each application's messaging templates into the template store for every supported locale,
 * instantiates the transports listed in the registry into a name-keyed map, and schedules the
 * digest job. Callers either hand in a finished message or give a template name plus a context
 * map; the template is rendered with Velocity into a plain or multipart text/HTML message and
 * tagged with headers taken from entities in the context. Both kinds go through sendMessage, which
 * sends once per transport group and reads the transport map that start fills. A suppression flag,
 * kept in the transaction registry with a thread-local fallback, makes sendMessage drop messages,
 * while blacklists, broadcast messages and digest entries are handed to helper beans.
 */
package com.galroto.ctf.messaging.service.impl;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.TemplateDisabledException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.common.server.messaging.MimeAttachment;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.messaging.ejb.DigestEntryWrapper;
import com.galroto.ctf.messaging.ejb.impl.DestinationBlacklistHelperBean;
import com.galroto.ctf.messaging.ejb.impl.DigestHelperBean;
import com.galroto.ctf.messaging.ejb.impl.MessagingTemplateHelperBean;
import com.galroto.ctf.messaging.service.MessagingService;
import com.galroto.ctf.messaging.service.MessagingServiceRemote;
import com.galroto.ctf.registry.service.RegistryService;
import com.galroto.ctf.scheduler.service.SchedulerService;
import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.common.tools.StringTool;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.apps.sfmain.messaging.DevEmailTransport;
import com.jalvinex.sf.server.apps.sfmain.messaging.EmailBodyPart;
import com.jalvinex.sf.server.apps.sfmain.messaging.MessageDigestTransport;
import com.jalvinex.sf.server.apps.sfmain.messaging.MessagingPreferenceUtil;
import com.jalvinex.sf.server.apps.sfmain.messaging.ProcessDigestCronjob;
import com.jalvinex.sf.server.apps.sfmain.messaging.TemplateList;
import com.jalvinex.sf.server.apps.sfmain.messaging.TransportDef;
import com.jalvinex.sf.server.apps.sfmain.messaging.TransportRegistryKeys;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.util.Translator;
import com.jalvinex.sf.server.fields.sfmain.DigestEntryFields;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListIterator;
import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.discussion.PostDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.GenericMessage;
import com.jalvinex.sf.server.services.messaging.InvalidMessageDestinationException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageSourceException;
import com.jalvinex.sf.server.services.messaging.InvalidMessageTransportException;
import com.jalvinex.sf.server.services.messaging.Message;
import com.jalvinex.sf.server.services.messaging.MessageDestination;
import com.jalvinex.sf.server.services.messaging.MessageSource;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.services.messaging.MessagingTemplateDO;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.services.scm.CommitDO;
import com.jalvinex.sf.server.services.taskmgr.TaskDO;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RegPath;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;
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
import javax.mail.Header;
import javax.mail.internet.MimeUtility;
import javax.transaction.TransactionSynchronizationRegistry;

import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;

/**
 * This class is the implementation of the Messaging Service Enterprise bean.
 *
 */
@Profiled
@Singleton
@Local(MessagingService.class)
@Remote(MessagingServiceRemote.class)
@Interceptors(SessionInterceptor.class)
@DependsOn({"CacheServiceImpl", "SchedulerServiceImpl"})
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class MessagingServiceImpl implements MessagingService {
    // Template store helper: it creates, updates, reads and deletes messaging templates and keeps
    // the broadcast messages, so most template methods here pass straight through to it.
    @Inject
    private MessagingTemplateHelperBean msgTemplate;
    @EJB
    private CoreService coreService;
    @EJB
    private CacheService cacheService;
    @EJB
    private AuthenticationService authenticationService;
    @EJB
    private UserService userService;
    @EJB
    private AccessControlService accessControlService;
    @EJB
    private ApplicationRegistryService appRegistryService;
    @EJB
    private RegistryService registryService;
    @Inject
    private ConfigurationHelperBean configurationHelperBean;
    @EJB
    private SchedulerService schedulerService;
    @EJB 
    private ScmService scmService;
    // Blacklist helper behind getBlacklistedCache, addAddressToBlacklist and
    // deleteAddressFromBlacklist; the blacklist methods that take an email address go through the
    // transport instead.
    @Inject
    private DestinationBlacklistHelperBean destBlacklistHelper;
    // Digest helper that stores per-user, per-project digest entries; sendAllDigestMessages reads
    // those same entries with its own query.
    @Inject
    private DigestHelperBean digestHelper;

    // Job and trigger names and groups that start passes to the scheduler when it registers
    // ProcessDigestCronjob.
    private static final String DIGEST_JOB_NAME = "messageDigestJob";
    private static final String DIGEST_TRIGGER_NAME = "messageDigestTrigger";
    private static final String MESSAGING_JOB_GROUP = "messagingJobGroup";
    private static final String MESSAGING_TRIGGER_GROUP = "messagingTriggerGroup";
    // Context key under which getTextMessageFromTemplate places the localized site name for
    // templates to use.
    private static final String SOURCEFORGE_NAME = "sourceForgeName";

    @Inject
    private Logger smLogger;
    
    // Key-value store scoped to the current JTA transaction; its putResource and getResource throw
    // IllegalStateException when no transaction is active, which the suppression methods catch to
    // fall back to the thread local.
    @Resource
    TransactionSynchronizationRegistry synchronizationRegistry;
    
    // adapter hash map
    private Map mTransportMap = new HashMap();
    
    // Per-thread suppression flag used when no transaction is active, or when the registry has no
    // entry. Nothing here removes it, so a value set on a pooled thread stays until the next
    // suppress or unsuppress call on that thread.
    private static final ThreadLocal MESSAGING_SUPRESSED = new ThreadLocal();
    // Registry key for the transaction-scoped suppression flag, read back by
    // isMessagingSuppressed.
    private static final String CTF_MESSAGING_SUPRESSED = "ctf.messaging.suppressed";

	
    // Turns suppression on until unsuppressMessages is called, so every later sendMessage in the
    // same transaction, or on the same thread, returns null without sending. The session keys are
    // not used.
    @Override
    public void suppressMessages(UserSessionKey... sessionKey) {
		try {
			// We are storing a flag in the transaction sync registry so that the behavior applies to all the threads participating
			// in the transaction, even if not running within a CMT context
			synchronizationRegistry
					.putResource(CTF_MESSAGING_SUPRESSED, Boolean.TRUE);
			// We are also using a thread local variable in the case we do not
			// have a valid transaction context.
			MESSAGING_SUPRESSED.set(Boolean.TRUE);
		} catch (IllegalStateException ise) {
			// so there is no transaction context, we just set the thread local
			// variable.
			MESSAGING_SUPRESSED.set(Boolean.TRUE);
		}
	}

	
	// Stores FALSE rather than removing the entry. Since isMessagingSuppressed falls back to the
	// thread local only when the registry entry is null, this FALSE takes precedence over any TRUE
	// left in the thread local for the rest of the transaction.
	@Override
	public void unsuppressMessages(UserSessionKey... sessionKey) {
		try {
			// Same two-store write as in suppressMessages: if the registry rejects the write
			// because no transaction is active, only the thread local is set.
			synchronizationRegistry
					.putResource(CTF_MESSAGING_SUPRESSED, Boolean.FALSE);
			MESSAGING_SUPRESSED.set(Boolean.FALSE);
		} catch (IllegalStateException ise) {
			MESSAGING_SUPRESSED.set(Boolean.FALSE);
		}
	}

	/**
     * Return the transport definition corresponding to a given transport name.
     *
     * @throws InvalidMessageTransportException -
     *                                          if the transport's name cannot be found
     */
    @Override
    public MessageTransport getMessageTransport(String transport, UserSessionKey... sessionKey)
            throws InvalidMessageTransportException {
        // get the transport if it exists
        if (mTransportMap.containsKey(transport)) {
            // The lookup is by exact, case-sensitive name, for example "EmailTransport". If
            // loading stopped partway through, the map holds only the transports put before the
            // failure, and any other name reaches the throw below.
            return (MessageTransport) mTransportMap.get(transport);
        }

        /* if the transport cannot be found, throw an exception */
        throw new InvalidMessageTransportException("Attempted to deliver a message using an invalid transport",
                transport);
    }

    // Rebuilds the transport map from the registry: each child key under TRANSPORTS_ROOT is read
    // into a TransportDef, and its implementation class is created with its no-argument
    // constructor and stored under the transport's name. A second transport with the same name
    // replaces the first, and the reflection failures caught below are rethrown as
    // SfSystemException.
    private void loadTransportsFromRegistry() throws SfApplicationException {
        // unload any transports currently loaded
        mTransportMap = new HashMap();

        try {
            // The order of the returned key set decides which definition wins when two of them
            // share a name, because the later put overwrites the earlier one.
            Set adapterKeySet = registryService.getChildRegistryKeys(TransportRegistryKeys.TRANSPORTS_ROOT);
            Iterator iterator = adapterKeySet.iterator();

            while (iterator.hasNext()) {
                RegPath transportKey = (RegPath) iterator.next();
                TransportDef transport = new TransportDef();
                transport.readFromRegistry(registryService, transportKey);

                String transportname = transport.getName();
                String transportClassName = transport.getImplementationClass();
                // Dev Mode provides a friendlier email transport
                if (transportname.equals("EmailTransport") && DevEmailTransport.isDebugModeEnabled()) {
                    // Only the class changes; the map key is still "EmailTransport", so callers
                    // get the development transport without knowing about it.
                    transportClassName = DevEmailTransport.class.getName();
                }


                // Class.forName resolves the name with this class's defining class loader, so the
                // class must be visible from this module.
                Class transportclass = Class.forName(transportClassName);

                // Needs a public no-argument constructor; otherwise the InstantiationException or
                // IllegalAccessException handlers below turn the failure into an
                // SfSystemException.
                MessageTransport result = (MessageTransport) transportclass.newInstance();
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("Loading transport: " + transportname);
                }

                // store the adapter in the map for use later.
                mTransportMap.put(transportname, result);
            }

        } catch (ClassNotFoundException e) {
            throw new SfSystemException(e);
        } catch (InstantiationException e) {
            throw new SfSystemException(e);
        } catch (IllegalAccessException e) {
            throw new SfSystemException(e);
        }
    }


    // Runs once after injection, in a fixed order: seed the templates inside a system-user
    // transaction, load the transports, then schedule the digest job. Sends made before the
    // transports are loaded would find no transports.
    @PostConstruct
    private void start() {
        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Starting Messaging Service...");
        }
        // The finally block clears the transaction context only when this flag is true, so a
        // context that already existed is left as it was.
        boolean isNewTransactionContext = TransactionUtil.createSystemUserTransaction();
        String[] appNames = appRegistryService.getApplicationNames();
        try {
            for (int i = 0; i < appNames.length; i++) {
                String appName = appNames[i];
                // Visits every template name of every application and every supported locale. For
                // example, 2 applications with 3 templates each and 2 locales give 12 registry
                // lookups and up to 12 create or update attempts.
                String[] messageTemplateNames = appRegistryService.getMessagingTemplateNames(appName);
                for (int j = 0; j < messageTemplateNames.length; j++) {
                    String messageTemplateName = messageTemplateNames[j];
    
                    // Read again for each template name; the list of locales decides which
                    // localized rows are created.
                    ArrayList locales = configurationHelperBean.getConfiguration().getSystemSupportedLocales();
    
                    Iterator iterator1 = locales.iterator();
                    while (iterator1.hasNext()) {
                        Locale locale = (Locale) iterator1.next();
                        MessagingTemplateDO messagingTemplateDO = null;
                        // A locale that has no template data is logged, and the DO stays null, so
                        // no create is tried for that pair.
                        try {
                            messagingTemplateDO =
                                    appRegistryService.getMessagingTemplateData(messageTemplateName, locale);
                        } catch (NoSuchObjectException e) {
                            smLogger.error("No templates for name - " + messageTemplateName
                              + " and locale " + locale);
                        }
    
                        try {
                            if (messagingTemplateDO != null) {
                                // Stores the locale in its toString form, such as "es" or "pt_BR",
                                // which is the string form this row is later matched by when
                                // looked up with a Locale.
                                createMessagingTemplate(messagingTemplateDO.getName(), locale.toString(), messagingTemplateDO.getDescription(),
                                        messagingTemplateDO.getTitleTemplate(), messagingTemplateDO.getBodyTemplate(),
                                        messagingTemplateDO.getCanBeHidden());
                            }
                        } catch (ObjectAlreadyExistsException e) {
                            // This is okay, it just means the Messaging Template has already been created.
                            //  Just in case the template file has been changed, make sure the DB doesn't contain a different value
                            if (smLogger.isDebugEnabled()) {
                                smLogger.debug("Template already exists " + messageTemplateName);
                            }
                            // The row exists already, so the registry copy is written over the
                            // stored description, title and body; this keeps the database in step
                            // with template files that changed since the row was made.
                            MessagingTemplateDO newDO = null;
                            try {
                                newDO = msgTemplate.getMessagingTemplateData(messageTemplateName, locale);
                            } catch (NoSuchObjectException e1) {
                                smLogger.error("No templates for name - " + messageTemplateName
                                      + " and locale " + locale);
                            }
                            // The stored canBeHidden value is kept because only the three text
                            // fields are copied before saving.
                            if (newDO != null) {
                              // Reset the values in the DO loaded from the DB. Then save it back to DB
                              newDO.setDescription(messagingTemplateDO.getDescription());
                              newDO.setTitleTemplate(messagingTemplateDO.getTitleTemplate());
                              newDO.setBodyTemplate(messagingTemplateDO.getBodyTemplate());
                              try {
                                  //The can be hidden value is not being set explicitly
                                  msgTemplate.setMessagingTemplateData(newDO);
                              } catch (VersionMismatchException e1) {
                                  // Concurrent edits or a row deleted since the create attempt are
                                  // logged and skipped, so one bad template does not stop startup.
                                  smLogger.error("Version mismatch for template name - " + messageTemplateName
                                       + " and locale " + locale);
                              } catch (NoSuchObjectException e1) {
                                  smLogger.error("No templates for name - " + messageTemplateName
                                          + " and locale " + locale);
                              }
                            }
                        }
                    }
                }
            }
        } finally {
            // Runs even when seeding throws, so the system-user context made above is never left
            // on the thread.
            if (isNewTransactionContext)
                TransactionUtil.clearTransactionContext();
        }

        // Only SfApplicationException is logged here; the reflection failures from loading come
        // out as SfSystemException and are not handled by this catch.
        try {
            loadTransportsFromRegistry();
        } catch (SfApplicationException e) {
            smLogger.error("SfApplicationException calling loadTransportsFromRegistry");
        }

        //schedule message digest job
        String cronString = System.getProperty("sf.messagingDigestCronString");
        // An empty or missing system property falls back to "0 0 0 * * ?", which in the
        // seconds-first cron format means midnight every day.
        if (cronString == null || "".equals(cronString)) {
            cronString = "0 0 0 * * ?";
        }

        // Registers ProcessDigestCronjob under the fixed job and trigger names, with the cron
        // string chosen above.
        schedulerService.scheduleJob(DIGEST_JOB_NAME, MESSAGING_JOB_GROUP, ProcessDigestCronjob.class,
                DIGEST_TRIGGER_NAME, MESSAGING_TRIGGER_GROUP, cronString);

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("Started Messaging Service.");
        }

    }


    /**
     * Sends a message using a transport specified by the destination.
     */
    @Override
    public Map sendMessage(Message m, MessageSource s, MessageDestination d, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // Wraps the single destination in a one-element array so routing and suppression are
        // handled in one place. The result maps the transport name to its message id, or is null
        // when messaging is suppressed.
        return sendMessage(m, s, new MessageDestination[]{d});
    }

    
    // Builds and sends one templated message from the email transport's system source. Guests get
    // a guest destination and the system default locale, whatever locale was passed. Users get a
    // user destination and the passed locale, else their stored locale, else the default, plus
    // their time zone. Every checked failure listed below is caught, so callers get an empty map
    // on failure, null when suppressed, or the transport-to-message-id map.
    @Override
    public Map sendTemplatedEmailTransportSystemSourceMessage(String templateName, Map context,
                                                                 Map metaData, MimeAttachment[] mimeAttachments,
                                                                 Locale locale, boolean isGuest, String username, Map messageProperty,
                                                                 UserSessionKey... sessionKey) {

        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        Map resultMap = new HashMap();
        
        // create the transport
        MessageTransport transport;
        try {
            // With no "EmailTransport" registered nothing can be sent, so the failure comes out
            // unchecked instead of being logged like the send errors.
            transport = getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        
        // create the destination
        try {
            MessageDestination destination = null;
            MessageSource messageSource = transport.createSystemSource();
            
            User user = null;
            String timeZone = null;
            
            if (isGuest) {
                destination = transport.createGuestDestination(username);
                // Overwrites whatever locale the caller passed; guests are always rendered in the
                // system default locale.
                locale = configuration.getSystemDefaultLocale();                
            } else {
                // Loads the user by name through the cache; its locale string and time zone are
                // used below for rendering.
                user = userService.getUserPOJOUsingCache(username, new UserSessionKey[]{});
                destination = transport.createUserDestination(username);
                
                if (null == locale) {
                    // The stored locale string may not parse into a Locale, in which case the next
                    // check falls back to the system default.
                    locale = Localizer.getLocaleFromString(user.getLocale());
                    if (null == locale) // if there is still no locale then get the default
                    {
                      locale = configuration.getSystemDefaultLocale();
                    }
                }
                timeZone = user.getTimeZone();
            }
            
            // Guests render with a null username, so the translator uses locale-only date
            // formatting and skips the per-user pattern and time zone.
            TextMessage message = getTextMessageFromTemplate(templateName, context, metaData,
                    mimeAttachments, locale, (isGuest)?null:username, timeZone);
            
            // Each entry becomes a message property; keys and values are cast to String, so a
            // non-String entry fails with ClassCastException, which none of the catches below
            // handles.
            if (messageProperty != null) {
                Set s = messageProperty.entrySet();
        
                Iterator i = s.iterator();
        
                while (i.hasNext()) {
                    Map.Entry me = (Map.Entry) i.next();
                    message.setProperty((String) me.getKey(), (String) me.getValue());
                }
            }
            
            // A disabled template is caught by the empty handler below, so it leaves resultMap as
            // the empty map without any log line.
            resultMap = sendMessage(message, messageSource, destination);
            
        } catch (TemplateDisabledException e) {
        } catch (InvalidMessageDestinationException e) {
            smLogger.warn("Destination Invalid", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);            
        } catch (InvalidMessageSourceException e) {
            smLogger.warn("Invalid Message Source", e);
        } catch (CouldNotSendMessageException e) {
            smLogger.warn("Could Not Send Message", e);
        } catch (InvalidUsernameException e) {
            smLogger.warn("Invalid user name", e);
        }
        return resultMap;
    }
    
    /**
     * Sends a message using a transport specified by the destination.
     */
    @Override
    public Map sendMessage(Message m, MessageSource s, MessageDestination[] d, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        // If message sending is supressed, then do nothing
    	if (isMessagingSuppressed()) {
            // Returns null instead of an empty map, so callers must handle null; sendEmail checks
            // for it before logging.
            smLogger.debug("Supressing message.");
            return null;
        }

        // A null array also gives null, while an empty array goes on and returns an empty map.
        if (d == null) {
            return null;
        }

        // Sort the messages into arrays by transport
        Map transportMap = new HashMap();
        // Groups destinations by transport name. For example, two email destinations and one
        // digest destination give {"EmailTransport": [a, b], "MessageDigestTransport": [c]}, and
        // so two transport calls.
        for (int i = 0; i < d.length; i++) {
            MessageDestination messageDestination = d[i];
            String transportMethod = messageDestination.getTransportMethod();
            List destinationList = (List) transportMap.get(transportMethod);
            if (destinationList == null) {
                destinationList = new ArrayList();
                transportMap.put(transportMethod, destinationList);
            }
            destinationList.add(messageDestination);
        }

        Map resultMap = new HashMap();
        Iterator iterator = transportMap.keySet().iterator();
        while (iterator.hasNext()) {
            // HashMap iteration order is not defined, so the order in which transports are called
            // can differ from run to run.
            String transportMethod = (String) iterator.next();

            // Send the messages
            // handle null transports
            try {
                MessageTransport transport = getMessageTransport(transportMethod);
                List destinationList = (List) transportMap.get(transportMethod);
                MessageDestination[] destinations =
                        (MessageDestination[]) destinationList.
                                toArray(new MessageDestination[0]);
                // One call per transport carries all of that transport's destinations, and the
                // message id it returns is stored under the transport name.
                String messageId = transport.sendMessage(m, s, destinations);
                resultMap.put(transportMethod, messageId);
            } catch (InvalidMessageTransportException e) {
                smLogger.warn("sendMessage failed", e);
                // An unknown transport stops the loop: groups already sent stay sent and the
                // remaining groups are not tried.
                throw new InvalidMessageDestinationException("Transport name is invalid.", transportMethod);
            }
        }
        return resultMap;
    }

    // The transaction-registry value wins whenever it exists, TRUE or FALSE. The thread local is
    // consulted only when there is no entry or no active transaction.
    private boolean isMessagingSuppressed() {
        try {
            Boolean msgSuppressedFlag = (Boolean) synchronizationRegistry.getResource(CTF_MESSAGING_SUPRESSED);
            if (msgSuppressedFlag == null) {
            	smLogger.debug("Using a thread local value to return if messages are suppressed since the value does not exist in the transaction synchronization registry");
                return Boolean.TRUE.equals(MESSAGING_SUPRESSED.get());
            } else {
                return Boolean.TRUE.equals(msgSuppressedFlag);
            }
        } catch (IllegalStateException ise) {
            return Boolean.TRUE.equals(MESSAGING_SUPRESSED.get());
        }
    }

    // Wraps the name and address in an EmailDestination and sends it through sendMessage. An empty
    // address is only logged, and nothing is sent or thrown. Send failures are logged with the
    // destination, source and, for CouldNotSendMessageException, the full title and body, then
    // rethrown.
    private void sendEmail(String fullName, String email, TextMessage textMessage,
                           MessageSource source)
            throws InvalidMessageDestinationException, InvalidMessageSourceException, CouldNotSendMessageException {
        if (StringUtil.isEmpty(email)) {
            smLogger.warn("Invalid recipient for System message - " +
                    "Name: " + fullName + ", Email Address: " + email);
        }
        else {
            MessageDestination messageDestination = new EmailDestination(fullName, email);
            // send the message
            try {
                // Unless a static sender address is configured, the message gets the Precedence:
                // Bulk property. The property stays on the message object, so later sends of the
                // same object keep it.
                if (!SfConfiguration.getConfiguration().getUseStaticSenderEmail()) {
                      textMessage.setProperty("Precedence", "Bulk");
                }
                
                // send the message
                Map sentMessages = sendMessage(textMessage, source, messageDestination);
                // log the result
                if (smLogger.isDebugEnabled() && sentMessages != null && sentMessages.size() > 0) {
                    // sentMessages is null when messaging is suppressed, so no success line is
                    // logged in that case.
                    smLogger.debug("Sent an email to: " + messageDestination);
                }
            } catch (InvalidMessageDestinationException e) {
                smLogger.warn("Could not send Email message to: " + messageDestination, e);
                throw e;
            } catch (InvalidMessageSourceException e) {
                smLogger.warn("Could not send Email message from: " + source, e);
                throw e;
            } catch (CouldNotSendMessageException e) {
                smLogger.warn("Could not send the following Email message:\n" +
                        "To: " + messageDestination + "\n" +
                        "From: " + source + "\n" +
                        "Title: " + textMessage.getTitle() +
                        "BODY:" + textMessage.getBody(), e);
                throw e;
            }
        }
    }

    /**
     * Checks for an SMTP email message
     *
     * @return true if we can reach the email server
     */
    public boolean isEmailServerReachable(UserSessionKey... sessionKey) {
        // Counts as reachable unless one of the three send exceptions is thrown. The probe
        // actually sends a message to test@localhost, and while messaging is suppressed it returns
        // true without sending anything.
        boolean isUp = true;
        try {
            // Send the e-mail
            sendEmail("test", "test@localhost", new TextMessage("test", "test", new HashMap(), new MimeAttachment[0]), new EmailSource("test", "test@localhost"));
        } catch (InvalidMessageDestinationException e) {
            isUp = false;
        } catch (InvalidMessageSourceException e) {
            isUp = false;
        } catch (CouldNotSendMessageException e) {
            isUp = false;
        }
        return isUp;
    }

    // Sends only to users whose status is neither DISABLED nor REMOVED; other users are skipped
    // without notice.
    public void sendUserEmail(UserDO user, TextMessage message, MessageSource source, UserSessionKey... sessionKey)
            throws InvalidMessageSourceException, CouldNotSendMessageException,
            InvalidMessageDestinationException {
        // Only send a message if the user has not been disabled or removed

        UserStatus status = user.getStatus();
        if (!status.equals(UserStatus.DISABLED) &&
                !status.equals(UserStatus.REMOVED)) {
            sendEmail(user.getFullName(), user.getEmail(), message, source);
        }
    }

    // The system address is passed as the source explicitly, so getEmailSource is not consulted,
    // and no attachments or extra properties are added.
    @Override
    public void sendSystemEmail(UserList users, String templateName, Map templateContext,
                                UserSessionKey... sessionKey) throws TemplateDisabledException {
        MimeAttachment[] attachments = null;
        Map messageProperties = null;
        sendTemplatedSystemEmail(users, templateName, templateContext, attachments, messageProperties,
          getSystemEmailSource());
    }

    // Passes null properties, and then a null source, so the sender comes from getEmailSource.
    @Override
    public void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
                                         MimeAttachment[] attachments, UserSessionKey... sessionKey) throws TemplateDisabledException {
        Map messageProperties = null;
        sendTemplatedSystemEmail(users, templateName, templateContext, attachments, messageProperties);
    }
    
    public void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, UserSessionKey... sessionKey) throws TemplateDisabledException {
         MessageSource source = null;
        sendTemplatedSystemEmail(users, templateName, templateContext, attachments, messageProperties,
          source);
    }
    
    
    // Renders the template once per recipient, using that recipient's locale, username and time
    // zone, and sends it with sendUserEmail. The caller's templateContext map is reused for every
    // render and gets keys added to it by getTextMessageFromTemplate. A missing template throws
    // out of the loop and stops the remaining recipients; a per-user MessagingException is logged
    // and the loop continues.
    public void sendTemplatedSystemEmail(UserList users, String templateName, Map templateContext,
                                         MimeAttachment[] attachments, Map messageProperties, MessageSource source, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        if (source == null) {
            // With no source given, the sender is the administrator or the current user, depending
            // on configuration.
            source = getEmailSource();
        }
        TimeZoneHandler timeZoneHandler = new TimeZoneHandler();
        // send message to each user
        // email may be null if invalid userId or user has no email.
        
        Iterator i = users.iterator();
        while (i.hasNext()) {
            UserRow userRow = (UserRow) i.next();
            try {
                // When the user is not in the database, the DO keeps only the name, email and
                // status from the row; its time zone and locale stay unset, so the system default
                // locale is used below.
                UserDO userData = new UserDO();
                String timeZone = null;
                try {
                    // send email to all users even if they are not active receipient - guest, admin or any active user
                    userData = userService.getUserDataByUserKey(userRow.getId(), false, false, new UserSessionKey[]{});
                } catch (NoSuchObjectException e) {
                    // The user does not exist in the database (e.g. a guest user).
                    // Populating the userdo from the userRow.
                    userData.setFullName(userRow.getFullName());
                    userData.setEmail(userRow.getEmail());
                    userData.setStatus(UserStatus.getInstance(userRow.getStatus()));
                }
                
                // converting timezone into string 
                timeZone =  timeZoneHandler.convertToString(userData.getTimeZone());
                
                // Locale falls back to the system default, which keeps the language check in
                // getTextMessageFromTemplate from failing on null.
                Locale locale = userData.getLocale();
                if (locale == null) {
                    locale = configurationHelperBean.getConfiguration().getSystemDefaultLocale();
                }
                
                TextMessage textMessage = null;
                // Process the email template
                try {
                    textMessage = 
                        getTextMessageFromTemplate(templateName, templateContext, null, attachments,
                                locale, userData.getUsername(), timeZone);
                } catch (NoSuchObjectException e) {
                    // Stops the whole batch with an unchecked exception, because the same missing
                    // template would fail for every later recipient as well.
                    smLogger.error("Could not find messaging template: " + templateName);
                    throw new SfSystemException(e);
                }
                
                if (messageProperties != null) {
                    Set s = messageProperties.entrySet();
                    Iterator iterator = s.iterator();
                    while (iterator.hasNext()) {
                        Map.Entry me = (Map.Entry) iterator.next();
                        textMessage.setProperty((String) me.getKey(), (String) me.getValue());
                    }
                }
                
                sendUserEmail(userData, textMessage, source);
            } catch (MessagingException e) {
                // Only the username is logged; the exception itself is not passed to the logger.
                smLogger.error("Unable to send message to: " + userRow.getUsername());
            }
        }
    }

    // Sends to one raw address that is not tied to any user account. No username or time zone is
    // given, so dates use locale-only formatting. The locale must be non-null, because rendering
    // reads its language.
    @Override
    public void sendTemplatedSystemEmail(String fullName, String email, String templateName, Map templateContext,
                                         MimeAttachment[] attachments, Locale locale, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        // Chosen before rendering, so the sender is the administrator or the current user,
        // following the same rule as the list-based sends.
        MessageSource source = getEmailSource();
        TextMessage textMessage = null;
        try {
            textMessage = getTextMessageFromTemplate(templateName, templateContext,
                    null, attachments, locale, null, null);
        } catch (NoSuchObjectException e) {
            smLogger.error("Could not find messaging template: " + templateName);
            throw new SfSystemException(e);
        }
        try {
            sendEmail(fullName, email, textMessage, source);
        } catch (MessagingException e) {
            smLogger.error("Unable to send message to: [" + fullName + " " + email + "]");
        }
    }

    // Uses the administrator address when the monitoring setting asks for it. Otherwise it uses
    // the current user's address, and any failure there, including one caused by having no
    // session, falls back to the administrator.
    private MessageSource getEmailSource() {
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();

        MessageSource source;
        boolean monitoringEmailFromAdministrator =
                sfConfig.getMonitoringEmailFromAdministrator();
        if (monitoringEmailFromAdministrator) {
            source = getAdminEmailSource();
        }
        else {
            try {
                source = getCurrentUserEmailSource();
            }
            catch (Throwable t) {
                // If any session level information can not be retrieved,
                //  just use the administrator as the email source
                source = getAdminEmailSource();
            }
        }
        return source;
    }

    private MessageSource getCurrentUserEmailSource() {
        // Use the email address of the current user
        UserDO user = authenticationService.getCurrentUser();
        String username = user.getUsername();

        MessageSource source;
        // Built-in accounts have no personal address to send from, so they are mapped to the
        // system address.
        if ("nobody".equals(username) ||
                "system".equals(username) ||
                "guest".equals(username) ||
                "scmviewer".equals(username) ||
                "scmadmin".equals(username)) {
            // If the user is system, return the administrator email source
            source = getAdminEmailSource();
        }
        else {
            source = new EmailSource(user.getFullName(), user.getEmail());
        }
        return source;
    }

    private MessageSource getAdminEmailSource() {
        return getSystemEmailSource();
    }

    // Reads the configured system sender name and address every time it is called, so
    // configuration changes take effect without a restart.
    private MessageSource getSystemEmailSource() {
        // Use the system email source
        ConfigurationDO sfConfig = SfConfiguration.getConfiguration();
        return new EmailSource(
                sfConfig.getSystemEmailName(),
                sfConfig.getSystemEmail());
    }

    public void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
                                         MimeAttachment[] attachments, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        Map messageProperties = null;
        sendTemplatedSystemEmail(recipients, templateName, templateContext, attachments, messageProperties);
    }
    
    public void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, Map messageProperties, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        MessageSource source = null;
        sendTemplatedSystemEmail(recipients, templateName, templateContext, attachments, messageProperties,
          source);
    }
    
    // Same per-recipient loop as the UserList variant, but the DOs are used as given: there is no
    // reload, and no default-locale fallback. Each recipient must have a non-null locale, or
    // rendering fails on it. A missing template stops the loop; a MessagingException for one
    // recipient is logged and skipped.
    public void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
                                         MimeAttachment[] attachments, Map messageProperties, MessageSource source, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        
        if (source == null) {
            source = getEmailSource();
        }
        TimeZoneHandler timeZoneHandler = new TimeZoneHandler();
        // email may be null if invalid userId or user has no email.
        for (int i = 0; i < recipients.length; i++) {
            UserDO userData = recipients[i];
            String timeZone;
            
            // converting timezone into string 
            timeZone =  timeZoneHandler.convertToString(userData.getTimeZone());
            try {
                TextMessage textMessage = null;
                // Process the email template
                try {
                    textMessage = 
                        getTextMessageFromTemplate(templateName, templateContext, null, attachments,
                                userData.getLocale(), userData.getUsername(), timeZone);
                } catch (NoSuchObjectException e) {
                    smLogger.error("Could not find messaging template: " + templateName);
                    throw new SfSystemException(e);
                }
        
                if (messageProperties != null) {
                    Set s = messageProperties.entrySet();
            
                    Iterator iterator = s.iterator();
            
                    while (iterator.hasNext()) {
                        Map.Entry me = (Map.Entry) iterator.next();
                        textMessage.setProperty((String) me.getKey(), (String) me.getValue());
                    }
                }
                
                sendUserEmail(userData, textMessage, source);
            } catch (MessagingException e) {
                smLogger.error("Unable to send message to: " + userData.getUsername());
            }
        }
    }

    /**
     * Send all the digest messages that are stored in DigestEntryDO
     */
    @Override
    public void sendAllDigestMessages(UserSessionKey... sessionKey) {
        MessageDigestTransport transport;
        try {
            // The registry must bind this name to a MessageDigestTransport implementation; another
            // class under that name fails here with ClassCastException.
            transport = (MessageDigestTransport) getMessageTransport("MessageDigestTransport");
        } catch (InvalidMessageTransportException e) {
            //this should not happen in normal batches
            smLogger.error("sendAllDigestMessages: invalid message transport!");
            throw new SfSystemException(e);
        }
        // Selects the distinct (userId, projectKey) pairs among the digest entries, so each user
        // gets one digest per project however many entries are waiting for it.
        Query digestListQuery = new Query();
        DigestEntryFields fields = new DigestEntryFields();
        FieldElement userId = digestListQuery.addMember(fields.digestUserId(), "userId");
        FieldElement projectId = digestListQuery.addMember(fields.projectId(), "projectKey");
        digestListQuery.setDistinct(true);
        digestListQuery.addSelect(userId);
        digestListQuery.addSelect(projectId);

        DataList list = digestListQuery.execute();
        DataListIterator iterator = list.getListIterator();

        if (smLogger.isDebugEnabled()) {
            smLogger.debug("sendAllDigestMessages: " + list.getRowCount() + " digests to process.");
        }

        while (iterator.next()) {
            try {
                // The column aliases "userId" and "projectKey" are the names given to addMember
                // above; they have to match for these reads to work.
                UserKey userKey = new UserKey(iterator.getString("userId"));
                ProjectKey projectKey = new ProjectKey(iterator.getString("projectKey"));

                UserDO userData = userService.getUserDataByUserKey(userKey, false, false, new UserSessionKey[]{});
                EmailDestination emailDestination = new EmailDestination(userData.getFullName(), userData.getEmail());
                if (smLogger.isDebugEnabled()) {
                    smLogger.debug("sendAllDigestMessages: sending digest msg to " +
                            userData.getUsername() + ", for project key " + projectKey.getGuid());
                }
                // The transport both sends the digest and purges the entries for this user and
                // project; a user who cannot be found stops the remaining pairs with an unchecked
                // exception.
                transport.sendMessageAndPurgeDigest(emailDestination, userData, projectKey);
            } catch (NoSuchObjectException e) {
                throw new SfSystemException (e);
            }
        }

    }

    // Uses the system address as the sender, so the transport's project-based source is never
    // created on this path.
    public void sendSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
                                MimeAttachment[] attachments, ProjectKey project, String applicationName,
                                UserSessionKey... sessionKey) throws TemplateDisabledException {

        sendTemplatedApplicationEmail(recipients, templateName, templateContext, attachments, project,
          applicationName, getSystemEmailSource());
    }

    // A null source makes the next overload ask the email transport for a project and application
    // source for the current user.
    public void sendTemplatedApplicationEmail(UserDO[] recipients, String templateName, Map templateContext,
                                              MimeAttachment[] attachments, ProjectKey project,
                                              String applicationName, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        
        MessageSource source = null;
        sendTemplatedApplicationEmail(recipients, templateName, templateContext, attachments, project,
          applicationName, source);
    }
    
    public void sendTemplatedApplicationEmail(UserDO[] recipients, String templateName, Map templateContext,
            MimeAttachment[] attachments, ProjectKey project,
            String applicationName, MessageSource source, UserSessionKey... sessionKey)
            throws TemplateDisabledException {

        // The current user is fetched even when a source is given, though it is only used to build
        // the source when none was passed.
        UserDO user = authenticationService.getCurrentUser();
        String modifyingUser = user.getUsername();

        if (source == null) {
            MessageTransport emailTransport;
            try {
                emailTransport = getMessageTransport("EmailTransport");
                // The transport builds the sender from the modifying user, the project and the
                // application name; an unregistered email transport turns into an unchecked
                // failure.
                source = emailTransport.createSource(modifyingUser, project, applicationName);
            } catch (InvalidMessageTransportException e) {
                throw new SfSystemException(e);
            }
        }

        TimeZoneHandler timeZoneHandler = new TimeZoneHandler();

        // iterate through the user to set properties and handle send to each user
        for (int i = 0; i < recipients.length; i++) {
            UserDO userData = recipients[i];
            String timeZone;

            // converting timezone into string
            timeZone = timeZoneHandler.convertToString(userData.getTimeZone());

            // send a message to this user
            try {
                // parse the template for each locale
                TextMessage textMessage = null;
                try {
                    // Unlike the system-email loops, no extra message properties are applied here;
                    // each recipient's own locale, which must be non-null, picks the template.
                    textMessage =
                            getTextMessageFromTemplate(templateName, templateContext, null, attachments,
                                    userData.getLocale(), userData.getUsername(), timeZone);
                } catch (NoSuchObjectException e) {
                    smLogger.error("Could not find messaging template: " + templateName);
                    throw new SfSystemException(e);
                }
                sendUserEmail(userData, textMessage, source);
            } catch (MessagingException e) {
                smLogger.error("Unable to send message to: " + userData.getUsername());
            }
        }
    }

    @Override
    public void sendTemplatedSystemEmail(UserDO recipient, String templateName, Map templateContext,
                                         UserSessionKey... sessionKey) throws TemplateDisabledException {
        // Call the other method with an array containing just 1 recipient
        sendTemplatedSystemEmail(new UserDO[]{recipient}, templateName, templateContext);
    }

    @Override
    public void sendTemplatedSystemEmail(UserDO[] recipients, String templateName, Map templateContext,
                                         UserSessionKey... sessionKey) throws TemplateDisabledException {
        // An empty attachment array is passed, while sendSystemEmail below passes null; both reach
        // getTextMessageFromTemplate unchanged.
        sendTemplatedSystemEmail(recipients, templateName, templateContext, new MimeAttachment[0]);
    }

    public void sendSystemEmail(UserDO[] recipients, String templateName, Map templateContext, UserSessionKey... sessionKey)
            throws TemplateDisabledException {
        // Passes the system address explicitly, which bypasses the administrator or current-user
        // choice.
        sendTemplatedSystemEmail(recipients, templateName, templateContext, null, null, getSystemEmailSource());
    }

    /**
     * Is the given email address blacklisted?
     */
    public boolean isEmailAddressBlacklisted(String emailAddress,
                                             UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException {
        // create a destination
        EmailDestination d = new EmailDestination("", emailAddress);

        // try to retrieve the transport
        MessageTransport transport;
        try {
            // The destination's transport method picks the transport, and that transport decides
            // whether the address is blacklisted.
            transport = getMessageTransport(d.getTransportMethod());
        }
        catch (InvalidMessageTransportException e) {
            // if the transport doesn't exist, then throw an exception
            // this should never happen, but handle just in case
            throw new InvalidMessageDestinationException("Transport name is invalid.", d.getTransportMethod());
        }

        // return result of the destination blacklist check on the underlying transport
        return transport.isDestinationBlacklisted(d);
    }

    /**
     * Delegate to the blacklistDestination on the underlying transport.
     */
    @Override
    public void blacklistEmailAddress(String emailAddress, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException {
        // create a destination
        EmailDestination d = new EmailDestination("", emailAddress);
        // try to retrieve the transport
        MessageTransport transport;
        // Same transport lookup as isEmailAddressBlacklisted, which is also called below and looks
        // the transport up again.
        try {
            transport = getMessageTransport(d.getTransportMethod());
        }
        catch (InvalidMessageTransportException e) {
            // if the transport doesn't exist, then throw the exception
            // this should never happen, but just in case
            throw new InvalidMessageDestinationException("Transport name is invalid.", d.getTransportMethod());
        }
        // if the destination is NOT currently blacklisted
        if (!isEmailAddressBlacklisted(emailAddress)) {
            // blacklist the destination
            transport.blacklistDestination(d);
            // notify the site administrators about the newly blacklisted address
            ProjectKey rootProjectKey = coreService.getProjectKey(ProjectPath.ROOT_PROJECT_PATH, new UserSessionKey[]{});

            // Site administrators of the root project are listed to be told about the new
            // blacklist entry. Because this branch runs only when the address was not yet
            // blacklisted, repeating the call sends no second notice.
            UserList recipients;
            try {
                recipients = accessControlService.listUsersWithPermissionOnObject(rootProjectKey,
              UserType.CATEGORY_ADMIN.ADMIN, false,
                        configurationHelperBean.getConfiguration().getNotifySiteAdminsForSiteActivities(),
                        false, false, true, false, new
                        UserSessionKey[]{});
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

            // If accounts use the blacklisted address, the notice lists them; otherwise a separate
            // template reports an unknown address.
            UserList blacklistedUserList = userService.listUsersByEmail(emailAddress);
            if (blacklistedUserList.size() > 0) {
                sendBlackListedEmail(emailAddress, blacklistedUserList, recipients);
            }
            else {
                sendUnknownRejectedEmail(emailAddress, recipients);
            }
        }
    }

    /**
     * Unblacklist destination (delegate to underlying transport).
     */
    public void unblacklistEmailAddress(String emailAddress, UserSessionKey... sessionKey)
            throws InvalidMessageDestinationException {
        // create a destination
        EmailDestination d = new EmailDestination("", emailAddress);
        // try to retrieve the transport
        MessageTransport transport;
        try {
            // Unlike blacklisting, there is no prior check and no administrator notice; the
            // transport decides what happens to an address that was never listed.
            transport = getMessageTransport(d.getTransportMethod());
        }
        catch (InvalidMessageTransportException e) {
            // if the transport doesn't exist, then throw the exception
            // this should never happen, but just in case
            throw new InvalidMessageDestinationException("Transport name is invalid.", d.getTransportMethod());
        }
        // unblacklist
        transport.unblacklistDestination(d);
    }

    /**
     * Stores a broadcaster message.
     */
    @Override
    public void storeBroadcastMessage(String name, String message, boolean canBeHidden, UserSessionKey... sessionKey) {
        // Passes the name, text and canBeHidden flag straight to the template store helper.
        msgTemplate.storeBroadcastMessage(name, message, canBeHidden);
    }

    /**
     * Clears a previously stored broadcast message.
     */
    @Override
    public void removeBroadcastMessage(String name, UserSessionKey... sessionKey) {
        // Removal by name is left to the template store helper.
        msgTemplate.removeBroadcastMessage(name);
    }

    /**
     * Gets the stored broadcaster message.
     */
    @Override
    public MessagingTemplateDO getBroadcastMessageTemplateDO(String name, UserSessionKey... sessionKey) {
        // Returns whatever the template store helper holds under this name.
        return msgTemplate.getBroadcastMessageTemplateDO(name);
    }

    /**
     * Returns whether the stored broadcaster message can be hidden by the user.
     */
    @Override
    public Boolean getBroadcastMessageCanBeHidden(String name) {
        // The helper's Boolean is returned as is, without unboxing.
        return msgTemplate.getBroadcastMessageCanBeHidden(name);
    }

    public MessagingTemplateDO createMessagingTemplate(String name, String locale, String description,
                                                       String titleTemplate, String bodyTemplate, boolean canBeHidden,
                                                       UserSessionKey... sessionKey)
            throws ObjectAlreadyExistsException {
        // The store throws ObjectAlreadyExistsException for an existing template; start relies on
        // that to switch to updating the row.
        return msgTemplate.createMessagingTemplate(name, locale, description, titleTemplate, bodyTemplate, canBeHidden);
    }

    public void setMessagingTemplateData(MessagingTemplateDO templateDO, UserSessionKey... sessionKey)
            throws VersionMismatchException, NoSuchObjectException {
        // Optimistic version checking happens in the helper, which reports a stale DO with
        // VersionMismatchException.
        msgTemplate.setMessagingTemplateData(templateDO);
    }

    public void deleteMessagingTemplate(MessagingTemplateKey templateKey, UserSessionKey... sessionKey) {
        try {
            // A missing key is logged with its GUID and not rethrown, so deleting twice is
            // harmless to callers.
            msgTemplate.deleteMessagingTemplate(templateKey);
        }
        catch (NoSuchObjectException e) {
            smLogger.error("Could not delete Template with key " + templateKey.getGuid());
        }
    }

    @Override
    public MessagingTemplateDO getMessagingTemplateData(MessagingTemplateKey templateKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException {
        // Loads first and checks afterwards, since the key lookup is the only way to learn the
        // name the disabled check needs.
        MessagingTemplateDO templateDO = msgTemplate.getMessagingTemplateData(templateKey);
        if (configurationHelperBean.isTemplateDisabled(templateDO.getName())) {
            // If this template is suppressed, then do nothing
            smLogger.info("Template '" + templateDO.getName() + "' suppressed.");
            throw new TemplateDisabledException(templateDO.getName());
        }
        return templateDO;
    }

    public MessagingTemplateDO getMessagingTemplateData(String templateName, Locale locale,
                                                        UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException {
        // Checks before loading, so a disabled name never reaches the store and is reported even
        // when no row exists.
        if (configurationHelperBean.isTemplateDisabled(templateName)) {
            // If this template is suppressed, then do nothing
            smLogger.info("Template '" + templateName + "' suppressed.");
            throw new TemplateDisabledException(templateName);
        }
        return msgTemplate.getMessagingTemplateData(templateName, locale);
    }

    @Override
    @ExcludeClassInterceptors
    public MessagingTemplateDO getMessagingTemplateData(String templateName, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException {

        // Always English, whatever the session's locale. The class interceptors are excluded for
        // this method, so the overload it calls is an ordinary internal call.
        Locale locale = new Locale("en");

        return getMessagingTemplateData(templateName, locale);
    }

    // Renders the named template's title and body with Velocity and returns a plain TextMessage,
    // or a multipart text/HTML message for the cases isHTMLSupportedEmail picks. It then adds
    // project, folder and item headers from the context. The caller's context map is changed:
    // helper objects, the configuration and the server URL are put into it. Rendering failures and
    // a false evaluate result become SfSystemException.
    @Override
    public TextMessage getTextMessageFromTemplate(String templateName,  Map context,
                                                  Map metaData, MimeAttachment[] attachments, Locale locale,
                                                  String username, String timeZone, UserSessionKey... sessionKey)
            throws NoSuchObjectException, TemplateDisabledException {
        String templateNameDB; // For getting the templateDO from Database without appending the local name.
        ConfigurationDO config = configurationHelperBean.getConfiguration();

        // The database keys templates by bare name plus a separate locale, while TemplateList keys
        // carry a locale suffix, so the bare name is kept for the database fallback and the HTML
        // check.
        templateNameDB = templateName;

        // Setup string tool localised sourceforge name
        String sfName = Localizer.getLocalizedCommonString("sourceforge.name", locale);

        // If the locale is not English append the locale to the template. For eg - item_create_notification_es.vm
        if (!locale.getLanguage().equals("en")) {
            // For example "item_create_notification" with locale es becomes
            // "item_create_notification_es", and pt_BR gives "..._pt_BR"; every English locale,
            // such as en_GB, keeps the bare name.
            templateName = templateName + "_" + locale;
        }

        if (config.getIsHostedMode()) {
            // Hosted mode swaps in a different localized site name, which replaces the one looked
            // up above.
            sfName = Localizer.getLocalizedCommonString("sourceforge.hosted.name", locale);
        }

        context.put("STRING", new StringTool(locale));
        context.put(SOURCEFORGE_NAME, sfName);
        context.put("configuration", config);

        // A VelocityContext built on a Map uses that map as its storage, so the translator and
        // ctfUrl entries put into context below are still visible to the templates.
        VelocityContext velocityContext = new VelocityContext(context);

        // Setup date and time formatting for the locale using TeamForge server
        // time zone specs
        Translator translator = new Translator();
        translator.setLocale(locale);
        // Only a named user gets the per-user date pattern and the time zone; a null or empty
        // username leaves locale-only formatting, and an unknown name becomes an unchecked
        // failure.
        if (!StringUtil.isEmpty(username)) {
            try {
                translator.getDatePattern(username); //sets user locale
            } catch (InvalidUsernameException e1) {
                throw new SfSystemException(e1);
            }
            translator.setTimeZone(timeZone);
        }
        context.put("translator", translator);

        // set the CTF address
        SfGlobalOptions globalConfig = SfGlobalOptionsManager.getOptions();
        String soapServerUrl = globalConfig.getOption("sfmain.soap.api_server.url");

        // The port number is implied by the HTTP status
        if (!globalConfig.getOption("sfmain.soap.api_server.port").equals((Boolean.valueOf(globalConfig.getOption("ssl.status")).booleanValue() ? "443" : "80"))) {
            // The port is added only when it differs from the default for the scheme. With
            // ssl.status "true" and port "8443" the URL becomes "<url>:8443"; with port "443"
            // nothing is added. Any ssl.status other than "true" (ignoring case) is treated as
            // plain HTTP, whose default is "80".
            soapServerUrl += ":" + globalConfig.getOption("sfmain.soap.api_server.port");
        }
        // Templates link to the application under the /ctf path of the server URL built above.
        context.put("ctfUrl", soapServerUrl + "/ctf");
        String titleTemplate = null;
        String bodyTemplate = null;

        // Use the templates from TemplateList if they exist; otherwise we will go the database
        titleTemplate = TemplateList.getSubjectTemplate(templateName);
        bodyTemplate = TemplateList.getBodyTemplate(templateName);

        MessagingTemplateDO templateDO = null;
        if (null == titleTemplate || titleTemplate.equals("")
          || null == bodyTemplate || bodyTemplate.equals("")) {
            // could not load the templates from TemplateList or they were empty
            //  load from the database
            smLogger.debug("Template not found retrieving from DB");
            // The database is read with the bare name and the Locale. This fallback is the only
            // place where TemplateDisabledException can arise for the plain template, since
            // TemplateList does no disabled check.
            templateDO = getMessagingTemplateData(templateNameDB, locale);
            titleTemplate = templateDO.getTitleTemplate();
            bodyTemplate = templateDO.getBodyTemplate();
        }

        // Process the title and body templates
        Writer messageTitleWriter = new StringWriter();
        Writer messageBodyWriter = new StringWriter();
        boolean isGenerated;
        try {
            // The title is rendered first; the && below skips the body once the title has failed,
            // and either false result leads to an SfSystemException with no message.
            isGenerated = (Velocity.evaluate(velocityContext, messageTitleWriter, "SF Monitoring Title",
                    titleTemplate) ? true : false);
            isGenerated = isGenerated
              && (Velocity.evaluate(velocityContext, messageBodyWriter, "SF Monitoring Body",
                    bodyTemplate) ? true : false);
        } catch (ParseErrorException e) {
            throw new SfSystemException(e);
        } catch (MethodInvocationException e) {
            throw new SfSystemException(e);
        } catch (ResourceNotFoundException e) {
            throw new SfSystemException(e);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }

        if (!isGenerated) {
            throw new SfSystemException();
        }

        // "updatedItem" takes precedence over "item" as the entity that decides the item headers
        // and the HTML choice.
        EntityDO objectEntity = (EntityDO) context.get("updatedItem");
        if (objectEntity == null) {
            objectEntity = (EntityDO) context.get("item");
        }

        TextMessage message;
        // The choice uses the bare template name, so every locale of the same template takes the
        // same path.
        if (isHTMLSupportedEmail(templateNameDB, objectEntity)) {
            message = getGenericMessageFromTemplate(templateNameDB, locale, messageTitleWriter,
                messageBodyWriter, velocityContext);
        }
        else {
            // Only this plain branch passes metaData and attachments; the multipart message is
            // built without them.
            message = new TextMessage(messageTitleWriter.toString(), messageBodyWriter.toString(),
                metaData, attachments);
        }

        EntityDO projectEntity = (EntityDO) context.get("project");
        // The project-id header is set only when the "project" entry is a ProjectDO; any other
        // type is ignored.
        if (projectEntity != null && projectEntity instanceof ProjectDO)
            message.setProperty("X-TeamForge-ProjectId", ((ProjectDO) projectEntity).getId().getGuid());

        // "originalFolder" is used when there is no "folder" entry, so messages about moved items
        // still get folder headers.
        EntityDO folderEntity = (EntityDO) context.get("folder");
        if (folderEntity == null)
            folderEntity = (EntityDO) context.get("originalFolder");

        if (folderEntity != null && folderEntity instanceof FolderDO) {
            FolderDO folder = (FolderDO) folderEntity;
            ObjectType type = folder.getType();
            message.setProperty("X-TeamForge-Application", type.getApplicationName());
            message.setProperty("X-TeamForge-FolderId", folder.getId().getGuid());
            // The type set here is overwritten by the item's type further down when an ObjectDO
            // item is present too.
            message.setProperty("X-TeamForge-Type", type.getObjectTypeName());
        }

        if (objectEntity != null && objectEntity instanceof ObjectDO) {
            ObjectDO object = (ObjectDO) objectEntity;
            message.setProperty("X-TeamForge-Type", object.getType().getObjectTypeName());
            message.setProperty("X-TeamForge-ItemId", object.getId().getGuid());

            if (objectEntity instanceof ArtifactDO) {
                ArtifactDO artifact = (ArtifactDO) objectEntity;
                message.setProperty("X-TeamForge-AssignedTo", artifact.getAssignedTo());
                // A null resource skips localization, so the artifact status goes out as stored,
                // only encoded if it has multibyte characters.
                message.setProperty("X-TeamForge-Status", generateHeaderValue(null, artifact.getStatus(), locale));
                
                // The planning-folder header is always set for artifacts, as an empty string when
                // there is no folder or it cannot be found.
                String planningFolderHeader = generatePlanningFolderHeader(artifact.getPlanningFolderId());
                message.setProperty("X-TeamForge-PlanningFolder", planningFolderHeader);
            }
            else if (objectEntity instanceof TaskDO) {
                TaskDO task = (TaskDO) objectEntity;
                message.setProperty("X-TeamForge-AssignedTo", task.getAssignedTo());
                // Looks up "Task.status.value." plus the raw status in the taskmgr resources;
                // without such a key the raw text is used.
                message.setProperty("X-TeamForge-Status", generateHeaderValue("taskmgr", "Task.status.value." + task.getStatus(), locale));
            }
            else if (objectEntity instanceof DocumentReviewDO) {
                DocumentReviewDO documentReview = (DocumentReviewDO) objectEntity;
                // Review statuses are localized from the docman resources under
                // "documentReview.status." plus the status, with the raw text as fallback.
                message.setProperty("X-TeamForge-Status", generateHeaderValue("docman", "documentReview.status." + documentReview.getStatus(), locale));
            }
            else if (objectEntity instanceof DocumentDO) {
                DocumentDO document = (DocumentDO) objectEntity;
                message.setProperty("X-TeamForge-Status", generateHeaderValue(null, document.getStatus(), locale));
            }
            else if (objectEntity instanceof PostDO) {
                PostDO post = (PostDO) objectEntity;
                // A post whose status equals "W" is marked as pending approval; other statuses add
                // no such header.
                if (post.getStatus().equals("W")) {
                    message.setProperty("X-TeamForge-Pending-Approval", Boolean.toString(true));
                }
                message.setProperty("X-TeamForge-Forum", generateHeaderValue(null, post.getForumTitle(), locale));
                message.setProperty("X-TeamForge-PostId", post.getId().getGuid());
            }
            else if (objectEntity instanceof CommitDO) {
                CommitDO commit = (CommitDO) objectEntity;
                // The commit-path header is set only when the files share a non-empty common path.
                String commonPath = scmService.calculateCommitCommonPath(commit.getFiles(), new UserSessionKey[]{});
                if (!StringUtil.isEmpty(commonPath)) {
                    message.setProperty("X-TeamForge-CommitPath", generateHeaderValue(null, commonPath, locale));
                }
            } 
        }
        return message;
    }

    
    // Sends the "password_warning" template with the warning day count. The "userFullName" context
    // entry holds the username, and no username is passed for rendering, so dates use locale-only
    // formatting. A disabled template is ignored silently, and the other send failures are logged.
    public void sendWarningMessage(UserDO userToBeMailed, int warnDays, UserSessionKey... sessionKey) {// create the transport
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        MessageTransport transport;
        try {
            transport = getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        HashMap<String, Object> context = new HashMap<String, Object>();
        try {
            // set the context
            context.put("userFullName", userToBeMailed.getUsername());
            context.put("warnDays", warnDays);

            // create the destination
            MessageDestination destination = transport.createUserDestination(userToBeMailed.getUsername());

            // create the source
            MessageSource messageSource = transport.createSystemSource();
            // A missing user locale falls back to the system default so rendering always has a
            // language to check.
            Locale locale = userToBeMailed.getLocale();
            if (locale == null ) {
                locale = configuration.getSystemDefaultLocale();
            }
            // create the text message
            TextMessage message = getTextMessageFromTemplate("password_warning", context, null,
              null, locale, null, null);

            sendMessage(message, messageSource, destination);
        } catch (TemplateDisabledException e) {
        } catch (InvalidMessageDestinationException e) {
            smLogger.warn("Destination Invalid", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);
        } catch (InvalidMessageSourceException e) {
            smLogger.warn("Invalid Message Source", e);
        } catch (CouldNotSendMessageException e) {
            smLogger.warn("Could Not Send Message", e);
        }
    }
    
    // Sends "user_locked" from the system source to the user's own destination. Unlike the warning
    // and expiry mails, a disabled template is logged here as a warning.
    @Override
    public void sendLockedMessage(UserDO userToBeMailed, UserSessionKey... sessionKey) {
        // create the transport
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        MessageTransport transport;
        try {
            transport = getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        HashMap<String, Object> context = new HashMap<String, Object>();
        try {
            // set the context
            context.put("userFullName", userToBeMailed.getUsername());
            // Reports one more than the configured lock setting; with the setting at 3 the
            // template receives 4.
            context.put("loginAttempt", configuration.getLoginAttemptLock() + 1);

            // create the destination
            MessageDestination destination = transport.createUserDestination(userToBeMailed.getUsername());

            // create the source
            MessageSource messageSource = transport.createSystemSource();
            Locale locale = userToBeMailed.getLocale();
            if (locale == null ) {
                locale = configuration.getSystemDefaultLocale();
            }

            // create the text message
            TextMessage message = getTextMessageFromTemplate("user_locked", context, null,
              null, locale, null, null);

            sendMessage(message, messageSource, destination);
        } catch (TemplateDisabledException e) {
            smLogger.warn("Templates Disabled", e);
        } catch (InvalidMessageDestinationException e) {
            smLogger.warn("Destination Invalid", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);
        } catch (InvalidMessageSourceException e) {
            smLogger.warn("Invalid Message Source", e);
        } catch (CouldNotSendMessageException e) {
            smLogger.warn("Could Not Send Message", e);
        }
    }
    
    
    // Sends "password_expiry" with the user's status text in the context; a disabled template is
    // ignored silently and other failures are logged.
    @Override
    public void sendExpiryMessage(UserDO userToBeMailed, UserSessionKey... sessionKey) {
        // create the transport
        ConfigurationDO configuration = configurationHelperBean.getConfiguration();
        MessageTransport transport;
        try {
            transport = getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        HashMap<String, Object> context = new HashMap<String, Object>();
        try {
            // set the context
            context.put("userFullName", userToBeMailed.getUsername());
            // The status goes in as its toString text, so the template compares against that text
            // form.
            context.put("userStatus", userToBeMailed.getStatus().toString());

            // create the destination
            MessageDestination destination = transport.createUserDestination(userToBeMailed.getUsername());

            // create the source
            MessageSource messageSource = transport.createSystemSource();
            Locale locale = userToBeMailed.getLocale();
            if (locale == null) {
                locale = configuration.getSystemDefaultLocale();
            }
            // create the text message
            TextMessage message = getTextMessageFromTemplate("password_expiry", context, null,
              null, locale, null, null);

        
            sendMessage(message, messageSource, destination);
        } catch (TemplateDisabledException e) {
        } catch (InvalidMessageDestinationException e) {
            smLogger.warn("Destination Invalid", e);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Template not found", e);
        } catch (InvalidMessageSourceException e) {
            smLogger.warn("Invalid Message Source", e);
        } catch (CouldNotSendMessageException e) {
            smLogger.warn("Could Not Send Message", e);
        }
    }
    
    // Sends one plain message, built once, to each distinct address in the list from the system
    // source, and logs how many addresses failed. The info-level block also loads the current user
    // just to log the sender. While messaging is suppressed every send returns null and is counted
    // as a success.
    public void sendEmailToUsers(String subject, String content, UserList recipients,
                                              UserSessionKey... sessionKey) {
        MessageDestination destination = null;
        MessageTransport transport;
        try {
            transport = getMessageTransport("EmailTransport");
        } catch (InvalidMessageTransportException e) {
            throw new SfSystemException(e);
        }
        if (smLogger.isInfoEnabled()) {
            smLogger.info("Sending email to  " + recipients.size() + " users.");
            UserDO actualSender = authenticationService.getCurrentUserData(false, new UserSessionKey[]{});
            smLogger.info("Message sent by: " + actualSender.getFullName() + " <" + actualSender.getEmail() + ">");
            smLogger.info("Message Subject: " + subject + " Body: \n" + content);
        }
        MessageSource messageSource = transport.createSystemSource();
        TextMessage message = new TextMessage(subject, content, null, null);
        int failCount = 0;
        Set uniqueEmailSet = new HashSet();

        // iterate through the userrow to get email attribute and check for duplicate email address
        Iterator iterator = recipients.iterator();
        while (iterator.hasNext()) {
            UserRow userRow = (UserRow) iterator.next();
            // HashSet.add returns false for an address already seen, so two accounts sharing an
            // address get one message and count at most one failure; a null address is also sent
            // to only once.
            if (uniqueEmailSet.add(userRow.getEmail())) { // to get the unique email.
                // create the destination
                destination = new EmailDestination(null, userRow.getEmail());
                try {
                    sendMessage(message, messageSource, destination);
                } catch (InvalidMessageDestinationException e) {
                    failCount++;
                    smLogger.warn("Destination Invalid for User " + userRow.getFullName() + " <" +
                      userRow.getEmail() + ">", e);
                } catch (InvalidMessageSourceException e) {
                    failCount++;
                    smLogger.warn("Invalid Message Source", e);
                } catch (CouldNotSendMessageException e) {
                    failCount++;
                    smLogger.warn("Could Not Send Message to User " + userRow.getFullName() + " <" +
                      userRow.getEmail() + ">", e);
                }
            }
        }
        if (smLogger.isInfoEnabled()) {
            if (failCount == 0) {
                smLogger.info("Message sent successfully to all users.");
            } else {
                smLogger.info("Failed to send the message to " + failCount + " users.");
            }
        }
    }

    // Loads the user and the activation code and sends "user_welcome" through the single-recipient
    // system send, so the sender comes from getEmailSource. A disabled template is silently
    // ignored, while errors from the two lookups reach the caller.
    public void sendWelcomeEmail(String username, UserSessionKey... sessionKey)
      throws InvalidUsernameException, MessagingException {

        // get the user's user data
        UserDO user = userService.getUserData(username, new UserSessionKey[]{});

        // get the user's activation data
        String activationCode = userService.getActivationCode(username, new UserSessionKey[]{});

        // set the context
        Map context = new HashMap();
        context.put("user", user);
        context.put("activationCode", activationCode);
        // send the message

        try {
            sendTemplatedSystemEmail(user, "user_welcome", context);
        }
        catch (TemplateDisabledException e) {
            // If the template is disabled then do nothing
        }
    }
    
    public Collection getBlacklistedCache(String transport) {
        // The transport name selects which cached blacklist the helper returns.
        return destBlacklistHelper.getBlacklistedCache(transport);
    }

    public void addAddressToBlacklist(MessageDestination d) {
        // Writes straight through the helper, with no transport check and no administrator notice,
        // unlike blacklistEmailAddress.
        destBlacklistHelper.addAddressToBlacklist(d);
    }

    public void deleteAddressFromBlacklist(MessageDestination d) throws InvalidMessageDestinationException {
        destBlacklistHelper.deleteAddressFromBlacklist(d);
    }

    /**
     * Add message to the digest entry
     *
     * @param userKey - key to the user that will receive the delayed message
     * @param s       - source of the message
     * @param project - key to the project
     * @param m       - message to be posted
     */
    @Override
    public void addToDigest(UserKey userKey, MessageSource s, ProjectKey project, String application, Message m) {
        // Stores the message for a later digest, without sending; sendAllDigestMessages later
        // picks up every (user, project) pair stored this way.
        digestHelper.addToDigest(userKey, s, project, application, m);
    }

    /**
     * Get the messages for the digest entries
     *
     * @param userKey - key to the user the digest should be sent to
     * @param project - key to the project
     * @return array of digest entries
     */
    @Override
    public DigestEntryWrapper[] getMessagesFromDigest(UserKey userKey, ProjectKey project) {
        return digestHelper.getMessagesFromDigest(userKey, project);
    }

    /**
     * Clear the digest entries
     */
    @Override
    public void clearDigestEntries(DigestEntryWrapper [] digestObjects) {
        digestHelper.clearDigestEntries(digestObjects);
    }
    
    // Builds the planning folder's full display path from its ancestors, joined with "/", and
    // encodes it if needed. A null key or a folder that cannot be found gives an empty string, so
    // the header is still set.
    private String generatePlanningFolderHeader(PlanningFolderKey planningFolderKey) {
        if (planningFolderKey != null) {
            try {
                FolderPath planningFolderPath = coreService.getFolderPath(planningFolderKey, new UserSessionKey[] {});
                PathList paths = coreService.listAncestors(planningFolderPath, new UserSessionKey[] {});
                String planningFolderValue = RequestUtil.getFolderFullDisplayPath(paths, "/");
                return encodeMultibyeHeaderValueIfNecessary(planningFolderValue);
            } catch (NoSuchObjectException e) {
                return "";
            }
        }
        return "";
    }
    
    // Localizes the value only when a resource bundle is named and holds the key; otherwise the
    // value is kept, and the result is header-encoded if needed.
    private String generateHeaderValue(String resource, String statusValue, Locale locale) {
        if (resource != null
          && Localizer.hasLocalizedApplicationString(statusValue, resource, locale)) {
            statusValue = Localizer.getLocalizedApplicationString(statusValue, resource, locale);
        }
        return encodeMultibyeHeaderValueIfNecessary(statusValue);
    }
    
    // Values with multibyte characters become an RFC 2047 encoded word in "B" (base64) form, using
    // the configured charset. Other values pass through unchanged, and an unsupported charset
    // becomes an unchecked failure.
    private String encodeMultibyeHeaderValueIfNecessary(String value) {
        if (StringUtil.hasMultibyteCharacter(value)) {
            try {
                String multibyteContentType = MessagingPreferenceUtil.getMultibyteEncodingString();
                return MimeUtility.encodeWord(
                  StringUtil.changeUnicode(value), multibyteContentType, "B");
            } catch (UnsupportedEncodingException e) {
                throw new SfSystemException(e);
            }
        }
        return value;
    }
    
    // The notice goes through the UserList system send, so it comes from the system address, and
    // the context carries both the address and the matching accounts.
    private void sendBlackListedEmail(String emailAddress, UserList blacklistedUserList, UserList userAdmins) {
        Map context = new HashMap();
        context.put("blacklistedEmail", emailAddress);
        context.put("userList", blacklistedUserList);
        try {
            sendSystemEmail(userAdmins, "blacklist_notification_email", context);
        }
        catch (TemplateDisabledException e) {
            smLogger.warn("Blacklisting email address " +
                    emailAddress + " while notifications are " +
                    "disabled.");
        }
    }

    // Used when no account has the address, so the context holds only the address.
    private void sendUnknownRejectedEmail(String emailAddress, UserList userAdmins) {
        Map context = new HashMap();
        context.put("blacklistedEmail", emailAddress);
        try {
            sendSystemEmail(userAdmins, "unknown_rejected_notification_email", context);
        }
        catch (TemplateDisabledException e) {
            smLogger.warn("Sending unknown rejected email address " +
                    emailAddress + " while notifications are " +
                    "disabled.");
        }
    }

    // Renders the "<name>_html" template with the same Velocity context and builds a
    // multipart/alternative message. Its root has a text/plain child holding the plain body
    // rendered by the caller and a text/html child holding the HTML body. For example
    // "artifact_monitoring_template" with locale de is looked up in TemplateList as
    // "artifact_monitoring_template_html_de", falling back to the database under
    // "artifact_monitoring_template_html".
    private GenericMessage getGenericMessageFromTemplate(String templateName, Locale locale, Writer messageTitleWriter, 
        Writer messageBodyWriter, VelocityContext velocityContext) throws NoSuchObjectException, TemplateDisabledException {
        String htmlTemplateName = templateName + "_html";
        String htmlTemplateNameDB = htmlTemplateName;
        
        if (!locale.getLanguage().equals("en")) {
            htmlTemplateName = htmlTemplateName + "_" + locale;
        }

        String htmlTitleTemplate = TemplateList.getSubjectTemplate(htmlTemplateName);
        String htmlBodyTemplate = TemplateList.getBodyTemplate(htmlTemplateName);

        MessagingTemplateDO htmlTemplateDO = null;
        // As in the plain path, an empty title or body in TemplateList sends the lookup to the
        // database, where a disabled or missing HTML template throws.
        if (StringUtil.isEmpty(htmlTitleTemplate) || StringUtil.isEmpty(htmlBodyTemplate)) {
            smLogger.debug("HTML Template not found; retrieving from DB");
            htmlTemplateDO = getMessagingTemplateData(htmlTemplateNameDB, locale);
            htmlTitleTemplate = htmlTemplateDO.getTitleTemplate();
            htmlBodyTemplate = htmlTemplateDO.getBodyTemplate();
        }

        // Process the HTML title and body templates
        Writer htmlMessageTitleWriter = new StringWriter();
        Writer htmlMessageBodyWriter = new StringWriter();
        boolean isHTMLGenerated;
        try {
            // The HTML title is rendered, and must succeed, but it is not used; the subject comes
            // from the plain title writer.
            isHTMLGenerated = (Velocity.evaluate(velocityContext, htmlMessageTitleWriter, "SF Monitoring Title",
                    htmlTitleTemplate) ? true : false);
            isHTMLGenerated = isHTMLGenerated
              && (Velocity.evaluate(velocityContext, htmlMessageBodyWriter, "SF Monitoring Body",
                    htmlBodyTemplate) ? true : false);
        } catch (ParseErrorException e) {
            throw new SfSystemException(e);
        } catch (MethodInvocationException e) {
            throw new SfSystemException(e);
        } catch (ResourceNotFoundException e) {
            throw new SfSystemException(e);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }

        if (!isHTMLGenerated) {
            throw new SfSystemException();
        }

        // Setting HTML ready generic message types
        List<EmailBodyPart> mixedBodyParts = new ArrayList<EmailBodyPart>();
        List<Header> headers = new ArrayList<Header>();
        headers.add(new Header("Content-Type", "multipart/alternative"));
        EmailBodyPart root = EmailBodyPart.getRoot(headers, "");
        mixedBodyParts.add(root);
        headers = new ArrayList<Header>();
        
        // Add the text version
        headers.add(new Header("Content-Type", "text/plain"));
        // The plain alternative is added first; mail readers showing multipart/alternative usually
        // prefer the last part they can display, here the HTML.
        mixedBodyParts.add(root.getChild(headers, messageBodyWriter.toString()));
        headers = new ArrayList<Header>();
        
        // Add the html version
        headers.add(new Header("Content-Type", "text/html"));
        // Only the HTML part gets the configured transfer encoding and an inline disposition.
        headers.add(new Header("Content-Transfer-Encoding", 
          MessagingPreferenceUtil.getContentTransferEncodingMultibyte()));
        headers.add(new Header("Content-Disposition", 
          "inline"));
        mixedBodyParts.add(root.getChild(headers, htmlMessageBodyWriter.toString()));
        
        // Line breaks are removed from the plain title before it becomes the subject, since a
        // subject must be a single header line.
        GenericMessage message = new GenericMessage(StringUtil.replaceCRLF(messageTitleWriter.toString(), ""),
                messageBodyWriter.toString(), mixedBodyParts);
        message.setProperty("Content-Type", "multipart/alternative");
        return message;        
    }
    
    /**
     * Whether the template is sent as a multipart text/HTML message.
     */
    private boolean isHTMLSupportedEmail(String templateName, EntityDO item) {
      // HTML is used for item-create notifications only when the item is an artifact, and always
      // for the artifact monitoring template, whatever the item.
      return ("item_create_notification".equals(templateName) && item != null && item instanceof ArtifactDO)
        ||   "artifact_monitoring_template".equals(templateName);
    }
}
