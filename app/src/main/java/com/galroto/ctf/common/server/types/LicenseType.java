package com.galroto.ctf.common.server.types;

import java.util.ArrayList;
import java.util.List;

/**
 * A license type a user can hold. The names are the license type names of the older layer, so a
 * license type is converted from there by name.
 */
public enum LicenseType {

    /** Application lifecycle management: every tool. */
    ALM,
    /** Source code management. */
    SCM,
    /** Version control. */
    VC,
    /** DevOps tools. */
    DEVOPS,
    /** Trackers. */
    TRACKERS,
    /** Collaboration tools. */
    COLLABORATION,
    /** Analytics. */
    FORGEIQ,
    /** Any license type. */
    ANY;

    /**
     * @param licenseType a license type name of the older layer, e.g. "ALM"
     * @return the license type of that name
     * @throws IllegalArgumentException if no license type has that name
     */
    public static LicenseType fromSaturn(String licenseType) {
        return valueOf(licenseType);
    }

    /**
     * @param licenseTypes license type names of the older layer
     * @return the license types of those names, in the same order; null for null
     * @throws IllegalArgumentException if one of the names is no license type
     */
    public static List<LicenseType> fromSaturn(List<String> licenseTypes) {
        if (licenseTypes == null) {
            return null;
        }
        List<LicenseType> result = new ArrayList<LicenseType>(licenseTypes.size());
        for (String licenseType : licenseTypes) {
            result.add(fromSaturn(licenseType));
        }
        return result;
    }

    /**
     * @return the license type name, e.g. "ALM"
     */
    public String getValue() {
        return name();
    }
}
