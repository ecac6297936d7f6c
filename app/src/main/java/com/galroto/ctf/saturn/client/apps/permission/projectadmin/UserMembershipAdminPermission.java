/*
 * Builds the display permission for project membership management by passing the project
 * MANAGE_MEMBERSHIP operation to the GenericProjectContextPermissionDisplayComponent constructor,
 * and adds nothing else.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ProjectType;

import javax.enterprise.context.Dependent;

@Dependent
public class UserMembershipAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public UserMembershipAdminPermission() {
        super(ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP);
    }
}
