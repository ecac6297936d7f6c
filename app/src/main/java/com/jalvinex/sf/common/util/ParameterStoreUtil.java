package com.jalvinex.sf.common.util;

import java.util.Map;

/**
 * Hands the extra parameters of a project creation from a template down to the applications
 * that copy their data into the new project, on the thread doing the creation.
 */
public final class ParameterStoreUtil {

    private static final ThreadLocal<Map<String, String>> smTemplateParameters = new ThreadLocal<Map<String, String>>();

    private ParameterStoreUtil() {
    }

    /**
     * @param parameters the parameters of the project creation running on this thread
     */
    @SuppressWarnings("unchecked")
    public static void setTemplateParameters(Map parameters) {
        smTemplateParameters.set((Map<String, String>) parameters);
    }

    /**
     * @return the parameters of the project creation running on this thread, or null
     */
    public static Map<String, String> getTemplateParameters() {
        return smTemplateParameters.get();
    }
}
