/*
 * Project menu permission for the discussions entry, wholly inherited from the generic project
 * menu component with the key discussions.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectMenuPermissionDisplayComponent;

import javax.enterprise.context.Dependent;

@Dependent
public class DiscussionsMidMenu extends GenericProjectMenuPermissionDisplayComponent {

    public DiscussionsMidMenu() {
        super("discussions");
    }

}
