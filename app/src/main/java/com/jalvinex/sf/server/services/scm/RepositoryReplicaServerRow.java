package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ReplicaServerKey;

/**
 * Row of a {@link RepositoryReplicaServerList}: a replica server that copies a repository, with the
 * state of its copy.
 */
public class RepositoryReplicaServerRow extends CustomDataRow {

    private static final long serialVersionUID = -3702133175117132346L;

    private ReplicaServerKey mId;

    private String mName;

    private String mDescription;

    private String mHostname;

    private Integer mPort;

    private boolean mSsl;

    private String mContextPath;

    private String mManagedByUsername;

    private String mManagedByFullName;

    private String mAdapterName;

    private String mHealth;

    private Boolean mInitialized;

    private String mStatus;

    public ReplicaServerKey getId() {
        return mId;
    }

    public void setId(ReplicaServerKey id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getDescription() {
        return mDescription;
    }

    public void setDescription(String description) {
        mDescription = description;
    }

    public String getHostname() {
        return mHostname;
    }

    public void setHostname(String hostname) {
        mHostname = hostname;
    }

    public Integer getPort() {
        return mPort;
    }

    public void setPort(Integer port) {
        mPort = port;
    }

    public boolean getSsl() {
        return mSsl;
    }

    public void setSsl(boolean ssl) {
        mSsl = ssl;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public void setContextPath(String contextPath) {
        mContextPath = contextPath;
    }

    public String getManagedByUsername() {
        return mManagedByUsername;
    }

    public void setManagedByUsername(String managedByUsername) {
        mManagedByUsername = managedByUsername;
    }

    public String getManagedByFullName() {
        return mManagedByFullName;
    }

    public void setManagedByFullName(String managedByFullName) {
        mManagedByFullName = managedByFullName;
    }

    /**
     * @return the adapter name of the replica's master system
     */
    public String getAdapterName() {
        return mAdapterName;
    }

    /**
     * @param adapterName the adapter name of the replica's master system
     */
    public void setAdapterName(String adapterName) {
        mAdapterName = adapterName;
    }

    /**
     * @return the message key telling the health of the replica
     */
    public String getHealth() {
        return mHealth;
    }

    /**
     * @param health the message key telling the health of the replica
     */
    public void setHealth(String health) {
        mHealth = health;
    }

    /**
     * @return true if the replica has set up its copy of the repository
     */
    public Boolean getInitialized() {
        return mInitialized;
    }

    /**
     * @param initialized true if the replica has set up its copy of the repository
     */
    public void setInitialized(Boolean initialized) {
        mInitialized = initialized;
    }

    /**
     * @return the state of the copy of the repository
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the state of the copy of the repository
     */
    public void setStatus(String status) {
        mStatus = status;
    }
}
