// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.preferences;

import java.util.HashMap;

/**
 * A user's wiki preferences (such as "editor"), kept in the HTTP session under "prefs".
 */
public class Preferences extends HashMap<String, String> {

    private static final long serialVersionUID = 1L;
}
