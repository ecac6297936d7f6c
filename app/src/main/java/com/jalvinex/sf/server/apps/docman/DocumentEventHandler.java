package com.jalvinex.sf.server.apps.docman;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.SynchronousEvent2Listener;
import com.jalvinex.sf.server.types.SfKey;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Listens for document events and updates the document data through the document helper.
 **/
public class DocumentEventHandler implements SynchronousEvent2Listener {

  /**
   * Handles a synchronous document event by passing the updated document to the helper.
   *
   * @param objectKey The object key associated with the event
   * @param event The event that occured
   * @throws com.galroto.ctf.base.SfApplicationException If an application error occured while
   * processing this event
   **/
  public void notifySynchronousEvent(SfKey objectKey, Event2 event)
      throws SfApplicationException {

    // Get the object that was updated
    DocumentDO documentDO = (DocumentDO)event.getProperty("updated.object");

    // Notify the helper to update any information
    DocumentHelper documentHelper = getDocumentHelper();
    // The document comes from the event's "updated.object" property. If that property is missing,
    // null is passed to the helper. If it holds another type, the cast above throws
    // ClassCastException.
    documentHelper.setDocumentData(documentDO, true);
  }

  /**
   * Look up the document helper bean
   * @return the helper
   **/
  private DocumentHelper getDocumentHelper() {
    try {
      // A new naming context and lookup are made on every event. No helper reference is kept
      // between calls.
      return (DocumentHelper)(new InitialContext().lookup("java:global/teamforge/document/DocumentHelperBean!com.jalvinex.sf.server.apps.docman.DocumentHelper"));
    }
    catch (NamingException e) {
      // The naming failure is rethrown unchecked, so the event method keeps its declared
      // exceptions.
      throw new SfSystemException(e);
    }
  }
}
