package com.jalvinex.sf.server.services.monitoring;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.MessagingTemplateKey;
import com.jalvinex.sf.server.types.MonitoringTemplateLinkKey;

/**
 * Data object of the link between an event (category and operation) and the messaging template
 * its monitoring messages are made with.
 */
public class MonitoringTemplateLinkDO extends ObjectDO {

    private static final long serialVersionUID = 1104826905230417611L;

    private String mEventCategory;
    private String mEventOperation;
    private MessagingTemplateKey mTemplate;

    /**
     * @return the id of the link
     */
    @Override
    public MonitoringTemplateLinkKey key() {
        return (MonitoringTemplateLinkKey) getId();
    }

    /**
     * @return the event category, e.g. "object.item"
     */
    public String getEventCategory() {
        return mEventCategory;
    }

    public void setEventCategory(String eventCategory) {
        mEventCategory = eventCategory;
    }

    /**
     * @return the event operation, e.g. "update"
     */
    public String getEventOperation() {
        return mEventOperation;
    }

    public void setEventOperation(String eventOperation) {
        mEventOperation = eventOperation;
    }

    /**
     * @return the messaging template
     */
    public MessagingTemplateKey getTemplate() {
        return mTemplate;
    }

    public void setTemplate(MessagingTemplateKey template) {
        mTemplate = template;
    }
}
