/*
 * Grants release viewing by configuring the shared project-context permission component with the
 * release type's view permission.
 */
package com.galroto.ctf.saturn.client.apps.permission.frs;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ReleaseType;

import javax.enterprise.context.Dependent;

@Dependent
public class ViewReleasePermission extends GenericProjectContextPermissionDisplayComponent {

    public ViewReleasePermission() {
        super(ReleaseType.CATEGORY_VIEW.VIEW);
    }

}
