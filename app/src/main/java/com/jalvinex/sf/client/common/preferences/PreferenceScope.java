package com.jalvinex.sf.client.common.preferences;

/**
 * <p>
 * Scope of user preference
 * </p>
 *
 */
public class PreferenceScope
{
    /**
     * Preferences compares scopes with equals against these strings. Any other value becomes
     * application scope.
     */
    public static final String FOLDER = "folder";
    public static final String PROJECT = "project";
    public static final String APPLICATION = "application";
}
