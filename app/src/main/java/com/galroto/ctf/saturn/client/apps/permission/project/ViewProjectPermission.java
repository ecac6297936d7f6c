/*
 * Project-context permission for viewing a project. It only gives the generic superclass the
 * project VIEW permission to check against.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectType;

import javax.enterprise.context.Dependent;

@Dependent
public class ViewProjectPermission extends GenericProjectContextPermissionDisplayComponent {

    public ViewProjectPermission() {
        super(ProjectType.CATEGORY_VIEW.VIEW);
    }

}
