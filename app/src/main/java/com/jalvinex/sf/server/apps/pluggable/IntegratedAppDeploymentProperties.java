/*
 * Holds the deployment settings of an integrated application (name, base, go and admin URLs,
 * endpoint, service type, category and base-app flag) as plain strings with paired accessors and
 * no validation or defaults, so every value is null until set.
 */
package com.jalvinex.sf.server.apps.pluggable;

public class IntegratedAppDeploymentProperties {


    public IntegratedAppDeploymentProperties(){
    }


    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getBaseurl() {
        return mBaseurl;
    }

    public void setBaseurl(String baseurl) {
        mBaseurl = baseurl;
    }

    public String getGourl() {
        return mGourl;
    }

    public void setGourl(String gourl) {
        mGourl = gourl;
    }

    public String getEndpoint() {
        return mEndpoint;
    }

    public void setEndpoint(String endpoint) {
        mEndpoint = endpoint;
    }

    public String getServicetype() {
        return mServicetype;
    }

    public void setServicetype(String servicetype) {
        mServicetype = servicetype;
    }


    public String getAdminurl() {
        return mAdminurl;
    }

    public void setAdminurl(String adminurl) {
        mAdminurl = adminurl;
    }


    public String getCategory() {
        return mCategory;
    }

    public void setCategory(String category) {
        mCategory = category;
    }


    /**
     * The base-app flag is a string, not a boolean, so its meaning rests on the text callers
     * store.
     */
    public String getIsBaseApp() {
        return mIsBaseApp;
    }

    public void setIsBaseApp(String isBaseApp) {
        mIsBaseApp = isBaseApp;
    }


    /**
     * Name and service type are left out of the report. The Baseurl and Endpoint labels have no
     * separator, so their values follow the label text directly; null values print as null.
     */
    public String toString() {
        StringBuffer strBuf = new StringBuffer();

        strBuf.append("Baseurl").append(getBaseurl()).append("\n");
        strBuf.append("Gourl: ").append(getGourl()).append("\n");
        strBuf.append("Endpoint").append(getEndpoint()).append("\n");
        strBuf.append("Admin url: ").append(getAdminurl()).append("\n");
        strBuf.append("Category: ").append(getCategory()).append("\n");
        strBuf.append("IsBaseApp :").append(getIsBaseApp()).append("\n");

        return strBuf.toString();
    }

    private String mName;
    private String mBaseurl;
    private String mGourl;
    private String mEndpoint;
    private String mServicetype;
    private String mAdminurl;
    private String mCategory;
    private String mIsBaseApp;
}
