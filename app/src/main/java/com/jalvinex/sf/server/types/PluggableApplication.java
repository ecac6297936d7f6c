package com.jalvinex.sf.server.types;

/**
 * Names of the integrated (pluggable) application: its name in the application registry.
 */
public class PluggableApplication {

    private static final String NAME = "Pluggable";

    /**
     * @return the name of the application, as registered
     */
    public static String getName() {
        return NAME;
    }
}
