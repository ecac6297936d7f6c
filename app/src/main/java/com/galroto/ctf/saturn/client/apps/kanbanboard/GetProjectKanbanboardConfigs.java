/*
 * Lists every kanban board config of a project, given as a path string, as summaries of id, name
 * and default flag. It does this only for a caller with general tracker view permission on that
 * project. execute resolves the project key first, then checks the permission, then copies each
 * config returned by KanbanboardService into a KanbanboardConfigData. The response type is either
 * KanbanboardConfigsFetchOk or NoPermission.
 */
package com.galroto.ctf.saturn.client.apps.kanbanboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.kanbanboard.KanbanboardConfigData;
import com.galroto.ctf.common.server.kanbanboard.domain.KanbanboardConfig;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.kanbanboard.service.KanbanboardService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope gives each injection point its own instance of this command.
 */
@Dependent
public class GetProjectKanbanboardConfigs implements Command<String, GetProjectKanbanboardConfigsResponse>{

    @Inject
    private KanbanboardService kanbanboardService;
    
    @Inject
    private CoreService coreService;
    
    @Inject
    private AccessControlService accessControlService;
    
    /**
     * The command's input is the raw project path string that execute receives.
     */
    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetProjectKanbanboardConfigsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, String projectPath, Session session) {
        GetProjectKanbanboardConfigsResponse response = new GetProjectKanbanboardConfigsResponse();
        try {
            ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey);
            boolean hasTrackerViewPermission = accessControlService.hasGeneralPermission(ProjectPath.fromMercury(projectPath), TrackerAppFolderType.CATEGORY_VIEW.VIEW,sessionKey);
            // Without the permission, the response gets NoPermission and no list.
            if(hasTrackerViewPermission){
                Iterable<KanbanboardConfig> configs = kanbanboardService.getAllKanbanboardConfigs(projectKey.getGuid(), sessionKey.getGuid());
                
                List<KanbanboardConfigData> configList = new ArrayList<KanbanboardConfigData>();
                Iterator<KanbanboardConfig> configIterator = configs.iterator();
                KanbanboardConfig config;
                KanbanboardConfigData data;
                // Only the default flag, surrogate id and name are copied for each config, in the
                // order the service's iterable yields them.
                while(configIterator.hasNext()){
                    config = configIterator.next();
                    data = new KanbanboardConfigData();
                    data.setIsDefault(config.getIsDefault());
                    data.setBoardConfigId(config.getSurrogateId());
                    data.setBoardName(config.getName());
                    configList.add(data);
                }
                response.setKanbanboardConfigs(configList);
                response.setResponseType(GetProjectKanbanboardConfigsResponseType.KanbanboardConfigsFetchOk);   
            }else{
                response.setResponseType(GetProjectKanbanboardConfigsResponseType.NoPermission);
            }
        } 
        catch (KanbanboardNotConfiguredException e) {
            // When the service throws KanbanboardNotConfiguredException, the response still
            // reports KanbanboardConfigsFetchOk, but no config list is set.
            response.setResponseType(GetProjectKanbanboardConfigsResponseType.KanbanboardConfigsFetchOk);
        } catch (PermissionDeniedException e) {
            // A PermissionDeniedException from the key lookup, the permission check or the config
            // fetch also reports NoPermission.
            response.setResponseType(GetProjectKanbanboardConfigsResponseType.NoPermission);
        }
        
        return response;
    }

}
