/*
 * A mutable bean that carries the landing page's display flags and domain home page location from
 * the home action to the home template. It holds no logic beyond getters and setters, so unset
 * strings stay null and unset flags stay false.
 */
package com.jalvinex.sf.client.apps.sfmain;

public class HomeData {
    private String mSiteNews;
    private String mCommunityNews;
    private String mMostActiveProjects;
    /**
     * Both display flags are filled by the home action from the same activity-graph setting, so
     * they always hold the same value there.
     */
    private boolean mDisplayActivityGraph;
    private boolean mDisplaySourceForgeLinks;
    /**
     * The home action sets this together with the page path, so a true value comes with a non-null
     * path.
     */
    private boolean mDomainHomePagePresent;
    /**
     * Holds either "html" plus the platform separator plus a URL remainder, or the fixed path
     * relative to the overrides directory.
     */
    private String mDomainHomePage;

    public boolean getDomainHomePagePresent() {
        return mDomainHomePagePresent;
    }

    public void setDomainHomePagePresent(boolean mIsDomainHomePagePresent) {
        this.mDomainHomePagePresent = mIsDomainHomePagePresent;
    }

    public String getDomainHomePage() {
        return mDomainHomePage;
    }

    public void setDomainHomePage(String domainHomePage) {
        this.mDomainHomePage = domainHomePage;
    }


    public String getSiteNews() {
        return mSiteNews;
    }

    public void setSiteNews(String siteNews) {
        this.mSiteNews = siteNews;
    }

    public String getCommunityNews() {
        return mCommunityNews;
    }

    public void setCommunityNews(String communityNews) {
        this.mCommunityNews = communityNews;
    }

    public String getMostActiveProjects() {
        return mMostActiveProjects;
    }

    public void setMostActiveProjects(String mostActiveProjects) {
        this.mMostActiveProjects = mostActiveProjects;
    }

    public boolean getDisplayActivityGraph() {
        return mDisplayActivityGraph;
    }

    public void setDisplayActivityGraph(boolean displayActivityGraph) {
        this.mDisplayActivityGraph = displayActivityGraph;
    }

    public boolean getDisplaySourceForgeLinks() {
        return mDisplaySourceForgeLinks;
    }

    public void setDisplaySourceForgeLinks(boolean displaySourceForgeLinks) {
        this.mDisplaySourceForgeLinks = displaySourceForgeLinks;
    }


}
