/*
 * Holds the settings for an Orchestrate message queue: server URI, username, password, queue name
 * and association key. The constructor sets all five and the getters read them back. Instances
 * compare by value, so they can serve as map keys or set members.
 */
package com.galroto.ctf.orchestrate;

public class OrchestrateConfiguration {
    private String mUsername;
    private String mPassword;
    private String mServerUri;
    private String mQueueName;
    private String mAssociationKey;

    public OrchestrateConfiguration(String serverUri, String serverUsername, String serverPassword, String queueName,
            String associationKey) {
        mServerUri = serverUri;
        mUsername = serverUsername;
        mPassword = serverPassword;
        mQueueName = queueName;
        mAssociationKey = associationKey;
    }

    public String getUsername() {
        return mUsername;
    }

    public String getPassword() {
        return mPassword;
    }

    public String getServerUri() {
        return mServerUri;
    }

    public String getQueueName() {
        return mQueueName;
    }

    public String getAssociationKey() {
        return mAssociationKey;
    }

    /**
     * Equality checks server URI, password, username and queue name only, so two configurations
     * that differ only in association key are equal. Each check treats two nulls as equal and a
     * null against a non-null as unequal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        OrchestrateConfiguration that = (OrchestrateConfiguration) o;

        if (mServerUri != null ? !mServerUri.equals(that.mServerUri) : that.mServerUri != null) {
            return false;
        }
        if (mPassword != null ? !mPassword.equals(that.mPassword) : that.mPassword != null) {
            return false;
        }
        if (mUsername != null ? !mUsername.equals(that.mUsername) : that.mUsername != null) {
            return false;
        }
        if (mQueueName != null ? !mQueueName.equals(that.mQueueName) : that.mQueueName != null) {
            return false;
        }

        return true;
    }

    /**
     * Combines the same four fields as equals in the usual 31-multiplier scheme, with null
     * counting as 0, so equal objects always get equal hash codes.
     */
    @Override
    public int hashCode() {
        int result = mUsername != null ? mUsername.hashCode() : 0;
        result = 31 * result + (mPassword != null ? mPassword.hashCode() : 0);
        result = 31 * result + (mServerUri != null ? mServerUri.hashCode() : 0);
        result = 31 * result + (mQueueName != null ? mQueueName.hashCode() : 0);
        return result;
    }

    /**
     * Prints all five fields, the password included, as "[OrchestrateConfiguration ServerUri =
     * ..., ..., AssociationKey = ...]".
     */
    @Override
    public String toString() {
        StringBuffer buffer = new StringBuffer("[OrchestrateConfiguration ");

        buffer.append("ServerUri = " + mServerUri + ", ");
        buffer.append("Username = " + mUsername + ", ");
        buffer.append("Password= " + mPassword + ", ");
        buffer.append("QueueName = " + mQueueName + ", ");
        buffer.append("AssociationKey = " + mAssociationKey + "]");
        return buffer.toString();
    }
}
