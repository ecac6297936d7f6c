package com.galroto.ctf.base.profiler;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Records the page requests of the server for the activity pages: the most recent requests
 * (the last {@value #MAX_RECORDS}, running ones included) and the requests running now. A
 * record is the current one of its thread from its creation until {@link #endPage}.
 */
public class PageRecord {

    /** The number of recent page records kept. */
    private static final int MAX_RECORDS = 100;

    /** The most recent page records, oldest first. */
    private static final LinkedList<PageRecord> smRecentRecords = new LinkedList<PageRecord>();

    /** The page records that have not ended, oldest first. */
    private static final Set<PageRecord> smActiveRecords = new LinkedHashSet<PageRecord>();

    /** The page record of the request running on each thread. */
    private static final ThreadLocal<PageRecord> smCurrentRecord = new ThreadLocal<PageRecord>();

    private final PageProfile mPageProfile;

    /**
     * Starts recording a page request on the current thread.
     */
    public PageRecord(String uri, String sessionId, String username, String userAgent) {
        int activePageRequests;
        synchronized (PageRecord.class) {
            activePageRequests = smActiveRecords.size() + 1;
        }
        mPageProfile = new PageProfile(uri, sessionId, username, userAgent, activePageRequests);
        synchronized (PageRecord.class) {
            smActiveRecords.add(this);
            smRecentRecords.add(this);
            while (smRecentRecords.size() > MAX_RECORDS) {
                smRecentRecords.removeFirst();
            }
        }
        smCurrentRecord.set(this);
    }

    /**
     * @return the page record of the request running on the current thread, or
     *         <code>null</code>
     */
    public static PageRecord getPageRecord() {
        return smCurrentRecord.get();
    }

    /**
     * @return the id of the page record of the current thread, or 0 if there is none
     */
    public static long getCurrentId() {
        PageRecord record = smCurrentRecord.get();
        return record == null ? 0 : record.getId();
    }

    /**
     * @return a new list of the recent page records, oldest first
     */
    public static synchronized List<PageRecord> getPageActivityList() {
        return new ArrayList<PageRecord>(smRecentRecords);
    }

    /**
     * @return a new list of the profiles of the page requests running now, oldest first
     */
    public static synchronized List<PageProfile> getActivePageProfiles() {
        List<PageProfile> profiles = new ArrayList<PageProfile>();
        for (PageRecord record : smActiveRecords) {
            profiles.add(record.getPageProfile());
        }
        return profiles;
    }

    /**
     * Forgets the recent page records; the running requests are still recorded when they end.
     */
    public static synchronized void clearPageRecords() {
        smRecentRecords.clear();
    }

    /**
     * @return an XML document of the recent page records, oldest first
     */
    public static String getPageActivityXmlRepresentation() {
        StringBuilder xml = new StringBuilder("<pages>\n");
        List<PageRecord> records = getPageActivityList();
        for (int i = 0; i < records.size(); i++) {
            xml.append(records.get(i).getPageProfile().getXmlRepresentation());
        }
        xml.append("</pages>\n");
        return xml.toString();
    }

    public long getId() {
        return mPageProfile.getId();
    }

    public PageProfile getPageProfile() {
        return mPageProfile;
    }

    /**
     * @return the milliseconds the request took, or has taken so far
     */
    public long getDuration() {
        return mPageProfile.getDuration();
    }

    /**
     * Marks the start of the processing of the request; the time since the start of the
     * request is its upload duration.
     */
    public void startPageProcessing() {
        mPageProfile.setUploadDuration(mPageProfile.getDuration());
    }

    /**
     * @param downloadDuration the milliseconds spent sending a file to the client
     */
    public void setDownloadDuration(long downloadDuration) {
        mPageProfile.setDownloadDuration(downloadDuration);
    }

    /**
     * Ends the record of the request.
     *
     * @param sessionId the session of the request now
     * @param username the user of the request now
     * @param isException whether the request ended with an exception
     */
    public void endPage(String sessionId, String username, boolean isException) {
        int activePageRequests;
        synchronized (PageRecord.class) {
            activePageRequests = smActiveRecords.size();
            smActiveRecords.remove(this);
        }
        mPageProfile.endPage(sessionId, username, isException, activePageRequests);
        if (smCurrentRecord.get() == this) {
            smCurrentRecord.remove();
        }
    }
}
