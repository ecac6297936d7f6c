package com.jalvinex.sf.server.apps.wiki;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds various cached data used by the Wiki service
 */
public class WikiCache {

    // Minimally sized cache to store wiki page names for
    // different rendering call within the same service
    private static final int MAX_CACHE_ENTRIES = 10;

    /**
     * Transient cache used to eliminate multiple database queries
     * for the list of page names that need to be rendered as 
     * hot links rather than "broken" links. NOTE: this "cache" can
     * become inconsistent and out of sync with the database
     * A wiki page name cache per project is being kept.  This ensures that whenever a wiki page is accessed the list
     * of wiki page names is in a cache that contains the wiki page names for the current project.
     * This is accomplished by passing a projectId of the current project whenever the
     * cache map is accessed.
     */
    public static final Map smWikiPageNameCache = Collections.synchronizedMap(new LinkedHashMap(MAX_CACHE_ENTRIES + 1, 0.75F, true) {
        private static final long serialVersionUID = -99507692283938627L;

        // The true access-order flag plus this check make an LRU map of at most 10 entries.
        // Inserting an 11th entry evicts the least recently accessed one, and the initial capacity
        // of 11 holds that peak. Iterating the synchronized wrapper still needs manual locking on
        // the map.
        public boolean removeEldestEntry(Map.Entry eldest) {
            return size() > MAX_CACHE_ENTRIES;
        }
    });

}
