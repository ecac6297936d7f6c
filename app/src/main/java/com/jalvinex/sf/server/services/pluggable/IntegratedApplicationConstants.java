package com.jalvinex.sf.server.services.pluggable;

import java.util.regex.Pattern;

/**
 * Constants of integrated applications.
 */
public class IntegratedApplicationConstants {

    /** The syntax of the prefixes of an application: letters and digits, several separated by commas. */
    public static final Pattern PREFIX_PATTERN = Pattern.compile("[A-Za-z0-9]+(,[A-Za-z0-9]+)*");

    private IntegratedApplicationConstants() {
    }
}
