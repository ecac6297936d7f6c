package com.jalvinex.sf.client.util;

import com.jalvinex.sf.common.Localizer;
import com.jalvinex.sf.common.util.MessageBundleCache;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.struts.util.MessageResources;
import org.apache.struts.util.MessageResourcesFactory;

/**
 * The Struts message resources of one application bundle ("sfmain", "tracker", ...; the config
 * of the message-resources element). Strings are looked up through the {@link Localizer}, so the
 * site's branding overrides of the bundle apply. The strings found are kept per locale; both
 * these and the compiled message formats are dropped when the bundle's strings change (see
 * {@link #getOverrideLocales()} and {@link #getMessageFormats()}). Each instance registers
 * itself in the {@link MessageBundleCache} under its bundle name.
 */
public class PropertyOverridesMessageResources extends MessageResources {

    private static final long serialVersionUID = 2951768012237545127L;

    /** Locale key to the strings found for that locale, by message key. */
    private final ConcurrentHashMap<String, Map<String, String>> mOverrideLocales =
            new ConcurrentHashMap<String, Map<String, String>>();

    /**
     * @param factory the factory that created this instance
     * @param config the bundle name
     */
    public PropertyOverridesMessageResources(MessageResourcesFactory factory, String config) {
        super(factory, config);
        MessageBundleCache.getInstance().putBundle(config, this);
    }

    /**
     * @param locale the locale, or null for the default locale
     * @param key the message key
     * @return the string of the key for the locale (with the branding overrides applied), or
     *         when the bundle has none: null if returnNull is set, else "???" + locale key + "." +
     *         key + "???"
     */
    @Override
    public String getMessage(Locale locale, String key) {
        Locale messageLocale = (locale == null) ? defaultLocale : locale;
        String localeKey = localeKey(messageLocale);
        Map<String, String> strings =
                mOverrideLocales.computeIfAbsent(localeKey, k -> new ConcurrentHashMap<String, String>());
        String message = strings.get(key);
        if (message == null) {
            message = Localizer.getLocalizedApplicationString(key, config, messageLocale);
            if (message != null) {
                strings.put(key, message);
            }
        }
        if (message == null && !returnNull) {
            return "???" + messageKey(localeKey, key) + "???";
        }
        return message;
    }

    /**
     * @return the strings kept so far, by locale key; clearing it makes the next lookups read
     *         the bundle and its overrides again
     */
    public Map<String, Map<String, String>> getOverrideLocales() {
        return mOverrideLocales;
    }

    /**
     * @return the compiled message formats, by locale and message key
     */
    public Map getMessageFormats() {
        return formats;
    }
}
