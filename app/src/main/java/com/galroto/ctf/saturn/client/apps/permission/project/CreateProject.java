/*
 * Decides whether the user may create a project: the inherited site-wide check for the
 * CREATE_PROJECT permission grants it, and otherwise it is allowed when the site is not in hosted
 * mode and project creation is not restricted.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.saturn.client.apps.permission.SiteWideGeneralPermissionDisplayComponent;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class CreateProject extends SiteWideGeneralPermissionDisplayComponent {
	
    @Inject
    private ConfigurationHelperBean configurationHelperBean;

    public CreateProject() {
        super(ProjectType.CATEGORY_CREATE.CREATE_PROJECT);
    }

    @Override
    public Boolean get(UserSessionKey sessionKey, UserDO currentUser, Void input) {
    	// With no current user the answer is false before the permission or configuration is read.
    	if (currentUser == null) {
            return false;
    	}
    	
    	boolean  hasCreatePermission = super.get(sessionKey, currentUser, input);
    	ConfigurationDO config = configurationHelperBean.getConfiguration();
    
        return hasCreatePermission || (!config.getIsHostedMode() && !config.getRestrictCreateProject());                
    }
}
