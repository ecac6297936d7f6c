/*
 * Request body for UpdateTools: a project path plus maps from a key to a shown flag. The maps
 * start empty, so a request that never sets one changes nothing for it.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;

@Dependent
public class UpdateToolsRequest {

    private String mProjectPath;
    /**
     * Linked application keys to visibility, passed whole to the linked application service.
     */
    private Map<String,Boolean> linkedAppsMap = new HashMap<String,Boolean>();
    /**
     * Core tool keys to flags, written one by one into the "ProjectToolbar" preference.
     */
    private Map<String,Boolean> coreToolsMap = new HashMap<String,Boolean>();
    private Map<String,Boolean> iafToolsMap = new HashMap<String,Boolean>();
 
    /**
     * @return linkedAppsMap
     */
    public Map<String, Boolean> getLinkedAppsMap() {
        return linkedAppsMap;
    }
 
    /**
     * @param linkedAppsMap
     */
    public void setLinkedAppsMap(Map<String, Boolean> linkedAppsMap) {
        // Replaces the default empty map; a null argument is stored as is.
        this.linkedAppsMap = linkedAppsMap;
    }
 
    /**
     * @return coreToolsMap
     */
    public Map<String, Boolean> getCoreToolsMap() {
        return coreToolsMap;
    }
 
    /**
     * @param coreToolsMap
     */
    public void setCoreToolsMap(Map<String, Boolean> coreToolsMap) {
        // Replaces the default empty map; a null argument is stored as is.
        this.coreToolsMap = coreToolsMap;
    }
 
    /**
     * @return iafToolsMap
     */
    public Map<String, Boolean> getIafToolsMap() {
        return iafToolsMap;
    }
 
    /**
     * @param iafToolsMap
     */
    public void setIafToolsMap(Map<String, Boolean> iafToolsMap) {
        this.iafToolsMap = iafToolsMap;
    }
 
    /**
     * @return projectPath
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
    
}
