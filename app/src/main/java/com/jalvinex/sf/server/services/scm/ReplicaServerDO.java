package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;

import java.util.Date;

/**
 * Data object of a replica server: a server that keeps copies of the repositories of one external
 * system (its master) and runs the commands the site queues for it.
 */
public class ReplicaServerDO extends ObjectDO {

    private static final long serialVersionUID = 3200135733800792742L;

    private String mName;

    private String mTitle;

    private String mDescription;

    private String mHostname;

    private Integer mPort;

    private Integer mConsolePort;

    private boolean mSsl;

    private String mContextPath;

    private String mViewerPath;

    private boolean mApproved;

    private boolean mPending;

    private Integer mCommandPollPeriod;

    private Integer mCommandConcurrencyLong;

    private Integer mCommandConcurrencyShort;

    private Date mDateLastContact;

    private String mHealth;

    private String mManagedByUsername;

    private String mManagedByFullName;

    private ExternalSystemKey mMasterSystemId;

    private String mMasterSystemTitle;

    private String mMasterSystemAdapterName;

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the title shown for the replica, its name
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title shown for the replica, its name
     */
    public void setTitle(String title) {
        mTitle = title;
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

    /**
     * @return the port of the replica's repositories
     */
    public Integer getPort() {
        return mPort;
    }

    /**
     * @param port the port of the replica's repositories
     */
    public void setPort(Integer port) {
        mPort = port;
    }

    /**
     * @return the port of the replica's console
     */
    public Integer getConsolePort() {
        return mConsolePort;
    }

    /**
     * @param consolePort the port of the replica's console
     */
    public void setConsolePort(Integer consolePort) {
        mConsolePort = consolePort;
    }

    /**
     * @return true if the replica is reached over SSL
     */
    public boolean getSsl() {
        return mSsl;
    }

    /**
     * @param ssl true if the replica is reached over SSL
     */
    public void setSsl(boolean ssl) {
        mSsl = ssl;
    }

    public String getContextPath() {
        return mContextPath;
    }

    public void setContextPath(String contextPath) {
        mContextPath = contextPath;
    }

    /**
     * @return the path of the SCM viewer on the replica
     */
    public String getViewerPath() {
        return mViewerPath;
    }

    /**
     * @param viewerPath the path of the SCM viewer on the replica
     */
    public void setViewerPath(String viewerPath) {
        mViewerPath = viewerPath;
    }

    /**
     * @return true if the replica was approved
     */
    public boolean getApproved() {
        return mApproved;
    }

    /**
     * @param approved true if the replica was approved
     */
    public void setApproved(boolean approved) {
        mApproved = approved;
    }

    /**
     * @return true if the approval of the replica is pending
     */
    public boolean getPending() {
        return mPending;
    }

    /**
     * @param pending true if the approval of the replica is pending
     */
    public void setPending(boolean pending) {
        mPending = pending;
    }

    /**
     * @return how often the replica asks for commands
     */
    public Integer getCommandPollPeriod() {
        return mCommandPollPeriod;
    }

    /**
     * @param commandPollPeriod how often the replica asks for commands
     */
    public void setCommandPollPeriod(Integer commandPollPeriod) {
        mCommandPollPeriod = commandPollPeriod;
    }

    /**
     * @return how many long running commands the replica runs at once
     */
    public Integer getCommandConcurrencyLong() {
        return mCommandConcurrencyLong;
    }

    /**
     * @param commandConcurrencyLong how many long running commands the replica runs at once
     */
    public void setCommandConcurrencyLong(Integer commandConcurrencyLong) {
        mCommandConcurrencyLong = commandConcurrencyLong;
    }

    /**
     * @return how many short commands the replica runs at once
     */
    public Integer getCommandConcurrencyShort() {
        return mCommandConcurrencyShort;
    }

    /**
     * @param commandConcurrencyShort how many short commands the replica runs at once
     */
    public void setCommandConcurrencyShort(Integer commandConcurrencyShort) {
        mCommandConcurrencyShort = commandConcurrencyShort;
    }

    /**
     * @return when the replica last asked for commands
     */
    public Date getDateLastContact() {
        return mDateLastContact;
    }

    /**
     * @param dateLastContact when the replica last asked for commands
     */
    public void setDateLastContact(Date dateLastContact) {
        mDateLastContact = dateLastContact;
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
     * @return the username of the user managing the replica
     */
    public String getManagedByUsername() {
        return mManagedByUsername;
    }

    /**
     * @param managedByUsername the username of the user managing the replica
     */
    public void setManagedByUsername(String managedByUsername) {
        mManagedByUsername = managedByUsername;
    }

    /**
     * @return the full name of the user managing the replica
     */
    public String getManagedByFullName() {
        return mManagedByFullName;
    }

    /**
     * @param managedByFullName the full name of the user managing the replica
     */
    public void setManagedByFullName(String managedByFullName) {
        mManagedByFullName = managedByFullName;
    }

    /**
     * @return the external system whose repositories the replica copies
     */
    public ExternalSystemKey getMasterSystemId() {
        return mMasterSystemId;
    }

    /**
     * @param masterSystemId the external system whose repositories the replica copies
     */
    public void setMasterSystemId(ExternalSystemKey masterSystemId) {
        mMasterSystemId = masterSystemId;
    }

    public String getMasterSystemTitle() {
        return mMasterSystemTitle;
    }

    public void setMasterSystemTitle(String masterSystemTitle) {
        mMasterSystemTitle = masterSystemTitle;
    }

    public String getMasterSystemAdapterName() {
        return mMasterSystemAdapterName;
    }

    public void setMasterSystemAdapterName(String masterSystemAdapterName) {
        mMasterSystemAdapterName = masterSystemAdapterName;
    }

    /**
     * @return the key of the replica server
     */
    @Override
    public ReplicaServerKey getId() {
        ObjectKey id = super.getId();
        return id == null || id instanceof ReplicaServerKey ? (ReplicaServerKey) id : new ReplicaServerKey(id.getGuid());
    }
}
