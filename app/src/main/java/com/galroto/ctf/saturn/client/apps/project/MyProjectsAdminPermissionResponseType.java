/*
 * Outcomes that the admin-permission command reports.
 */
package com.galroto.ctf.saturn.client.apps.project;

public enum MyProjectsAdminPermissionResponseType {
    InvalidUserSession,
    InvalidUserName,
    Success
}
