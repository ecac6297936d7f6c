/*
 * Project-context permission for project administration, with all logic inherited and only the
 * ADMIN permission supplied to the parent.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectType;

import javax.enterprise.context.Dependent;

@Dependent
public class ProjectAdmin extends GenericProjectContextPermissionDisplayComponent {

    public ProjectAdmin() {
        super(ProjectType.CATEGORY_ADMIN.ADMIN);
    }

}
