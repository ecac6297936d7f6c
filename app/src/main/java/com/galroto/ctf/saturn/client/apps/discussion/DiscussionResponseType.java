package com.galroto.ctf.saturn.client.apps.discussion;

/**
 * Outcome codes. Only the save command sets SaveDiscussionSettingsOK.
 */
public enum DiscussionResponseType {
    // Common Return Types
    InvalidUsername,
    PermissionDenied,

    // Discussion Settings Return Types
    SaveDiscussionSettingsOK

}
