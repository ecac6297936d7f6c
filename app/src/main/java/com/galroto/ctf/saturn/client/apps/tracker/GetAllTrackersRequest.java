/*
 * Carries the project path used for the permission check and a flag choosing whether trackers are
 * listed by view or by create-artifact operation.
 */
package com.galroto.ctf.saturn.client.apps.tracker;

/**
 * Container for the request object.
 */

public class GetAllTrackersRequest {

  private String projectPath;
  /**
   * Defaults to false, which makes GetAllTrackers use the create-artifact operation.
   */
  private boolean checkViewPermission;

  public String getProjectPath() {
    return projectPath;
  }

  public void setProjectPath(String projectPath) {
    this.projectPath = projectPath;
  }

  public boolean getCheckViewPermission() {
    return checkViewPermission;
  }

  public void setCheckViewPermission(boolean checkViewPermission) {
    this.checkViewPermission = checkViewPermission;
  }
}
