/*
 * Handles asynchronous events and, when the wrapped older event is a folder delete raised in a
 * project-delete context, deletes the items contained in that folder. The work runs in a user
 * transaction created for the event's user. A thread-local flag marks the thread as inside a
 * project delete, so code called during the deletion can check it. Both the flag and the
 * transaction context are reset in a finally block, so the thread does not carry them into later
 * work.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.model.Folder;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SfKey;

public class FolderDeleteListener implements AsynchronousEvent2Listener {

    /**
     * A utility {@link ThreadLocal} variable to pass project delete context to down level code.
     */
    public static final ThreadLocal<Boolean> PROJECT_DELETE_CONTEXT = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            // Defaults to FALSE, so a thread that never sets the flag reads as outside a project
            // delete.
            return Boolean.FALSE;
        }
    };

    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        if (oldEvent != null && oldEvent instanceof FolderEvent) {
            FolderEvent folderEvent = (FolderEvent) oldEvent;
            // Only the "delete" operation in a project-delete context triggers work; all other
            // folder events are ignored.
            if (folderEvent.isProjectDeleteContext() && folderEvent.getEventOperation().equals("delete")) {
                FolderDO folderDO = (FolderDO) folderEvent.getUpdateDO();
                // Created before the try, so the finally that clears it runs on every path after
                // creation, including a missing folder.
                TransactionUtil.createUserTransaction(oldEvent.getUsername());
                try {
                    PROJECT_DELETE_CONTEXT.set(Boolean.TRUE);
                    CoreService coreService = ServiceUtil.getCoreService();
                    // If the folder is already gone, the NoSuchObjectException below returns
                    // quietly, and the finally still resets the flag and the transaction context.
                    Folder folder = coreService.getFolderLocal(folderDO.getId(), true);
                    coreService.deleteContainedItems(folder, true);
                } catch (NoSuchObjectException e) {
                    // The folder no longer exists
                    return;
                } finally {
                    PROJECT_DELETE_CONTEXT.set(Boolean.FALSE);
                    TransactionUtil.clearTransactionContext();
                }
            }
        }
    }

}
