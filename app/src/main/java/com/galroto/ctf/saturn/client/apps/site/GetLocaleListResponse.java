/*
 * Holds the locale strings and default locale string built by GetLocaleList; fields are plain
 * references set through the setters and stay null until then.
 */
package com.galroto.ctf.saturn.client.apps.site;

import java.util.List;

public class GetLocaleListResponse {

    private List<String> mLocaleList;
    private String mDefaultLocale;

    public List<String> getLocaleList() {
        return mLocaleList;
    }

    public void setLocaleList(List<String> localeList) {
        mLocaleList = localeList;
    }

    public String getDefaultLocale() {
        return mDefaultLocale;
    }

    public void setDefaultLocale(String defaultLocale) {
        mDefaultLocale = defaultLocale;
    }
}
