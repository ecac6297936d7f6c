/*
 * Runs a custom handler inline while an event is processed. Because isSynchronous returns true, a
 * failing handler aborts the event and the context's success and error messages are published. The
 * rank given at construction decides whether the handler's data changes are written back to the
 * event object and audited.
 */
package com.galroto.ctf.event2.custom;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.events.SoapVersion;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;

import java.lang.reflect.Method;
import java.util.concurrent.ExecutorService;

/**
 * Custom event listener that is notified synchronously.
 */
public class CustomSynchronousEventListener extends BaseEventListener
        implements SynchronousEvent2Listener {
    /**
     * Read on every notification; for example, rank 50 gives propagation true and rank 100 gives
     * false.
     */
    private int mRank;

    public CustomSynchronousEventListener(SoapVersion soapVersion,
                                          String executingUser,
                                          int rank,
                                          Object instance,
                                          Method method,
                                          ExecutorService threadExecutor,
                                          String eventHandlerDescription) {
        super(soapVersion, executingUser, instance, method,
                threadExecutor, eventHandlerDescription);
        mRank = rank;
    }

    @Override
    public void notifySynchronousEvent(SfKey id, Event2 event)
            throws SfApplicationException {
        // changes are not propagated for ranks 1 and 100
        doit(id, event, (mRank != 1) && (mRank != 100));
    }

    @Override
    protected boolean isSynchronous() {
        return true;
    }
}
