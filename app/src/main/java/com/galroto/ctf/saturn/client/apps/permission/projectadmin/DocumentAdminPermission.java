/*
 * Builds the display permission for document administration by handing the document folder ADMIN
 * operation to the GenericProjectContextPermissionDisplayComponent constructor, and adds nothing
 * else.
 */
package com.galroto.ctf.saturn.client.apps.permission.projectadmin;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.DocumentFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class DocumentAdminPermission extends
        GenericProjectContextPermissionDisplayComponent {

    public DocumentAdminPermission() {
        super(DocumentFolderType.CATEGORY_ADMIN.ADMIN);
    }
}
