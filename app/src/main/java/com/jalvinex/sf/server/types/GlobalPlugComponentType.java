package com.jalvinex.sf.server.types;

/**
 * Type of objects of integrated applications.
 */
public class GlobalPlugComponentType extends ObjectType {

    private static final long serialVersionUID = 1L;

    private static final GlobalPlugComponentType smType = new GlobalPlugComponentType();

    private GlobalPlugComponentType() {
        super(PluggableApplication.getName(), "GlobalPlugComponent", "glpl",
                null);
    }

    /**
     * @return the type of objects of integrated applications
     */
    public static GlobalPlugComponentType getType() {
        return smType;
    }
}
