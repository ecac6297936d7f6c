package com.jalvinex.sf.client.apps.sfmain;

import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.common.access.OperationClusterUtil;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfPaths;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/**
 * The object that holds all the license properties we need to know.
 */
public class LicenseData {

    private HashMap mRoleOperationCache = new HashMap();
    private int mLimitedUserCount = 0;
    private int mStandardUserCount = 0;
    private int mAdminUserCount = 0;
    private int mDeletedUserCount = 0;
    private int mNoProjectUserCount = 0;
    /**
     * Replaced in the constructor, so it is never left empty-by-default after construction.
     */
    private String[] mLimitedUserClusters = new String[] {};
    /**
     * Default limited-user clusters, used when cluster.properties cannot be read or is empty.
     */
    private static String[] smLimitedUserDefaultClusters = {
        "taskmgr_view", "tracker_view", "tracker_edit", "tracker_create", "docman_view", "discussion_view",
        "discussion_participate", "frs_view"
    };
    /**
     * Resolved against the runtime configuration directory by loadLimitedUserClusters.
     */
    static final String SF_LIMITEDUSER_PROPERTIES = "cluster.properties";

    /**
     * Constructor
     */
    public LicenseData() {
        // Falls back to the default clusters only when loadLimitedUserClusters returns null,
        // meaning the file is unreadable or has no keys. A file whose keys have no "limited" value
        // gives an empty array, so the defaults are not used and limited users get no clusters.
        setLimitedUserClusters((null == loadLimitedUserClusters()) ? smLimitedUserDefaultClusters :
            loadLimitedUserClusters());
    }


    /** Methods for getting and setting limited user clusters **/
    public String[] getLimitedUserClusters() {
        // Returns the stored array itself, so changes made by a caller are seen by
        // getLimitedUserOperations.
        return mLimitedUserClusters;
    }

    /**
     * Callers must pass a non-null array, because getLimitedUserOperations reads its length. The
     * array is kept as given and is not copied.
     */
    public void setLimitedUserClusters(String[] limitedUserClusters) {
        mLimitedUserClusters = limitedUserClusters;
    }


    /** Methods for getting and setting role operations cache **/
    public HashMap getRoleOperationCache() {
        return mRoleOperationCache;
    }

    public void setRoleOperationCache(HashMap roleOperationCache) {
        mRoleOperationCache = roleOperationCache;
    }


    /** Methods for getting and setting limited user count **/
    public int getLimitedUserCount() {
        return mLimitedUserCount;
    }

    public void setLimitedUserCount(int limitedUserCount) {
        mLimitedUserCount = limitedUserCount;
    }


    /** Methods for getting and setting standard user count **/
    public int getStandardUserCount() {
        return mStandardUserCount;
    }

    public void setStandardUserCount(int standardUserCount) {
        mStandardUserCount = standardUserCount;
    }


    /** Methods for getting and setting administrative user count **/
    public int getAdminUserCount() {
        return mAdminUserCount;
    }

    public void setAdminUserCount(int adminUserCount) {
        mAdminUserCount = adminUserCount;
    }


    /** Methods for getting and setting deleted user count **/
    public int getDeletedUserCount() {
        return mDeletedUserCount;
    }

    public void setDeletedUserCount(int deletedUserCount) {
        mDeletedUserCount = deletedUserCount;
    }


    /** Methods for getting and setting no project user count **/
    public int getNoProjectUserCount() {
        return mNoProjectUserCount;
    }

    public void setNoProjectUserCount(int noProjectUserCount) {
        mNoProjectUserCount = noProjectUserCount;
    }


    /**
     * Get the operations allowed for a LU
     * @return a 'Set' (no repetition) of Operations
     */
    public Set<Operation> getLimitedUserOperations() {
        Set<Operation> limitedUserOperationSet = new HashSet<Operation>();
        String[] limitedClusters = getLimitedUserClusters();
        for (int i = 0; i < limitedClusters.length; i++) {
            Operation[] permissions = null;
            try {
                permissions = OperationClusterUtil.getClusterOperations(limitedClusters[i]);
            }
            catch (NoSuchOperationClusterException e) {
                // Well then... this could be a cluster that was removed but is
                // still hanging around in the configuration file (or whatever).
                // Wipe it out.
            }
            // Stays null when the cluster lookup threw, so that cluster is skipped.
            if (permissions != null) {
                limitedUserOperationSet.addAll(Arrays.asList(permissions));
            }
        }
        return limitedUserOperationSet;
    }

    /**
     * Load the user clusters from our own particular configuration file
     * @return array of clusters, or null if none, or an invalid configuration file
     */
    public static String[] loadLimitedUserClusters() {
        // Load cluster.properties from the runtime configuration directory
        String propertyFileName = SfPaths.runtimeConfPath(SF_LIMITEDUSER_PROPERTIES);

        Properties properties = new Properties();
        // Any read or parse failure returns null, which sends the constructor to the default
        // clusters.
        try {
            FileInputStream inStream = new FileInputStream(propertyFileName);
            properties.load(inStream);
            inStream.close();
        }
        catch (IOException e) {
            // well, if we can't read this file, then we're history
            return null;
        }

        // Make sure we have something
        Set keys = properties.keySet();
        // A file with no entries is treated the same as a missing file.
        if (null == keys || 0 == keys.size()) {
            return null;
        }

        // Put all the limited user clusters into a set
        Set limitedUserClusterSet = new HashSet();
        // Look through all the clusters and see which have "limited" for values
        for (Iterator iter = keys.iterator(); iter.hasNext();) {
            String key = (String) iter.next();
            String value = properties.getProperty(key);
            // The match ignores case, so "Limited" and "LIMITED" count. Any other value, for
            // example "standard", leaves the cluster out.
            if (null != value && value.equalsIgnoreCase("limited")) {
                limitedUserClusterSet.add(key);
            }
        }
        // The order is unspecified because the names pass through a HashSet. The array is empty,
        // not null, when no value matched.
        return (String[]) (String[]) limitedUserClusterSet.toArray(new String[limitedUserClusterSet.size()]);
    }

}
