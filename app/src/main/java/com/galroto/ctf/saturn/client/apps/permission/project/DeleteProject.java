/*
 * Site-wide permission check for deleting a project; all logic is inherited, with only the
 * DELETE_PROJECT permission supplied.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectType;

import javax.enterprise.context.Dependent;

@Dependent
public class DeleteProject extends SiteWideGeneralPermissionDisplayComponent {

    public DeleteProject() {
        super(ProjectType.CATEGORY_DELETE.DELETE_PROJECT);
    }
    
}
