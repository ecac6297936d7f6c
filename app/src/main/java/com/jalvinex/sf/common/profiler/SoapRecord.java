package com.jalvinex.sf.common.profiler;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Records the SOAP calls of the server for the activity pages: the last {@value #MAX_RECORDS}
 * calls, running ones included.
 */
public class SoapRecord {

    /** The number of recent records kept. */
    private static final int MAX_RECORDS = 100;

    /** The most recent records, oldest first. */
    private static final LinkedList<SoapRecord> smRecentRecords = new LinkedList<SoapRecord>();

    private final SoapRequestProfile mSoapRequestProfile;

    /**
     * Starts recording a SOAP call on the current thread; the call's profile is ended when the
     * call ends.
     *
     * @param operationName the operation called
     */
    public SoapRecord(String operationName) {
        mSoapRequestProfile = new SoapRequestProfile(operationName);
        synchronized (SoapRecord.class) {
            smRecentRecords.add(this);
            while (smRecentRecords.size() > MAX_RECORDS) {
                smRecentRecords.removeFirst();
            }
        }
    }

    /**
     * @return a new list of the recent records, oldest first
     */
    public static synchronized List<SoapRecord> getSoapActivityList() {
        return new ArrayList<SoapRecord>(smRecentRecords);
    }

    /**
     * Forgets the recorded calls.
     */
    public static synchronized void clearSoapRecords() {
        smRecentRecords.clear();
    }

    /**
     * @return the profile of the call
     */
    public SoapRequestProfile getSoapRequestProfile() {
        return mSoapRequestProfile;
    }
}
