/*
 * Ok when the profile is saved; Fail when a listed service exception is caught.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum SetSiteProfileResponse {
    SiteProfileChangeOk,
    SiteProfileChangeFail
}
