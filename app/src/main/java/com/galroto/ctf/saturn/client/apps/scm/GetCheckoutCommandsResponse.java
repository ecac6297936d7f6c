/*
 * Holds the result of GetCheckoutCommands: response type, default protocol name, the user name the
 * commands were built for, and commands and URLs keyed by protocol name.
 */
package com.galroto.ctf.saturn.client.apps.scm;

import com.galroto.ctf.saturn.client.apps.reports.ReportsResponseType;

import java.util.Map;

public class GetCheckoutCommandsResponse {

    /**
     * When the permission check fails or a lookup reports a missing object, only this field is set
     * and the other fields stay null.
     */
    private ReportsResponseType mReponseType;
    private String mDefaultProtocol;
    private String mUsername;
    private Map<String, String> mCommands;
    private Map<String, String> mUrls;

    public ReportsResponseType getReponseType() {
        return mReponseType;
    }

    public void setReponseType(ReportsResponseType reponseType) {
        mReponseType = reponseType;
    }

    public String getDefaultProtocol() {
        return mDefaultProtocol;
    }

    public void setDefaultProtocol(String defaultProtocol) {
        mDefaultProtocol = defaultProtocol;
    }

    public Map<String, String> getCommands() {
        return mCommands;
    }

    public void setCommands(Map<String, String> commands) {
        mCommands = commands;
    }

    public Map<String, String> getUrls() {
        return mUrls;
    }

    public void setUrls(Map<String, String> urls) {
        mUrls = urls;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;

    }
}
