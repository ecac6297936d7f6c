package com.galroto.ctf.event.processor;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlHelper;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.util.ThreadUtil;
import com.galroto.ctf.event.EventClassLoader;
import com.galroto.ctf.event.EventProcessorContext;
import com.galroto.ctf.event2.custom.EventMailTask;
import com.galroto.ctf.user.service.RestrictedUserService;
import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.events.EventContext;
import com.jalvinex.sf.events.EventFeedback;
import com.jalvinex.sf.events.EventHandler;
import com.jalvinex.sf.events.EventHandlerContext;
import com.jalvinex.sf.server.apps.sfmain.event.ApiHelper;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidApiLevelException;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidEventLibraryException;
import com.jalvinex.sf.server.apps.sfmain.event.UnsupportedEventObjectTypeException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.messaging.EmailDestination;
import com.jalvinex.sf.server.services.messaging.EmailSource;
import com.jalvinex.sf.server.services.messaging.TextMessage;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.w3c.dom.Element;

/**
 * A custom event processor representing a processor jar file. A regular
 * processor that handles an event for a particular object category and
 * optionally a given operation and api level. An object category is a
 * combination of a list of supported events and a given version of an api. Each
 * processor jar may contain a set of processors.
 *
 */
public class RegisteredEventProcessor {

    /** Logger * */
    private static final Logger smLogger = Logger.getLogger(RegisteredEventProcessor.class);

    /*
     * SOAP DO classes for each supported API level.
     */
    private static final Map SOAP_CLASSES = new HashMap();

    static {
        // prepare the actual SOAP classes for the api levels we support...
        try {
            // Both supported api levels map to the same SOAP class. Adding a level here is what
            // makes it valid in event.xml. A missing class fails class initialisation, and then no
            // processor can be created at all.
            SOAP_CLASSES.put("6.1", Class
                    .forName("com.galroto.ce.soap60.webservices.cemain.ObjectSoapDO"));
            SOAP_CLASSES.put("6.2", Class
                    .forName("com.galroto.ce.soap60.webservices.cemain.ObjectSoapDO"));
        }
        catch (ClassNotFoundException e) {
            throw new SfSystemException(e);
        }
    }

    /** Descriptive information about this event listener * */
    private String mDescription;

    private boolean enabled;

    private String name;

    /** Custom event listener meta descriptor path * */
    private static final String CONFIGURATION_DESCRIPTOR = "/META-INF/event.xml";

    /** Event listener XML tags **/
    private static final String EVENT = "event";

    private static final String ATTR_MODE = "mode";

    private static final String ATTR_API_LEVEL = "api";

    private static final String OPERATION = "operation";

    private static final String TYPE = "type";

    private static final String USER = "user";

    private static final String HANDLER = "handler";

    /** Class loader that will be used to process this event * */
    private EventClassLoader mEventClassLoader;

    /** A list of synchronous processors for the given event * */
    private List mSynchronousHandlers = new LinkedList();

    /** A list of asynchronous processors for the given event * */
    private List mAsynchronousHandlers = new LinkedList();

    /**
     * Event listener element called description
     *
     * <p>
     * <code>
     *  &lt;description&gt;
     *      &lt;!-- free form text description --&gt;
     * 	&lt;/description&gt;
     * </code>
     */
    private static final String DESCRIPTION = "description";


    /**
     * Create a new custom event listener
     *
     * @param eventClassLoader the classloader to process this event
     *
     * @throws InvalidEventLibraryException if the event meta information cannot
     * be parsed
     */
    public RegisteredEventProcessor(EventClassLoader eventClassLoader)
            throws InvalidEventLibraryException {
        try {
            mEventClassLoader = eventClassLoader;
            loadConfiguration();

        } catch (InvalidEventLibraryException e) {
            // Already the expected type, so it is passed on unwrapped. Any other failure is
            // wrapped below.
            throw e;
        } catch (Exception e) {
            throw new InvalidEventLibraryException(
                    "Unable to process custom event handler", e);
        }
    }

    /**
     * Load the event meta data.
     *
     * @throws InvalidEventLibraryException some error occured parsing the meta information
     */
    private void loadConfiguration() throws InvalidEventLibraryException, IOException {
        // load meta information
        InputStream handlerDescriptor = mEventClassLoader
                .getResourceAsStream(CONFIGURATION_DESCRIPTOR);

        String description = null;

        // parse the listener information
        // get all of the defined processors
        try {

          // Without META-INF/event.xml the processor registers no handlers and only gets the
          // fallback description.
          if (null != handlerDescriptor) {
            // parse the meta data
            Element handlerEl = XmlHelper.parseXml(handlerDescriptor)
                .getDocumentElement();

            description = XmlHelper.getChildElementText(handlerEl, DESCRIPTION);

            // parse each of the event listeners
            Element eventEl = XmlHelper.getFirstChildOfType(handlerEl, EVENT);

            while (eventEl != null) {

              // supported api level
              String apiLevel = eventEl.getAttribute(ATTR_API_LEVEL);

              // supported object type - e.g. "Artifact"
              String objectType = XmlHelper.getChildElementText(eventEl, TYPE);

              // supported operation - e.g. "Create"
              String operation = XmlHelper.getChildElementText(eventEl, OPERATION);

              // get the registered class name for handling this type of event
              String handlerClassname = XmlHelper.getChildElementText(eventEl, HANDLER);

              // Class names are trimmed because the element text may include surrounding
              // whitespace or line breaks.
              String test = handlerClassname.trim();

              Class handlerClass = mEventClassLoader.loadClass(test);

              // Throws for an unsupported api level, which aborts loading the whole library.
              EventConfiguration eventConfig = new EventConfiguration(
                  apiLevel, objectType, operation, handlerClass);

              // determine the user to run the event as
              String runUser = XmlHelper.getChildElementText(eventEl, USER);

              eventConfig.setRunAsUsername(runUser);

              // store the configuration for processing WRT the event
              String listenMode = eventEl.getAttribute(ATTR_MODE);

              // "pre" is accepted as a synonym for "synchronous", and "post" for "asynchronous". A
              // missing mode attribute reads as an empty string and rejects the whole library.
              if ("synchronous".equals(listenMode) || "pre".equals(listenMode)) {
                  mSynchronousHandlers.add(eventConfig);
              } else if ("asynchronous".equals(listenMode) || "post".equals(listenMode)) {
                  mAsynchronousHandlers.add(eventConfig);
              } else {
                  throw new InvalidEventLibraryException(
                          "Invalid event listener mode: " + listenMode);
              }

              // Elements are visited in document order, so handlers later run in the order they
              // are declared.
              eventEl = XmlHelper.getNextChildOfType(eventEl, "event");
            }
          }

        } catch (Exception e) {
          // Any failure inside the loop becomes an InvalidEventLibraryException naming the jar.
          // This includes a handler class that cannot be loaded and an unsupported api level. One
          // bad event element therefore rejects every handler in the jar.
          throw new InvalidEventLibraryException("Unable to configure handler: " + mEventClassLoader.getJarName(), e);
        }

        // if no description is found from the event.xml's description tag,then use jar name as description
        if (!StringUtil.isEmpty(description)) {
          setDescription(description);
        }
        else {
          // The fallback description is the localized default text followed by the jar's file name
          // only. For example, a jar name of "/opt/events/h.jar" gives "<text> h.jar".
          Locale defaultLocale = Locale.getDefault();
          String propertyString = Localizer.getLocalizedApplicationString(
                  "default.custom.event.handler.description",
                  "sfmain", defaultLocale);
          String jarFileName = new File(getJarName()).getName();
          setDescription(propertyString + " " + jarFileName);
        }
    }

    /**
     * Get the description
     *
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * Set the description
     *
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * Process a given event synchronously
     *
     * @param context the context of the event
     */
    public void processSynchronousEvent(EventProcessorContext context)
            throws AbortEventException {
        processEvent(mSynchronousHandlers, context);
    }

    /**
     * Process a given event asynchronously
     *
     * @param context the context of the event
     */
    public void processAsynchronousEvent(EventProcessorContext context)
            throws AbortEventException {

        // clear the session key - asynchronous events must set their own key
        // based on configuration.
        context.setSessionKey(null);

        // The key was cleared just before this, so each asynchronous handler establishes its own
        // session from its run user.
        processEvent(mAsynchronousHandlers, context);
    }

    /**
     * Uses the same type/operation match as processEvent and returns true on the first match. It
     * does not check the api level or load any handler.
     */
    public boolean hasAsynchronousProcessors(EventProcessorContext context){
        Iterator iterator = mAsynchronousHandlers.iterator();

        // process all handlers that are listening for this event
        while (iterator.hasNext()) {
            EventConfiguration eventConfiguration = (EventConfiguration) iterator
                    .next();

            if (!eventConfiguration.isEventMatch(context.getObjectType(),
                    context.getOperation())) {
                continue;
            }
            return true;
        }
        return false;
    }

    /**
     * Process the given event - execution is based on operation, objectType and
     * api level match.
     *
     * @param eventHandlers the list of event handlers to check
     * @param context the context for the event, e.g. the data object and old data objects, etc...
     *
     * @throws AbortEventException an exception occurred processing the event
     */
    private void processEvent(List eventHandlers,
            EventProcessorContext context) throws AbortEventException {
        Iterator iterator = eventHandlers.iterator();

        // process all handlers that are listening for this event
        while (iterator.hasNext()) {
            EventConfiguration eventConfiguration = (EventConfiguration) iterator
                    .next();

            if (!eventConfiguration.isEventMatch(context.getObjectType(),
                    context.getOperation())) {
                continue;
            }

            // process event
            try {
                // Each matched handler's feedback is handed to the context as soon as that handler
                // completes, before the next handler starts.
                context.processFeedback(eventConfiguration.processEvent(context));

            } catch (AbortEventException e) {
                // An abort caused by InvalidApiLevelException is only logged, and the loop moves
                // on to the next handler. Any other abort stops the remaining handlers and
                // propagates to the caller.
                if (e.getCause() instanceof InvalidApiLevelException) {
                    smLogger.error("Invalid API level ["
                            + eventConfiguration.getApiLevel()
                            + "] in event handler ["
                            + mEventClassLoader.getJarName()
                            + "]");
                } else {
                    throw e;
                }

            } catch (UnsupportedEventObjectTypeException e) {
                // couldn't marshal the data - log it
                smLogger.info("No supported marshaler for custom event category: "
                        + context.getEventCategory());
            }
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public boolean getEnabled() {
        return enabled;
    }

    public void setName(String string) {
        name = string;
    }

    public String getName() {
        return name;
    }

    /**
     * Returns the name of the jar file associated with this processor.
     *
     * @return the jar name
     */
    public String getJarName() {
        return mEventClassLoader.getJarName();
    }

    /**
     * Describes the set of operations on a given object type handled for a
     * given API level.
     *
     */
    private static class EventConfiguration {

        /** The supported API level * */
        private String mApiLevel;

        /** The supported object type * */
        private String mObjectType;

        /** The supported operation * */
        private String mOperation;

        private String mRunAsUsername;

        /** The event handler class * */
        private Class mHandlerClass;

        /**
         * Create a new event configuration
         *
         * @param apiLevel the supported API level
         * @param objectType the supported object type
         * @param operation the supported operation
         * @param handlerClass the class to processing the event
         *
         * @throws Exception there is an error with the supplied parameters
         */
        public EventConfiguration(String apiLevel, String objectType,
                String operation, Class handlerClass) throws Exception {

            // check the api level is supported
            Class soapDataClass = (Class) SOAP_CLASSES.get(apiLevel);

            // Only keys of SOAP_CLASSES are accepted, currently "6.1" and "6.2". A missing api
            // attribute gives an empty string and is rejected here, which makes the whole jar fail
            // to load.
            if (soapDataClass == null) {
                throw new InvalidEventLibraryException(
                        "Unsupported api level: " + apiLevel);
            }

            // all operations
            if (StringUtil.isEmpty(operation) || "*".equals(operation)) {
                operation = null;
            }

            // all object types
            if (StringUtil.isEmpty(objectType) || "*".equals(objectType)) {
                objectType = null;
            }

            mApiLevel = apiLevel;
            mObjectType = objectType;
            mOperation = operation;
            mHandlerClass = handlerClass;
        }

        public void setRunAsUsername(String runAsUsername) {
            mRunAsUsername = runAsUsername;
        }

        /**
         * Returns the api level
         *
         * @return the api level
         */
        public String getApiLevel() {
            return mApiLevel;
        }

        /**
         * Is there a match WRT object type and operation
         *
         * @param objectType the object type to match
         * @param operation the operation to match
         *
         * @return true if there is a match and false otherwise
         */
        public boolean isEventMatch(String objectType, String operation) {
            // Matching is exact and case sensitive, and api level plays no part. For example, type
            // "*" with operation "Create" matches the Create operation of every object type.
            if ((mObjectType != null) && (!mObjectType.equals(objectType))) {
                return false;
            } else if ((mOperation != null) && (!mOperation.equals(operation))) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Process the event according to this configuration
         *
         * @param context the context the event, e.g. the data objects
         *
         * @return any success and error messages that may have been generated
         *         as a result of processing the event
         *
         * @throws UnsupportedEventObjectTypeException the objects in the
         * context are not supported for this event
         * @throws AbortEventException indicates the event should be aborted
         * with the attached feedback
         */
        public EventFeedback processEvent(EventProcessorContext context)
                throws AbortEventException, UnsupportedEventObjectTypeException {

            AuthenticationService authService = ServiceUtil
                    .getAuthenticationService();
            RestrictedUserService userService = ServiceUtilRestrictedIF
                    .getUserService();

            // get the username to run this event as
            String runUsername = StringUtil.isEmpty(mRunAsUsername) ? context
                    .getUsername() : mRunAsUsername;

            // A configured run user takes precedence over the user in the context. With neither of
            // them set, the event is aborted before any handler is created.
            if (StringUtil.isEmpty(runUsername)) {
                throw new AbortEventException("No user for event context.");
            }

            // try to set the context session key to come from
            // the specified user
            SessionKey originalSessionKey = null;
            String originalContextSessionKey = null;
            User runUser = null;
            try {
                // get the run user from the context, if we're running
                // asynchronous this may be what triggers the asynchronous
                // event. so this particular user may not actually get left
                // logged in anywhere
                runUser = userService.getUserPOJOUsingCache(runUsername,
                        new UserSessionKey[] {});

                // check that we found an asynchronous user, if not throw an
                // exception. asynchronous users are required really.
                if (context.isAsynchronous() && runUser != null) {
                    // asynchronous events always run with the run user's key
                    context.setSessionKey(context.getSessionKey(runUser
                            .getUsername()));
                } else if (context.isAsynchronous() && runUser == null) {
                    throw new AbortEventException("Unable to find user for asynch processing.");
                } else if (!context.isAsynchronous()
                        && !context.getUsername().equals(runUsername)) {

                    if (runUser == null) {
                        throw new AbortEventException("Unable to find user for synch processing.");
                    }

                    // store the original key for reset after completion.
                    originalSessionKey = authService.getCurrentSessionKey();
                    originalContextSessionKey = context.getSessionKey();

                    // get the session key to use when processing the event
                    context.setSessionKey(context.getSessionKey(runUser
                            .getUsername()));

                } else {
                    // otherwise context session key is fine...
                    // again, make sure the session key actually relates to
                    // a user that has a session.
                    if ((StringUtil.isEmpty(context.getSessionKey()))) {
                        context.setSessionKey(context.getSessionKey(runUser
                                .getUsername()));
                    }
                }
            } catch (InvalidUsernameException e) {
                throw new AbortEventException(
                        "Unable to set the run user [" + runUsername
                                + "] for the event handler.", e);
            }

            EventHandler handler = null;
            CustomEventHandlerContext handlerContext = null;
            AbortEventException handlerFailure = null;
            try {
                // get the instance of the processor
                handler = (EventHandler) mHandlerClass.newInstance();

                // set the session key to allow communication with the service
                // layer. we want to run this event as the specified user, so
                // get the session key for them and use it
                String soapSessionKey = getSoapSessionKey(context, runUser
                        .getUsername());
                handler.setSessionKey(soapSessionKey);

                // set context attributes for the processor
                handler.setEventContext(context.getEventContext());
                // Data is marshalled for this configuration's api level, so each handler sees
                // objects of the api version it declared.
                handler.setOriginalData(context.getOriginalData(mApiLevel));
                handler.setUpdatedData(context.getUpdatedData(mApiLevel));

                // bridge to provide service access, using the context's
                // session key
                handlerContext = new CustomEventHandlerContext(context.getSessionKey(), context.getEventContext());
                handler.setEventHandlerContext(handlerContext);

                // process the event
                handler.processEvent();

                // get any messages
                EventFeedback feedback = new EventFeedback(handler.getSuccessMessages(), handler.getErrorMessages());

                return feedback;
            } catch (UnsupportedEventObjectTypeException e) {
                throw e;

            } catch (Exception e) {
                // wrap any errors in an abort exception
                // include any messages from the processor
                EventFeedback feedback = null;

                // handler is still null when newInstance failed. In that case the abort carries no
                // feedback.
                if (handler != null) {
                    feedback = new EventFeedback(handler.getSuccessMessages(),
                            handler.getErrorMessages());

                    // A non-empty exception message is appended to the handler's own error
                    // messages so it reaches the caller.
                    if ((feedback != null) && (e.getMessage() != null)
                            && !"".equals(e.getMessage())) {
                        feedback.addErrorMessage(e.getMessage());
                    }
                }

                handlerFailure = new AbortEventException("Error processing event.",
                        feedback, e);
                throw handlerFailure;

            } finally {
                // we're all done we process this event, so clear the session
                // set the session key to its original value only if we are
                // NOT running asynchronously in the first place - in that case
                // there is no logged in user locally so we do not set one after
                if (handlerContext != null) {
                    handlerContext.threadExecutor.shutdown();
                }
                if (!context.isAsynchronous() && !context.getUsername().equals(runUsername)) {
                    context.setSessionKey(originalContextSessionKey);
                }
                if (context.isAsynchronous()) {
                    // clear out the current context
                    authService.clearSessionContext();
                } else if (originalSessionKey != null) {
                    try {
                        authService.setSessionContext(originalSessionKey);
                    } catch (InvalidSessionKeyException e) {
                        // a handler's AbortEventException is kept as a suppressed exception
                        AbortEventException resetFailure = new AbortEventException(
                                "Unable to reset session for current user.", e);
                        if (handlerFailure != null) {
                            resetFailure.addSuppressed(handlerFailure);
                        }
                        throw resetFailure;
                    }
                }
            }
        }

        /**
         * Get the auth key to set, for SOAP calls
         *
         * @return the auth key to set, for SOAP calls
         */
        private String getSoapSessionKey(EventProcessorContext context,
                String runAsUsername) {
            // The token is issued for the run user with JSESSION as the only authentication
            // method.
            return ServiceUtil.getAuthenticationService().getAccessToken(
                    runAsUsername,
                    Arrays
                            .asList(new String[] { AuthenticationMethod.AUTHENTICATED_BY_JSESSION
                                    .getAuthMethod() }), null);
        }

    }

    /**
     * Provides an {@link EventHandlerContext} instance to the
     * {@link EventHandler} for executing custom event handler operations.
     *
     */
    private static class CustomEventHandlerContext implements
            EventHandlerContext {

        /**
         * Mails queued through this context run on at most three pool threads, separate from the
         * thread processing the event.
         */
        private ExecutorService threadExecutor = Executors.newFixedThreadPool(3, ThreadUtil.THREAD_FACTORY);

        /** The session key to use **/
        private String sessionKey;

        /** The current event context **/
        private EventContext eventContext;

        /**
         * Create a new context for the current event
         *
         */
        public CustomEventHandlerContext(String sessionKey, EventContext eventContext) {
            this.sessionKey = sessionKey;
            this.eventContext = eventContext;
        }

        /**
         * Get the original data object from the given context
         *
         * @return the original data object from the given context
         * @throws Exception
         */
        public Object getOriginalData(String apiVersion) throws Exception {
            // get the data object
            UserSessionKey userSessionKey = new UserSessionKey(sessionKey);
            // Returns null with a warning when the event context has no ObjectEvent, rather than
            // failing the handler.
            if(eventContext.getObjectEvent() !=null)
            return ApiHelper.marshalDataObject(apiVersion,
                    ((ObjectEvent) this.eventContext.getObjectEvent()).getOriginalDO(), userSessionKey);

            smLogger.warn("EventContext has null ObjectEvent for requested apiVersion:"+apiVersion);
            return null;
        }

        /**
         * Get the updated data object from the given context
         *
         * @return the updated data object from the given context
         * @throws Exception
         */
        public Object getUpdatedData(String apiVersion) throws Exception {


            // get the data object
            UserSessionKey userSessionKey = new UserSessionKey(sessionKey);

            if(eventContext.getObjectEvent() !=null)
                return ApiHelper.marshalDataObject(apiVersion,
                    ((ObjectEvent) this.eventContext.getObjectEvent()).getUpdateDO(), userSessionKey);

            smLogger.warn("EventContext has null ObjectEvent for requested apiVersion:"+apiVersion);
            return null;
        }

        /*
         * Validates the input and queues the mail for asynchronous delivery.
         *
         * @see com.jalvinex.sf.events.EventHandlerContext#sendEmail
         */
        public boolean sendEmail(final String fromName, final String fromEmail, final String toName, final String toEmail, final String subject,
                final String body, Map metaData) {
            boolean isValidInput = true;

            // A null metadata map is replaced by an empty one before the message is built.
            if (metaData == null)
                metaData = new HashMap<String, String>();

            String tmpFromName = fromName;
            String tmpEmail = fromEmail;
            String tmpToName = toName;

            // Blank sender name and sender address default to a fixed administrator name and the
            // configured system email.
            if (tmpFromName == null || tmpFromName.trim().length() == 0) {
                tmpFromName = "TeamForge Administrator";
            }
            if (tmpEmail == null || tmpEmail.trim().length() == 0) {
                tmpEmail = SfConfiguration.getConfiguration().getSystemEmail();
            }
            if (toEmail == null || toEmail.trim().length() == 0) {
                smLogger.error("toEmail can't be empty");
                isValidInput = false;
            } else {
                if (tmpToName == null || tmpToName.trim().length() == 0) {
                    // A blank recipient name defaults to the text before the first "@" of the
                    // address. An address with no "@" is used whole.
                    tmpToName = toEmail.split("@")[0];
                }
            }
            if (subject == null || subject.trim().length() == 0) {
                smLogger.error("subject can't be empty");
                isValidInput = false;
            }

            if (body == null || body.trim().length() == 0) {
                smLogger.error("body can't be empty");
                isValidInput = false;
            }

            // All checks run before this return, so every missing field is logged, not just the
            // first one.
            if(!isValidInput) {
                return isValidInput;
            }

            final TextMessage message = new TextMessage(subject, body, metaData, null);
            final EmailSource source = new EmailSource(tmpFromName, tmpEmail);
            final EmailDestination destination = new EmailDestination(tmpToName,
                    toEmail);
            final UserSessionKey userSessionKey = new UserSessionKey(sessionKey);

            /*
             * Mails are not sent in the same thread but concurrently.
             */
            EventMailTask mailTask=new EventMailTask(message, source, destination, userSessionKey);
            // Returns true as soon as the mail is queued. Delivery happens later, and its outcome
            // is not reported to the caller.
            threadExecutor.execute(mailTask);
            return isValidInput;
        }

        /*
         * (non-Javadoc)
         *
         * @see com.jalvinex.sf.events.EventHandlerContext#getOneTimeToken()
         */
        public String getOneTimeToken() throws Exception {
            AuthenticationService authService = ServiceUtil
                    .getAuthenticationService();
            UserSessionKey userSessionKey = new UserSessionKey(sessionKey);
            // This switches the current thread's session context to this context's key before the
            // token is requested. The switch stays in effect after the method returns.
            authService.setSessionContext(userSessionKey);
            return authService.getOneTimeToken(new UserSessionKey[0]);
        }

        /*
         * (non-Javadoc)
         *
         * @see
         * com.jalvinex.sf.events.EventHandlerContext#getIntegratedAppSharedKey
         * ()
         */
        public String getIntegratedAppSharedKey() {
            AuthenticationService authService = ServiceUtil.getAuthenticationService();
            return authService.getIntegratedAppSharedSecretKey();
        }
    }
}
