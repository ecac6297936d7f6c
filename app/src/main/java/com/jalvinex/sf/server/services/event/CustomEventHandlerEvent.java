package com.jalvinex.sf.server.services.event;

import java.util.Collection;

/**
 * Event indicative of object operations on custom event handlers (uploaded event handler jars).
 * The custom event processors use it to load, enable, disable and drop handlers.
 */
public class CustomEventHandlerEvent extends ObjectEvent {

    private static final long serialVersionUID = 3744594290865233336L;

    /**
     * Event category of custom event handler events.
     */
    public static final String CUSTOM_EVENT_HANDLER_CATEGORY = "CustomEventHandler";

    private CustomEventHandlerEvent(String eventOperation, CustomEventHandlerDO originalDO, CustomEventHandlerDO updateDO) {
        super(CUSTOM_EVENT_HANDLER_CATEGORY, eventOperation, originalDO, updateDO);
    }

    private static void notifyCustomHandlerEvent(String eventOperation, CustomEventHandlerDO originalDO, CustomEventHandlerDO updateDO) {
        new CustomEventHandlerEvent(eventOperation, originalDO, updateDO).notifyEvent();
    }

    /**
     * Sends the event for a new handler.
     *
     * @param data the new handler
     */
    public static void notifyCreate(CustomEventHandlerDO data) {
        notifyCustomHandlerEvent(CREATE, data, data);
    }

    /**
     * Sends the event for a deleted handler.
     *
     * @param data the deleted handler
     */
    public static void notifyDelete(CustomEventHandlerDO data) {
        notifyCustomHandlerEvent(DELETE, data, data);
    }

    /**
     * Sends the event for an updated handler.
     *
     * @param originalDO the handler before the change
     * @param updateDO the handler after the change
     */
    public static void notifyUpdate(CustomEventHandlerDO originalDO, CustomEventHandlerDO updateDO) {
        notifyCustomHandlerEvent(UPDATE, originalDO, updateDO);
    }

    /**
     * The custom event handler helper writes the audit entries of handlers itself (create, delete,
     * enable, disable), so the event records no changes of its own.
     *
     * @return null
     */
    @Override
    public Collection getAuditingChanges() {
        return null;
    }
}
