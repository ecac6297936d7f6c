/*
 * Resolves localized strings for the single locale given at construction, looking each key up in a
 * named application's resources through Localizer. The get overloads wrap zero to three
 * substitution arguments into an Object array in the order given. getFieldLabel builds a form
 * label from three parts in a fixed order: the looked-up text, then a common suffix, and then,
 * only when the field is required, a required-field marker.
 */
package com.jalvinex.sf.customization.tools;

import com.jalvinex.sf.common.Localizer;

import java.util.Locale;

public class MessageTool
{
    public static final String REQUIRED_FORMFIELD_SUFFIX_KEY = "form.formfield.requiredfield";
    public static final String FORMFIELD_SUFFIX_KEY = "form.formfield.suffix";
    /**
     * Fixed for the tool's lifetime, so a new MessageTool is needed for each user locale.
     */
    private Locale mLocale;

    public MessageTool(Locale locale)
    {
        mLocale = locale;
    }

    public String getFieldLabel(String applicationName, String key, boolean required)
    {
        // The application text comes first and the common suffix follows it, so the suffix always
        // separates the label from any required marker.
        StringBuffer buf = new StringBuffer(get(applicationName, key));
        buf.append(Localizer.getLocalizedCommonString(FORMFIELD_SUFFIX_KEY, mLocale));
        if(required)
        {
            buf.append(Localizer.getLocalizedCommonString(REQUIRED_FORMFIELD_SUFFIX_KEY, mLocale));
        }
        return buf.toString();
    }

    public String get(String applicationName, String key)
    {
        return Localizer.getLocalizedApplicationString(key, applicationName, mLocale);
    }

    public String get(String applicationName, String key, Object arg0)
    {
        return Localizer.getLocalizedApplicationString(key, new Object[]{arg0}, applicationName, mLocale);
    }

    public String get(String applicationName, String key, Object arg0, Object arg1)
    {
        return Localizer.getLocalizedApplicationString(key, new Object[]{arg0, arg1}, applicationName, mLocale);
    }

    public String get(String applicationName, String key, Object arg0, Object arg1, Object arg2)
    {
        return Localizer.getLocalizedApplicationString(key, new Object[]{arg0, arg1, arg2}, applicationName, mLocale);
    }
}
