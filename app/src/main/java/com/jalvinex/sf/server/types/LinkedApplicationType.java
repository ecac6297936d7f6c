/*
 * Holds the single registered type of linked applications, whose type string is
 * "LinkedApplication.LinkedApplication" and whose object guids start with "lapp".
 */
package com.jalvinex.sf.server.types;

/**
 * Type of linked applications.
 */
public class LinkedApplicationType extends ItemType {

    private static final long serialVersionUID = 1L;

    /**
     * Built during class initialization, where the ObjectType constructor registers it, so
     * findObjectType can load this class on demand.
     */
    private static final LinkedApplicationType smType = new LinkedApplicationType();

    private LinkedApplicationType() {
        super(LinkedApplicationApplication.getName(), "LinkedApplication", "lapp",
                "com.jalvinex.sf.server.fields.linkedapplication.LinkedApplicationFields");
    }

    /**
     * @return the type of linked applications
     */
    public static LinkedApplicationType getType() {
        return smType;
    }
}
