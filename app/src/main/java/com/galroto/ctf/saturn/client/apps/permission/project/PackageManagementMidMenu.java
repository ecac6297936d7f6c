/*
 * Project menu permission for package management, fully inherited from the generic project menu
 * component with the key packageManagement.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class PackageManagementMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public PackageManagementMidMenu() {
        super("packageManagement");
    }
}
