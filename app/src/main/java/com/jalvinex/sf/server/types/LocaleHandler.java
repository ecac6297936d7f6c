package com.jalvinex.sf.server.types;

import java.util.Locale;

/**
 * Type handler for locales, written as by Locale.toString(), e.g. "en" or "en_US".
 */
public class LocaleHandler implements TypeHandler {

    /**
     * @param string a locale as language, language_country or language_country_variant
     * @return the Locale
     * @throws InvalidConversionException if the string is null or has no language
     */
    public Object convertFromString(String string) {
        if (string == null) {
            throw new InvalidConversionException();
        }
        String[] parts = string.split("_", 3);
        if (parts[0].length() == 0) {
            throw new InvalidConversionException();
        }
        if (parts.length == 1) {
            return new Locale(parts[0]);
        }
        if (parts.length == 2) {
            return new Locale(parts[0], parts[1]);
        }
        return new Locale(parts[0], parts[1], parts[2]);
    }

    /**
     * @param object a Locale
     * @return its String form, e.g. "en_US", or null for null
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            return ((Locale) object).toString();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
