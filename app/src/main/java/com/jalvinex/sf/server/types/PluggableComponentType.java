/*
 * Single object type registered under the pluggable application's name with code "plug"; its
 * fields class is given by name and is not loaded here.
 */
package com.jalvinex.sf.server.types;

/**
 * Type of integrated applications.
 */
public class PluggableComponentType extends ObjectType {

    private static final long serialVersionUID = 1L;

    /**
     * The private constructor means this is the only instance, and
     * PluggableComponentKey.getObjectType reaches it through getType.
     */
    private static final PluggableComponentType smType = new PluggableComponentType();

    private PluggableComponentType() {
        super(PluggableApplication.getName(), "PluggableComponent", "plug",
                "com.jalvinex.sf.server.fields.pluggable.PluggableComponentFields");
    }

    /**
     * @return the type of integrated applications
     */
    public static PluggableComponentType getType() {
        return smType;
    }
}
