/*
 * Same as the package management menu permission, passing the packageManagement key to the generic
 * project menu component.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class PackageMgmtMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public PackageMgmtMidMenu() {
        super("packageManagement");
    }

}
