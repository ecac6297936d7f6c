/*
 * Wraps a json-simple JSONObject so entries can be added through chained put calls, and the built
 * object is then read back with getJSONObject.
 */
package com.jalvinex.sf.client.util;

import org.json.simple.JSONObject;

/**
 * This class wraps a JSONObject from json-simple.
 */
public class JSONObjectWrapper {

    JSONObject mJSONObject;

    public JSONObjectWrapper() {
        mJSONObject = new JSONObject();
    }

    public JSONObjectWrapper(JSONObject jsonObject) {
        mJSONObject = jsonObject;
    }

    /**
     * Returns this wrapper so that calls can be chained; a JSONObject given to the constructor is
     * changed in place, not copied.
     */
    public JSONObjectWrapper put(Object key, Object value) {
        mJSONObject.put(key, value);
        return this;
    }

    public JSONObject getJSONObject() {
        return mJSONObject;
    }

}
