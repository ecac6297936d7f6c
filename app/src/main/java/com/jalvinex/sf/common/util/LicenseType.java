package com.jalvinex.sf.common.util;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A license type a user can hold. The value is the name stored for the user's licenses and the
 * key of the per type user limits and user counts.
 */
public final class LicenseType implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Application lifecycle management: every tool. */
    public static final LicenseType ALM = new LicenseType("ALM");

    /** Source code management. */
    public static final LicenseType SCM = new LicenseType("SCM");

    /** Version control. */
    public static final LicenseType VC = new LicenseType("VC");

    /** DevOps tools. */
    public static final LicenseType DEVOPS = new LicenseType("DEVOPS");

    /** Trackers. */
    public static final LicenseType TRACKERS = new LicenseType("TRACKERS");

    /** Collaboration tools. */
    public static final LicenseType COLLABORATION = new LicenseType("COLLABORATION");

    /** Analytics. */
    public static final LicenseType FORGEIQ = new LicenseType("FORGEIQ");

    /** Any license type. */
    public static final LicenseType ANY = new LicenseType("ANY");

    private static final LicenseType[] TYPES = { ALM, SCM, VC, DEVOPS, TRACKERS, COLLABORATION, FORGEIQ, ANY };

    /** The license type name. */
    private final String mValue;

    private LicenseType(String value) {
        mValue = value;
    }

    /**
     * @param value a license type name
     * @return the license type of that name
     * @throws IllegalArgumentException if no license type has that name
     */
    public static LicenseType getInstance(String value) {
        for (LicenseType type : TYPES) {
            if (type.mValue.equals(value)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Unknown license type: " + value);
    }

    /**
     * @param values license type names
     * @return the license types of those names, in the same order
     * @throws IllegalArgumentException if one of the names is not a license type
     */
    public static List<LicenseType> getInstance(List<String> values) {
        List<LicenseType> result = new ArrayList<LicenseType>(values.size());
        for (String value : values) {
            result.add(getInstance(value));
        }
        return result;
    }

    /**
     * @return the license type name
     */
    public String getValue() {
        return mValue;
    }

    @Override
    public boolean equals(Object other) {
        return (other instanceof LicenseType) && mValue.equals(((LicenseType) other).mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    /**
     * @return the license type name
     */
    @Override
    public String toString() {
        return mValue;
    }
}
