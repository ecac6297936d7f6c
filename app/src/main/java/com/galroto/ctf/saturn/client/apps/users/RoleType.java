package com.galroto.ctf.saturn.client.apps.users;

/** Enumeration of role types */
public enum RoleType {
    /** Role on a project */
    Project,
    /** Role on a project group */
    ProjectGroup,
    /** Role on the parent project */
    ParentProject;
}
