package com.jalvinex.sf.server.services.tracker;

/**
 * Constants of trackers.
 */
public final class TrackerConstants {

    /**
     * The priorities an artifact may have, in the order they are shown: 1 (highest) to 5 (lowest),
     * then 0 (none).
     */
    public static final int[] PRIORITY_ARRAY = { 1, 2, 3, 4, 5, 0 };

    /** The values of the priority field of a new tracker. */
    public static final int[] PRIORITY_DEFAULT_ARRAY = { 0, 1, 2, 3, 4, 5 };

    private TrackerConstants() {
    }
}
