package com.jalvinex.sf.client.common.preferences;

import com.jalvinex.sf.client.util.SessionManager;

import javax.servlet.http.HttpServletRequest;

/**
 * Preferences for the tracker listing.
 */
public class TrackerViewPreferences extends Preferences implements Cloneable
{

    /**
     * UID used for serialization
     */
    private static final long serialVersionUID = -1677887046867416163L;

    /**
     * Possible Tracker views, either artifact list or task planning view
     */
    public static final String LIST_VIEW = "listView";

    public static final String PLAN_VIEW = "planView";

    /**
     * Name of the "Tracker View" user view preference. Note, that it is
     * similar to an attribute name.
     */
    public static final String ATTRIBUTE_NAME = "trackerView";

    /**
     * Creates application scoped tracker view preferences for the "tracker"
     * application.
     */
    public TrackerViewPreferences( String preferenceName )
    {
        // The application name and scope are fixed. getPreferences builds its lookup from the same
        // "tracker" name and type, so the keys match.
        super( PreferenceType.TRACKER_VIEW,
                preferenceName,
                "tracker",
                PreferenceScope.APPLICATION );
    }
    
    public static final String TRACK_VIEW = "trackView";
    public static final String ARTIFACT_VIEW = "artfView";
    public static final String KANBAN_VIEW = "kanbanView";

    /**
     * Default tracker view in list mode
     */
    private String mTrackerView = LIST_VIEW;

    /**
     * Set the view. Possible values: #LIST_VIEW, #PLAN_VIEW
     * etc
     */
    public void setTrackerView( String trackerView )
    {
        // Any string is accepted, and no check against the view constants is made here.
        mTrackerView = trackerView;
    }

    /**
     * @return the current tracker view preferences value
     */
    public String getTrackerView()
    {
        return mTrackerView;
    }

    /**
     * {@inheritDoc}
     */
    public void saveUserPreferences( HttpServletRequest request )
    {
        String userName = SessionManager.getUserName( request );
        // Anonymous or "nobody" sessions never store a view, so they always get the list view
        // default.
        if ( ( userName != null ) && !userName.equals( "nobody" ) )
        {
            super.saveUserPreferences( request );
        }
    }
    
    /**
     * {@inheritDoc}
     */
    public Object clone()
    {
        // Works because this class implements Cloneable. The shallow copy is enough since the only
        // own field is an immutable String.
        return (TrackerViewPreferences) super.clone();
    }

    public static TrackerViewPreferences getPreferences(
            HttpServletRequest request, String preferenceName )
    {

        TrackerViewPreferences trackerViewPrefs = null;
        String appName = "tracker";
        PreferenceType type = PreferenceType.TRACKER_VIEW;

        // check user preferences
        trackerViewPrefs =
            (TrackerViewPreferences)getSessionPreferences(
                    request,
                    type,
                    preferenceName,
                    appName );
        if ( trackerViewPrefs != null )
        {
            return trackerViewPrefs;
        }
        // check default preferences
        if ( trackerViewPrefs == null )
        {
            // No context default is consulted here, so a miss always yields a new instance set to
            // LIST_VIEW.
            trackerViewPrefs = new TrackerViewPreferences( preferenceName );
        }
        // set this preference in session
        if ( trackerViewPrefs != null )
        {
            trackerViewPrefs.saveUserPreferences( request );
        }

        // return user preferences
        return trackerViewPrefs;
    }
}
