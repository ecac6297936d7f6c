package com.jalvinex.sf.server.types;

import java.io.Serializable;

/**
 * Path of a key in the registry: the names of the key and its ancestors below the root, each
 * after a "/", e.g. "/transports/smtp". The root key has the path "/". Registry paths are values:
 * equal when their paths are equal.
 */
public class RegPath implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SEPARATOR = "/";

    /** The root key of the registry. */
    public static final RegPath ROOT = new RegPath(SEPARATOR);

    private final String mPath;

    /**
     * @param path the path of the key
     */
    public RegPath(String path) {
        mPath = path;
    }

    /**
     * Path of a child key.
     *
     * @param parentPath the path of the parent key
     * @param name the name of the child key
     */
    public RegPath(RegPath parentPath, String name) {
        String parent = parentPath.getPath();
        mPath = parent.endsWith(SEPARATOR) ? parent + name : parent + SEPARATOR + name;
    }

    /**
     * @return the path of the key
     */
    public String getPath() {
        return mPath;
    }

    /**
     * @return the name of the key, the last name of its path ("" for the root)
     */
    public String getKeyName() {
        return mPath.substring(mPath.lastIndexOf(SEPARATOR) + 1);
    }

    /**
     * @return the path of the parent key, or null for the root
     */
    public RegPath getParentKeyPath() {
        int index = mPath.lastIndexOf(SEPARATOR);
        if (SEPARATOR.equals(mPath) || index < 0) {
            return null;
        }
        if (index == 0) {
            return ROOT;
        }
        return new RegPath(mPath.substring(0, index));
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof RegPath)) {
            return false;
        }
        return mPath.equals(((RegPath) obj).mPath);
    }

    public int hashCode() {
        return mPath.hashCode();
    }

    /**
     * @return the path of the key
     */
    public String toString() {
        return mPath;
    }
}
