/*
 * Wiki menu permission that only passes the key wiki to the generic project menu superclass.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class WikiMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public WikiMidMenu() {
        super("wiki");
    }

}
