package com.jalvinex.sf.server.services.page;

import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.types.PageKey;

/**
 * Data object of a project page: a folder of the project's page application that holds page
 * components.
 */
public class PageDO extends FolderDO {

    private static final long serialVersionUID = 3866410668099540313L;

    private boolean mVisible;

    private boolean mFreeForm;

    private PageComponentDO[] mComponents;

    /**
     * @return the key of the page
     */
    @Override
    public PageKey key() {
        return (PageKey) getId();
    }

    /**
     * @return true if the page is shown in the project's navigation
     */
    public boolean getVisible() {
        return mVisible;
    }

    /**
     * @param visible true if the page is shown in the project's navigation
     */
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * @return true if the components of the page are laid out freely
     */
    public boolean getFreeForm() {
        return mFreeForm;
    }

    /**
     * @param freeForm true if the components of the page are laid out freely
     */
    public void setFreeForm(boolean freeForm) {
        mFreeForm = freeForm;
    }

    /**
     * @return the components of the page, if they were read
     */
    public PageComponentDO[] getComponents() {
        return mComponents;
    }

    /**
     * @param components the components of the page, if they were read
     */
    public void setComponents(PageComponentDO[] components) {
        mComponents = components;
    }
}
