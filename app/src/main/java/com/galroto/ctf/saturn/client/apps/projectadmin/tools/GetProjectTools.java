/*
 * Gathers the tools shown for a project: its integrated application plugins, its linked
 * applications and, when an enabled EventQ plugin is present, the active tools reported by the
 * orchestrate service. execute resolves the project from the request path and lists its plugins
 * and linked apps. It then ties orchestrate tools to plugins through stored tool mappings,
 * creating a new mapping when a plugin's name equals an unmapped tool's service name. The map
 * ctfToolMap is shared with the helper builders, which copy the matched orchestrate id onto each
 * Tool; orchestrate tools still unmapped are returned as EventQ tools. The request's tool types
 * choose which of the three groups are added.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.server.types.LicenseType;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.linkedapplication.service.LinkedApplicationService;
import com.galroto.ctf.pluggable.model.ToolMapping;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.common.access.rbac.RBACConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationList;
import com.jalvinex.sf.server.services.linkedapplication.LinkedApplicationRow;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentList;
import com.jalvinex.sf.server.services.pluggable.LinkPluggableComponentRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.commons.lang.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Tool service class to fetch project tools.
 */
@Dependent
public class GetProjectTools implements Command<GetProjectToolsRequest, GetProjectToolsResponse> {

    @Inject
    CoreService coreService;

    @Inject
    GetToolsFromOrchestrate getToolsFromOrchestrate;

    @Inject
    PluggableService pluggableService;

    @Inject
    LinkedApplicationService linkedApplicationService;

    /**
     * Tool type for plugin rows and the filter key that selects them.
     */
    private static final String IAF = "iaf";
    
    /**
     * Tool type for linked applications and the filter key that selects them.
     */
    private static final String LINKED_APPLICATION = "linkedapp";

    /**
     * Serves three roles: the plugin name that signals orchestrate is added, the tool type of
     * unmapped orchestrate tools, and their filter key.
     */
    private static final String EVENTQ = "EventQ";

    @Override
    public Class<GetProjectToolsRequest> getInputClass() {
        return GetProjectToolsRequest.class;
    }

    @Override
    public GetProjectToolsResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetProjectToolsRequest request, Session session) {
        LinkPluggableComponentList<LinkPluggableComponentRow> pluggableComponents = null;
        LinkedApplicationList<LinkedApplicationRow> linkedApps = null;
        ProjectPath projectPath = null;
        ProjectKey projectKey = null;
        JSONArray orcToolsArray = null;
        // Keyed by orchestrate tool id; holds active orchestrate tools that are not yet mapped.
        Map<String, Tool> orcToolMap = new HashMap<String, Tool>();
        // Keyed by toolMapping.getId() or a plugin link GUID and valued by the orchestrate tool
        // id; both add helpers look up each tool's id here to set orcToolId.
        Map<String, String> ctfToolMap = new HashMap<String, String>();
        List<String> filterToolTypesList = request.getToolTypes();

        // With no project path every lookup is skipped, and the response gets an empty tools list.
        if (!StringUtil.isEmpty(request.getProjectPath())) {
            // The path is lower-cased before conversion to a ProjectPath.
            projectPath = ProjectPath.fromMercury(request.getProjectPath().toLowerCase());
            projectKey = coreService.getProjectKey(projectPath, sessionKey);
        }
        try {
            if(projectPath != null){
                // Anonymous callers see tools only for projects whose access level equals the
                // all-users class; otherwise, or if the project doesn't exist, they get a response
                // whose tools list is null.
                if (currentUserData == null) {
                    try {
                        ProjectDO projectData = coreService.getProjectData(projectKey, sessionKey);
                        if (projectData.getAccessLevel() != RBACConstants.DEFAULT_USER_CLASS_ALL.intValue()) {
                            return new GetProjectToolsResponse();
                        }
                    } catch (NoSuchObjectException e) {
                        return new GetProjectToolsResponse();
                    }
                }
                pluggableComponents = pluggableService.listPluggableComponents(projectKey, sessionKey);
                // Projects whose path starts with the templates branch name plus a dot get no
                // linked applications, so linkedApps stays null and that group is empty.
                if(!projectPath.getProjectPathString().startsWith(ProjectPath.TEMPLATES_BRANCH + ".")) {
                    linkedApps = linkedApplicationService.listLinkedApplications(projectKey, sessionKey);
                }
                
                // Orchestrate is queried only if an enabled plugin named exactly EventQ is linked
                // to the project.
                if (isOrchestrateAddedToProject(pluggableComponents)) {
                    orcToolsArray = getOrchestrateToolsArray(sessionKey, currentUserData, request.getProjectPath(), session);
                    if (orcToolsArray != null && orcToolsArray.size() > 0) {
                        List<String> orcToolsIdList = new ArrayList<String>();
                        // Every tool id is collected for the mapping lookup, but only tools
                        // flagged active enter orcToolMap.
                        for (Object toolObject : orcToolsArray) {
                            JSONObject tool = (JSONObject) toolObject;
                            orcToolsIdList.add(tool.get("id").toString());
                            if ((Boolean) tool.get("active")) {
                                orcToolMap.put(tool.get("id").toString(), prepareTool(tool));
                            }
                        }
                        // Existing mappings fill ctfToolMap, so the plugin or app each one points
                        // to later carries the orchestrate id.
                        List<ToolMapping> toolMapList = pluggableService.findToolMappingsByToolIds(orcToolsIdList, sessionKey);
                        for (ToolMapping toolMapping : toolMapList) {
                            ctfToolMap.put(toolMapping.getId(), toolMapping.getToolId());
                            // Always remove if entry is mapped to a plugin in CTF.
                            orcToolMap.remove(toolMapping.getToolId());
                        }
                        // For each plugin row, the first unmapped tool whose service name equals
                        // the row name gets a new mapping, and the break limits each row to one
                        // new mapping. For example, a row named X and an unmapped tool with
                        // service_name X become linked, and the tool leaves orcToolMap.
                        if (pluggableComponents != null) {
                            for (LinkPluggableComponentRow row : pluggableComponents) {
                                // A fresh iterator is taken per row so entries removed for earlier
                                // rows are not matched again; Iterator.remove deletes an entry
                                // without a ConcurrentModificationException.
                                Iterator orcToolList =  orcToolMap.entrySet().iterator();
                                while(orcToolList.hasNext()){
                                    Map.Entry<String, Tool> orcTool = (Map.Entry<String, Tool>) orcToolList.next();
                                    if (row.getName().equals(orcTool.getValue().getServiceName())) {
                                        try {
                                            pluggableService.createToolMapping(row.getProjIntegratedAppId().getGuid(), orcTool.getValue().getOrcToolId(), sessionKey);
    
                                            ctfToolMap.put(row.getProjIntegratedAppId().getGuid(), orcTool.getValue().getOrcToolId());
                                            orcToolList.remove();
                                            break;
                                        } catch (ObjectAlreadyExistsException e) {
                                            continue;
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (RBACPermissionDeniedException | NoSuchObjectException e) {

        }
        //adding plugins here
        List<Tool> toolsList = new ArrayList<Tool>();
        // A null or empty type list adds all three groups; otherwise matching is exact and
        // case-sensitive, so ["iaf"] returns only plugin tools.
        boolean isAddAllTools = true;

        if (filterToolTypesList != null && filterToolTypesList.size() > 0) {
            isAddAllTools = false;
        }
        if(isAddAllTools || filterToolTypesList.contains(IAF)) {
            toolsList.addAll(addPluggableComponents(pluggableComponents, ctfToolMap, sessionKey));
        }
        
        if(isAddAllTools || filterToolTypesList.contains(LINKED_APPLICATION)) {
            toolsList.addAll(addLinkedApps(linkedApps, ctfToolMap));
        }
        
        if(isAddAllTools || filterToolTypesList.contains(EVENTQ)) {
            // What remains in orcToolMap are active orchestrate tools with no mapping, as built by
            // prepareTool.
            toolsList.addAll(orcToolMap.values());
        }
        GetProjectToolsResponse response = new GetProjectToolsResponse();
        response.setToolsList(toolsList);
        return response;
    }

    private List<Tool> addPluggableComponents(LinkPluggableComponentList<LinkPluggableComponentRow> pluggableComponents,
            Map<String, String> ctfToolMap, UserSessionKey sessionKey) {
        List<Tool> pluggableToolsList = new ArrayList<Tool>();
        if (pluggableComponents != null) {
            for (LinkPluggableComponentRow plugRow : pluggableComponents) {
                // Plugins whose license requirement the session doesn't meet are left out.
                if (verifyLicenseCheck(plugRow, sessionKey)) {
                    Tool tool = new Tool();
                    // The icon path is built from the row's project path and its link GUID.
                    tool.setImagePath("/sf/pluggable/do/downloadPluggableApplicationIcon/" + plugRow.getProjectPathString() + "/"
                        + plugRow.getProjIntegratedAppId().getGuid());
                    tool.setToolId(plugRow.getProjIntegratedAppId().getGuid());
                    tool.setName(plugRow.getName());
                    // This overwrites the GUID set two lines up, so toolId and the ctfToolMap
                    // lookup below use the key's toString form.
                    tool.setToolId(plugRow.getProjIntegratedAppId().toString());
                    tool.setVisible(plugRow.getEnabled());
                    tool.setToolType(IAF);
                    tool.setOrcToolId(ctfToolMap.get(tool.getToolId()));
                    tool.setServiceName(plugRow.getName());
                    pluggableToolsList.add(tool);
                }
            }
        }
        return pluggableToolsList;
    }
    
    private List<Tool> addLinkedApps(LinkedApplicationList<LinkedApplicationRow> linkedApps, Map<String, String> ctfToolMap) {
        List<Tool> linkedAppTools = new ArrayList<Tool>();
        if (linkedApps != null) {
            for (LinkedApplicationRow row : linkedApps) {
                Tool tool = new Tool();
                // The r query parameter carries the icon's GUID, or "def" when the app has no icon
                // key.
                tool.setImagePath("/sf/linkedapplication/do/downloadLinkedApplicationIcon/" + row.getPath().getPathString() + "?r=" + (row.getIconKey() != null ? row.getIconKey().getGuid() : "def"));
                tool.setName(row.getTitle());
                tool.setVisible(row.getVisible());
                tool.setToolId(row.getId().toString());
                tool.setToolType(LINKED_APPLICATION);
                tool.setApplicationUrl(row.getApplicationUrl());
                tool.setOrcToolId(ctfToolMap.get(tool.getToolId()));
                // Linked apps with an empty tool type get the service name "other".
                if(StringUtil.isEmpty(row.getTooltype())) {
                    tool.setServiceName("other");
                } else {
                    tool.setServiceName(row.getTooltype());
                }
                linkedAppTools.add(tool);
            }
        }
        return linkedAppTools;
    }

    /**
     * Returns null when the user is anonymous, when the fetch is not Success, or when no tools
     * were set; the caller checks for null.
     */
    private JSONArray getOrchestrateToolsArray(UserSessionKey sessionKey, UserDO currentUserData, String folderPath, Session session) {
        JSONArray toolsArray = null;
        GetToolsFromOrchestrateRequest request = new GetToolsFromOrchestrateRequest();
        request.setProjectPath(folderPath);
        GetToolsFromOrchestrateResponse response = getToolsFromOrchestrate.execute(sessionKey, currentUserData, request, session);
        // No response is returned for anonymous users
        if (response != null && response.getResponseType() == GetToolsFromOrchestrateType.Success) {
            toolsArray = response.getTools();
        }
        return toolsArray;
    }

    /**
     * Orchestrate tools get no image and no toolId, only their orchestrate id, and start hidden;
     * the JSON must hold name, id and service_name, since each is read with toString.
     */
    private Tool prepareTool(JSONObject toolObject) {
        Tool tool = new Tool();
        tool.setImagePath(null);
        tool.setName(toolObject.get("name").toString());
        tool.setToolType(EVENTQ);
        tool.setOrcToolId(toolObject.get("id").toString());
        tool.setVisible(false);
        tool.setServiceName(toolObject.get("service_name").toString());
        return tool;
    }

    /**
     * iterate through pluggable component and verify an enabled EventQ plugin is present in the project.
     * 
     * @param existingListForProjects List<LinkPluggableComponentRow> list of plugin exist in this project
     * @return boolean
     */
    private boolean isOrchestrateAddedToProject(List<LinkPluggableComponentRow> existingListForProjects) {
        boolean result = false;

        Iterator<LinkPluggableComponentRow> iterator = existingListForProjects.iterator();
        while (iterator.hasNext()) {
            LinkPluggableComponentRow existRow = iterator.next();
            if (EVENTQ.equals(existRow.getName()) && existRow.getEnabled()) {
                return true;
            }
        }
        return result;
    }

    /**
     * A comma-separated license string such as "X,Y" becomes a set of LicenseType values through
     * valueOf, which needs exact constant names; an unknown or space-padded name throws
     * IllegalArgumentException. A null or empty license means no requirement, so the row passes.
     */
    private boolean verifyLicenseCheck(LinkPluggableComponentRow plugRow, UserSessionKey sessionKey) {
        String license = plugRow.getLicense();
        if (StringUtils.isNotEmpty(license)) {
            List<String> licenseList = Arrays.asList(license.split(","));
            Set<LicenseType> requiredLicenseSet = licenseList.stream().map(v -> LicenseType.valueOf(v)).collect(Collectors.toSet());
            return ServiceUtil.getAccessControlService().hasRequiredLicense(requiredLicenseSet, sessionKey);
        }
        return true;
    }

}
