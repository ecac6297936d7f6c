package com.jalvinex.sf.common.util;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps the object id prefixes of the integrated applications (such as "ABC" for ids "ABC_123"),
 * read from the integrated applications on first use and kept up to date as prefixes are added
 * and removed.
 */
public final class PluggablePrefixUtil {

    private static final Logger smLogger = Logger.getLogger(PluggablePrefixUtil.class);

    private static final PluggablePrefixUtil smInstance = new PluggablePrefixUtil();

    /** The prefixes, or null until they are read. */
    private Set<String> mPrefixes;

    private PluggablePrefixUtil() {
    }

    /**
     * @return the prefixes of the whole application
     */
    public static PluggablePrefixUtil getInstance() {
        return smInstance;
    }

    /**
     * @return the prefixes of the integrated applications
     */
    public synchronized ArrayList<String> getPluggableComponentPrefixes() {
        return new ArrayList<String>(getPrefixes());
    }

    /**
     * @return the id pattern of the integrated applications mapped to the prefixes that use it;
     *         prefixes without a pattern are left out
     */
    public synchronized Map<String, List<String>> getPrefixPatternMap() {
        Map<String, List<String>> patterns = new LinkedHashMap<String, List<String>>();
        for (String prefix : getPrefixes()) {
            String pattern;
            try {
                pattern = ServiceUtil.getPluggableService().getIdPatternByPrefix(prefix, new UserSessionKey[0]);
            } catch (NoSuchObjectException e) {
                smLogger.debug("No integrated application for prefix " + prefix);
                continue;
            }
            if (pattern == null || pattern.length() == 0) {
                continue;
            }
            List<String> prefixes = patterns.get(pattern);
            if (prefixes == null) {
                prefixes = new ArrayList<String>();
                patterns.put(pattern, prefixes);
            }
            prefixes.add(prefix);
        }
        return patterns;
    }

    /**
     * @param prefix a prefix, or several separated by commas
     */
    public synchronized void addPrefixToAssociatedPrefixes(String prefix) {
        Set<String> prefixes = getPrefixes();
        for (String one : split(prefix)) {
            prefixes.add(one);
        }
    }

    /**
     * @param prefix a prefix, or several separated by commas
     */
    public synchronized void removePrefixFromAssociatedPrefixes(String prefix) {
        Set<String> prefixes = getPrefixes();
        for (String one : split(prefix)) {
            prefixes.remove(one);
        }
    }

    private Set<String> getPrefixes() {
        if (mPrefixes == null) {
            mPrefixes = new LinkedHashSet<String>(
                    ServiceUtil.getPluggableService().listAllPrefixes(true, new UserSessionKey[0]));
        }
        return mPrefixes;
    }

    private static List<String> split(String prefix) {
        List<String> prefixes = new ArrayList<String>();
        if (prefix != null) {
            for (String one : prefix.split(",")) {
                if (one.trim().length() > 0) {
                    prefixes.add(one.trim());
                }
            }
        }
        return prefixes;
    }
}
