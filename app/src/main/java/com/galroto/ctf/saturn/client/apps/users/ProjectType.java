/*
 * Kinds of scope: site-wide, a single project, or a project group.
 */
package com.galroto.ctf.saturn.client.apps.users;

public enum ProjectType {

    SiteWide, Project, ProjectGroup;

}
