package com.jalvinex.sf.server.types;

import java.io.Serializable;

/**
 * Root of all keys. A key is an immutable value that holds the guid of the thing it names, and is
 * passed between the services (some of them remote), so it is serializable.
 * <p>
 * Two keys are equal when their guids are equal, whatever their classes. A key also equals a
 * String holding its guid (callers compare keys with guid strings); the hash code is the guid's,
 * so both agree. Keys order by guid, and toString() gives the guid.
 */
public abstract class SfKey implements Serializable, Comparable {

    private static final long serialVersionUID = 1L;

    private final String mGuid;

    /**
     * @param guid the guid of the thing this key names
     */
    protected SfKey(String guid) {
        mGuid = guid;
    }

    /**
     * @return the guid of the thing this key names
     */
    public String getGuid() {
        return mGuid;
    }

    /**
     * The guid prefix, read as the application registry reads it: the text before the first "_"
     * when the guid has one, otherwise the text before the first digit. For example "artf1001"
     * gives "artf" and "abc_12_34" gives "abc".
     *
     * @return the prefix, or null if the guid has neither a "_" nor a digit
     */
    public String getPrefix() {
        String guid = getGuid();
        if (guid == null) {
            return null;
        }
        int underscore = guid.indexOf('_');
        if (underscore >= 0) {
            return guid.substring(0, underscore);
        }
        for (int i = 0; i < guid.length(); i++) {
            if (Character.isDigit(guid.charAt(i))) {
                return guid.substring(0, i);
            }
        }
        return null;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        String otherGuid;
        if (obj instanceof SfKey) {
            otherGuid = ((SfKey) obj).mGuid;
        } else if (obj instanceof String) {
            otherGuid = (String) obj;
        } else {
            return false;
        }
        return mGuid == null ? otherGuid == null : mGuid.equals(otherGuid);
    }

    public int hashCode() {
        return mGuid == null ? 0 : mGuid.hashCode();
    }

    /**
     * Orders keys by guid; a null guid sorts first.
     */
    public int compareTo(Object o) {
        String otherGuid = ((SfKey) o).mGuid;
        if (mGuid == null) {
            return otherGuid == null ? 0 : -1;
        }
        return otherGuid == null ? 1 : mGuid.compareTo(otherGuid);
    }

    /**
     * @return the guid
     */
    public String toString() {
        return mGuid;
    }
}
