package com.galroto.ctf.saturn.client.apps.project;

/**
 * An entry of the other applications menu: its name, URL and how it opens (its type).
 */
public class OtherApplicationInfo {

    private String mName;

    private String mUrl;

    private String mType;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }
}
