/*
 * Mutable pair of an SSH key string and its fingerprint, read by SshKeyField for sorting and field
 * lookup; both start null.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class SshKey {

    private String mKey;

    private String mFingerprint;

    public void setKey(String key) {
        mKey = key;
    }

    public String getKey() {
        return mKey;
    }

    public void setFingerprint(String fingerprint) {
        mFingerprint = fingerprint;
    }

    public String getFingerprint() {
        return mFingerprint;
    }
}
