/*
 * Binds the folder-context permission component to the tracker create-artifact operation. Nothing
 * is overridden, so the inherited check decides alone.
 */
package com.galroto.ctf.saturn.client.apps.permission.tracker;

import com.galroto.ctf.saturn.client.apps.permission.GenericFolderContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.TrackerType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreateArtifact extends GenericFolderContextPermissionDisplayComponent {
    public CreateArtifact() {
        super(TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT);
    }
}
