/*
 * Handles a request that switches the task board's auto-assign setting for one project. The input
 * is a raw Map that wraps an inner map under "autoAssignMap", which holds "projectPath" and
 * "autoAssign". The path is resolved to a project key through the core service. That key's GUID,
 * together with the current HTTP request, selects the task-board preferences, and the boolean is
 * written into their settings.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.TaskboardPreferences;
import com.jalvinex.sf.client.common.preferences.TaskboardSettings;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

/**
 * Handler to process the request for SetAutoAssign.
 */
@Dependent
public class SetAutoAssign implements Command<Map, String> {
    @Inject
    private CoreService coreService;

    @Override
    public Class<Map> getInputClass() {
        return Map.class;
    }

    @Override
    public String execute(UserSessionKey sessionKey, UserDO currentUserData, Map autoAssignMap, Session session) {
        String projectPath;

        // Only the inner map is used. A missing "autoAssignMap" entry yields null, and the next
        // line then throws NullPointerException.
        Map map =  (Map)autoAssignMap.get("autoAssignMap");
        projectPath = (String)map.get("projectPath");
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey);

        HttpServletRequest httpServletRequest = session.getHttpServletRequest();

        // The preferences are looked up per project GUID under the fixed name "tracker", so each
        // project keeps its own auto-assign flag.
        TaskboardPreferences taskboardPreferences = TaskboardPreferences.getPreferences(httpServletRequest,
                PreferenceType.TASK_BOARD, projectKey.getGuid(), "tracker");
        TaskboardSettings taskboardSettings = taskboardPreferences.getTaskboardSettings();
        taskboardSettings.setAutoAssign((Boolean) map.get("autoAssign"));

        // "Success" is returned whenever no exception escapes. No other result string exists.
        return "Success";
    }
}
