package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.PageComponentSettingKey;

/**
 * Data object of one setting of a page component.
 */
public class PageComponentSettingDO extends ObjectDO {

    private static final long serialVersionUID = 939464497656960900L;

    private String mComponentId;

    private String mSettingKey;

    private String mSettingValue;

    /**
     * @return the key of the setting
     */
    @Override
    public PageComponentSettingKey key() {
        return (PageComponentSettingKey) getId();
    }

    /**
     * @return the id of the component the setting belongs to
     */
    public String getComponentId() {
        return mComponentId;
    }

    /**
     * @param componentId the id of the component the setting belongs to
     */
    public void setComponentId(String componentId) {
        mComponentId = componentId;
    }

    /**
     * @return the name of the setting
     */
    public String getSettingKey() {
        return mSettingKey;
    }

    /**
     * @param settingKey the name of the setting
     */
    public void setSettingKey(String settingKey) {
        mSettingKey = settingKey;
    }

    /**
     * @return the value of the setting
     */
    public String getSettingValue() {
        return mSettingValue;
    }

    /**
     * @param settingValue the value of the setting
     */
    public void setSettingValue(String settingValue) {
        mSettingValue = settingValue;
    }
}
