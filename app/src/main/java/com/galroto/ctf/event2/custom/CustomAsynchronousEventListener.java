/*
 * Runs a custom handler outside the event's own flow. Each notification opens an anonymous user
 * transaction and calls the base doit with change propagation off. It then clears the transaction
 * context in finally, even when doit throws. Because isSynchronous returns false, a failing
 * handler is only logged and the context's messages are not published.
 */
package com.galroto.ctf.event2.custom;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.events.SoapVersion;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.SfKey;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/**
 * Custom event listener that is notified asynchronously.
 */
public class CustomAsynchronousEventListener extends BaseEventListener
        implements AsynchronousEvent2Listener {

    public CustomAsynchronousEventListener(SoapVersion soapVersion,
                                           String executingUser,
                                           int rank,
                                           Object instance,
                                           Method method,
                                           ExecutorService threadExecutor,
                                           String eventHandlerDescription) {
        super(soapVersion, executingUser, instance, method,
                threadExecutor, eventHandlerDescription);
    }

    public void notifyAsynchronousEvent(SfKey id, Event2 event)
            throws SfApplicationException {
        // Opened before doit so the handler call and the session restore run inside a transaction
        // context; the finally block pairs it with the clear.
        TransactionUtil.createAnonymousUserTransaction();
        try {
            /*
             * Changes made during asynchronous event handlers
             * are not propagated.
             */
            doit(id, event, false);
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    protected boolean isSynchronous() {
        return false;
    }
}
