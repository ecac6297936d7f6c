// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.WikiContext;

import java.util.Map;

/**
 * A plug-in called from wiki markup as [{Name param=value ...}]. The engine creates a new instance
 * for every call.
 */
public interface WikiPlugin {

    /**
     * @param params the parameters of the call, names to values (all Strings)
     * @return the HTML that replaces the call in the page
     */
    String execute(WikiContext context, Map params) throws PluginException;
}
