/*
 * Represents one entry of a folder's layout as an immutable REST resource: layout key, folder key,
 * field name, label, id and type, display order and an embedded field entity. fromFolderLayoutDO
 * copies these values out of a FolderLayoutDO, builds the hypermedia links with getLinks and then
 * passes the result through closeAsVersion, so only resource version 1 can be produced. Jackson
 * can also rebuild the entity through the annotated constructor, which takes the same values plus
 * the _links map.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.rest.docman.controller.FolderLayoutController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.entities.GetFieldEntity;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FolderLayoutDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;

import javax.ws.rs.core.EntityTag;

@ApiModel(value="GetFolderLayout", description="Model to describe folder layout")
@EntityVersion(1)
public class GetFolderLayoutEntity extends AbstractEntity {

    private final String key;
    private final String folderKey;
    private final String fieldName;
    private final String fieldLabel;
    private final int displayOrder;
    private final String fieldId;
    private final String fieldType;
    private final GetFieldEntity fieldDO;

    /**
     * Used by Jackson when reading JSON, by the factory and by closeAsVersion; no argument is
     * checked, so nulls are stored as given.
     */
    @JsonCreator
    public GetFolderLayoutEntity(@JsonProperty("key") String key,
            @JsonProperty("folderKey") String folderKey,
            @JsonProperty("fieldName") String fieldName,
            @JsonProperty("fieldLabel") String fieldLabel,
            @JsonProperty("displayOrder") int displayOrder,
            @JsonProperty("fieldId") String fieldId,
            @JsonProperty("fieldType") String fieldType,
            @JsonProperty("fieldDO") GetFieldEntity fieldDO,
            @JsonProperty("_links") LinkMap links) {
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

    @ApiModelProperty("Folder Layout Key")
    @JsonProperty("key")
    public String getKey() {
        return this.key;
    }

    @ApiModelProperty("Folder Key")
    @JsonProperty("folderKey")
    public String getFolderKey() {
        return this.folderKey;
    }

    @ApiModelProperty("Field Name")
    @JsonProperty("fieldName")
    public String getFieldName() {
        return this.fieldName;
    }

    @ApiModelProperty("Field Label")
    @JsonProperty("fieldLabel")
    public String getFieldLabel() {
        return this.fieldLabel;
    }

    @ApiModelProperty("Display Order")
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return this.displayOrder;
    }

    @ApiModelProperty("Field Id")
    @JsonProperty("fieldId")
    public String getFieldId() {
        return this.fieldId;
    }

    @ApiModelProperty("Field Type")
    @JsonProperty("fieldType")
    public String getFieldType() {
        return this.fieldType;
    }

    @ApiModelProperty("Field DO")
    @JsonProperty("fieldDO")
    public GetFieldEntity getFieldDO() {
        return this.fieldDO;
    }

    /**
     * Only version 1 is supported and it returns a new entity holding the same values and link
     * map; any other version, such as 2, throws IllegalArgumentException, so callers must ask for
     * version 1.
     */
    @Override
    public GetFolderLayoutEntity closeAsVersion(int version){
        if(version == 1){
            return new GetFolderLayoutEntity(this.getKey(), this.getFolderKey(),
                    this.getFieldName(), this.getFieldLabel(), this.getDisplayOrder(), this.getFieldId(), this.getFieldType(), this.getFieldDO(),this.getLinks());
        }
        throw new IllegalArgumentException();
    }

    /**
     * Creates entity
     * @param folderLayoutDO - FolderLayout DO
     * @param fieldDO - Field entity
     * @param folderId - Folder id used for the links
     * @param version - Resource version
     * @return the entity closed as the given version
     */
    public static GetFolderLayoutEntity fromFolderLayoutDO(FolderLayoutDO folderLayoutDO, GetFieldEntity fieldDO, String folderId, int version){
        // The layout key and folder key must be non-null because both are dereferenced, while a
        // null field id simply becomes a null fieldId. The key is used twice: its toString for the
        // key property and its GUID for the delete link.
        GetFolderLayoutEntity entity = new GetFolderLayoutEntity(folderLayoutDO.getKey().toString(), folderLayoutDO.getFolderKey().toString(), folderLayoutDO.getFieldName(),
                folderLayoutDO.getFieldLabel(), folderLayoutDO.getDisplayOrder(), folderLayoutDO.getFieldId() != null ? folderLayoutDO.getFieldId().getGuid() : null,
                        folderLayoutDO.getFieldType(), fieldDO, getLinks(folderId,folderLayoutDO.getKey().getGuid(),version));
        // The links are already built at this point, so an unsupported version throws only after
        // that work; version 1 yields a second copy of this entity.
        return entity.closeAsVersion(version);
    }

    /**
     * Builds four links scoped to the folder: self points at the folder's layout, while
     * addLayoutSeparator (POST), updateFolderLayoutDisplayOrder (PATCH) and
     * deleteFolderFieldOrLayoutSeparator (DELETE) each carry the HTTP method to use. Only the
     * delete link also names this layout entry.
     */
    public static LinkMap getLinks(String folderId,String folderLayoutId, int version) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(FolderLayoutController.class, "getFolderLayout", folderId));
        result.add("addLayoutSeparator", Link.toMethod(FolderLayoutController.class, "addLayoutSeparator", folderId).getHref(),
                "POST");
        // The PATCH link carries the resource version as a weak entity tag in an $If-Match query
        // parameter, URL-encoded because the tag text, W/"1" for version 1, holds quotes and a
        // slash.
        result.add("updateFolderLayoutDisplayOrder", Link.toMethod(FolderLayoutController.class, "updateFolderLayoutDisplayOrder", folderId).getHref()
                + "?$If-Match=" + URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString()),
                    "PATCH");
        result.add("deleteFolderFieldOrLayoutSeparator", Link.toMethod(FolderLayoutController.class, "deleteFolderFieldOrLayoutSeparator", folderId,folderLayoutId).getHref(),"DELETE");
        return result;
    }
}
