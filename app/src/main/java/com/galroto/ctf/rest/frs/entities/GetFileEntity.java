/*
 * Immutable REST representation of a file-release file, created by Jackson through the annotated
 * constructor or by two factories: one from a service FrsFileDO, one from a list row FrsFileRow.
 * Both factories map ids to GUID strings and paths to path strings, pass null links, and finish
 * with closeAsVersion. closeAsVersion accepts only version 1 and fills in default links from
 * getFileLinks when none are present. getFileLinks builds a self link to FileController's getFile
 * method plus a DELETE link on the same URL. This class has no NON_NULL inclusion annotation of
 * its own, and size, lightWeight and version are primitives.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.frs.controller.FileController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.frs.FrsFileRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@SuppressWarnings("unused")
public class GetFileEntity extends AbstractEntity {
    private final String id;
    private final String title;
    private final String name;
    private final String description;
    private final String filename;
    private final String mimeType;
    private final String status;
    private final String contentKey;
    private final String projectId;
    private final String planningFolderId;
    private final String teamId;
    private final String path;
    private final long size;
    /**
     * fromFrsFileRow always sets false here; only fromFrsFileDO takes the flag from its source.
     */
    private final boolean lightWeight;
    private final String createdBy;
    private final Date createdDate;
    private final String lastModifiedBy;
    private final Date lastModifiedDate;
    /**
     * fromFrsFileRow stores -1 here, while fromFrsFileDO copies the object's own version.
     */
    private final int version;

    /**
     * Stores every argument unchanged, with no validation; the links map goes to AbstractEntity
     * and is read back as the links field by closeAsVersion.
     */
    @JsonCreator
    public GetFileEntity(
            @JsonProperty("id") String id,
            @JsonProperty("title") String title,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("filename") String filename,
            @JsonProperty("mimeType") String mimeType,
            @JsonProperty("status") String status,
            @JsonProperty("contentKey") String contentKey,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("planningFolderId") String planningFolderId,
            @JsonProperty("teamId") String teamId,
            @JsonProperty("path") String path,
            @JsonProperty("size") long size,
            @JsonProperty("lightWeight") boolean lightWeight,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("lastModifiedBy") String lastModifiedBy,
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            int version,
            LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.name = name;
        this.description = description;
        this.filename = filename;
        this.mimeType = mimeType;
        this.status = status;
        this.contentKey = contentKey;
        this.projectId = projectId;
        this.planningFolderId = planningFolderId;
        this.teamId = teamId;
        this.path = path;
        this.createdBy = createdBy;
        this.size = size;
        this.lightWeight = lightWeight;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
        this.version = version;
    }

    @ApiModelProperty(
            value = "TeamForge id",
            name = "id",
            required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty()
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty()
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @ApiModelProperty()
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty()
    @JsonProperty("filename")
    public String getFilename() {
        return filename;
    }

    @ApiModelProperty()
    @JsonProperty("mimeType")
    public String getMimeType() {
        return mimeType;
    }

    @ApiModelProperty()
    @JsonProperty("contentKey")
    public String getContentKey() {
        return contentKey;
    }

    @ApiModelProperty()
    @JsonProperty("planningFolderId")
    public String getPlanningFolderId() {
        return planningFolderId;
    }

    @ApiModelProperty()
    @JsonProperty("teamId")
    public String getTeamId() {
        return teamId;
    }

    @ApiModelProperty()
    @JsonProperty("size")
    public long getSize() {
        return size;
    }

    @ApiModelProperty()
    @JsonProperty("lightWeight")
    public boolean isLightWeight() {
        return lightWeight;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("lastModifiedBy")
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @ApiModelProperty(
            required = true)
    @JsonProperty("lastModifiedDate")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    /**
     * Hidden from Swagger and ignored by Jackson; closeAsVersion uses this raw id when it builds
     * default links.
     */
    @ApiModelProperty(
            hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

  
    /**
     * Accepts only version 1 and otherwise throws IllegalArgumentException. The copy keeps the
     * existing links when the map is non-null and non-empty; a null or empty map is replaced by
     * getFileLinks for the id, so entities from both factories, which pass null links, come out
     * with a self link and a delete link. The parameter shadows the version field, so getVersion()
     * copies the stored file version: an entity built from a row keeps -1.
     */
    public GetFileEntity closeAsVersion(int version) {
        if (version == 1)
            return new GetFileEntity(this.id,
                    this.getTitle(),
                    this.getName(),
                    this.getDescription(),
                    this.getFilename(),
                    this.getMimeType(),
                    this.getStatus(),
                    this.getContentKey(),
                    this.getProjectId(),
                    this.getPlanningFolderId(),
                    this.getTeamId(),
                    this.getPath(),
                    this.getSize(),
                    this.isLightWeight(),
                    this.getCreatedBy(),
                    this.getCreatedDate(),
                    this.getLastModifiedBy(),
                    this.getLastModifiedDate(),
                    this.getVersion(),
                    (this.links != null && !this.links.isEmpty()) ? this.links :
                            getFileLinks(this.getId(), version));
        else
            throw new IllegalArgumentException();
    }

    /**
     * Maps a full file object. The id must be non-null, because getGuid is called on it without a
     * check, while content key, project, planning folder, team and path are each checked and
     * become null when missing. Size, the light-weight flag and version come straight from the
     * object.
     */
    public static GetFileEntity fromFrsFileDO(FrsFileDO frsFileDO, int entityVersion) {
        GetFileEntity entity = new GetFileEntity(frsFileDO.getId().getGuid(),
                frsFileDO.getTitle(),
                frsFileDO.getName(),
                frsFileDO.getDescription(),
                frsFileDO.getFilename(),
                frsFileDO.getMimeType(),
                frsFileDO.getStatus(),
                frsFileDO.getContentKey() == null ? null : frsFileDO.getContentKey().getGuid(),
                frsFileDO.getProjectId() == null ? null : frsFileDO.getProjectId().getGuid(),
                frsFileDO.getPlanningFolderId() == null ? null : frsFileDO.getPlanningFolderId().getGuid(),
                frsFileDO.getTeamId() == null ? null : frsFileDO.getTeamId().getGuid(),
                frsFileDO.getPath() == null ? null : frsFileDO.getPath().getPathString(),
                frsFileDO.getSize(),
                frsFileDO.getLightWeight(),
                frsFileDO.getCreatedBy(),
                frsFileDO.getCreatedDate(),
                frsFileDO.getLastModifiedBy(),
                frsFileDO.getLastModifiedDate(),
                frsFileDO.getVersion(),
                null);
        return entity.closeAsVersion(entityVersion);
    }
    
    /**
     * Maps a list row, which supplies fewer fields: contentId becomes contentKey, the creator and
     * modifier usernames fill createdBy and lastModifiedBy, planning folder and team are null,
     * lightWeight is false and version is -1. For example, a row with a null project id and a path
     * yields projectId null and the path's string form.
     */
    public static GetFileEntity fromFrsFileRow(FrsFileRow frsFileRow, int entityVersion) {
        GetFileEntity entity = new GetFileEntity(frsFileRow.getId().getGuid(),
                frsFileRow.getTitle(),
                frsFileRow.getName(),
                frsFileRow.getDescription(),
                frsFileRow.getFilename(),
                frsFileRow.getMimeType(),
                frsFileRow.getStatus(),
                frsFileRow.getContentId() == null ? null : frsFileRow.getContentId().getGuid(),
                frsFileRow.getProjectId() == null ? null : frsFileRow.getProjectId().getGuid(),
                null,
                null,
                frsFileRow.getPath() == null ? null : frsFileRow.getPath().getPathString(),
                frsFileRow.getFileSize(),
                false,
                frsFileRow.getCreatedByUsername(),
                frsFileRow.getDateCreated(),
                frsFileRow.getLastModifiedByUsername(),
                frsFileRow.getDateLastModified(),
                -1, //version
                null);
        return entity.closeAsVersion(entityVersion);
    }

    /**
     * Builds a fresh map whose self link comes from Link.toMethod for FileController's getFile and
     * the given id. It then adds a delete relation with the DELETE method.
     */
    public static LinkMap getFileLinks(String id, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(FileController.class, "getFile", id));
        // Reads its href back from the self link, so addSelf must run before this line.
        result.add("delete", result.getSelf().getHref(), "DELETE");
        return result;
    }

}
