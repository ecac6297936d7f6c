/*
 * Holds one page of project role entries plus mCount, the total number of entries before
 * pagination, so a client can work out how many pages exist.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class GetUserRolesListResponse{
    
    private List<ProjectRoleInfo> mProjectRoleInfoList;
    private int mCount;
    public List<ProjectRoleInfo> getProjectRoleInfoList() {
        return mProjectRoleInfoList;
    }
    public void setProjectRoleInfoList(List<ProjectRoleInfo> projectRoleInfo) {
        this.mProjectRoleInfoList = projectRoleInfo;
    }
    public int getCount() {
        return mCount;
    }
    public void setCount(int count) {
        this.mCount = count;
    }
    
}
