package com.jalvinex.sf.server.services.integration;

import com.jalvinex.sf.server.types.ExternalSystemKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The state of the mock adapters of one external system, shared by every adapter instance made
 * for that system: the calls made on them, the results they give back and the data they keep.
 * Used by the mock adapters that stand in for real external systems in tests.
 */
public class Mock {

    /** The mocks by external system id. */
    private static final Map<String, Mock> smMocks = new HashMap<String, Mock>();

    private boolean mInitialized;

    /** The names of the calls made, in order. */
    private final List<String> mCalls = new ArrayList<String>();

    private final Map<String, Object> mExpectedResults = new HashMap<String, Object>();

    private final Map<String, Object> mData = new HashMap<String, Object>();

    private Mock() {
    }

    /**
     * @param systemId an external system
     * @return the mock of the external system, made on first use
     */
    public static Mock getMock(ExternalSystemKey systemId) {
        synchronized (smMocks) {
            Mock mock = smMocks.get(systemId.getGuid());
            if (mock == null) {
                mock = new Mock();
                smMocks.put(systemId.getGuid(), mock);
            }
            return mock;
        }
    }

    /**
     * @return true once the external system of the mock was set up
     */
    public synchronized boolean isInitialized() {
        return mInitialized;
    }

    /**
     * @param initialized whether the external system of the mock was set up
     */
    public synchronized void setInitialized(boolean initialized) {
        mInitialized = initialized;
    }

    /**
     * Records a call.
     *
     * @param callName the name of the call
     */
    public synchronized void callOccurred(String callName) {
        mCalls.add(callName);
    }

    /**
     * @param callName the name of a call
     * @param result what the call gives back
     */
    public synchronized void setExpectedResult(String callName, Object result) {
        mExpectedResults.put(callName, result);
    }

    /**
     * @param callName the name of a call
     * @return what the call gives back, or null if nothing was set
     */
    public synchronized Object getExpectedResult(String callName) {
        return mExpectedResults.get(callName);
    }

    /**
     * @param name the name of a piece of data
     * @return the data, or null if none was set
     */
    public synchronized Object getData(String name) {
        return mData.get(name);
    }

    /**
     * @param name the name of a piece of data
     * @param data the data
     */
    public synchronized void setData(String name, Object data) {
        mData.put(name, data);
    }
}
