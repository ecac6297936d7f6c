/*
 * Release menu permission that only passes the key FRS to the generic project menu superclass.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class ReleaseMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public ReleaseMidMenu() {
        super("FRS");
    }

}
