package com.galroto.ctf.base;

import java.util.UUID;

/**
 * Generates globally unique ids. An id is a prefix followed by 32 lower case hex digits, the first
 * of them a decimal digit (ApplicationRegistry takes an id's prefix as what comes before its first
 * digit), so it starts with a letter and holds only letters and digits (it may also serve as an SQL
 * alias).
 */
public final class GuidGenerator {

    /** Prefix of ids generated without one. */
    private static final String DEFAULT_PREFIX = "guid";

    private GuidGenerator() {
    }

    /**
     * @return a new unique id with the default prefix
     */
    public static String newGuid() {
        return newGuid(DEFAULT_PREFIX);
    }

    /**
     * @param prefix the prefix of the id, e.g. "exid"
     * @return a new unique id starting with the prefix
     */
    public static String newGuid(String prefix) {
        return prefix + "0" + UUID.randomUUID().toString().replace("-", "").substring(1);
    }
}
