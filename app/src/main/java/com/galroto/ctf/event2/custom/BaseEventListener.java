/*
 * Adapts a handler method found by reflection to the event listener callbacks. The constructor
 * picks one of four call wrappers from the method's parameter types, and all four share the
 * call(id, context) signature. doit then runs the chosen wrapper with a new EventContextImpl,
 * saves the caller's session key beforehand and restores it afterwards. When asked to, it also
 * unmarshals the handler's updated data into the event's object and audits the result. Subclasses
 * decide through isSynchronous whether a failing handler aborts the event and whether the
 * context's messages are published.
 */
package com.galroto.ctf.event2.custom;

import com.galroto.ctf.auditing.service.AuditingService;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.event2.custom.service.CustomEvent2Service;
import com.galroto.ctf.events.EventContext;
import com.galroto.ctf.events.SoapVersion;
import com.jalvinex.sf.common.events.AbortEventException;
import com.jalvinex.sf.server.apps.sfmain.event.ApiHelper;
import com.jalvinex.sf.server.apps.sfmain.event.InvalidApiLevelException;
import com.jalvinex.sf.server.apps.sfmain.event.UnsupportedEventObjectTypeException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.auditing.AuditChange;
import com.jalvinex.sf.server.services.auditing.AuditChangeStatus;
import com.jalvinex.sf.server.services.auditing.AuditingPropertyType;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.SessionKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.lang.reflect.Method;
import java.util.Collection;
import java.util.concurrent.ExecutorService;

/**
 * Abstract base class for custom event listeners.
 */
public abstract class BaseEventListener {
    /**
     * Null when the method's parameters fit none of the supported shapes; doit then does nothing
     * for every event.
     */
    private CallableWithParameters mCall;
    private SoapVersion mSoapVersion;
    private ExecutorService mThreadExecutor;
    private String mExecutingUser;
    private String mEventHandlerDescription;
    private static final String EVENT_CHANGE_OPERATION = "eventHandlerChange";

    private static Logger smLogger = Logger.getLogger(BaseEventListener.class);

    public BaseEventListener(final SoapVersion soapVersion,
                             final String executingUser,
                             final Object instance,
                             final Method method,
                             final ExecutorService threadExecutor,
                             final String eventHandlerDescription) {
        mSoapVersion = soapVersion;
        mExecutingUser = executingUser;
        mThreadExecutor = threadExecutor;
        mEventHandlerDescription = eventHandlerDescription;

        // The tests run in order, and isAssignableFrom also accepts supertypes, so a single Object
        // or CharSequence parameter is matched by the id branch and receives the id, never the
        // context. Examples: (Object) gets the GUID string, (EventContext) gets the context, and
        // (String, EventContext) gets both.
        final Class<?>[] parametersTypes = method.getParameterTypes();
        if (parametersTypes.length == 0) {
            mCall = new NoArgumentCall(instance, method);

        } else if (parametersTypes.length == 1 &&
                parametersTypes[0].isAssignableFrom(String.class)) {
            mCall = new IdCall(instance, method);

        } else if (parametersTypes.length == 1 &&
                parametersTypes[0].isAssignableFrom(EventContext.class)) {
            mCall = new EventContextCall(instance, method);

        } else if (parametersTypes.length == 2 &&
                parametersTypes[0].isAssignableFrom(String.class) &&
                parametersTypes[1].isAssignableFrom(EventContext.class)) {
            mCall = new IdAndEventContextCall(instance, method);

        } else {
            mCall = null;
        }
    }

    protected void doit(final SfKey id, final Event2 event, final boolean propagateChanges)
            throws SfApplicationException {

        if (mCall != null) {
            final AuthenticationService authService =
                    ServiceUtil.getAuthenticationService();
            // Captured before the handler runs so the finally block can put the caller's session
            // back however the call ends.
            final SessionKey originalSessionKey =
                    authService.getCurrentSessionKey();
            final EventContextImpl ec = getEventContext(event);
            // Declared outside the inner try so the finally block can attach it as a suppressed
            // exception if restoring the session fails.
            AbortEventException handlerFailure = null;
            try {
                try {
                    // The GUID string and the context go to every wrapper; each one forwards only
                    // the arguments its method declares.
                    mCall.call(id.getGuid(), ec);

                } catch (final Exception e) {
                    /*
                     * Synchronous handlers abort the event; failures
                     * of asynchronous handlers are only logged.
                     */
                    if (isSynchronous()) {
                        handlerFailure = new AbortEventException(e.getMessage(), e);
                        throw handlerFailure;

                    } else {
                        // The debug setting only chooses the log level; the exception is logged
                        // with its stack in both cases.
                        if (smLogger.isDebugEnabled()) {
                            smLogger.debug("Custom asynchronous event handler " +
                                    mCall.getClass() + " failed.", e);

                        } else {
                            smLogger.warn("Custom asynchronous event handler " +
                                    mCall.getClass() + " failed.", e);
                        }
                    }
                }

            } finally {
                /*
                 * If any changes were made apply them and record
                 * auditing information.
                 */
                if (propagateChanges) {
                    // Runs in finally, so any data the context produced is applied and audited
                    // even when a synchronous handler has thrown and the event is being aborted.
                    propagateChanges(ec);
                }

                try {
                    authService.setSessionContext(originalSessionKey);

                    // Only synchronous handlers publish the success and error messages gathered in
                    // the context; asynchronous runs do not publish them here.
                    if (isSynchronous()) {
                        final CustomEvent2Service customEvent2Service =
                                ServiceUtil.getCustomEvent2Service();
                        customEvent2Service.publishEventMessages(ec.getSuccessMessages(),
                                ec.getErrorMessages());
                    }
                } catch (final InvalidSessionKeyException e) {
                    // Thrown from finally, this replaces any exception already leaving the try
                    // block; a handler's AbortEventException is kept as a suppressed exception.
                    final AbortEventException resetFailure = new AbortEventException(
                            "Unable to reset session for current user.", e);
                    if (handlerFailure != null) {
                        resetFailure.addSuppressed(handlerFailure);
                    }
                    throw resetFailure;
                }
            }
        }
    }

    private EventContextImpl getEventContext(Event2 event) {
        return new EventContextImpl(mExecutingUser,
                getApiVersion(), event, mThreadExecutor);
    }

    /**
     * The same value feeds the event context and the unmarshalling in propagateChanges, so both
     * work at one API level.
     */
    private String getApiVersion() {
        if (mSoapVersion == SoapVersion.SOAP_60) {
            return "6.1";
        }

        return "6.1";
    }

    /**
     * Does nothing unless the context reports updated data. Otherwise the data is unmarshalled
     * against the event's "updated.object" property under the context's user session, swapped into
     * the event, and compared with the object it replaced. An audit entry is written only when
     * that comparison yields changes, and the handler description is then added as one more
     * change.
     */
    private void propagateChanges(EventContextImpl ec) {
        if (ec.updatedDataGenerated()) {
            try {
                ObjectDO updatedDO = ApiHelper.unmarshalDataObject(getApiVersion(),
                        (ObjectDO)ec.getEvent().getProperty("updated.object"),
                        ec.getUpdatedData(),
                        new UserSessionKey(ec.getUserSessionKey().getGuid()));
                // updateDO returns the object that was replaced, which is both the source of the
                // ids restored below and the baseline for the audit diff.
                ObjectDO previousDO = ec.getEvent().updateDO(updatedDO);
                // Must run before auditableChanges so the copied project or parent folder id
                // equals the previous object's value when the two are compared.
                fixDOFromSoapUnmarshalling(updatedDO, previousDO);

                Collection<AuditChange> auditChanges =
                        previousDO.auditableChanges(updatedDO);
                if (!auditChanges.isEmpty()) {
                    AuditingService auditingService =
                            ServiceUtil.getAuditingService();
                    // Added after the emptiness check, so a handler whose changes diff to nothing
                    // leaves no audit entry at all.
                    auditChanges.add(new AuditChange("$eventHandlerDescription",
                            AuditingPropertyType
                                    .CUSTOM_EVENT_HANDLER_DESCRIPTION,
                            null, mEventHandlerDescription));
                    auditingService.createAuditEntry(previousDO.getId(),
                            EVENT_CHANGE_OPERATION, auditChanges,
                            ec.getAuditComment(), AuditChangeStatus.SET,
                            new UserSessionKey[0]);
                }
            } catch (InvalidApiLevelException e) {
                // Either unmarshalling failure aborts the event; the original exception is not
                // attached as the cause.
                throw new AbortEventException("Unable to reset session for current user.");
            } catch (UnsupportedEventObjectTypeException e) {
                throw new AbortEventException("Unable to reset session for current user.");
            }
        }
    }

    /**
     * Copies the project id of an item, or the parent folder id of a folder, from the object being
     * replaced. previousDO is cast to the same kind, so both must be items or both folders; other
     * object types are left as they are.
     */
    private void fixDOFromSoapUnmarshalling(ObjectDO updatedDO,
                                            ObjectDO previousDO) {
        if (updatedDO instanceof ItemDO) {
            ((ItemDO)updatedDO).setProjectId(((ItemDO)previousDO).getProjectId());
        } else if (updatedDO instanceof FolderDO) {
            ((FolderDO)updatedDO).setParentFolderId(((FolderDO)previousDO).getParentFolderId());
        }
    }

    protected abstract boolean isSynchronous();

    /**
     * Gives the four wrappers one shape so doit can call any handler the same way; exceptions from
     * Method.invoke, which wraps those the handler throws, pass straight through to doit.
     */
    private interface CallableWithParameters {
        public void call(String id, EventContext event) throws Exception;
    }

    private static class NoArgumentCall implements CallableWithParameters {
        private Object mInstance;
        private Method mMethod;

        public NoArgumentCall(final Object instance, final Method method) {
            mInstance = instance;
            mMethod = method;
        }

        public void call(String id, EventContext event) throws Exception {
            mMethod.invoke(mInstance);
        }
    }

    private static class IdCall implements CallableWithParameters {
        private Object mInstance;
        private Method mMethod;

        public IdCall(final Object instance, final Method method) {
            mInstance = instance;
            mMethod = method;
        }

        public void call(String id, EventContext event) throws Exception {
            mMethod.invoke(mInstance, id);
        }
    }

    private static class EventContextCall implements CallableWithParameters {
        private Object mInstance;
        private Method mMethod;

        public EventContextCall(final Object instance, final Method method) {
            mInstance = instance;
            mMethod = method;
        }

        public void call(String id, EventContext event) throws Exception {
            mMethod.invoke(mInstance, event);
        }
    }

    private static class IdAndEventContextCall implements CallableWithParameters {
        private Object mInstance;
        private Method mMethod;

        public IdAndEventContextCall(final Object instance, final Method method) {
            mInstance = instance;
            mMethod = method;
        }

        public void call(String id, EventContext event) throws Exception {
            mMethod.invoke(mInstance, id, event);
        }
    }
}
