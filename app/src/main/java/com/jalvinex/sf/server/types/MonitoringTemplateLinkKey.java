package com.jalvinex.sf.server.types;

/**
 * Key of a monitoring template link.
 */
public class MonitoringTemplateLinkKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public MonitoringTemplateLinkKey(String guid) {
        super(guid);
    }
}
