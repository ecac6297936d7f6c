/*
 * JPA entity for one user's stored preference on one folder, mapped to the folder_preference
 * table, holding a name, visible columns, sort columns and orders as plain strings, plus a default
 * flag. All three named queries filter by folder and user. The CTFObject audit, version and delete
 * members store nothing, so only the columns declared here are persisted.
 */
package com.galroto.ctf.common.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

@Entity
@Table(name = "folder_preference")
@NamedQueries({
    // The default lookup matches every row flagged default for that folder and user; nothing in
    // this entity limits that to one row, so a single-result call would fail if several match.
    @NamedQuery(name = "FolderPreference.findDefaultFolderPreference", query = "SELECT fp FROM FolderPreference fp WHERE fp.defaultPreference = TRUE and fp.folderId = :folderId AND fp.userId = :userId"),
    @NamedQuery(name = "FolderPreference.findFolderPreferenceByNameUserAndFolder", query = "SELECT fp FROM FolderPreference fp WHERE fp.name = :name AND fp.userId = :userId AND fp.folderId = :folderId"),
    @NamedQuery(name = "FolderPreference.findAllFolderPreferences", query = "SELECT fp FROM FolderPreference fp WHERE fp.userId = :userId AND fp.folderId = :folderId") })
public class FolderPreference extends CTFObject implements Serializable {
  
  private static final long serialVersionUID = -6539721862337906802L;

  // Assigned on persist by the FOLDERPREF_SEQ generator, configured with the
  // folder_preference_key_seq sequence; @NotNull is a bean-validation check separate from the
  // column mapping.
  @Id
  @GenericGenerator(name = "FOLDERPREF_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator",
      parameters = { @Parameter(name = "sequence", value = "folder_preference_key_seq") })
  @GeneratedValue(generator = "FOLDERPREF_SEQ")
  @NotNull
  private String id;
  
  
  @Column(name = "name")
  private String name;
  
  // folder_id and user_id are non-nullable and are the keys every named query filters on, so a
  // stored row needs both.
  @Column(name = "folder_id", nullable = false)
  private String folderId;
  
  @Column(name = "user_id", nullable = false)
  private String userId;
  
  // Visible columns, sort columns and sort orders are each kept as one opaque string; this entity
  // does no parsing or checking of them.
  @Column(name = "visible_columns")
  private String visibleColumns;
  
  // Primitive boolean, so a new instance defaults to false and the non-null column always gets a
  // value.
  @Column(name = "default_preference", nullable = false)
  private boolean defaultPreference;
  
  @Column(name = "sort_columns")
  private String sortColumns;
  
  @Column(name = "sort_orders")
  private String sortOrders;
  
  // Not mapped to any column: queries never load it and persisting never saves it, so it holds
  // only what a caller sets on this instance.
  @Transient
  private String userName;
  

  @Override
  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  /**
   * @param name the name to set
   */
  public void setName(String name) {
    this.name = name;
  }

  /**
   * @return the folderId
   */
  public String getFolderId() {
    return folderId;
  }

  /**
   * @param folderId the folderId to set
   */
  public void setFolderId(String folderId) {
    this.folderId = folderId;
  }

  /**
   * @return the userId
   */
  public String getUserId() {
    return userId;
  }

  /**
   * @param userId the userId to set
   */
  public void setUserId(String userId) {
    this.userId = userId;
  }

  /**
   * @return the visibleColumns
   */
  public String getVisibleColumns() {
    return visibleColumns;
  }

  /**
   * @param visibleColumns the visibleColumns to set
   */
  public void setVisibleColumns(String visibleColumns) {
    this.visibleColumns = visibleColumns;
  }

  /**
   * @return the defaultPreference
   */
  public boolean getDefaultPreference() {
    return defaultPreference;
  }

  /**
   * @param defaultPreference the defaultPreference to set
   */
  public void setDefaultPreference(boolean defaultPreference) {
    this.defaultPreference = defaultPreference;
  }
  
  

  /**
   * @return the sortColumns
   */
  public String getSortColumns() {
    return sortColumns;
  }

  /**
   * @param sortColumns the sortColumns to set
   */
  public void setSortColumns(String sortColumns) {
    this.sortColumns = sortColumns;
  }

  /**
   * @return the sortOrders
   */
  public String getSortOrders() {
    return sortOrders;
  }

  /**
   * @param sortOrders the sortOrders to set
   */
  public void setSortOrders(String sortOrders) {
    this.sortOrders = sortOrders;
  }

  // Version is fixed at 0 and setVersion discards its argument, so no version value is kept for
  // folder preferences.
  @Override
  public int getVersion() {
    return 0;
  }

  @Override
  public void setVersion(int version) {
  }

  @Override
  public void setDateLastModified(Date lastModified) {
  }

  @Override
  public void setLastModifiedBy(String userId) {
  }

  // Audit getters return null and the matching setters ignore their input, so CTFObject callers
  // get no creation or modification data here.
  @Override
  public Date getDateCreated() {
    return null;
  }

  @Override
  public Date getDateLastModified() {
    return null;
  }

  @Override
  public String getCreatedBy() {
    return null;
  }

  @Override
  public String getLastModifiedBy() {
    return null;
  }

  // Always reports not deleted; setDeleted below has no effect.
  @Override
  public boolean getDeleted() {
    return false;
  }

  @Override
  public void setDeleted(boolean isDeleted) {
  }

  // Returns one constant prefix, the same for every instance.
  public String getPrefix() {
    return "tkpf";
  }

  /**
   * @return the userName
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName the userName to set
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }
  
  
}
