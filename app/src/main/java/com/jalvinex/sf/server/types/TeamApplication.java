package com.jalvinex.sf.server.types;

/**
 * Names of the team application: its name in the application registry.
 */
public class TeamApplication {

    private static final String NAME = "Team";

    /**
     * @return the name of the application, as registered
     */
    public static String getName() {
        return NAME;
    }
}
