/*
 * Builds the JSON representation of one tracker field that the REST layer returns, with hypermedia
 * links for reading, updating, deleting and, for dropdowns, adding a child field. fromFieldDO maps
 * a full domain object plus field values that were built beforehand. fromFieldRow maps a lighter
 * row and fills the fields it lacks with blanks. Both construct an instance and then pass it
 * through closeAsVersion, which accepts only representation version 1 and returns a copy. getLinks
 * is static, so other code can build the same link set without an instance.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.FieldController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.field.FieldRow;
import com.jalvinex.sf.server.types.UserKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import javax.ws.rs.core.EntityTag;

/**
 * Immutable: every field is final and is set only by the constructor, and no setters exist.
 */
@ApiModel(value = "GetField", description = "Model to describe field details")
@EntityVersion(1)
public class GetFieldEntity extends AbstractEntity {

  /**
   * Read by getId but written to JSON only through getJsonSafeId, so "id" appears once in the
   * output.
   */
  private final String id;
  private final String name;
  private final String folderId;
  private final String memberName;

  private final int displaySize;
  private final String displayType;
  private final int displayLines;

  private final String valueType;

  private final String parentField;
  private final boolean isRequired;
  private final boolean isDisabled;
  private final boolean isHiddenOnCreate;
  private final ListFieldValuesEntity fieldValues;
  private final String defaultTextValue;
  private final String helpText;
  private final String pattern;
  private final String userFilter;
  /**
   * GUIDs of the field's default users, or null when the source had no key array; left out of JSON
   * when null or empty.
   */
  private final Set<String> userKeys;

  private final Date dateCreated;
  private final Date dateLastModified;

  private final String createdBy;
  private final String lastModifiedBy;

  /**
   * Data version of the field, used for the weak ETag in the update link; not the representation
   * version passed to closeAsVersion.
   */
  private final int version;

  /**
   * Jackson binds arguments by their JsonProperty names, but Java callers pass them by position.
   * Many adjacent String parameters mean a swapped argument still compiles, so keep call sites in
   * this exact order (valueType comes before displaySize).
   */
  @JsonCreator
  public GetFieldEntity(
      @JsonProperty("id") String id,
      @JsonProperty("name") String name,
      @JsonProperty("folderId") String folderId,
      @JsonProperty("memberName") String memberName,
      @JsonProperty("valueType") String valueType,
      @JsonProperty("displaySize") int displaySize,
      @JsonProperty("displayLines") int displayLines,
      @JsonProperty("displayType") String displayType,
      @JsonProperty("parentField") String parentField,
      @JsonProperty("isRequired") boolean isRequired,
      @JsonProperty("isDisabled") boolean isDisabled,
      @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate,
      @JsonProperty("fieldValues") ListFieldValuesEntity fieldValues,
      @JsonProperty("defaultTextValue") String defaultTextValue,
      @JsonProperty("helpText") String helpText,
      @JsonProperty("pattern") String pattern,
      @JsonProperty("userFilter") String userFilter,
      @JsonProperty("userKeys") Set<String> userKeys,
      @JsonProperty("dateCreated") Date dateCreated,
      @JsonProperty("createdBy") String createdBy,
      @JsonProperty("dateLastModified") Date dateLastModified,
      @JsonProperty("lastModifiedBy") String lastModifiedBy,
      @JsonProperty("version") int version,
      @JsonProperty("_links") LinkMap links
  ) {
    // Links are held by AbstractEntity, and closeAsVersion reads them back from the inherited
    // links field.
    super(links);
    this.id = id;
    this.name = name;
    this.folderId = folderId;
    this.memberName = memberName;
    this.valueType = valueType;
    this.displaySize = displaySize;
    this.displayLines = displayLines;
    this.displayType = displayType;
    this.parentField = parentField;
    this.isRequired = isRequired;
    this.isDisabled = isDisabled;
    this.isHiddenOnCreate = isHiddenOnCreate;
    this.fieldValues = fieldValues;
    this.defaultTextValue = defaultTextValue;
    this.helpText = helpText;
    this.pattern = pattern;
    this.userFilter = userFilter;
    this.userKeys = userKeys;
    this.dateCreated = dateCreated;
    this.createdBy = createdBy;
    this.dateLastModified = dateLastModified;
    this.lastModifiedBy = lastModifiedBy;
    this.version = version;
  }

  /**
   * Hidden from Jackson and Swagger so that the raw id is not serialized a second time next to
   * getJsonSafeId.
   */
  @JsonIgnore
  @ApiModelProperty(hidden = true)
  public String getId() {
    return id;
  }

  @JsonProperty("id")
  @ApiModelProperty(value = "ID", dataType = "String", name = "id",required = true)
  public String getJsonSafeId() {
    // A null id gives null rather than a NullPointerException; otherwise toString on a String
    // returns the same value.
    if (id == null) { return null; }
    return id.toString();
  }

  @JsonProperty("name")
  @ApiModelProperty(value = "Name", dataType = "String")
  public String getName() {
    return name;
  }

  @JsonProperty("folderId")
  @ApiModelProperty(value = "Folder ID", dataType = "String")
  public String getFolderId() {
    return folderId;
  }

  @JsonProperty("memberName")
  @ApiModelProperty(value = "Member name", dataType = "String")
  public String getMemberName() {
    return memberName;
  }

  @JsonProperty("valueType")
  @ApiModelProperty(value = "Value Type", dataType = "String")
  public String getValueType() {
    return valueType;
  }

  @JsonProperty("displaySize")
  @ApiModelProperty(value = "Display Size", dataType = "Integer")
  public int getDisplaySize() {
    return displaySize;
  }

  @JsonProperty("displayLines")
  @ApiModelProperty(value = "Display lines", dataType = "Integer")
  public int getDisplayLines() {
    return displayLines;
  }

  @JsonProperty("displayType")
  @ApiModelProperty(value = "Display type", dataType = "String")
  public String getDisplayType() {
    return displayType;
  }

  /**
   * NON_NULL drops "parentField" for fields with no parent, which is what fromFieldDO produces.
   */
  @JsonProperty("parentField")
  @ApiModelProperty(value = "Parent field")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getParentField() {
    return parentField;
  }

  @JsonProperty("version")
  @ApiModelProperty(value = "Version", dataType = "Integer")
  public int getVersion() {
    return version;
  }

  @JsonProperty("dateCreated")
  @ApiModelProperty(value = "Date Created", dataType = "Date")
  public Date getDateCreated() {
    return dateCreated;
  }

  @JsonProperty("createdBy")
  @ApiModelProperty(value = "Created By", dataType = "String")
  public String getCreatedBy() {
    return createdBy;
  }

  @JsonProperty("dateLastModified")
  @ApiModelProperty(value = "Date Last Modified", dataType = "Date")
  public Date getDateLastModified() {
    return dateLastModified;
  }

  @JsonProperty("lastModifiedBy")
  @ApiModelProperty(value = "Last Modified By", dataType = "String")
  public String getLastModifiedBy() {
    return lastModifiedBy;
  }

  @JsonProperty("isRequired")
  @ApiModelProperty(value = "Is required", dataType = "Boolean")
  public boolean getIsRequired() {
    return isRequired;
  }

  @JsonProperty("isDisabled")
  @ApiModelProperty(value = "Is Disabled", dataType = "Boolean")
  public boolean getIsDisabled() {
    return isDisabled;
  }

  @JsonProperty("isHiddenOnCreate")
  @ApiModelProperty(value = "Is hidden on create", dataType = "Boolean")
  public boolean getIsHiddenOnCreate() {
    return isHiddenOnCreate;
  }

  /**
   * Marked required in Swagger, yet omitted from JSON when null, as every entity from fromFieldRow
   * has it.
   */
  @JsonProperty("fieldValues")
  @ApiModelProperty(value = "Field Values", required = true)
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public ListFieldValuesEntity getFieldValues() {
    return fieldValues;
  }

  @JsonProperty("defaultTextValue")
  @ApiModelProperty(value = "Default Text Value", dataType = "String")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getDefaultTextValue() {
    return defaultTextValue;
  }

  @JsonProperty("helpText")
  @ApiModelProperty(value = "Help Text", dataType = "String")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getHelpText() {
    return helpText;
  }

  @JsonProperty("pattern")
  @ApiModelProperty(value = "Pattern", dataType = "String")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getPattern() {
    return pattern;
  }

  @JsonProperty("userFilter")
  @ApiModelProperty(value = "userFilter", dataType = "String")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
  public String getUserFilter() {
    return userFilter;
  }

  /**
   * NON_EMPTY drops the key when the set is null and also when it is empty, for example when
   * getUserKeys received an empty array.
   */
  @JsonProperty("userKeys")
  @ApiModelProperty(value = "userKeys", dataType = "String")
  @JsonSerialize(include = JsonSerialize.Inclusion.NON_EMPTY)
  public Set<String> getUserKeys() {
    return userKeys;
  }

  /**
   * Version 1 yields a new instance with the same values and the same links object. Any other
   * number throws an IllegalArgumentException with no message, which reaches the callers of both
   * factories.
   */
  @Override
  public GetFieldEntity closeAsVersion(int version) {
    if (version == 1) {
      return new GetFieldEntity(getId(), getName(), getFolderId(), getMemberName(), getValueType(),
          getDisplaySize(), getDisplayLines(), getDisplayType(), getParentField(),
          getIsRequired(), getIsDisabled(), getIsHiddenOnCreate(), getFieldValues(),
          getDefaultTextValue(), getHelpText(), getPattern(), getUserFilter(), getUserKeys(),
          getDateCreated(), getCreatedBy(), getDateLastModified(), getLastModifiedBy(),
          getVersion(), links);
    } else {
      throw new IllegalArgumentException();
    }
  }

  /**
   * The field id, folder id and display type are dereferenced directly and must be non-null; only
   * the parent field is optional. The version argument selects the representation, while
   * field.getVersion() feeds the entity and its ETag.
   */
  public static GetFieldEntity fromFieldDO(FieldDO field, ListFieldValuesEntity fieldValues, int version) {
    GetFieldEntity entity = new GetFieldEntity(
        field.getId().getGuid(),
        field.getName(),
        field.getFolderId().getGuid(),
        field.getMemberName(),
        field.getValueType(),
        field.getDisplaySize(),
        field.getDisplayLines(),
        field.getFieldDisplayType().getValue(),
        field.getParentField() != null ? field.getParentField().getId().getGuid() : null,
        field.getIsRequired(),
        field.getIsDisabled(),
        field.getIsHiddenOnCreate(),
        fieldValues, field.getDefaultTextValue(), field.getHelpText(), field.getPattern(),
        field.getUserFilter(), getUserKeys(field.getDefaultUserKeys()),
        field.getCreatedDate(), field.getCreatedBy(), field.getLastModifiedDate(),
        field.getLastModifiedBy(),field.getVersion(),
        getLinks(field.getId().getGuid(), field.getFolderId().getGuid(), field.getFieldDisplayType().getValue(),
            field.getVersion()));
    // The caller receives the copy from closeAsVersion, not the instance built above.
    return entity.closeAsVersion(version);
  }

  /**
   * memberName, valueType, defaultTextValue, helpText, createdBy and lastModifiedBy become empty
   * strings, which NON_NULL still serializes. fieldValues, userKeys, both dates and links are
   * null, and the data version is 0. The raw display type goes through FieldDisplayType's lookup
   * and toString. The parent field id must be non-null because toString is called on it
   * unconditionally.
   */
  public static GetFieldEntity fromFieldRow(FieldRow field, int version) {
    GetFieldEntity entity = new GetFieldEntity(
        field.getId().getGuid(),
        field.getName(),
        field.getFolderId().getGuid(),
        "",
        "",
        field.getDisplaySize(),
        field.getDisplayLines(),
        FieldDisplayType.getFieldDisplayType(field.getDisplayType()).toString(),
        field.getParentFieldId().toString(),
        field.getIsRequired(),
        field.getIsDisabled(),
        field.getIsHiddenOnCreate(),
        null, "", "", field.getPattern(),
        field.getUserFilter(), null, null,"", null, "",
        0, null);
    return entity.closeAsVersion(version);
  }

  /**
   * A null array gives null and an empty array gives an empty set. Duplicate GUIDs collapse into
   * one entry, and the HashSet keeps no order.
   */
  private static Set<String> getUserKeys(UserKey[] userKeys) {
    if (userKeys == null) { return null; }
    Set<String> users =  new HashSet<String>();
    for (UserKey userKey : userKeys) {
      users.add(userKey.getGuid());
    }
    return users;
  }

  /**
   * Self points at getField. Update carries the version as a weak entity tag in the query. For
   * example, version 3 makes new EntityTag("3", true) render as W/"3", which URLEncoder turns into
   * W%2F%223%22, so the href ends "?$If-Match=W%2F%223%22".
   */
  public static LinkMap getLinks(String fieldId, String folderId, String displayType, int version) {
    LinkMap result = new LinkMap();
    result.addSelf(Link.toMethod(FieldController.class, "getField", fieldId));
    // The match is exact and case-sensitive. Because the constant comes first, a null displayType
    // skips the link instead of throwing.
    if ("DROPDOWN".equals(displayType)) {
      result.add("createChild",
          Link.toMethod(FieldController.class, "addChildField", folderId, fieldId).getHref(), "POST");
    }
    result.add("update", Link.toMethod(FieldController.class, "updateField", fieldId).getHref() + "?$If-Match=" + URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString()), "PATCH");
    // Delete, like update, is keyed only on the field id; only createChild also needs the folder
    // id.
    result.add("delete", Link.toMethod(FieldController.class, "deleteField", fieldId).getHref(), "DELETE");
    return result;
  }
}
