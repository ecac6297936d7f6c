/*
 * Asynchronous listener that passes object, mass-update and document-version events to the
 * monitoring service. Events in the page, page component and page-app folder categories are
 * skipped. Each call runs inside a system-user transaction that is always cleared afterwards.
 * Lookup and user errors are logged rather than rethrown.
 */
package com.jalvinex.sf.server.apps.sfmain.monitoring;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.monitoring.service.MonitoringService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.PageAppFolderType;
import com.jalvinex.sf.server.types.PageComponentType;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.SfKey;

import java.util.HashSet;
import java.util.Set;

public class MonitoringListener implements AsynchronousEvent2Listener {

  private static final Logger smLogger = Logger.getLogger( MonitoringListener.class );

  /**
   * Event categories that are never monitored, filled once when the class loads.
   */
  private static final Set<String> DISABLED_MONITORING_CATEGORIES = new HashSet<String>();

  static {
    // The categories are derived from the page-related types rather than written as literal
    // strings.
    final String pageCategory = FolderEvent.getEventCategory(PageType.getType());
    final String pageCompCategory = ItemEvent.getEventCategory(PageComponentType.getType());
    final String pageAppFolderCategory = FolderEvent.getEventCategory(PageAppFolderType.getType());

    DISABLED_MONITORING_CATEGORIES.add(pageCategory);
    DISABLED_MONITORING_CATEGORIES.add(pageCompCategory);
    DISABLED_MONITORING_CATEGORIES.add(pageAppFolderCategory);
  }

  /**
   * The default constructor.
   */
  public MonitoringListener() {
  }

  /** @see AsynchronousEvent2Listener#notifyAsynchronousEvent */
  public void notifyAsynchronousEvent( SfKey id, Event2 event) {
    Event oldEvent = event.getOldEvent();
    // Only events that carry an old-style event are monitored.
    if ( null == oldEvent ) {
      return;
    }
    // Started only after the null check, so the early return above needs no cleanup. The finally
    // below also clears it on the disabled-category return.
    TransactionUtil.createSystemUserTransaction();

    try {
      MonitoringService monitoringService = ServiceUtil.getMonitoringService();

      // Only these three categories reach the monitoring service; the cast below assumes each such
      // event is an ObjectEvent.
      if ( oldEvent.eventInCategory("object") ||
          oldEvent.eventInCategory("MassUpdateArtifacts") ||
          oldEvent.eventInCategory("DocumentVersionEvent") ) {
        
        if(DISABLED_MONITORING_CATEGORIES.contains(oldEvent.getEventCategory())) {
          return;
        }

        monitoringService.monitorObjectEvent((ObjectEvent)oldEvent);
      }
    } catch (NoSuchObjectException e) {
      smLogger.error("Error : attempting to monitor a non-existing object.", e);
    } catch (InvalidUsernameException iue) {
      smLogger.error("Error : Invalid User.", iue);
    } finally {
      TransactionUtil.clearTransactionContext();
    }
  }
}
