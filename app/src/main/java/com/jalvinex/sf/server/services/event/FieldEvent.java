package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.field.FieldDO;

/**
 * Event indicative of object operations on fields (tracker, document and other folder fields).
 */
public class FieldEvent extends ObjectEvent {

    private static final long serialVersionUID = 4164596580995592642L;

    /**
     * Event category of field events.
     */
    public static final String FIELD_CATEGORY = "object.field";

    private FieldEvent(String eventOperation, FieldDO originalDO, FieldDO updateDO) {
        super(FIELD_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyFieldEvent(String eventOperation, FieldDO originalDO, FieldDO updateDO) {
        new FieldEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new field.
     *
     * @param data the new field
     */
    public static void notifyCreate(FieldDO data) {
        notifyFieldEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a deleted field.
     *
     * @param data the deleted field
     */
    public static void notifyDelete(FieldDO data) {
        notifyFieldEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated field.
     *
     * @param originalDO the field before the change
     * @param updateDO the field after the change
     */
    public static void notifyUpdate(FieldDO originalDO, FieldDO updateDO) {
        notifyFieldEvent(UPDATE, originalDO, updateDO);
    }

}
