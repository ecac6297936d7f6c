/*
 * Read model of a field with final values and hypermedia links. It is built either from a FieldDO
 * on the server or by Jackson from JSON through the @JsonCreator constructor, whose property names
 * match the getter names so a serialized entity reads back into the same shape. fromFieldEntity
 * copies the domain values, converts each field value to a FieldValueEntity, and attaches self,
 * delete and update links that all point at the FieldController item URL. The update link carries
 * the field version as a weak entity tag in an $If-Match query parameter, which ties the update to
 * the version that was read. closeAsVersion copies the entity, but only for version 1.
 */
package com.galroto.ctf.rest.releasemanagement.entities;

import com.galroto.ctf.rest.entities.FieldValueEntity;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.releasemanagement.controller.FieldController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldValueDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.ws.rs.core.EntityTag;

/**
 * A model for Field as GET response.
 */
@ApiModel(value = "GetField", description = "Field Model")
@JsonTypeName("field")
@EntityVersion(1)
public class GetFieldEntity extends AbstractEntity {
    /**
     * Holds the id as a plain string, the guid when built by fromFieldEntity; it reaches JSON only
     * through getJsonSafeId, because getId is excluded.
     */
    private final String id;
    private final String name;
    private final String folderId;
    private final String memberName;
    private final int displaySize;
    private final String displayType;
    private final int displayLines;
    private final String valueType;
    /**
     * Version number of the field; fromFieldEntity also uses it to build the entity tag in the
     * update link.
     */
    private final int version;
    private final boolean isRequired;
    private final boolean isDisabled;
    private final boolean isHiddenOnCreate;
    private final boolean isDeleted;
    private final Date dateCreated;
    private final Date dateLastModified;
    private final String createdBy;
    private final String lastModifiedBy;
    /**
     * Stored as the given reference and returned as is by getFieldValues, so the caller's list and
     * this entity share one instance.
     */
    private final List<FieldValueEntity> fieldValues;
    private final String defaultTextValue;
    private final String helpText;
    private final String pattern;

    /**
     * Jackson matches each JSON property to a parameter by name. With Jackson's default settings,
     * a missing primitive such as displaySize or isRequired arrives as 0 or false, while missing
     * objects arrive as null. The _links map goes to the AbstractEntity base.
     */
    @JsonCreator
    public GetFieldEntity(@JsonProperty("id") String id, @JsonProperty("name") String name, @JsonProperty("folderId") String folderId,
                          @JsonProperty("memberName") String memberName, @JsonProperty("valueType") String valueType, @JsonProperty("displaySize") int displaySize,
                          @JsonProperty("displayLines") int displayLines, @JsonProperty("displayType") String displayType,
                          @JsonProperty("version") int version, @JsonProperty("dateCreated") Date dateCreated,
                          @JsonProperty("createdBy") String createdBy, @JsonProperty("dateLastModified") Date dateLastModified, @JsonProperty("lastModifiedBy") String lastModifiedBy,
                          @JsonProperty("isRequired") boolean isRequired,
                          @JsonProperty("isDisabled") boolean isDisabled,
                          @JsonProperty("isHiddenOnCreate") boolean isHiddenOnCreate,
                          @JsonProperty("isDeleted") boolean isDeleted,
                          @JsonProperty("fieldValues") List<FieldValueEntity> fieldValues,
                          @JsonProperty("defaultTextValue") String defaultTextValue,
                          @JsonProperty("helpText") String helpText,
                          @JsonProperty("pattern") String pattern,
                          @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.name = name;
        this.folderId = folderId;
        this.memberName = memberName;
        this.valueType = valueType;
        this.displaySize = displaySize;
        this.displayLines = displayLines;
        this.displayType = displayType;
        this.version = version;
        this.dateCreated = dateCreated;
        this.createdBy = createdBy;
        this.dateLastModified = dateLastModified;
        this.lastModifiedBy = lastModifiedBy;
        this.isRequired = isRequired;
        this.isDisabled = isDisabled;
        this.isHiddenOnCreate = isHiddenOnCreate;
        this.isDeleted = isDeleted;
        this.fieldValues = fieldValues;
        this.defaultTextValue = defaultTextValue;
        this.helpText = helpText;
        this.pattern = pattern;
    }

    /**
     * Excluded from JSON so that the id is written once, under the "id" name that getJsonSafeId
     * provides.
     */
    @JsonIgnore
    public String getId() {
        return id;
    }

    @ApiModelProperty(value = "ID", dataType = "String")
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id becomes a null JSON property instead of failing on toString. Any other id is
        // returned as its own text, so the JSON value equals the stored id.
        if (id == null) {
            return null;
        }

        return id.toString();
    }

    @ApiModelProperty(value = "Name", dataType = "String")
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(value = "Folder ID", dataType = "String")
    @JsonProperty("folderId")
    public String getFolderId() {
        return folderId;
    }

    @ApiModelProperty(value = "Member name", dataType = "String")
    @JsonProperty("memberName")
    public String getMemberName() {
        return memberName;
    }

    @ApiModelProperty(value = "Value Type", dataType = "String")
    @JsonProperty("valueType")
    public String getValueType() {
        return valueType;
    }

    @ApiModelProperty(value = "Display Size", dataType = "Integer")
    @JsonProperty("displaySize")
    public int getDisplaySize() {
        return displaySize;
    }


    @ApiModelProperty(value = "Display lines", dataType = "Integer")
    @JsonProperty("displayLines")
    public int getDisplayLines() {
        return displayLines;
    }

    @ApiModelProperty(value = "Display type", dataType = "String")
    @JsonProperty("displayType")
    public String getDisplayType() {
        return displayType;
    }


    @ApiModelProperty(value = "Version", dataType = "Integer")
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @ApiModelProperty(value = "Date Created", dataType = "Date")
    @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return dateCreated;
    }

    @ApiModelProperty(value = "Created By", dataType = "String")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(value = "Date Last Modified", dataType = "Date")
    @JsonProperty("dateLastModified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @ApiModelProperty(value = "Last Modified By", dataType = "String")
    @JsonProperty("lastModifiedBy")
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @ApiModelProperty(value = "Is required", dataType = "Boolean")
    @JsonProperty("isRequired")
    public boolean getIsRequired() {
        return isRequired;
    }

    @ApiModelProperty(value = "Is Disabled", dataType = "Boolean")
    @JsonProperty("isDisabled")
    public boolean getIsDisabled() {
        return isDisabled;
    }

    @ApiModelProperty(value = "Is hidden on create", dataType = "Boolean")
    @JsonProperty("isHiddenOnCreate")
    public boolean getIsHiddenOnCreate() {
        return isHiddenOnCreate;
    }

    @ApiModelProperty(value = "Is Deleted", dataType = "Boolean")
    @JsonProperty("isDeleted")
    public boolean getIsDeleted() {
        return isDeleted;
    }

    @ApiModelProperty(value = "Field Values", required = true)
    @JsonProperty("fieldValues")
    public List<FieldValueEntity> getFieldValues() {
        return fieldValues;
    }

    @ApiModelProperty(value = "Default Text Value", dataType = "String")
    @JsonProperty("defaultTextValue")
    public String getDefaultTextValue() {
        return defaultTextValue;
    }

    @ApiModelProperty(value = "Help Text", dataType = "String")
    @JsonProperty("helpText")
    public String getHelpText() {
        return helpText;
    }

    @ApiModelProperty(value = "Pattern", dataType = "String")
    @JsonProperty("pattern")
    public String getPattern() {
        return pattern;
    }

    /**
     * Builds a new entity with the same values and the same links when version is 1. The field
     * value list and the link map are shared with the copy, not duplicated. Any other number, such
     * as 0 or 2, falls through to the exception.
     */
    public GetFieldEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetFieldEntity(getId(), getName(), getFolderId(), getMemberName(), getValueType(), getDisplaySize(),
                    getDisplayLines(), getDisplayType(), getVersion(), getDateCreated(), getCreatedBy(), getDateLastModified(),
                    getLastModifiedBy(), getIsRequired(), getIsDisabled(), getIsHiddenOnCreate(), getIsDeleted(), getFieldValues(), getDefaultTextValue(), getHelpText(),
                    getPattern(), links);
        }
        // Thrown with no message for every version other than 1.
        throw new IllegalArgumentException();
    }

    /**
     * The field, its id, its folder id, its display type and its value list must all be non-null,
     * because each one is dereferenced here. If any of them is null, a NullPointerException is
     * thrown before any entity is built.
     */
    public static GetFieldEntity fromFieldEntity(FieldDO field) {
        // A new list, so the entity does not hold the domain object's value collection.
        List<FieldValueEntity> fieldValues = new ArrayList<FieldValueEntity>();
        for (FieldValueDO fieldValue : field.getFieldValues()) {
            // Carries only the value's guid, its text and its default flag; the third and fifth
            // constructor arguments are passed as null.
            FieldValueEntity fieldValueEntity = new FieldValueEntity(fieldValue.getId().getGuid(), fieldValue.getValue(),
                    null, fieldValue.getIsDefault(), null);
            fieldValues.add(fieldValueEntity);
        }
        // Ids are reduced to guid strings and the display type to its getValue text. Each of the
        // three links is built from the same FieldController item href: delete adds the DELETE
        // method and update adds PATCH. For version 3, EntityTag("3", true) is a weak tag that, in
        // the usual JAX-RS header form, prints as W/"3". URLEncoder.encode then turns this into
        // W%2F%223%22, so the update href ends with ?$If-Match=W%2F%223%22.
        return new GetFieldEntity(field.getId().getGuid(), field.getName(), field.getFolderId().getGuid(),
                field.getMemberName(), field.getValueType(), field.getDisplaySize(), field.getDisplayLines(), field.getFieldDisplayType().getValue(),
                field.getVersion(), field.getCreatedDate(), field.getCreatedBy(), field.getLastModifiedDate(), field.getLastModifiedBy(),
                field.getIsRequired(), field.getIsDisabled(), field.getIsHiddenOnCreate(), field.getDeleted(), fieldValues, field.getDefaultTextValue(),
                field.getHelpText(), field.getPattern(), new LinkMap()
                .add("self",
                        FieldController.itemLink(field.getId().getGuid()).getHref())
                .add("delete",
                        FieldController.itemLink(field.getId().getGuid()).getHref(), "DELETE")
                .add("update",
                        FieldController.itemLink(field.getId().getGuid()).getHref() + "?$If-Match="
                                + URLEncoder.encode(new EntityTag(String.valueOf(field.getVersion()), true).toString()),
                        "PATCH"));
    }
}
