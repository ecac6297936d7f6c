/*
 * Checks a fixed site-wide general permission on the root project and takes no input; its null
 * input type makes DisplayService call it only for entries without an argument, passing null.
 */
package com.galroto.ctf.saturn.client.apps.permission;

import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

@Dependent
public class SiteWideGeneralPermissionDisplayComponent extends GenericSiteWideGeneralPermissionDisplayComponent<Void> {

	public SiteWideGeneralPermissionDisplayComponent(Operation permission) {
		super(permission);
	}

	@Override
	public Class<Void> getInputType() {
		return null;
	}

	@Override
	public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
		return super.get(sessionKey, currentUser, input);
	}
}
