/*
 * Login outcomes; Login sets one per request, mostly from a caught exception.
 */
package com.galroto.ctf.saturn.client.apps.main;

public enum LoginResponseType {
    LoginOk,
    LoginFail,
    AlreadyLogged,
    UserDisabled,
    UserPendingApproval,
    ForcePasswordChange,
    SiteModeUnset,
    EulaMissing,
    InvalidUsername,
    InvalidPassword
}
