package com.jalvinex.sf.server.services.access.rbac;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

/**
 * The objects a permission of a role applies to: a resource name (the kind of resource, e.g.
 * "folder") and a value (e.g. a folder path). The wildcard resource stands for all objects.
 */
public class Resource implements Serializable, Comparable<Resource> {

    private static final long serialVersionUID = 7346512066213591187L;

    /** All objects. */
    public static final Resource WILDCARD = new Resource("*", "*");

    /** The names of the resources whose values are folder paths of the role's project. */
    public static final Set<String> FOLDER_RESOURCE_NAMES = Collections.unmodifiableSet(new HashSet<String>(
        Arrays.asList(new String[] { "folder" })));

    private final String mResourceName;

    private final String mResourceValue;

    /**
     * @param resourceName the kind of resource
     * @param resourceValue the value, e.g. a folder path
     */
    public Resource(String resourceName, String resourceValue) {
        mResourceName = resourceName;
        mResourceValue = resourceValue;
    }

    /**
     * @return the kind of resource
     */
    public String getResourceName() {
        return mResourceName;
    }

    /**
     * @return the value
     */
    public String getResourceValue() {
        return mResourceValue;
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof Resource)) {
            return false;
        }
        Resource other = (Resource) obj;
        return isEqual(mResourceName, other.mResourceName) && isEqual(mResourceValue, other.mResourceValue);
    }

    @Override
    public int hashCode() {
        return 31 * (mResourceName == null ? 0 : mResourceName.hashCode())
            + (mResourceValue == null ? 0 : mResourceValue.hashCode());
    }

    /** Orders by name, then value (the role helper keeps a cluster's resources in a TreeSet). */
    @Override
    public int compareTo(Resource other) {
        Comparator<String> order = Comparator.nullsFirst(Comparator.<String>naturalOrder());
        int byName = order.compare(mResourceName, other.mResourceName);
        return byName != 0 ? byName : order.compare(mResourceValue, other.mResourceValue);
    }

    private static boolean isEqual(String value1, String value2) {
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    /**
     * @return the resource as "name=value"
     */
    @Override
    public String toString() {
        return mResourceName + "=" + mResourceValue;
    }
}
