/*
 * Plain holder for three path strings (project, folder and item) that ProjectDataHandler turns
 * into nested typed paths.
 */
package com.galroto.ctf.saturn.client.apps.main;

public class ProjectData {
    private String projectPath;
    private String folderPath;
    private String itemPath;
    
    public String getProjectPath() {
        return projectPath;
    }
    public void setProjectPath(String path) {
        projectPath = path;
    }    
    public String getFolderPath() {
        return folderPath;
    }
    public void setFolderPath(String path) {
        folderPath = path;
    }    
    public String getItemPath() {
        return itemPath;
    }
    public void setItemPath(String path) {
        itemPath = path;
    }
}
