package com.jalvinex.sf.server.common.pce;

/**
 * Who sees a component of a project page. The code is what the page_component table stores in
 * visibility_code.
 */
public enum ComponentVisibility {
    VISIBLE(0),
    HIDDEN(1);

    private final int mCode;

    private ComponentVisibility(int code) {
        mCode = code;
    }

    /**
     * @return the stored code of this visibility
     */
    public int getCode() {
        return mCode;
    }

    /**
     * @param code a stored visibility code
     * @return the visibility with that code, or null if no visibility has it
     */
    public static ComponentVisibility getVisibilityFromId(int code) {
        for (ComponentVisibility visibility : values()) {
            if (visibility.mCode == code) {
                return visibility;
            }
        }
        return null;
    }

    /**
     * @return the visibility new components get: VISIBLE
     */
    public static ComponentVisibility getDefault() {
        return VISIBLE;
    }
}
