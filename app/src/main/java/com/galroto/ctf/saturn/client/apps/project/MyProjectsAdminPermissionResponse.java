/*
 * Result of the admin-permission listing: a status, the per-project admin flags, and whether the
 * listing was cut at its cap.
 */
package com.galroto.ctf.saturn.client.apps.project;

import java.util.ArrayList;
import java.util.List;

public class MyProjectsAdminPermissionResponse {
    /**
     * Starts as an empty list, so responses returned before the list is set still carry an empty
     * array rather than null.
     */
    private List<ProjectInfoPartial> projectInfoPartialList = new ArrayList<>();
    /**
     * Null until set; MyProjectsAdminPermission sets it to Success before anything else.
     */
    private MyProjectsAdminPermissionResponseType responseType;

    private boolean hasMore;

    public void setProjectInfoPartialList(List<ProjectInfoPartial> projectInfoPartialList) {
        this.projectInfoPartialList = projectInfoPartialList;
    }

    public List<ProjectInfoPartial> getProjectInfoPartialList() {
        return projectInfoPartialList;
    }

    public MyProjectsAdminPermissionResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(final MyProjectsAdminPermissionResponseType responseType) {
        this.responseType = responseType;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public boolean isHasMore() {
        return hasMore;
    }
}
