/*
 * An immutable carrier for one piece of data sent to Orchestrate: the JSON payload and its data
 * key, project, tracker and session identifiers. Every field is final and set once by the
 * constructor. The JSONObject is kept as passed, so later changes to it show through getData.
 */
package com.galroto.ctf.orchestrate;

import org.json.simple.JSONObject;

/**
 * Message bean holding the data sent to orchestrate
 */
public class Message {
    private final String mDataKey;
    private final JSONObject mData;
    private final String mProjectId;
    private final String mTrackerId;
    private final String mSessionKey;

    public Message(String dataKey, JSONObject data, String projectId, String trackerId,String sessionKey) {
        mDataKey = dataKey;
        mData = data;
        mProjectId = projectId;
        mTrackerId = trackerId;
        mSessionKey = sessionKey;
    }

    public String getDataKey() {
        return mDataKey;
    }

    public JSONObject getData() {
        return mData;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public String getTrackerId() {
        return mTrackerId;
    }
    
    public String getSessionKey(){
    	return mSessionKey;
    }
}
