/*
 * Grants package viewing by configuring the shared project-context permission component with the
 * folder type's view permission.
 */
package com.galroto.ctf.saturn.client.apps.permission.frs;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.FrsAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class ViewPackagePermission extends GenericProjectContextPermissionDisplayComponent {

    public ViewPackagePermission() {
        super(FrsAppFolderType.CATEGORY_VIEW.VIEW);
    }

}
