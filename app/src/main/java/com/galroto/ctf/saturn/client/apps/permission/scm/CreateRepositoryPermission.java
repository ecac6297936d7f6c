/*
 * Supplies the SCM repository-creation operation to the generic project-context permission
 * component, leaving the check itself to that base class.
 */
package com.galroto.ctf.saturn.client.apps.permission.scm;

import com.galroto.ctf.saturn.client.apps.permission.GenericProjectContextPermissionDisplayComponent;
import com.jalvinex.sf.server.types.ScmAppFolderType;

import javax.enterprise.context.Dependent;

@Dependent
public class CreateRepositoryPermission extends GenericProjectContextPermissionDisplayComponent {

	public CreateRepositoryPermission() {
		super(ScmAppFolderType.CATEGORY_CREATE.CREATE_REPOSITORY);
	}

}
