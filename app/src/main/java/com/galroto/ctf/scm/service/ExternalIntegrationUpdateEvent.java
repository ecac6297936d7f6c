package com.galroto.ctf.scm.service;

import com.jalvinex.sf.server.services.event.ObjectEvent;
import com.jalvinex.sf.server.services.integration.ExternalSystemDO;

import java.util.Collection;

/**
 * Event sent after the settings of an external system changed, so the SCM service can tell the
 * system's adapter (e.g. to synchronize with the SCM server). Its topic is
 * "object.externalIntegrationUpdate.update".
 */
public class ExternalIntegrationUpdateEvent extends ObjectEvent {

    private static final long serialVersionUID = 1L;

    /** The category of external system update events. */
    public static final String EXTERNAL_INTEGRATION_UPDATE_CATEGORY = OBJECT_CATEGORY + CATEGORY_SEPARATOR
        + "externalIntegrationUpdate";

    private ExternalIntegrationUpdateEvent(String operation, ExternalSystemDO originalDO, ExternalSystemDO updateDO) {
        super(EXTERNAL_INTEGRATION_UPDATE_CATEGORY, operation, originalDO, updateDO);
    }

    /**
     * Sends the event of an external system whose settings changed.
     *
     * @param originalData the external system before the change
     * @param updatedData the external system after the change
     */
    public static void notifyUpdate(ExternalSystemDO originalData, ExternalSystemDO updatedData) {
        new ExternalIntegrationUpdateEvent(UPDATE, originalData, updatedData).notifyEvent();
    }

    /**
     * The same change is sent as an ExternalIntegrationEvent, which is audited, so this event
     * records no changes of its own.
     *
     * @return null
     */
    @Override
    public Collection getAuditingChanges() {
        return null;
    }
}
