package com.jalvinex.sf.server.services.event;

import com.galroto.ctf.authentication.service.RestrictedAuthService;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.event.processor.AbstractCustomEventProcessor;
import com.galroto.ctf.event.service.EventService;
import com.jalvinex.sf.server.apps.sfmain.auditing.AuditingEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.apps.sfmain.monitoring.automonitoring.AbstractAutoMonitoringEventFilter;
import com.jalvinex.sf.server.services.ServiceUtilRestrictedIF;
import com.jalvinex.sf.server.types.SfKey;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.Serializable;
import java.util.Date;

/**
 * The Base class for all Events
 */
public abstract class Event
    implements Serializable
{
    /**
     * Events are Serializable. This ID is kept fixed across changes that stay compatible with the
     * serialized form.
     */
    private static final long serialVersionUID = -7112612374931355119L;
    public static final String CATEGORY_SEPARATOR = ".";

    private String mEventCategory;
    private String mEventOperation;
    private Date mEventTime;
    private String mSoapSessionId;
    private String mUsername;
    private boolean mCustomEventChild;
    protected boolean mBypassingMonitoring = false;
    protected boolean mBypassingRecentAccessUpdate = false;
    protected boolean mBypassingAutoMonitoring = false;
    protected boolean mCheckSpecialPropertiesAutoMonitoring = false;
    /**
     * Not captured from context like the flags above. It is false unless set through the setter.
     */
    private boolean mProjectDeleteContext = false;

    /**
     * Constructor.
     *
     * @param eventCategory   The event category (e.g. object.version.artifact).
     * @param eventOperation  The event operation (e.g. create, update, delete).
     */
    public Event(String eventCategory,
                 String eventOperation)
    {
        mEventCategory = eventCategory;
        mEventOperation = eventOperation;
        mEventTime = new Date();
        // Any non-null value in IS_CUSTOM_EVENT marks this event as created while a custom event
        // was firing.
        mCustomEventChild = AbstractCustomEventProcessor.IS_CUSTOM_EVENT.get() != null;
        // These flags are a snapshot of the creating thread's state. Changing the overrides later
        // does not affect events already built.
        mBypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        // This value is unboxed directly, so OVERRIDE_SET_TO_FALSE must hold a non-null Boolean.
        // The next two flags treat null as false.
        mBypassingAutoMonitoring = AbstractAutoMonitoringEventFilter.OVERRIDE_SET_TO_FALSE.get();
        mBypassingRecentAccessUpdate =
                Boolean.TRUE.equals(AuditingEventFilter.RECENT_ACCESS_OVERRIDE_SET_TO_FALSE.get());
        mCheckSpecialPropertiesAutoMonitoring =
                Boolean.TRUE.equals(AbstractAutoMonitoringEventFilter.CHECK_SPECIAL_PROPERTIES_OVERRIDE_SET_TO_FALSE
                        .get());

        // Update the user information.
        RestrictedAuthService authService = ServiceUtilRestrictedIF.getAuthenticationService();

        // The username is captured once, at construction. A session with no current user also
        // leaves it null.
        if (authService.isActiveSession())
        {
            User user = authService.getCurrentUserPOJO();

            if (user != null)
            {
                mUsername = user.getUsername();
            }
        }
        // Without an active session mUsername is left blank.
    }

    /**
     * Get the event category.
     */
    public String getEventCategory()
    {
        return mEventCategory;
    }

    /**
     * Returns the event operation.
     */
    public String getEventOperation()
    {
        return mEventOperation;
    }

    /**
     * Returns true if the event was made as a result of a custom event firing.
     */
    public boolean isCustomEventChild()
    {
        return mCustomEventChild;
    }

    /**
     * Returns the username of the user of the active session when the event was created.
     *
     * @return The username, or null if there was no active session or user.
     */
    public String getUsername()
    {
        return mUsername;
    }

    public String getSoapSessionId()
    {
        return mSoapSessionId;
    }

    public void setSoapSessionId(String soapSessionId)
    {
        mSoapSessionId = soapSessionId;
    }

    /**
     * Returns a string representation of this object.
     */
    @Override
    public String toString()
    {
        // Example: category "object.folder.x" with operation "create" and no session gives
        // "object.folder.x#create, time: <date>, user: null".
        String eventString = mEventCategory + "#" + mEventOperation + ", time: " + mEventTime + ", user: " + mUsername;

        return eventString;
    }

    /**
     * Indicate if this event is associated with a certain event category.
     *
     * @param category - the category you are interested in hearing about
     * @return boolean - true if the event is of the provided category or a sub-category of the provided category
     * (e.g. object.project matches object.project and object.project.*)
     */
    public boolean eventInCategory(String category)
    {
        // The separator is appended, so "object.project" matches "object.project" and
        // "object.project.page" but not "object.projects".
        return mEventCategory.equals(category) || mEventCategory.startsWith(category + CATEGORY_SEPARATOR);
    }

    /**
     * Returns the time the event was created.
     */
    @edu.umd.cs.findbugs.annotations.SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getEventTime()
    {
        return mEventTime;
    }

    /**
     * Notify the event to the qualifying event listeners
     */
    public void notifyEvent()
    {
        // The event service is looked up by its JNDI name on every notification.
        EventService eventService = (EventService)ServiceUtilRestrictedIF.lookupService("java:global/teamforge/events-impl/EventServiceImpl!com.galroto.ctf.event.service.EventService");

        eventService.notifyEvent(this);
    }

    /**
     * Returns the queue name. Override to allow useful categories of events to be segregated into queues.
     */
    public String getEventQueueName()
    {
        // Subclasses that do not override this share the single default queue.
        return "EventQueue";
    }

    /**
     * These flags are captured from the current context when the event is created.
     */
    public boolean isBypassingMonitoring()
    {
        return mBypassingMonitoring;
    }

    public boolean isBypassingAutoMonitoring()
    {
        return mBypassingAutoMonitoring;
    }

    public boolean isCheckSpecialPropertiesAutoMonitoring()
    {
        return mCheckSpecialPropertiesAutoMonitoring;
    }

    public boolean isBypassingRecentAccessUpdate()
    {
        return mBypassingRecentAccessUpdate;
    }

    public boolean isProjectDeleteContext()
    {
        return mProjectDeleteContext;
    }

    public void setProjectDeleteContext(boolean projectDeleteContext)
    {
        this.mProjectDeleteContext = projectDeleteContext;
    }

    /**
     * @return The key associated with this event.
     */
    public abstract SfKey getKey();


}
