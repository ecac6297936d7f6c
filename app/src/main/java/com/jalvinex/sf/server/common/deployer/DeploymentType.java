package com.jalvinex.sf.server.common.deployer;

/**
 * The kinds of components a deployment descriptor can describe. Package XML names them in its
 * deployment-type elements.
 */
public enum DeploymentType {
    PACKAGE,
    SERVICE,
    APPLICATION,
    ADAPTER,
    TRANSPORT;

    /**
     * Finds the type by its name, ignoring case and surrounding blanks.
     *
     * @param name a type name as written in a descriptor, such as "service"
     * @return the type, or null if the name is null or names no type
     */
    public static DeploymentType lookup(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        for (DeploymentType type : values()) {
            if (type.name().equalsIgnoreCase(trimmed)) {
                return type;
            }
        }
        return null;
    }
}
