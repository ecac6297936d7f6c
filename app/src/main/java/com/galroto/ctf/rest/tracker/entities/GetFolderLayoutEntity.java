/*
 * Builds the JSON representation of one entry in a folder's layout: its key, the folder it belongs
 * to, the field's name, label, id, type and position, and optionally the whole field entity nested
 * inside. fromFolderLayoutDO maps a layout domain object, builds links from the folder id and the
 * layout key's GUID, and returns the version 1 copy made by closeAsVersion. The static getLinks
 * builds links to the folder-level layout operations and to deleting this one entry.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.FolderLayoutController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetFolderLayout", description = "Model to describe folder layout")
@EntityVersion(1)
public class GetFolderLayoutEntity extends AbstractEntity {

  /**
   * Filled from the layout key's toString(), whereas the delete link is built from the same key's
   * getGuid().
   */
  private final String key;
  private final String folderKey;
  private final String fieldName;
  private final String fieldLabel;
  /**
   * Position of the entry within the folder layout, as supplied by the domain object.
   */
  private final int displayOrder;
  private final String fieldId;
  private final String fieldType;
  /**
   * An already built GetFieldEntity, nested in JSON under "fieldDO" with its own links; it holds
   * whatever the caller passes, including null.
   */
  private final GetFieldEntity fieldDO;

  /**
   * Jackson binds by JsonProperty name, while Java callers pass arguments by position, so keep the
   * order of the adjacent String parameters.
   */
  @JsonCreator
  public GetFolderLayoutEntity(
      @JsonProperty("key") String key,
      @JsonProperty("folderKey") String folderKey,
      @JsonProperty("fieldName") String fieldName,
      @JsonProperty("fieldLabel") String fieldLabel,
      @JsonProperty("displayOrder") int displayOrder,
      @JsonProperty("fieldId") String fieldId,
      @JsonProperty("fieldType") String fieldType,
      @JsonProperty("fieldDO") GetFieldEntity fieldDO,
      @JsonProperty("_links") LinkMap links
  ) {
    super(links);
    this.key = key;
    this.folderKey = folderKey;
    this.fieldName = fieldName;
    this.fieldLabel = fieldLabel;
    this.displayOrder = displayOrder;
    this.fieldId = fieldId;
    this.fieldType = fieldType;
    this.fieldDO = fieldDO;
  }

  @JsonProperty("key")
  @ApiModelProperty(value = "Folder Layout Key")
  public String getKey() {
    return key;
  }

  @JsonProperty("folderKey")
  @ApiModelProperty(value = "Folder Key")
  public String getFolderKey() {
    return folderKey;
  }

  @JsonProperty("fieldName")
  @ApiModelProperty(value = "Field Name")
  public String getFieldName() {
    return fieldName;
  }

  @JsonProperty("fieldLabel")
  @ApiModelProperty(value = "Field Label")
  public String getFieldLabel() {
    return fieldLabel;
  }

  @JsonProperty("displayOrder")
  @ApiModelProperty(value = "Display Order")
  public int getDisplayOrder() {
    return displayOrder;
  }

  @JsonProperty("fieldId")
  @ApiModelProperty(value = "Field Id")
  public String getFieldId() {
    return fieldId;
  }

  @JsonProperty("fieldType")
  @ApiModelProperty(value = "Field Type")
  public String getFieldType() {
    return fieldType;
  }

  @JsonProperty("fieldDO")
  @ApiModelProperty(value = "Field DO")
  public GetFieldEntity getFieldDO() {
    return fieldDO;
  }

  /**
   * The no-argument getLinks() used here is the inherited accessor, not the static three-argument
   * overload below. The copy therefore shares the same LinkMap, and any version other than 1
   * throws IllegalArgumentException.
   */
  @Override
  public GetFolderLayoutEntity closeAsVersion(int version) {
    if (version == 1) {
      return new GetFolderLayoutEntity(getKey(), getFolderKey(), getFieldName(), getFieldLabel(),
          getDisplayOrder(), getFieldId(), getFieldType(), getFieldDO(), getLinks());
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * The layout key and folder key must be non-null, while a missing field id becomes null.
   * folderId feeds only the links, and fieldDO is passed through untouched.
   */
  public static GetFolderLayoutEntity fromFolderLayoutDO(FolderLayoutDO folderLayoutDO, GetFieldEntity fieldDO,
      String folderId, int version) {
    GetFolderLayoutEntity entity = new GetFolderLayoutEntity(
        folderLayoutDO.getKey().toString(),
        folderLayoutDO.getFolderKey().toString(),
        folderLayoutDO.getFieldName(),
        folderLayoutDO.getFieldLabel(),
        folderLayoutDO.getDisplayOrder(),
        folderLayoutDO.getFieldId() != null ? folderLayoutDO.getFieldId().getGuid() : null,
        folderLayoutDO.getFieldType(),
        fieldDO,
        getLinks(folderId, folderLayoutDO.getKey().getGuid(), version)
    );
    return entity.closeAsVersion(version);
  }

  /**
   * Self, addLayoutSeparator and updateFolderLayoutDisplayOrder address the folder's layout as a
   * whole through folderId. Only the DELETE link also names this entry, through folderLayoutId.
   */
  public static LinkMap getLinks(String folderId, String folderLayoutId, int version) {
    LinkMap result = new LinkMap();
    result.addSelf(Link.toMethod(FolderLayoutController.class, "getFolderLayout", folderId));
    result.add("addLayoutSeparator",
        Link.toMethod(FolderLayoutController.class, "addLayoutSeparator", folderId).getHref(), "POST");
    result.add("updateFolderLayoutDisplayOrder",
        Link.toMethod(FolderLayoutController.class, "updateFolderLayoutDisplayOrder", folderId)
            .getHref() + "?$If-Match=" + URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString()),
        "PATCH");
    result.add("deleteFolderFieldOrLayoutSeparator", Link
        .toMethod(FolderLayoutController.class, "deleteFolderFieldOrLayoutSeparator", folderId, folderLayoutId).getHref(),
        "DELETE");
    return result;
  }
}
