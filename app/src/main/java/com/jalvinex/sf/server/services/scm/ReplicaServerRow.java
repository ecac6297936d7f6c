/*
 * Holds the data of one replica server as a row of a replica server list. Each get and set pair
 * stores and returns its value as given, with no checks or defaults. Identity and links are typed
 * keys: ReplicaServerKey for the row, ExternalSystemKey for the master external system and UserKey
 * for the managing user.
 */
package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;
import com.jalvinex.sf.server.types.UserKey;

/**
 * Row of a {@link ReplicaServerList}: one replica server of an external system.
 */
public class ReplicaServerRow extends CustomDataRow {

    /**
     * Fixed so that serialized rows stay readable across builds; changing it makes rows written
     * with the old value fail to deserialize.
     */
    private static final long serialVersionUID = 2126190922670399808L;

    private ReplicaServerKey mId;

    private String mApprovalState;

    private String mName;

    private String mDescription;

    private String mHost;

    private ExternalSystemKey mMasterExternalSystemId;

    /**
     * A user key rather than a username; like every object field here, it stays null until set.
     */
    private UserKey mManagedByUserId;

    public ReplicaServerKey getId() {
        return mId;
    }

    public void setId(ReplicaServerKey id) {
        mId = id;
    }

    /**
     * @return the approval state of the replica, null while pending
     */
    public String getApprovalState() {
        return mApprovalState;
    }

    /**
     * @param approvalState the approval state of the replica, null while pending
     */
    public void setApprovalState(String approvalState) {
        mApprovalState = approvalState;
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

    public String getHost() {
        return mHost;
    }

    public void setHost(String host) {
        mHost = host;
    }

    public ExternalSystemKey getMasterExternalSystemId() {
        return mMasterExternalSystemId;
    }

    public void setMasterExternalSystemId(ExternalSystemKey masterExternalSystemId) {
        mMasterExternalSystemId = masterExternalSystemId;
    }

    public UserKey getManagedByUserId() {
        return mManagedByUserId;
    }

    public void setManagedByUserId(UserKey managedByUserId) {
        mManagedByUserId = managedByUserId;
    }
}
