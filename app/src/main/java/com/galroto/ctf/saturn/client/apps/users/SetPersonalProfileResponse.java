/*
 * Outcome of a profile change; denied or invalid-username requests get null instead.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum SetPersonalProfileResponse
{
    PersonalProfileChangeOk,
    PersonalProfileChangeFail
}
