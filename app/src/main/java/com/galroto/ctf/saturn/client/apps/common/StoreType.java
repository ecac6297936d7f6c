package com.galroto.ctf.saturn.client.apps.common;

/**
 * Stores various kinds of attribute
 * 
 *
 */
public enum StoreType {
    /**
     * A request session which only belongs to a specific request
     * 
     */
    REQUEST,

    /**
     * A session object which belongs to a logged-in user session
     * 
     */
    SESSION
}
