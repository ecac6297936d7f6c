package com.jalvinex.sf.common.util;

import com.jalvinex.sf.common.Localizer;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.jsp.PageContext;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Renders localized strings for pages, mails and JSON answers. The locale is that of the user of
 * the request ({@link RequestUtil#getUserLocale(HttpServletRequest)}); when no bundle is given,
 * the bundle of the request's module is used. A missing string renders as "???key???" (the
 * "IfExists" variants return null instead).
 */
public final class MessageUtil {

    /** The bundle of the strings shared by all modules. */
    private static final String COMMON_BUNDLE = "common";

    /** Marks a key that has no string. */
    private static final String MISSING_MARKER = "???";

    private MessageUtil() {
    }

    /*
     * ************************ Module bundles ************************
     */

    /**
     * @return the string of the key in the bundle of the request's module
     */
    public static String renderString(HttpServletRequest request, String key) {
        return render(RequestUtil.getBundle(request), key, null, RequestUtil.getUserLocale(request));
    }

    public static String renderString(HttpServletRequest request, String bundle, String key) {
        return render(bundle, key, null, RequestUtil.getUserLocale(request));
    }

    /**
     * @param args the values of the placeholders {0}, {1}... of the string, may be null
     */
    public static String renderString(HttpServletRequest request, String bundle, String key, Object... args) {
        return render(bundle, key, args, RequestUtil.getUserLocale(request));
    }

    public static String renderString(Locale locale, String bundle, String key) {
        return render(bundle, key, null, locale);
    }

    public static String renderString(Locale locale, String bundle, String key, Object[] args) {
        return render(bundle, key, args, locale);
    }

    /**
     * @return the string of the key in the bundle of the page's module
     */
    public static String renderString(PageContext pageContext, String key) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        return renderString(request, key);
    }

    public static String renderString(PageContext pageContext, String key, Object[] args) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        return render(RequestUtil.getBundle(request), key, args, RequestUtil.getUserLocale(request));
    }

    public static String renderString(PageContext pageContext, String bundle, String key, Object[] args) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        return render(bundle, key, args, RequestUtil.getUserLocale(request));
    }

    /**
     * @param filter true to escape the HTML special characters of the values before they are
     *            filled in
     */
    public static String renderString(PageContext pageContext, String bundle, String key, Object[] args,
            boolean filter) {
        HttpServletRequest request = (HttpServletRequest) pageContext.getRequest();
        return render(bundle, key, filter ? escape(args) : args, RequestUtil.getUserLocale(request));
    }

    /**
     * @return the string, or null if the bundle has no such key
     */
    public static String renderStringIfExists(HttpServletRequest request, String bundle, String key) {
        return Localizer.getLocalizedApplicationString(key, bundle, RequestUtil.getUserLocale(request));
    }

    /**
     * @return the string, or null if the bundle has no such key
     */
    public static String renderStringIfExists(Locale locale, String bundle, String key) {
        return Localizer.getLocalizedApplicationString(key, bundle, locale);
    }

    /*
     * ************************ Common bundle ************************
     */

    public static String renderCommonString(HttpServletRequest request, String key) {
        return render(COMMON_BUNDLE, key, null, RequestUtil.getUserLocale(request));
    }

    public static String renderCommonString(HttpServletRequest request, String key, Object[] args) {
        return render(COMMON_BUNDLE, key, args, RequestUtil.getUserLocale(request));
    }

    /**
     * @param filter true to escape the HTML special characters of the values before they are
     *            filled in
     */
    public static String renderCommonString(HttpServletRequest request, String key, Object[] args, boolean filter) {
        return render(COMMON_BUNDLE, key, filter ? escape(args) : args, RequestUtil.getUserLocale(request));
    }

    public static String renderCommonString(Locale locale, String key) {
        return render(COMMON_BUNDLE, key, null, locale);
    }

    public static String renderCommonString(PageContext pageContext, String key) {
        return renderCommonString((HttpServletRequest) pageContext.getRequest(), key);
    }

    public static String renderCommonString(PageContext pageContext, String key, Object[] args) {
        return renderCommonString((HttpServletRequest) pageContext.getRequest(), key, args);
    }

    /**
     * @return the string of the common bundle, or null if it has no such key
     */
    public static String renderCommonStringIfExists(HttpServletRequest request, String key) {
        return Localizer.getLocalizedCommonString(key, RequestUtil.getUserLocale(request));
    }

    /*
     * ************************ Others ************************
     */

    /**
     * @return the name of the locale in its own language, such as "Deutsch (Deutschland)", or null
     *         for null
     */
    public static String getLocaleDisplayName(Locale locale) {
        return (locale == null) ? null : locale.getDisplayName(locale);
    }

    /**
     * @return all strings of the bundle in the user's locale, or an empty bundle if there is none
     */
    public static ResourceBundle getMessageResourceProperties(HttpServletRequest request, String bundle) {
        ResourceBundle resourceBundle = Localizer.getResourceBundle(bundle, RequestUtil.getUserLocale(request));
        if (resourceBundle != null) {
            return resourceBundle;
        }
        return new ResourceBundle() {
            @Override
            protected Object handleGetObject(String key) {
                return null;
            }

            @Override
            public java.util.Enumeration<String> getKeys() {
                return java.util.Collections.emptyEnumeration();
            }
        };
    }

    private static String render(String bundle, String key, Object[] args, Locale locale) {
        String result = Localizer.getLocalizedApplicationString(key, args, bundle, locale);
        return (result == null) ? MISSING_MARKER + key + MISSING_MARKER : result;
    }

    private static Object[] escape(Object[] args) {
        if (args == null) {
            return null;
        }
        Object[] escaped = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            escaped[i] = (args[i] == null) ? null : StringEscapeUtils.escapeHtml(args[i].toString());
        }
        return escaped;
    }
}
