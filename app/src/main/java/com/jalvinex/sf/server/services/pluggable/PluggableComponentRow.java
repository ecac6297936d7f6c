/*
 * Holds one integrated application as a list row: its key, name, object id prefixes, base URL, and
 * whether it is enabled and supports search, each read and written through a plain getter and
 * setter pair with no checks or conversion.
 */
package com.jalvinex.sf.server.services.pluggable;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.PluggableComponentKey;

/**
 * Row of a {@link PluggableComponentList}: one integrated application.
 */
public class PluggableComponentRow extends CustomDataRow {

    private static final long serialVersionUID = 2304932367021525880L;

    /**
     * Stays null until setId is called, as do the String fields below.
     */
    private PluggableComponentKey mId;

    private String mName;

    private String mPrefix;

    private String mBaseurl;

    /**
     * Primitive, so it reads false until set, like mIsSearchSupported below.
     */
    private boolean mEnabled;

    private boolean mIsSearchSupported;

    public PluggableComponentKey getId() {
        return mId;
    }

    public void setId(PluggableComponentKey id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the object id prefixes of the application, separated by commas
     */
    public String getPrefix() {
        return mPrefix;
    }

    public void setPrefix(String prefix) {
        mPrefix = prefix;
    }

    public String getBaseurl() {
        return mBaseurl;
    }

    public void setBaseurl(String baseurl) {
        mBaseurl = baseurl;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public boolean getIsSearchSupported() {
        return mIsSearchSupported;
    }

    public void setIsSearchSupported(boolean isSearchSupported) {
        mIsSearchSupported = isSearchSupported;
    }
}
