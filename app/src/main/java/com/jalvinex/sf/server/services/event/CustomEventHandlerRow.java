package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.CustomEventHandlerKey;

/**
 * A custom event handler of a {@link CustomEventHandlerList}: the file name of its jar, the
 * customization it holds, whether it is enabled and its priority.
 */
public class CustomEventHandlerRow extends DataRow {

    private static final long serialVersionUID = 4404620154683526027L;

    private CustomEventHandlerKey mId;
    private String mName;
    private String mDescription;
    private String mCustomizationName;
    private int mPriority;
    private boolean mEnabled;

    public CustomEventHandlerKey getId() {
        return mId;
    }

    public void setId(CustomEventHandlerKey id) {
        mId = id;
    }

    /**
     * @return the file name of the handler's jar
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getCustomizationName() {
        return mCustomizationName;
    }

    public void setCustomizationName(String customizationName) {
        mCustomizationName = customizationName;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }
}
