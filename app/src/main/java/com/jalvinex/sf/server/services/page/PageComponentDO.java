package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.ItemDO;
import com.jalvinex.sf.server.types.PageComponentKey;

import java.util.List;

/**
 * Data object of a component of a project page (an html text, a list of news, a chart, the
 * component of an integrated application ...). Its settings tell what it shows.
 */
public class PageComponentDO extends ItemDO {

    private static final long serialVersionUID = 3658471983949725651L;

    private String mComponentType;

    private int mVisibility;

    private List<PageComponentSettingDO> mSettings;

    private String mReadOnlyTextSource;

    /**
     * @return the key of the page component
     */
    @Override
    public PageComponentKey key() {
        return (PageComponentKey) getId();
    }

    /**
     * @return the type of the component (for example "html", "chart" or "IntegratedApplication")
     */
    public String getComponentType() {
        return mComponentType;
    }

    /**
     * @param componentType the type of the component (for example "html", "chart" or "IntegratedApplication")
     */
    public void setComponentType(String componentType) {
        mComponentType = componentType;
    }

    /**
     * @return who the component is shown to
     */
    public int getVisibility() {
        return mVisibility;
    }

    /**
     * @param visibility who the component is shown to
     */
    public void setVisibility(int visibility) {
        mVisibility = visibility;
    }

    /**
     * @return the settings of the component
     */
    public List<PageComponentSettingDO> getSettings() {
        return mSettings;
    }

    /**
     * @param settings the settings of the component
     */
    public void setSettings(List<PageComponentSettingDO> settings) {
        mSettings = settings;
    }

    /**
     * @return the text an html component shows, if it was read
     */
    public String getReadOnlyTextSource() {
        return mReadOnlyTextSource;
    }

    /**
     * @param readOnlyTextSource the text an html component shows, if it was read
     */
    public void setReadOnlyTextSource(String readOnlyTextSource) {
        mReadOnlyTextSource = readOnlyTextSource;
    }
}
