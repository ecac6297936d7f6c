/*
 * Handles asynchronously delivered file-storage events, and only the delete_file operation. It
 * unwraps the old event, opens a system-user transaction, and deletes the stored file behind the
 * event's file key through the raw file storage. The finally block clears the transaction context
 * on every exit path.
 */
package com.jalvinex.sf.server.apps.sfmain.filestorage;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.util.TransactionUtil;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.filestorage.FileStorageEvent;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.FileNotFoundException;

public class FileStorageEventListener implements AsynchronousEvent2Listener {

    private static final Logger smLogger = Logger.getLogger(FileStorageEventListener.class);

    /**
     * Event handler for delayed deletion of documents.
     */
    public void notifyAsynchronousEvent(SfKey eventKey, Event2 event) {
        Event oldEvent = event.getOldEvent();

        // Events without a wrapped old event are dropped before any transaction is set up, so
        // there is nothing to clear.
        if (oldEvent == null) {
            return;
        }

        // Setup a user session with System credentials
        TransactionUtil.createSystemUserTransaction();
        try {

            // The old event must be a FileStorageEvent; any other type fails this cast inside the
            // try, and the context is still cleared.
            FileStorageEvent eventDO = (FileStorageEvent) oldEvent;
            if (eventDO.getEventOperation().equals("delete_file")) {
                RawFileStorage frf = ServiceUtil.getFileStorageService().getRawFileStorage(new UserSessionKey[0]);
                try {
                    frf.deleteStoredFile(eventDO.getFileKey());
                }
                catch (FileNotFoundException fnfex) {
                    // The file was previously deleted
                    smLogger.error("Error attempting to delete stored document file.", fnfex);
                    // A file that is already gone is logged and ends handling early; the finally
                    // block still runs.
                    return;
                } 
            } else {
                // Any operation other than delete_file is rejected with a system exception after
                // the context is cleared.
                throw new SfSystemException("Invalid operation: " + eventDO.getEventOperation());
            }
        }
        finally {
            // Clear the user session context
            TransactionUtil.clearTransactionContext();
        }
    }
}
