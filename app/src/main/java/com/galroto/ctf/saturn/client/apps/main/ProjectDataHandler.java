/*
 * Turns a ProjectData of plain strings into typed project, folder and item paths, each built on
 * the one before. It resolves them to keys on demand through the core service, under the given
 * session key. Paths are fixed in the constructor. Keys are looked up lazily and kept once
 * non-null, so repeated getter calls reach the service at most once per key while it returns a
 * value. A missing level leaves that level and every deeper one null.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

public class ProjectDataHandler {
    private ProjectPath projectPath;
    private FolderPath folderPath;
    private ItemPath itemPath;
    private ProjectKey projectKey;
    private FolderKey folderKey;
    private ItemKey itemKey;
    
    private UserSessionKey sessionKey;
    
    public ProjectDataHandler(ProjectData projectData, UserSessionKey key) {
        this.sessionKey = key;
        if (projectData != null) {
            if (projectData.getProjectPath() != null) {
                // ProjectPath.fromMercury parses the project string; the folder and item levels
                // below depend on this result.
                this.projectPath = ProjectPath.fromMercury(projectData.getProjectPath());
            }
            if (projectData != null) {
                if (this.projectPath != null) {
                    if (projectData.getFolderPath() != null) {
                        // Built only when a project path exists, so a folder string without a
                        // project string is ignored.
                        this.folderPath = new FolderPath(this.projectPath, projectData.getFolderPath());
                    }
                }
            }
            if (projectData != null) {
                if (this.folderPath != null) {
                    if (projectData.getItemPath() != null) {
                        // The item path nests under the folder path, so it needs both earlier
                        // levels.
                        this.itemPath = new ItemPath(this.folderPath, projectData.getItemPath());
                    }
                }
            }
        }
    }
    
    public ProjectPath getProjectPath() {
        return projectPath;
    }
    public FolderPath getFolderPath() {
        return folderPath;
    }
    public ItemPath getItemPath() {
        return itemPath;
    }
    
    public ProjectKey getProjectKey() {
        // Null means the key was never looked up or the lookup returned null; in the second case
        // the service is asked again on the next call.
        if (projectKey == null) {
            // cache the projectKey
            if (projectPath != null) {
                projectKey = getCoreService().getProjectKey(projectPath, sessionKey);                
            }
        }
        return projectKey;
    }
    public FolderKey getFolderKey() {
        if (folderKey == null) {
            // cache the folderKey
            if (folderPath != null) {
                folderKey = getCoreService().getFolderKey(folderPath, sessionKey);
            }
        }
        return folderKey;
    }
    public ItemKey getItemKey() {
        if (itemKey == null) {
            // cache the itemKey
            if (itemPath != null) {
                itemKey = getCoreService().getItemKey(itemPath, sessionKey);
            }
        }
        return itemKey;
    }
    
    private CoreService getCoreService() {
        // Fetched from ServiceUtil on each lookup rather than stored in a field.
        return ServiceUtil.getCoreService();
    }
    
    
}
