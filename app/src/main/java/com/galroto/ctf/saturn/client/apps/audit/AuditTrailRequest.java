/*
 * Holds the parameters of an audit trail request in a mutable bean with plain getters and setters,
 * and no member checks or derives any value.
 */
package com.galroto.ctf.saturn.client.apps.audit;

import javax.enterprise.context.Dependent;

/**
 * Dependent scope gives each injection point its own instance, so values set by one client aren't
 * shared.
 */
@Dependent
public class AuditTrailRequest {
  
  private boolean forArtifactComents;
  
  private String objectId;
  
  private int firstResult;
  
  private int noOfEntries;
  
  public int getNoOfEntries() {
    return noOfEntries;
  }
  
  public void setNoOfEntries(int noOfEntries) {
    this.noOfEntries = noOfEntries;
  }
  
  public boolean isForArtifactComents() {
    return forArtifactComents;
  }
  
  public void setForArtifactComents(boolean forArtifactComents) {
    this.forArtifactComents = forArtifactComents;
  }
  
  public String getObjectId() {
    return objectId;
  }
  
  public void setObjectId(String objectId) {
    this.objectId = objectId;
  }
  
  public int getFirstResult() {
    return firstResult;
  }
  
  public void setFirstResult(int firstResult) {
    this.firstResult = firstResult;
  }
  
}
