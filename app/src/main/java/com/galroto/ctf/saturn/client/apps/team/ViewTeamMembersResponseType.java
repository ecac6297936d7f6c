/*
 * Result codes that ViewTeamMembers records in its response.
 */
package com.galroto.ctf.saturn.client.apps.team;

public enum ViewTeamMembersResponseType {
    Error, Success, InvalidTeamException
}
