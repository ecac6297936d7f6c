/*
 * Names the three recent-access lists, rendered as lowercase constant names.
 */
package com.galroto.ctf.auditing;

public enum RecentAccessType {
    OBJECTS, PROJECTS, REPOSITORIES;

    @Override
    public String toString() {
        return name().toLowerCase();
    }
}
