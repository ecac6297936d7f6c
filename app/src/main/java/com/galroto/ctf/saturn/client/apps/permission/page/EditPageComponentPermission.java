/*
 * Grants editing of page components by configuring the shared project-context permission component
 * with the page type's edit-page permission.
 */
package com.galroto.ctf.saturn.client.apps.permission.page;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.PageType;

import javax.enterprise.context.Dependent;

@Dependent
public class EditPageComponentPermission extends GenericProjectContextPermissionDisplayComponent {

    public EditPageComponentPermission() {
        super(PageType.CATEGORY_EDIT.EDIT_PAGE);
    }
    
}
