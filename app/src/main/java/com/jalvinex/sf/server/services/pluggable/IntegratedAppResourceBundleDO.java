package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.EntityDO;

import java.util.Map;

/**
 * Data object of a message bundle of an integrated application: its messages in one locale.
 */
public class IntegratedAppResourceBundleDO extends EntityDO {

    private static final long serialVersionUID = 3914592187541380916L;

    private String mLocale;

    private Map<String, String> mResources;

    /**
     * @return the locale of the bundle (for example "en")
     */
    public String getLocale() {
        return mLocale;
    }

    /**
     * @param locale the locale of the bundle
     */
    public void setLocale(String locale) {
        mLocale = locale;
    }

    /**
     * @return the messages, by key
     */
    public Map<String, String> getResources() {
        return mResources;
    }

    /**
     * @param resources the messages, by key
     */
    public void setResources(Map<String, String> resources) {
        mResources = resources;
    }
}
