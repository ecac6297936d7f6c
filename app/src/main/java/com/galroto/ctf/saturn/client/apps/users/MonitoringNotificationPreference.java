/*
 * Maps monitoring notification choices to and from their short string codes.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.HashMap;
import java.util.Map;

public enum MonitoringNotificationPreference {

    EmailPerChange("email"), DailyDigest("digest"), DoNotSend("none");

    private String mNotificationPreference;

    MonitoringNotificationPreference(String monitoringNotificationPreference) {
        this.mNotificationPreference = monitoringNotificationPreference;
    }

    public String getNotificationPreference() {
        return mNotificationPreference;
    }

    /**
     * Filled in the static block, which runs after all constants exist, so values() is complete;
     * each code is distinct, so no entry is overwritten.
     */
    private static final Map<String, MonitoringNotificationPreference> MAPPING;

    static {
        MAPPING = new HashMap<>();
        for (MonitoringNotificationPreference mnp : MonitoringNotificationPreference.values()) {
            MAPPING.put(mnp.getNotificationPreference(), mnp);
        }
    }

    /**
     * Returns null for null or unknown codes, e.g. "digest" gives DailyDigest but "Digest" gives
     * null.
     */
    public static MonitoringNotificationPreference getPreference(String monitoringPreference) {
        return MAPPING.get(monitoringPreference);
    }

}
