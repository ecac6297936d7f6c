package com.jalvinex.sf.server.apps.sfmain.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map that holds at most a given number of entries: when a put goes beyond that size, the entry
 * used least recently is dropped. Not thread safe; callers synchronize.
 */
public class DataCache extends LinkedHashMap<Object, Object> {

    private static final long serialVersionUID = -3112009813046493651L;

    /** The largest number of entries kept. */
    private final int mMaxSize;

    /**
     * @param maxSize the largest number of entries kept
     */
    public DataCache(int maxSize) {
        super(16, 0.75f, true);
        mMaxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry<Object, Object> eldest) {
        return size() > mMaxSize;
    }
}
