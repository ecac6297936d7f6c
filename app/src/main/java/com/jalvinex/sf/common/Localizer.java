package com.jalvinex.sf.common;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.base.xml.XmlException;
import com.galroto.ctf.base.xml.XmlHelper;
import com.jalvinex.sf.common.configuration.SfConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.concurrent.ConcurrentHashMap;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Looks up the localized strings of the application.
 * <p>
 * Strings are grouped in bundles named like the application modules ("common", "sfmain",
 * "tracker", ...; names are compared without regard to case). The string resources descriptor
 * loaded by {@link #loadStringResource(URL)} maps bundle names to resource bundle base names:
 *
 * <pre>
 * &lt;string-resources&gt;
 *   &lt;bundle name="tracker" base="strings/tracker"/&gt;
 * &lt;/string-resources&gt;
 * </pre>
 *
 * A bundle the descriptor does not name uses the base name "strings/" followed by its name in
 * lower case. The properties files are read from the class path with the usual locale suffixes
 * ("_de", "_de_DE").
 * <p>
 * Branding overrides: a properties file "strings/&lt;bundle&gt;[_&lt;locale&gt;].properties" in the
 * overrides directory of the site replaces single strings of a bundle. Overrides are read once
 * and kept until {@link #clearBrandingOverrideCache()}.
 */
public final class Localizer {

    private static final Logger smLogger = Logger.getLogger(Localizer.class);

    /** The bundle of the strings shared by all modules. */
    private static final String COMMON_BUNDLE = "common";

    /** Base name prefix of the bundles the descriptor does not name. */
    private static final String DEFAULT_BASE_PREFIX = "strings/";

    /** Directory, below the overrides directory, holding the branding overrides. */
    private static final String OVERRIDES_SUBDIR = "strings";

    /** Bundle name (lower case) to resource bundle base name, from the descriptor. */
    private static final Map<String, String> smBaseNames = new ConcurrentHashMap<String, String>();

    /** Override file name to its strings (empty when there is no such file). */
    private static final Map<String, Properties> smOverrides = new ConcurrentHashMap<String, Properties>();

    private static final ResourceBundle.Control CONTROL =
            ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT);

    private Localizer() {
    }

    /**
     * Reads the string resources descriptor.
     *
     * @param url the descriptor
     * @throws XmlException if it cannot be read or parsed
     */
    public static void loadStringResource(URL url) throws XmlException {
        Document document = XmlHelper.parseXml(url);
        NodeList bundles = document.getDocumentElement().getElementsByTagName("bundle");
        for (int i = 0; i < bundles.getLength(); i++) {
            Element bundle = (Element) bundles.item(i);
            String name = bundle.getAttribute("name");
            String base = bundle.getAttribute("base");
            if (StringUtil.isEmpty(name) || StringUtil.isEmpty(base)) {
                throw new XmlException("A bundle needs a name and a base in " + url);
            }
            smBaseNames.put(name.toLowerCase(Locale.ENGLISH), base);
        }
        smLogger.info("Loaded " + bundles.getLength() + " string bundles from " + url);
    }

    /**
     * Forgets the branding overrides read so far, so that changed override files are read again.
     */
    public static void clearBrandingOverrideCache() {
        smOverrides.clear();
    }

    /**
     * @return the string of the key in the bundle, or null if there is none
     */
    public static String getLocalizedApplicationString(String key, String bundle, Locale locale) {
        return getLocalizedApplicationString(key, null, bundle, locale);
    }

    /**
     * @param key the string key
     * @param args the values of the placeholders {0}, {1}... of the string, may be null
     * @param bundle the bundle name
     * @param locale the locale
     * @return the string with the values filled in, or null if the bundle has no such key
     */
    public static String getLocalizedApplicationString(String key, Object[] args, String bundle, Locale locale) {
        String pattern = lookup(key, bundle, locale);
        if (pattern == null || args == null) {
            return pattern;
        }
        MessageFormat format = new MessageFormat(pattern, (locale == null) ? Locale.getDefault() : locale);
        return format.format(args);
    }

    /**
     * @return true if the bundle has a string for the key
     */
    public static boolean hasLocalizedApplicationString(String key, String bundle, Locale locale) {
        return lookup(key, bundle, locale) != null;
    }

    /**
     * @return the string of the key in the common bundle, or null if there is none
     */
    public static String getLocalizedCommonString(String key, Locale locale) {
        return getLocalizedApplicationString(key, null, COMMON_BUNDLE, locale);
    }

    /**
     * @return the string of the key in the common bundle with the values filled in, or null
     */
    public static String getLocalizedCommonString(String key, Object[] args, Locale locale) {
        return getLocalizedApplicationString(key, args, COMMON_BUNDLE, locale);
    }

    /**
     * @return true if the common bundle has a string for the key
     */
    public static boolean hasLocalizedCommonString(String key, Locale locale) {
        return lookup(key, COMMON_BUNDLE, locale) != null;
    }

    /**
     * @param localeString a locale written as "en", "en_US" or "en_US_variant"
     * @return the locale, or null for a null or empty text
     */
    public static Locale getLocaleFromString(String localeString) {
        if (StringUtil.isEmpty(localeString)) {
            return null;
        }
        String[] parts = localeString.trim().split("_", 3);
        if (parts.length == 1) {
            return new Locale(parts[0]);
        } else if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * @return the string of the bundle for the locale, overrides first, or null
     */
    private static String lookup(String key, String bundle, Locale locale) {
        if (key == null || bundle == null) {
            return null;
        }
        Locale useLocale = (locale == null) ? Locale.getDefault() : locale;
        String bundleName = bundle.toLowerCase(Locale.ENGLISH);

        for (String suffix : getLocaleSuffixes(useLocale)) {
            String value = getOverrides(bundleName + suffix).getProperty(key);
            if (value != null) {
                return value;
            }
        }

        String baseName = smBaseNames.get(bundleName);
        if (baseName == null) {
            baseName = DEFAULT_BASE_PREFIX + bundleName;
        }
        try {
            ResourceBundle resourceBundle = ResourceBundle.getBundle(baseName, useLocale,
                    Localizer.class.getClassLoader(), CONTROL);
            return resourceBundle.containsKey(key) ? resourceBundle.getString(key) : null;
        } catch (MissingResourceException e) {
            smLogger.debug("No string bundle " + baseName + " for " + useLocale);
            return null;
        }
    }

    /**
     * @return all strings of the bundle for the locale (without branding overrides), or null if
     *         there is no such bundle
     */
    public static ResourceBundle getResourceBundle(String bundle, Locale locale) {
        String bundleName = bundle.toLowerCase(Locale.ENGLISH);
        String baseName = smBaseNames.get(bundleName);
        if (baseName == null) {
            baseName = DEFAULT_BASE_PREFIX + bundleName;
        }
        try {
            return ResourceBundle.getBundle(baseName, (locale == null) ? Locale.getDefault() : locale,
                    Localizer.class.getClassLoader(), CONTROL);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    /**
     * @return the file name suffixes to try, most specific first ("_de_DE", "_de", "")
     */
    private static List<String> getLocaleSuffixes(Locale locale) {
        List<String> suffixes = new ArrayList<String>(3);
        if (!StringUtil.isEmpty(locale.getCountry())) {
            suffixes.add("_" + locale.getLanguage() + "_" + locale.getCountry());
        }
        if (!StringUtil.isEmpty(locale.getLanguage())) {
            suffixes.add("_" + locale.getLanguage());
        }
        suffixes.add("");
        return suffixes;
    }

    /**
     * @return the branding overrides in the file of that name (empty when there is none)
     */
    private static Properties getOverrides(String fileName) {
        Properties overrides = smOverrides.get(fileName);
        if (overrides == null) {
            overrides = readOverrides(fileName);
            smOverrides.put(fileName, overrides);
        }
        return overrides;
    }

    private static Properties readOverrides(String fileName) {
        Properties overrides = new Properties();
        String overridesDir = null;
        try {
            overridesDir = SfConfiguration.getConfiguration().getOverridesDir();
        } catch (RuntimeException e) {
            smLogger.debug("No configuration for branding overrides", e);
        }
        if (StringUtil.isEmpty(overridesDir)) {
            return overrides;
        }
        File file = new File(new File(overridesDir, OVERRIDES_SUBDIR), fileName + ".properties");
        if (file.isFile()) {
            try (InputStream in = new FileInputStream(file)) {
                overrides.load(new InputStreamReader(in, StandardCharsets.UTF_8));
            } catch (IOException e) {
                smLogger.warn("Unable to read branding overrides " + file, e);
            }
        }
        return overrides;
    }
}
