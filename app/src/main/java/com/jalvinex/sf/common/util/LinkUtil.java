package com.jalvinex.sf.common.util;

/**
 * Builds links to objects.
 */
public final class LinkUtil {

    /** Path of the permanent links, below the server root. */
    private static final String GO_PATH = "/sf/go/";

    private LinkUtil() {
    }

    /**
     * @param urlContext the root URL of the server, such as "http://host:8080"
     * @param objectId the id of an object, such as "artf1001"
     * @return the permanent link of the object, or "" when there is no id
     */
    public static String getGoLink(String urlContext, String objectId) {
        if (objectId == null || objectId.length() == 0) {
            return "";
        }
        String base = (urlContext == null) ? "" : urlContext;
        while (base.endsWith("/")) {
            base = base.substring(0, base.length() - 1);
        }
        return base + GO_PATH + objectId;
    }
}
