/*
 * Project-context permission for tracker viewing. It only gives the generic superclass the tracker
 * folder VIEW permission to check against.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.TrackerAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class TrackerViewPermission extends GenericProjectContextPermissionDisplayComponent {

    public TrackerViewPermission() {
        super(TrackerAppFolderType.CATEGORY_VIEW.VIEW);
    }

}
