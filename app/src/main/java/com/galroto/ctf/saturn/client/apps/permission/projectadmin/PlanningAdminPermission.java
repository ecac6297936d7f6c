/*
 * Builds the display permission for planning administration by passing the planning folder ADMIN
 * operation to the GenericProjectContextPermissionDisplayComponent constructor, with no further
 * logic.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.PlanningAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class PlanningAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public PlanningAdminPermission() {
        super(PlanningAppFolderType.CATEGORY_ADMIN.ADMIN);
    }
}
