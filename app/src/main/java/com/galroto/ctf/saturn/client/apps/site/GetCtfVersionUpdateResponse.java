/*
 * Immutable pair of help topic path and new version returned by GetCtfVersionUpdate; both are set
 * once in the constructor.
 */
package com.galroto.ctf.saturn.client.apps.site;

public class GetCtfVersionUpdateResponse {
    private final String helpTopicPath;
    private final String newVersion;

    public GetCtfVersionUpdateResponse(String helpTopicPath, String newVersion) {
        this.helpTopicPath = helpTopicPath;
        this.newVersion = newVersion;
    }

    public String getHelpTopicPath() {
        return helpTopicPath;
    }

    public String getNewVersion() {
        return newVersion;
    }
}
