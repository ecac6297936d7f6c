package com.galroto.ctf.saturn.client.apps.project.taskmgr;

import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.task.service.TaskService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;

/**
 * Returns a flag indicating the include weekends setting for this project.
 */
@Dependent
public class GetIncludeWeekendsByDefault implements Command<String, String> {

	/**
	 * Returns the input project path class which is used to execute the GetIncludeWeekendsByDefault
	 * 
	 * @return <code>Class</code> to be of type String
	 */
	@Override
	public Class<String> getInputClass() {
		// The input is the bare project path string, with no request wrapper.
		return String.class;
	}

	/**
	 * Returns the include weekends setting of the given project
	 * 
	 * @return the setting as a String
	 */
	@Override
	public String execute(UserSessionKey sessionKey, UserDO currentUserData, String input, Session session) {
		// The task service is fetched through ServiceUtil on each call, not injected.
		TaskService taskService = ServiceUtil.getTaskService();
		// The input must be in the form ProjectPath.fromMercury reads.
		ProjectPath projectPath = ProjectPath.fromMercury(input);
		boolean includeWeekendsByDefault = taskService.getIncludeWeekendsByDefault(projectPath, new UserSessionKey[] { sessionKey });
		// The result is the string "true" or "false".
		return String.valueOf(includeWeekendsByDefault);
	}
}
