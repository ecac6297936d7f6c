/*
 * Builds the display permission for wiki administration by passing the wiki page ADMIN operation
 * to the GenericProjectContextPermissionDisplayComponent constructor, and adds nothing else.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.WikiPageType;

import javax.enterprise.context.Dependent;

@Dependent
public class WikiAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public WikiAdminPermission() {
        super(WikiPageType.CATEGORY_ADMIN.ADMIN);
    }
}
