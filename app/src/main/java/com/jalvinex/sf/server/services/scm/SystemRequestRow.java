package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.RequestKey;

import java.util.Date;

/**
 * Row of a {@link SystemRequestList}: a pending request on an external system (on its users or to
 * delete a repository).
 */
public class SystemRequestRow extends CustomDataRow {

    private static final long serialVersionUID = 1335315891369066677L;

    private RequestKey mId;

    private ExternalSystemKey mSystemId;

    private String mSystemTitle;

    private String mSystemAction;

    private String mUsername;

    private String mRepositoryList;

    private Date mCreatedDate;

    public RequestKey getId() {
        return mId;
    }

    public void setId(RequestKey id) {
        mId = id;
    }

    public ExternalSystemKey getSystemId() {
        return mSystemId;
    }

    public void setSystemId(ExternalSystemKey systemId) {
        mSystemId = systemId;
    }

    public String getSystemTitle() {
        return mSystemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        mSystemTitle = systemTitle;
    }

    /**
     * @return the action requested
     */
    public String getSystemAction() {
        return mSystemAction;
    }

    /**
     * @param systemAction the action requested
     */
    public void setSystemAction(String systemAction) {
        mSystemAction = systemAction;
    }

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return the repositories the request is about
     */
    public String getRepositoryList() {
        return mRepositoryList;
    }

    /**
     * @param repositoryList the repositories the request is about
     */
    public void setRepositoryList(String repositoryList) {
        mRepositoryList = repositoryList;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }
}
