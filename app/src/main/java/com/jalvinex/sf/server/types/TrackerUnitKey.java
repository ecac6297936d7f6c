package com.jalvinex.sf.server.types;

/**
 * Key of a tracker unit.
 */
public class TrackerUnitKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public TrackerUnitKey(String guid) {
        super(guid);
    }

    /** Units have no type class of their own; their type is the tracker application's "TrackerUnit". */
    public ObjectType getObjectType() {
        return ObjectType.createObjectType(TrackerType.getType().getApplicationName(), "TrackerUnit");
    }
}
