package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.scm.service.ScmService;
import com.galroto.ctf.scm.util.ScmPermissionsCallback;
import com.jalvinex.sf.server.services.ServiceUtil;

/**
 * This class is responsible for getting the permissions for a user on a specific repository at 
 * runtime from the Tf-server. Implementation of ScmPermissionsCallback
 */
public class AppServerPermissionsCallbackImpl implements ScmPermissionsCallback {

	@Override
	public String[] retrieveScmPermissions(String username,
			String systemId, String repositoryName) {
		String[] perms = null;
		try {

			ScmService scmService = ServiceUtil.getScmService();
			perms = scmService.getRolePaths(username, systemId, repositoryName);
		} catch (Exception ex) {
			// The callback declares no checked exceptions, so any failure reaching the SCM service
			// is wrapped and rethrown unchecked, with the cause kept.
			throw new RuntimeException(ex);
		}
		return perms;
	}

}
