package com.jalvinex.sf.common.util;

import java.util.regex.Pattern;

/**
 * Checks of the names the application uses in addresses, such as the mailing list name of a
 * forum (the part of a mail address before "@").
 */
public final class NameUtil {

    /** Lower case letters and digits, with "_", "-" and "." inside. */
    private static final Pattern SF_NAME = Pattern.compile("[a-z0-9]([a-z0-9_.\\-]*[a-z0-9])?");

    private NameUtil() {
    }

    /**
     * @param name a name
     * @return true if the name is made of lower case letters, digits, "_", "-" and ".", and starts
     *         and ends with a letter or a digit
     */
    public static boolean isValidSfName(String name) {
        return name != null && SF_NAME.matcher(name).matches() && name.indexOf("..") < 0;
    }
}
