/*
 * Binds the folder-context permission component to the artifact edit operation. Nothing is
 * overridden, so the inherited check decides alone.
 */
package com.galroto.ctf.saturn.client.apps.permission.tracker;

import com.galroto.ctf.saturn.client.apps.permission.GenericFolderContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ArtifactType;

import javax.enterprise.context.Dependent;

@Dependent
public class EditArtifact extends GenericFolderContextPermissionDisplayComponent {
    public EditArtifact() {
        super(ArtifactType.CATEGORY_EDIT.EDIT);
    }
}
