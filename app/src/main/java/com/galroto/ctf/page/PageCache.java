/*
 * Holds an array of page components together with an integer version number; both fields are set
 * by the constructor and can be read or replaced later through their getters and setters.
 */
package com.galroto.ctf.page;

import com.jalvinex.sf.server.services.page.PageComponentDO;

public class PageCache {
    private PageComponentDO[] mComponents;
    private int mVersion;

    public PageCache(PageComponentDO[] components, int version) {
        mComponents = components;
        mVersion = version;
    }

    public PageComponentDO[] getComponents() {
        return mComponents;
    }

    public void setComponents(PageComponentDO[] components) {
        mComponents = components;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }
}
