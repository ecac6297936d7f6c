package com.jalvinex.sf.server.types;

/**
 * Key of a tracker unit.
 */
public class TrackerUnitKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TrackerUnitKey(String guid) {
        super(guid);
    }

    /**
     * @return the type "TrackerUnit" of the tracker application, which the unit events carry
     */
    public ObjectType getObjectType() {
        return ObjectType.createObjectType(TrackerApplication.getName(), "TrackerUnit");
    }
}
