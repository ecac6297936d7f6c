package com.galroto.ctf.base.profiler;

/**
 * The profile of a page request: who asked for which URI, how long it took, how long the upload
 * of the request and the download of a file took, how many page requests were running and how
 * much memory the server had at its start and its end.
 */
public class PageProfile extends ProfileObject {

    private final String mUri;
    private final String mUserAgent;
    private String mSessionId;
    private String mUsername;
    private final int mStartingActivePageRequests;
    private final long mStartingAllocatedMemory;
    private final long mStartingMemoryUse;
    private int mEndingActivePageRequests;
    private long mEndingAllocatedMemory;
    private long mEndingMemoryUse;
    private long mUploadDuration;
    private long mDownloadDuration;
    private boolean mException;

    /**
     * Starts the profile of a page request.
     *
     * @param activePageRequests the number of page requests running, this one included
     */
    PageProfile(String uri, String sessionId, String username, String userAgent, int activePageRequests) {
        super();
        mUri = uri;
        mSessionId = sessionId;
        mUsername = username;
        mUserAgent = userAgent;
        mStartingActivePageRequests = activePageRequests;
        Runtime runtime = Runtime.getRuntime();
        mStartingAllocatedMemory = runtime.totalMemory();
        mStartingMemoryUse = runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * Ends the profile. The session and user are taken again, as a login or logout during the
     * request changes them.
     *
     * @param activePageRequests the number of page requests still running, this one included
     */
    void endPage(String sessionId, String username, boolean isException, int activePageRequests) {
        mSessionId = sessionId;
        mUsername = username;
        mException = isException;
        mEndingActivePageRequests = activePageRequests;
        Runtime runtime = Runtime.getRuntime();
        mEndingAllocatedMemory = runtime.totalMemory();
        mEndingMemoryUse = runtime.totalMemory() - runtime.freeMemory();
        end();
    }

    public String getUri() {
        return mUri;
    }

    public String getSessionId() {
        return mSessionId;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getUserAgent() {
        return mUserAgent;
    }

    public int getStartingActivePageRequests() {
        return mStartingActivePageRequests;
    }

    public long getStartingAllocatedMemory() {
        return mStartingAllocatedMemory;
    }

    public long getStartingMemoryUse() {
        return mStartingMemoryUse;
    }

    public int getEndingActivePageRequests() {
        return mEndingActivePageRequests;
    }

    public long getEndingAllocatedMemory() {
        return mEndingAllocatedMemory;
    }

    public long getEndingMemoryUse() {
        return mEndingMemoryUse;
    }

    /**
     * @return the milliseconds from the start of the request to the start of its processing
     *         (reading and parsing the request), 0 if not known
     */
    public long getUploadDuration() {
        return mUploadDuration;
    }

    void setUploadDuration(long uploadDuration) {
        mUploadDuration = uploadDuration;
    }

    /**
     * @return the milliseconds spent sending a file to the client, 0 if none was sent
     */
    public long getDownloadDuration() {
        return mDownloadDuration;
    }

    void setDownloadDuration(long downloadDuration) {
        mDownloadDuration = downloadDuration;
    }

    /**
     * @return true if the request ended with an exception
     */
    public boolean isException() {
        return mException;
    }

    @Override
    protected String getXmlTagName() {
        return "page";
    }

    @Override
    protected void appendXmlAttributes(StringBuilder xml) {
        appendXmlAttribute(xml, "uri", mUri);
        appendXmlAttribute(xml, "session", mSessionId);
        appendXmlAttribute(xml, "user", mUsername);
        appendXmlAttribute(xml, "userAgent", mUserAgent);
        appendXmlAttribute(xml, "uploadDuration", Long.valueOf(mUploadDuration));
        appendXmlAttribute(xml, "downloadDuration", Long.valueOf(mDownloadDuration));
        appendXmlAttribute(xml, "startingActive", Integer.valueOf(mStartingActivePageRequests));
        appendXmlAttribute(xml, "startingAllocatedMemory", Long.valueOf(mStartingAllocatedMemory));
        appendXmlAttribute(xml, "startingMemoryUse", Long.valueOf(mStartingMemoryUse));
        if (isEnded()) {
            appendXmlAttribute(xml, "endingActive", Integer.valueOf(mEndingActivePageRequests));
            appendXmlAttribute(xml, "endingAllocatedMemory", Long.valueOf(mEndingAllocatedMemory));
            appendXmlAttribute(xml, "endingMemoryUse", Long.valueOf(mEndingMemoryUse));
        }
        if (mException) {
            appendXmlAttribute(xml, "exception", Boolean.TRUE);
        }
    }
}
