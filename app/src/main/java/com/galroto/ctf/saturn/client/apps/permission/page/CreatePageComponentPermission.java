/*
 * Grants creation of page components by configuring the shared project-context permission
 * component with the page type's create-component permission.
 */
package com.galroto.ctf.saturn.client.apps.permission.page;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.PageType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreatePageComponentPermission extends GenericProjectContextPermissionDisplayComponent {

    public CreatePageComponentPermission() {
        super(PageType.CATEGORY_CREATE.CREATE_PAGE_COMPONENT);
    }

}
