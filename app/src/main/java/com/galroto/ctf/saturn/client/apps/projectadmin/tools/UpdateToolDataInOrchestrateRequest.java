/*
 * Plain data holder for a tool update in Orchestrate: tool id, tool name, sources, project path
 * and a traceability flag, each with a getter and setter and no validation.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * @description Java bean Class for update Tool in Orchestrate.
 *
 */
public class UpdateToolDataInOrchestrateRequest {
    
    private String mToolID;
    private String mToolName;
    /**
     * Sources as JSON objects, kept exactly as the setter received them.
     */
    private List<JSONObject> mSources;
    private String mProjectPath;
    /**
     * Defaults to false until set.
     */
    private boolean mOrcTraceabilityEnabled;
    
/**
 * 
 * @return mToolID
 */
    public String getToolID() {
        return mToolID;
    }
    
    /**
     * 
     * @param toolID
     */
    public void setToolID(String toolID) {
        this.mToolID = toolID;
    }
    
    /**
     * 
     * @return mToolName
     */
    
    public String getToolName() {
        return mToolName;
    }
    
    /**
     * 
     * @param toolName
     */

    public void setToolName(String toolName) {
        this.mToolName = toolName;
    }
    
    /**
     * 
     * @return mSources
     */
    public List<JSONObject> getSources(){
        return mSources;
    }
    
    /**
     * 
     * @param sources
     */
    public void setSources(List<JSONObject> sources) {
        // Stores the caller's list itself, so later changes to that list show through the getter.
        this.mSources = sources;
    }
    
    /**
     * 
     * @return mProjectPath
     */
    public String getProjectPath() {
        return mProjectPath;
    }
    
    /**
     * 
     * @param projectPath
     */
    
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
    
    /**
     * 
     * @return mOrcTraceabilityEnabled
     */
    public boolean isOrcTraceabilityEnabled() {
        return mOrcTraceabilityEnabled;
        
    }
    
    /**
     * 
     * @param orcTraceabilityEnabled
     */
    public void setOrcTraceabilityEnabled(boolean orcTraceabilityEnabled) {
        this.mOrcTraceabilityEnabled = orcTraceabilityEnabled;
    }
    
}
