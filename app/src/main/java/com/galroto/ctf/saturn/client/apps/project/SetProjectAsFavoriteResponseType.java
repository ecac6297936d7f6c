/*
 * Outcomes of marking or unmarking a favorite project.
 */
package com.galroto.ctf.saturn.client.apps.project;

public enum SetProjectAsFavoriteResponseType {
    Error, Success, PermissionDenied;
}
