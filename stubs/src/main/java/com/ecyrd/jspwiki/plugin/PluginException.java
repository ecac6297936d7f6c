// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiException;

/**
 * Thrown by a plug-in that cannot produce its output; the engine shows the message in its place.
 */
public class PluginException extends WikiException {

    private static final long serialVersionUID = 1L;

    public PluginException(String message) {
        super(message);
    }

    public PluginException(String message, Throwable cause) {
        super(message, cause);
    }
}
