/*
 * Input of GetIntegratedAppConfigParams: the project path, resolved there through
 * ProjectPath.fromMercury, and the ID of the integrated application whose parameters are wanted.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetIntegratedAppConfigParamsRequest {

    private String mProjectPath;
    private String mPlugAppId;

    public String getProjectPath(){
        return mProjectPath;
    }

    public void setProjectPath(String projectPath){
        mProjectPath = projectPath;
    }

    public String getPlugAppId(){
        return mPlugAppId;
    }

    public void setPlugAppId(String plugAppId){
        mPlugAppId = plugAppId;
    }

}
