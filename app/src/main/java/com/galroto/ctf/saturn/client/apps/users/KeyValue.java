package com.galroto.ctf.saturn.client.apps.users;

/**
 * A key and its display value, e.g. a username and the user's full name.
 */
public class KeyValue {

    private String mKey;

    private String mValue;

    public String getKey() {
        return mKey;
    }

    public void setKey(String key) {
        mKey = key;
    }

    public String getValue() {
        return mValue;
    }

    public void setValue(String value) {
        mValue = value;
    }
}
