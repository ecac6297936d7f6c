package com.jalvinex.sf.server.types;

import java.util.regex.Pattern;

/**
 * Names of folders, the names that make up folder paths: lowercase letters, digits, "_" and "-",
 * starting with a letter or a digit, without "__".
 */
public final class SfNameHandler {

    private static final Pattern VALID_NAME = Pattern.compile("[a-z0-9][a-z0-9_\\-]*");

    private static final String DOUBLE_UNDERSCORE = "__";

    private SfNameHandler() {
    }

    /**
     * @param name a name
     * @return true if it is a valid name
     */
    public static boolean validate(String name) {
        return name != null && VALID_NAME.matcher(name).matches() && name.indexOf(DOUBLE_UNDERSCORE) < 0;
    }

    /**
     * Converts a title to a valid name, e.g. "Release 1.0 Notes" to "release_1_0_notes".
     *
     * @param title a title
     * @return the name, or null if nothing of the title can be used
     */
    public static String convertToValidSfName(String title) {
        return convertToValidSfName(title, false);
    }

    /**
     * Converts a text to a valid name: it is lowercased, every other character is replaced by
     * "_", runs of "_" are joined and leading and trailing "_" and "-" are dropped.
     *
     * @param title a text
     * @param keepDots true to keep the "." of the text, as in a dotted path of names
     * @return the name, or null if nothing of the text can be used
     */
    public static String convertToValidSfName(String title, boolean keepDots) {
        if (title == null) {
            return null;
        }
        String lower = title.toLowerCase();
        StringBuilder name = new StringBuilder();
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || c == '-' || (keepDots && c == '.')) {
                name.append(c);
            } else if (name.length() > 0 && name.charAt(name.length() - 1) != '_') {
                name.append('_');
            }
        }
        int start = 0;
        int end = name.length();
        while (start < end && (name.charAt(start) == '_' || name.charAt(start) == '-')) {
            start++;
        }
        while (end > start && (name.charAt(end - 1) == '_' || name.charAt(end - 1) == '-')) {
            end--;
        }
        if (start == end) {
            return null;
        }
        return name.substring(start, end);
    }
}
