package com.jalvinex.sf.server.services.integration;

/**
 * Row of an {@link ExternalSystemStatusList}: an external system and whether it could be
 * verified ("valid" or "invalid").
 */
public class ExternalSystemStatusRow extends ExternalSystemRow {

    private static final long serialVersionUID = 1745283452946358218L;

    private String mStatus;

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }
}
