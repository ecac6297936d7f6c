/*
 * Result kinds reported by the taskboard settings endpoint.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public enum GetTaskboardSettingsResponseType
{
    Success, NoPermission, Error;
}
