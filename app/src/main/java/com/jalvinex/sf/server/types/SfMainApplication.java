package com.jalvinex.sf.server.types;

/**
 * Names of the main (site and project) application: its name in the application registry.
 */
public class SfMainApplication {

    private static final String NAME = "sfmain";

    /**
     * @return the name of the application, as registered
     */
    public static String getName() {
        return NAME;
    }
}
