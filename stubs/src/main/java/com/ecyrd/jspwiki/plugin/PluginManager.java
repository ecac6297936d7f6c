// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.plugin;

import com.ecyrd.jspwiki.TextUtil;
import com.ecyrd.jspwiki.WikiContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Finds and runs the plug-ins that wiki markup calls as [{Name param=value param2='two words'}].
 * A plug-in is found by its class name: as given, then in each package of jspwiki.plugin.searchPath
 * (comma separated), then in this package.
 */
public class PluginManager {

    /** Property listing the packages to look for plug-ins in. */
    public static final String PROP_SEARCHPATH = "jspwiki.plugin.searchPath";

    private static final Logger LOG = Logger.getLogger(PluginManager.class.getName());

    private final List<String> mSearchPath = new ArrayList<String>();

    public PluginManager(Properties props) {
        String searchPath = props.getProperty(PROP_SEARCHPATH);
        if (searchPath != null) {
            for (String pkg : searchPath.split(",")) {
                if (pkg.trim().length() > 0) {
                    mSearchPath.add(pkg.trim());
                }
            }
        }
        mSearchPath.add(PluginManager.class.getPackage().getName());
    }

    /**
     * Runs one plug-in call.
     *
     * @param commandline what stands between "[{" and "}]"
     * @return the plug-in's HTML, or an error note in its place when it cannot run
     */
    public String execute(WikiContext context, String commandline) {
        String text = commandline.trim();
        int end = 0;
        while (end < text.length() && !Character.isWhitespace(text.charAt(end))) {
            end++;
        }
        String name = text.substring(0, end);
        try {
            WikiPlugin plugin = findPlugin(name);
            if (plugin == null) {
                throw new PluginException("No such plug-in: " + name);
            }
            return plugin.execute(context, parseArgs(text.substring(end)));
        } catch (PluginException e) {
            LOG.log(Level.FINE, "Plug-in " + name + " failed", e);
            return "<span class=\"error\">" + TextUtil.replaceEntities(e.getMessage()) + "</span>";
        }
    }

    private WikiPlugin findPlugin(String name) throws PluginException {
        List<String> candidates = new ArrayList<String>();
        candidates.add(name);
        for (String pkg : mSearchPath) {
            candidates.add(pkg + "." + name);
        }
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        if (loader == null) {
            loader = PluginManager.class.getClassLoader();
        }
        for (String className : candidates) {
            Class<?> pluginClass;
            try {
                pluginClass = Class.forName(className, true, loader);
            } catch (ClassNotFoundException e) {
                continue;
            }
            if (!WikiPlugin.class.isAssignableFrom(pluginClass)) {
                throw new PluginException(className + " is not a plug-in");
            }
            try {
                return (WikiPlugin) pluginClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new PluginException("Cannot create plug-in " + className, e);
            }
        }
        return null;
    }

    /**
     * Splits "a=1 b='two words' c=\"x\"" into its name/value pairs.
     */
    private static Map<String, String> parseArgs(String args) {
        Map<String, String> params = new HashMap<String, String>();
        int i = 0;
        int length = args.length();
        while (i < length) {
            while (i < length && Character.isWhitespace(args.charAt(i))) {
                i++;
            }
            int nameStart = i;
            while (i < length && args.charAt(i) != '=' && !Character.isWhitespace(args.charAt(i))) {
                i++;
            }
            String key = args.substring(nameStart, i);
            while (i < length && Character.isWhitespace(args.charAt(i))) {
                i++;
            }
            String value = "";
            if (i < length && args.charAt(i) == '=') {
                i++;
                while (i < length && Character.isWhitespace(args.charAt(i))) {
                    i++;
                }
                if (i < length && (args.charAt(i) == '\'' || args.charAt(i) == '"')) {
                    char quote = args.charAt(i++);
                    int valueStart = i;
                    while (i < length && args.charAt(i) != quote) {
                        i++;
                    }
                    value = args.substring(valueStart, i);
                    i++;
                } else {
                    int valueStart = i;
                    while (i < length && !Character.isWhitespace(args.charAt(i))) {
                        i++;
                    }
                    value = args.substring(valueStart, i);
                }
            }
            if (key.length() > 0) {
                params.put(key, value);
            }
        }
        return params;
    }
}
