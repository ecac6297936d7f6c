package com.galroto.ctf.saturn.client.apps.users;

/** Return codes for the authorization key creation result. */
public enum SetAuthorizationKeysResponse {

    /** All authorization keys were accepted and written. */
    AuthorizationKeysOk,
    
    /** Authorization keys were written but some keys were rejected.
     * So only the valid keys were created. */
    AuthorizationKeysOkRejections,

    /** Writing the authorization keys failed because the user name was invalid. */
    AuthorizationKeysFail;
}
