/*
 * Holds the one shared type object for external systems, created once when the class loads and
 * returned by getType.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of external systems.
 */
public class ExternalSystemType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final ExternalSystemType smType = new ExternalSystemType();

    private ExternalSystemType() {
        // Registered under the main application name, with the fields class given as a fully
        // qualified class name string.
        super(SFMAIN_APPLICATION_NAME, "ExternalSystem", "exsy",
                "com.jalvinex.sf.server.fields.sfmain.ExternalSystemFields");
    }

    /**
     * @return the type of external systems
     */
    public static ExternalSystemType getType() {
        return smType;
    }
}
