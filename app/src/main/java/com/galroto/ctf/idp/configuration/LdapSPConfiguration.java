/*
 * Lists the LDAP settings keys, each with a default value and a display position. None of the six
 * entries has a default, and display order follows declaration order from 1 to 6.
 */
package com.galroto.ctf.idp.configuration;

public enum LdapSPConfiguration {

    PROVIDER_URL("java.naming.provider.url", null, 1),
    SECURITY_AUTHENTICATION("java.naming.security.authentication", null, 2),
    SECURITY_PRINICIPAL("java.naming.security.principal", null, 3),
    SECURITY_CREDENTIALS("java.naming.security.credentials", null, 4),
    LDAP_BASE_URL("ldap.base.url", null, 5),
    USERNAME_ATTRIBUTE("ldap.username.attr", null, 6);

    private String key;

    private String defaultValue;

    private int displayOrder;

    LdapSPConfiguration(String key, String defaultValue, int displayOrder) {
        this.key = key;
        this.defaultValue = defaultValue;
        this.displayOrder = displayOrder;
    }

    public String getKey() {
        return key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getDisplayOrder() {
        return displayOrder;
    }

    /**
     * Finds the entry by exact, case-sensitive key match in a linear scan. An unknown or null key
     * throws IllegalArgumentException with the key as its message.
     */
    public static LdapSPConfiguration getInstance(String key) {
        for (LdapSPConfiguration config : values()) {
            if (config.getKey().equals(key)) {
                return config;
            }
        }

        throw new IllegalArgumentException(key);
    }
}
