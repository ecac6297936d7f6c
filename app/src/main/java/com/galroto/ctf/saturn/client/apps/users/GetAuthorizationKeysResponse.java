package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * One page of keys plus the total count.
 */
public class GetAuthorizationKeysResponse {

    private List<SshKey> mKeys;
    /**
     * Total across all pages, not the size of mKeys.
     */
    private int mCount;

    /**
     * @param pKeys
     *            the keys to set
     */
    public void setKeys(List<SshKey> pKeys) {
        mKeys = pKeys;
    }

    /**
     * @return the keys
     */
    public List<SshKey> getKeys() {
        return mKeys;
    }

    /**
     * @return the count
     */
    public int getCount() {
        return mCount;
    }

    /**
     * @param pCount
     *            the count to set
     */
    public void setCount(int pCount) {
        mCount = pCount;
    }

}
