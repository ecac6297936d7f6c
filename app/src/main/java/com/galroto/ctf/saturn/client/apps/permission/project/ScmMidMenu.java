/*
 * Source control menu permission that only passes the key SCM to the generic project menu
 * superclass.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class ScmMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public ScmMidMenu() {
        super("SCM");
    }

}
