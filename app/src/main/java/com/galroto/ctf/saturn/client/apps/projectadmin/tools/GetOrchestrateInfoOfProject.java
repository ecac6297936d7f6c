/*
 * Command that takes a project path string and reports whether the project has an enabled
 * pluggable component named "EventQ". It resolves the path to a project key through CoreService,
 * lists the project's pluggable components through PluggableService, and copies the matching row's
 * id and base URL into the response. Any exception is logged and swallowed, so callers with a user
 * always get a response object, possibly with only defaults (false and nulls).
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Iterator;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

@Dependent
public class GetOrchestrateInfoOfProject implements Command<String, GetOrchestrateInfoOfProjectResponse>{
	
	@Inject
	private PluggableService pluggableService;
	
	@Inject
	private CoreService coreService;
	
	@Inject
    private Logger logger;
	
	@Override
	public Class<String> getInputClass() {
		return String.class;
	}

	@Override
	public GetOrchestrateInfoOfProjectResponse execute(UserSessionKey sessionKey,
			UserDO currentUserData, String projectPath, Session session) {
		
		// A missing user yields null rather than an empty response, so callers must handle both.
		if (currentUserData == null) {
            return null;
        }
		
		GetOrchestrateInfoOfProjectResponse response = new GetOrchestrateInfoOfProjectResponse();

		try {
		
		// The path goes through ProjectPath.fromMercury before the lookup; a failure here or in
		// the listing lands in the catch below.
		ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey);

		LinkPluggableComponentList existingListForProjects;
	    existingListForProjects = pluggableService.listPluggableComponents(projectKey, sessionKey);
       
	    Iterator<LinkPluggableComponentRow> iterator = existingListForProjects.iterator();
	    while (iterator.hasNext()) {
  	  		LinkPluggableComponentRow existRow = iterator.next();
  	  		// The name must equal "EventQ" exactly and the row must be enabled; the loop never
  	  		// breaks, so when several rows match, the last one's id and URL are kept.
  	  		if(("EventQ").equals(existRow.getName()) && existRow.getEnabled()){
  	  			response.setOrcAddedToProject(true);
  	  			response.setOrcPlugId(existRow.getProjIntegratedAppId().toString());
  	  			response.setOrcBaseURL(existRow.getBaseurl());
  	  			
  	  		}
        }
	    
	    } catch (Exception e) {
	    	 // Fields already set before a failure stay in the returned response.
	    	 logger.error("Exception occurred in checking Orchestrate to the project ", e);
		}
		
		return response;
	} 

}
