package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * A request for updating authorization keys for a user.
 * All keys are replaced.
 */
public class SetAuthorizationKeysRequest {

    /**
     * Needed information:
     * <ul>
     * <li>username
     * <li>list of keys which are to be created
     * </ul>
     */
    
    /** name of user */
    private String mUsername;

    /** list of keys which are to be created */
    private List<String> mKeys;
    
    
    /**
     * Default constructor (necessary)
     */
    public SetAuthorizationKeysRequest() {
        
    }
    
    /**
     * @return the Username of the user
     */
    public String getUsername() {
        // This username is both the target of the permission check and the owner of the written
        // keys.
        return mUsername;
    }

    /**
     * @param username the Username of the user
     */
    public void setUsername(String username) {
        mUsername = username;
    }

    /**
     * @return list of keys which are to be created
     */
    public List<String> getKeys() {
        // The list must be non-null. Each entry is one full public key line, and all existing keys
        // are replaced by the valid entries.
        return mKeys;
    }

    /**
     * @param keys list of keys which are to be created
     */
    public void setKeys(List<String> keys) {
        // The given list is stored as passed, not copied.
        mKeys = keys;
    }

}
