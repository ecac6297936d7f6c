package com.jalvinex.sf.server.services.event2;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.SfKey;

/**
 * Listeners of this type get notified of events asynchronously.
 */
public interface AsynchronousEvent2Listener {

    /**
     * Notify of the Event.
     *
     * @param stubCompletionHandle the key passed with the notification
     * @param event the event
     * @throws SfApplicationException if handling the event fails
     */
    void notifyAsynchronousEvent(SfKey stubCompletionHandle, Event2 event) throws SfApplicationException;
}
