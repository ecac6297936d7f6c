package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.tracker.ArtifactDO;

/**
 * This is a small utility class for storing data about an artifact's dependencies. All this
 * information is used to display the update popup.
 */
public class DependencyData {

  /**
   * Each add flag pairs with the string after it. The fields are package-private and are only set
   * by the constructor.
   */
  ArtifactDO artifact;
  boolean addParent;
  String parent;
  boolean addChildren;
  String children;
  boolean addAssociation;
  String associateIds;

  public DependencyData(ArtifactDO artifact, boolean addParent, String parent,
      boolean addChildren, String children, boolean addAssociation, String associateIds) {
    this.artifact = artifact;
    this.addParent = addParent;
    this.parent = parent;
    this.addChildren = addChildren;
    this.children = children;
    this.addAssociation = addAssociation;
    this.associateIds = associateIds;  
  }
}
