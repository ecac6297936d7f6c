package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.types.ExternalSystemType;

/**
 * Event sent when an external system is added to the site or its settings change.
 */
public class ExternalIntegrationEvent extends ObjectEvent {

    private static final long serialVersionUID = -8130402359860316186L;

    /** The category of the events about external systems. */
    private static final String EXTERNAL_SYSTEM_CATEGORY = OBJECT_CATEGORY + CATEGORY_SEPARATOR
        + ExternalSystemType.getType().getObjectTypeName();

    private ExternalIntegrationEvent(String operation, ExternalSystemDO originalDO, ExternalSystemDO updateDO) {
        super(EXTERNAL_SYSTEM_CATEGORY, operation, originalDO, updateDO);
    }

    /**
     * Sends the event of an external system that was added.
     *
     * @param systemData the external system
     */
    public static void notifyCreate(ExternalSystemDO systemData) {
        new ExternalIntegrationEvent(CREATE, systemData, systemData).notifyEvent();
    }

    /**
     * Sends the event of an external system whose settings changed.
     *
     * @param originalData the external system before the change
     * @param updatedData the external system after the change
     */
    public static void notifyUpdate(ExternalSystemDO originalData, ExternalSystemDO updatedData) {
        new ExternalIntegrationEvent(UPDATE, originalData, updatedData).notifyEvent();
    }
}
