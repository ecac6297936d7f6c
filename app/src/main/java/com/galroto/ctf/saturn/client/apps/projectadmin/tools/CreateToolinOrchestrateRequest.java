package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

import org.json.simple.JSONObject;

/**
 * This class defines the structure of the request for creating tool in
 * orchestrate
 *
 */

public class CreateToolinOrchestrateRequest {
    /**
     * Local id of the tool. The create command stores it mapped to the orchestrate tool id.
     */
    private String          mToolID;
    private String          mToolName;
    /**
     * Each source needs an "id" entry, which goes into the source PUT endpoint. The create command
     * adds tool_id and active to these objects.
     */
    private List<JSONObject> mSources;
    /**
     * Must contain "projects" followed by one character. The text after that becomes the project
     * part of the orchestrate endpoint.
     */
    private String          mProjectPath;
    /**
     * Sent to orchestrate as "service_name".
     */
    private String          mServiceName;
    private boolean         mOrcTraceabilityEnabled;
    private String          mOrcToolID;

    /**
     * returns tool id of the tool
     * 
     * @return tool id
     */
    public String getToolID() {
        return mToolID;
    }

    /**
     * sets tool id of the tool
     * 
     * @param toolID
     *            the tool id of the tool
     */
    public void setToolID(String toolID) {
        mToolID = toolID;
    }

    /**
     * returns tool name of the tool
     * 
     * @return tool name
     */
    public String getToolName() {
        return mToolName;
    }

    /**
     * sets tool name of the tool
     * 
     * @param toolName
     *            the tool name of the tool
     */
    public void setToolName(String toolName) {
        mToolName = toolName;
    }

    /**
     * returns list of sources
     * 
     * @return sources
     */
    public List<JSONObject> getSources() {
        return mSources;
    }

    /**
     * sets list of sources
     * 
     * @param sources
     *            the list of sources
     */
    public void setSources(List<JSONObject> sources) {
        mSources = sources;
    }

    /**
     * returns project path
     * 
     * @return the project path
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * sets project path
     * 
     * @param projectPath
     *            the project path
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * returns tool service name
     *
     * @return tool service name
     */
    public String getServiceName() {
        return mServiceName;
    }

    /**
     * sets service name of the tool
     *
     * @param serviceName
     *            service name of the tool
     */
    public void setServiceName(String serviceName) {
        mServiceName = serviceName;
    }

    /**
     * to check if orchestrate traceability of the tool is enabled
     * 
     * @return true if orchestrate traceability is enabled otherwise false
     */
    public boolean isOrcTraceabilityEnabled() {
        return mOrcTraceabilityEnabled;
    }

    /**
     * sets orchestrate traceability of the tool
     * 
     * @param orcTraceabilityEnabled
     *            the trace ability of the tool in orchestrate
     */
    public void setOrcTraceabilityEnabled(boolean orcTraceabilityEnabled) {
        mOrcTraceabilityEnabled = orcTraceabilityEnabled;
    }

    /**
     * This method returns orc Tool id
     * 
     * @return orc tool id
     */
    public String getOrcToolID() {
        return mOrcToolID;
    }

    /**
     * sets orc tool id
     * 
     * @param orcToolID
     *            the orc tool id
     */
    public void setOrcToolID(String orcToolID) {
        mOrcToolID = orcToolID;
    }
}
