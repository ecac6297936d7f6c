package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.event2.service.Event2Service;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.types.TransactionKey;

import javax.naming.InitialContext;
import javax.naming.NamingException;

/**
 * Event fired when the site admin property or user license type of a site user
 * are changed.  This event is used to reset the Project Nav Bar menu in web view.
 *
 */
public class ProjectToolbarEvent extends Event2 {

    private static final long serialVersionUID = -5591855692421236742L;

    /**
     * event category
     */
    private static final String PROJECT_TOOLBAR_EVENT_CATEGORY = "projectToolbarEvent";

    private ProjectToolbarEvent() {
        // This event carries no object or operation, only the category.
        super(PROJECT_TOOLBAR_EVENT_CATEGORY, null, null);
    }

    /**
     * Notify when the site admin property or user license type of a site user
     * are changed.
     */
    public static void notifyWhenUserLicenseTypeOrSiteAdminPropertyValueChanges() {
        ProjectToolbarEvent projectToolbarEvent = new ProjectToolbarEvent();
        try {
            // Every notification runs under a fresh TransactionKey. The checked application
            // exception is rethrown unchecked.
            getEvent2Service().notifyEvent(new TransactionKey(), projectToolbarEvent);
        } catch (SfApplicationException e) {
            throw new SfSystemException(e);
        }
    }

    private static Event2Service getEvent2Service() {
        Event2Service event2Service = null;
        InitialContext ctx = null;
        try {
            ctx = new InitialContext();
            // The service is looked up through JNDI on every call, with no caching. A failed
            // lookup surfaces as an SfSystemException.
            event2Service = (Event2Service) ctx.lookup("java:global/teamforge/events-impl/Event2ServiceImpl!com.galroto.ctf.event2.service.Event2Service");
        } catch (NamingException e) {
            throw new SfSystemException(e);
        } finally {
            if (ctx != null) {
                try {
                    ctx.close();
                } catch (NamingException e) {
                    // Closing the context is best effort.
                }
            }
        }
        return event2Service;
    }
}
