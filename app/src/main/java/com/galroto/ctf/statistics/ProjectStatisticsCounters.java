/*
 * Holds two nullable counts, site hits and admin logins, which are set once in a constructor and
 * only read afterward.
 */
package com.galroto.ctf.statistics;

public class ProjectStatisticsCounters {

    private Long mSiteHitCount;
    private Long mAdminLoginCount;
    
    public ProjectStatisticsCounters(Long siteHitCount, Long adminLogins) {
        mSiteHitCount = siteHitCount;
        mAdminLoginCount = adminLogins;
    }
    
    /**
     * Used when there is no site hit count; getSiteHitCount then returns null.
     */
    public ProjectStatisticsCounters(Long adminLogins) {
        mSiteHitCount = null;
        mAdminLoginCount = adminLogins;
    }
    
    public Long getSiteHitCount() {
        return mSiteHitCount;
    }
    
    public Long getAdminLoginCount() {
        return mAdminLoginCount;
    }
}
