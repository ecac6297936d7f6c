package com.jalvinex.sf.server.services.event;

import com.jalvinex.sf.server.services.core.ObjectDO;

/**
 * Data object of a custom event handler: an uploaded jar of event listeners, with the name of the
 * customization it holds, whether it is enabled and its priority among the handlers.
 */
public class CustomEventHandlerDO extends ObjectDO {

    private static final long serialVersionUID = -8154387218440271150L;

    private String mName;
    private String mCustomizationName;
    private String mDescription;
    private boolean mEnabled;
    private int mPriority;

    /**
     * @return the file name of the handler's jar
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getCustomizationName() {
        return mCustomizationName;
    }

    public void setCustomizationName(String customizationName) {
        mCustomizationName = customizationName;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public boolean getEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        mEnabled = enabled;
    }

    public int getPriority() {
        return mPriority;
    }

    public void setPriority(int priority) {
        mPriority = priority;
    }
}
