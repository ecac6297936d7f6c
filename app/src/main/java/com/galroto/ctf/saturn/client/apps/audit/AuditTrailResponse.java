/*
 * Carries the result of an audit trail request in a mutable bean: a response type, the object key,
 * project and folder paths, a list of AuditHistoryData entries with an entry count, a self link,
 * and the user's date-time pattern and time zone id. Each accessor only reads or writes its field,
 * and nothing is validated or copied. The list passed to the setter is the same reference the
 * getter returns.
 */
package com.galroto.ctf.saturn.client.apps.audit;

import com.galroto.ctf.dataobject.auditing.AuditHistoryData;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.List;
import java.util.Map;

public class AuditTrailResponse {
  
  /**
   * Defaults to false, so a response that never sets it reports no comment permission.
   */
  private boolean hasCommentPermission;
  private ObjectKey objectKey;
  private String projectPath, folderPath;
  /**
   * Set separately from the list, so nothing here keeps this count equal to the list size.
   */
  private int totalAuditEntriesCount;
  private List<AuditHistoryData> paginatedAuditList;
  private Map<String, Boolean> supportedMimeTypeMap;
  private String simpleSelfLink;
  /**
   * Both strings are stored as given, and no code here parses the pattern or checks the zone id.
   */
  private String userDateTimePattern, userTimeZoneIDString;
  /**
   * Stays null until setResponseType is called, so readers must handle a response with no type.
   */
  private AuditTrailResponseType responseType;
  
  public AuditTrailResponseType getResponseType() {
    return responseType;
  }
  
  public void setResponseType(AuditTrailResponseType responseType) {
    this.responseType = responseType;
  }
  
  public boolean isHasCommentPermission() {
    return hasCommentPermission;
  }
  
  public void setHasCommentPermission(boolean hasCommentPermission) {
    this.hasCommentPermission = hasCommentPermission;
  }
  
  public ObjectKey getObjectKey() {
    return objectKey;
  }
  
  public void setObjectKey(ObjectKey objectKey) {
    this.objectKey = objectKey;
  }
  
  public int getTotalAuditEntriesCount() {
    return totalAuditEntriesCount;
  }
  
  public void setTotalAuditEntriesCount(int totalAuditEntriesCount) {
    this.totalAuditEntriesCount = totalAuditEntriesCount;
  }
  
  public List<AuditHistoryData> getPaginatedAuditList() {
    return paginatedAuditList;
  }
  
  public void setPaginatedAuditList(List<AuditHistoryData> paginatedAuditList) {
    this.paginatedAuditList = paginatedAuditList;
  }
  
  public String getSimpleSelfLink() {
    return simpleSelfLink;
  }
  
  public void setSimpleSelfLink(String simpleSelfLink) {
    this.simpleSelfLink = simpleSelfLink;
  }
  
  public String getUserDateTimePattern() {
    return userDateTimePattern;
  }
  
  public void setUserDateTimePattern(String userDateTimePattern) {
    this.userDateTimePattern = userDateTimePattern;
  }
  
  public String getUserTimeZoneIDString() {
    return userTimeZoneIDString;
  }
  
  public void setUserTimeZoneIDString(String userTimeZoneIDString) {
    this.userTimeZoneIDString = userTimeZoneIDString;
  }
  
  public String getProjectPath() {
    return projectPath;
  }
  
  public void setProjectPath(String projectPath) {
    this.projectPath = projectPath;
  }
  
  public String getFolderPath() {
    return folderPath;
  }
  
  public void setFolderPath(String folderPath) {
    this.folderPath = folderPath;
  }
  
}
