/*
 * Carries the project path checked for tracker view permission and the operation name
 * GetTrackerDetailList uses to filter trackers.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

/**
 * Request object for get tracker detail list.
 */

public class GetTrackerDetailListRequest {
  private String projectPath;
  /**
   * Passed by name to TrackerType's findOperationByName to pick the operation trackers are
   * filtered by.
   */
  private String trackerPermission;

  public String getProjectPath() {
    return projectPath;
  }

  public void setProjectPath(String projectPath) {
    this.projectPath = projectPath;
  }

  public String getTrackerPermission() {
    return trackerPermission;
  }

  public void setTrackerPermission(String trackerPermission) {
    this.trackerPermission = trackerPermission;
  }
}
