package com.jalvinex.sf.client.apps.discussion;

import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;

import javax.servlet.http.HttpServletRequest;

/**
 * Subclass of Preferences that stores preferences for discussion
 * applications
 */
public class DiscussionPreferences extends Preferences implements Cloneable {
    /**
     * Discussion preferences; only the post list style is held here.
     */
    private static final long serialVersionUID = -2346174501254484194L;

    // Types of post list styles
    public static final String VIEW_NESTED = "nested";

    public static final String VIEW_FLAT = "flat";

    // The post list style for this preferences object
    private String mPostListStyle;

    /**
     * Creates a new DiscussionPreferences object
     */
    private DiscussionPreferences() {
        // The type and the "postView"/"discussion" keys must match those used in getPreferences,
        // or stored preferences will not be found. The style defaults to nested.
        super(PreferenceType.DISCUSSION, "postView", "discussion", "application");
        mPostListStyle = VIEW_NESTED;
    }

    /**
     * Gets the preferences object representing the selected discussion
     * preferences
     * 
     * @param request
     *            The request object being processed
     * 
     * @return DiscussionPreferences The stored preferences, or a new default
     *         object if none are available
     */
    public static DiscussionPreferences getPreferences(HttpServletRequest request) {
        // Falls back to a new object with the nested default when nothing is stored for this
        // request.
        DiscussionPreferences prefs = (DiscussionPreferences) Preferences.getPreferences(request,
                PreferenceType.DISCUSSION, "postView", "discussion");
        if (prefs == null) {
            prefs = new DiscussionPreferences();
        }
        return prefs;
    }

    /**
     * Sets the post list style
     * 
     * @param listStyle
     *            The post list style to set
     */
    public void setPostListStyle(String listStyle) {
        // Any value is accepted here; check it with isValidListStyle first.
        mPostListStyle = listStyle;
    }

    /**
     * Gets the post list style
     * 
     * @return String The post list style
     */
    public String getPostListStyle() {
        return mPostListStyle;
    }

    /**
     * Indicates if <code>listStyle</code> is a valid list style
     * 
     * @param listStyle
     *            The list style
     * 
     * @return boolean True if the list style is valid
     */
    public boolean isValidListStyle(String listStyle) {
        // Only "flat" and "nested" are valid; null is invalid.
        return (VIEW_FLAT.equals(listStyle) || VIEW_NESTED.equals(listStyle));
    }
}
