/*
 * Handles a synchronous event by taking the DocumentFolderDO stored under the event property
 * "updated.object" and passing it, with the flag true, to the injected DocumentFolderHelperBean.
 * The sfKey argument is not used.
 */
package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.services.docman.DocumentFolderDO;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;

import javax.inject.Inject;

public class DocumentFolderEventHandler implements SynchronousEvent2Listener {

    @Inject
    private DocumentFolderHelperBean documentFolderHelperBean;

    /* (non-Javadoc)
     * @see com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener#notifySynchronousEvent(com.jalvinex.sf.server.types.SfKey, com.jalvinex.sf.server.services.event2.Event2)
     */
    public void notifySynchronousEvent(SfKey sfKey, Event2 event) throws SfApplicationException {
        // The cast assumes the event carries a DocumentFolderDO under this property; any other
        // type there throws ClassCastException.
        DocumentFolderDO documentFolderDO = (DocumentFolderDO) event.getProperty("updated.object");
        documentFolderHelperBean.setDocumentFolderData(documentFolderDO, true);
    }

}
