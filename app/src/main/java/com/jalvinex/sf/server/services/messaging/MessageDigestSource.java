package com.jalvinex.sf.server.services.messaging;

import com.jalvinex.sf.server.types.ProjectKey;

/**
 * Message source keyed by a project and an application; its transport name is fixed.
 */
public class MessageDigestSource implements MessageSource {
    private static final long serialVersionUID = 8554359191203793778L;

    private ProjectKey mProjectKey;

    private String mApplication;

    public MessageDigestSource(ProjectKey project, String application) {
        this.mProjectKey = project;
        this.mApplication = application;
    }

    /**
     * get the transportation method
     */
    public String getTransportMethod() {
        return "MessageDigestTransport";
    }

    /**
     * describe the message source
     */
    public String describeSource() {
        // Joins the project guid and the application with a slash, e.g. guid G and "wiki" give
        // "G/wiki". A null project key throws here.
        return this.mProjectKey.getGuid() + "/" + this.mApplication;
    }

    /**
     * returns the project this digest is configured for
     */
    public ProjectKey getProjectKey() {
        return this.mProjectKey;
    }

    /**
     * returns the application this digest is configured for
     */
    public String getApplication() {
        return this.mApplication;
    }
}
