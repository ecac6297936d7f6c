package com.jalvinex.sf.client.common.preferences;

import java.io.Serializable;

/**
 * <p>
 * This class is used for type parameter passed to setPreferences and
 * getPreferences in class Preferences.
 * </p>
 */
public class PreferenceType implements Serializable
{
    private static final long serialVersionUID = -124754744365014404L;

    /**
     * Type of AND filtering preferences.
     */
    public static final PreferenceType FILTERING = new PreferenceType( "FilterPreferences" );

    /**
     * Type of OR filtering preferences.
     */
    public static final PreferenceType FILTERING_OR =
        new PreferenceType( "FilterPreferencesOr" );

    /**
     * Type of listing preferences.
     */
    public static final PreferenceType LISTING =
        new PreferenceType( "ListPreferences" );

    /**
     * Type of discussion preferences.
     */
    public static final PreferenceType DISCUSSION =
        new PreferenceType( "DiscussionPreferences" );

    /**
     * Type of tracker columns.
     */
    public static final PreferenceType TRACKER_COLUMNS =
        new PreferenceType( "TrackerColumns" );

    /**
     * Type of Planning columns.
     */
    public static final PreferenceType PLANNING_COLUMNS =
        new PreferenceType( "PlanningColumns" );

    /**
     * Type of Team columns.
     */
    public static final PreferenceType TEAM_COLUMNS =
        new PreferenceType( "Teamcolumns" );

    /**
     * Type of project pages
     */
    public static final PreferenceType PROJECT_PAGES =
        new PreferenceType( "ProjectPagePreferences" );

    /**
     * Type of PlanningBoard columns.
     */
    public static final PreferenceType PLANNING_BOARD_COLUMNS =
        new PreferenceType( "PlanningBoardColumns" );

    /**
     * Type of Taskboard
     */
    public static final PreferenceType TASK_BOARD = new PreferenceType( "Taskboard" );

    /**
     * Type of QuickSearch preferences
     */
    public static final PreferenceType QUICK_SEARCH = new PreferenceType( "QuickSearchPreferences" );
    
    /**
     * Type of TrackerView preference
     */
    public static final PreferenceType TRACKER_VIEW = new PreferenceType( "TrackerView" );

    /**
     * Type of Kanbanboard preference
     */
    public static final PreferenceType KANBAN_BOARD = new PreferenceType( "Kanbanboard" );
    
    /**
     * Value of the PreferenceType.
     */
    private final String mType;

    /**
     * Private constructor that accepts the preference value.
     *
     * @param type  The preference value.
     */
    private PreferenceType( String type )
    {
        // The constructor is private, so only the constants above exist, apart from copies made by
        // deserialization.
        mType = type;
    }

    /**
     * {@inheritDoc}
     */
    public int hashCode()
    {
        return mType.hashCode();
    }

    /**
     * {@inheritDoc}
     */
    public boolean equals( Object o )
    {
        // Compares by value because deserialization creates new instances that are not the same
        // objects as the constants. hashCode uses the same value, so the two stay consistent.
        if ( o instanceof PreferenceType )
        {
            return ( (PreferenceType)o ).getValue().equals( getValue() );
        }

        return false;
    }

    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        // The value doubles as the first segment of every context and session key. Renaming a
        // value means previously stored preferences are no longer found.
        return getValue();
    }

    /**
     * Get the PreferenceType value.
     *
     * @return  The PreferenceType value.
     */
    public String getValue()
    {
        return mType;
    }
}
