/*
 * Defines the read-side JSON view of a file release, built from a ReleaseDO or a ReleaseRow. Each
 * factory passes the result through closeAsVersion, which accepts only version 1 and adds the
 * self, delete and update links. The constructor shows an empty maturity as "None";
 * PatchReleaseEntity.update does the reverse when writing back. Instances are immutable, so adding
 * links produces a new object.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.frs.controller.ReleaseController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.ReleaseDO;
import com.jalvinex.sf.server.services.frs.ReleaseRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Null-valued properties are omitted from the JSON output, while the int fields downloaded and
 * version are always present.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetReleaseEntity extends AbstractEntity {

    private final String id;

    private final String title;

    private final String description;

    private final String status;

    /**
     * Never holds an empty string after construction: "" becomes "None", while null stays null and
     * is omitted from JSON.
     */
    private final String maturity;

    private final String parentFolderId;

    private final String projectId;

    /**
     * Taken from the DO's path object via getPathString, or directly from the row's path string;
     * it is null when the DO has no path.
     */
    private final String path;

    private final String createdBy;

    private final Date createdDate;

    private final String lastModifiedBy;

    private final Date lastModifiedDate;

    private final int downloaded;

    private final int version;

    /**
     * Serves as Jackson's creator and as the single constructor behind both factories and
     * closeAsVersion. The links go to AbstractEntity. Only maturity is changed on the way in;
     * every other value is stored as given.
     */
    @JsonCreator
    public GetReleaseEntity(@JsonProperty("id") String id,
                            @JsonProperty("title") String title,
                            @JsonProperty("description") String description,
                            @JsonProperty("status") String status,
                            @JsonProperty("maturity") String maturity,
                            @JsonProperty("parentFolderId") String parentFolderId,
                            @JsonProperty("projectId") String projectId,
                            @JsonProperty("path") String path,
                            @JsonProperty("createdBy") String createdBy,
                            @JsonProperty("createdDate") Date createdDate,
                            @JsonProperty("lastModifiedBy") String lastModifiedBy,
                            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                            @JsonProperty("downloaded") int downloaded,
                            @JsonProperty("version") int version,
                            @JsonProperty("_links") LinkMap links
    ) {
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.status = status;
        // For example, a source maturity of "" is stored as "None", and "GA" is stored unchanged.
        // Passing the stored "None" back through this constructor, as closeAsVersion does, leaves
        // it as "None".
        this.maturity = "".equals(maturity)?"None":maturity;
        this.parentFolderId = parentFolderId;
        this.projectId = projectId;
        this.path = path;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
        this.downloaded = downloaded;
        this.version = version;
    }

    /**
     * Hidden from Swagger and Jackson, so the id appears only once, through getJsonSafeId. Java
     * callers such as closeAsVersion still read the raw value.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Returns null for a null id so that NON_NULL drops the property rather than the getter
     * failing.
     */
    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (id == null) {
            return null;
        }
        return id.toString();
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("maturity")
    public String getMaturity() {
        return maturity;
    }

    @ApiModelProperty
    @JsonProperty("parentFolderId")
    public String getParentFolderId() {
        return parentFolderId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("lastModifiedBy")
    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("lastModifiedDate")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @ApiModelProperty
    @JsonProperty("downloaded")
    public int getDownloaded() {
        return downloaded;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    /**
     * Only version 1 is accepted; any other value throws IllegalArgumentException with no message.
     * The returned copy keeps the existing links when they are present and non-empty. Otherwise it
     * gets links built from getReleaseLinks for this id; for example, id "rel1" with no links
     * gains a self link to getRelease("rel1") plus delete and update links.
     */
    public GetReleaseEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetReleaseEntity(
                    this.getId(),
                    this.getTitle(),
                    this.getDescription(),
                    this.getStatus(),
                    this.getMaturity(),
                    this.getParentFolderId(),
                    this.getProjectId(),
                    this.getPath(),
                    this.getCreatedBy(),
                    this.getCreatedDate(),
                    this.getLastModifiedBy(),
                    this.getLastModifiedDate(),
                    this.getDownloaded(),
                    this.getVersion(),
                    links != null && !links.isEmpty() ? links : getReleaseLinks(this.getId(), version)
            );
        }
        throw new IllegalArgumentException();
    }

    /**
     * Converts a service DO, passing null links so that closeAsVersion supplies the standard
     * links. The DO's id is used without a null check. The parent folder, project and path are
     * null-checked and become null when absent.
     */
    public static GetReleaseEntity fromReleaseDO(ReleaseDO releaseDO, int entityVersion) {
        GetReleaseEntity entity = new GetReleaseEntity(releaseDO.getId().getGuid(),
                releaseDO.getTitle(),
                releaseDO.getDescription(),
                releaseDO.getStatus(),
                releaseDO.getMaturity(),
                releaseDO.getParentFolderId()==null?null:releaseDO.getParentFolderId().getGuid(),
                releaseDO.getProjectId()==null?null:releaseDO.getProjectId().getGuid(),
                releaseDO.getPath()==null?null:releaseDO.getPath().getPathString(),
                releaseDO.getCreatedBy(),
                releaseDO.getCreatedDate(),
                releaseDO.getLastModifiedBy(),
                releaseDO.getLastModifiedDate(),
                releaseDO.getDownloaded(),
                releaseDO.getVersion(),
                null
        );
        return entity.closeAsVersion(entityVersion);
    }

    /**
     * Converts a list row. The row's creator and modifier are usernames, and its path is already a
     * string. The version field is set to -1 instead of coming from the row.
     */
    public static GetReleaseEntity fromReleaseRow(ReleaseRow releaseRow, int entityVersion) {
        GetReleaseEntity entity = new GetReleaseEntity(releaseRow.getId().getGuid(),
                releaseRow.getTitle(),
                releaseRow.getDescription(),
                releaseRow.getStatus(),
                releaseRow.getMaturity(),
                releaseRow.getParentFolderId()==null?null:releaseRow.getParentFolderId().getGuid(),
                releaseRow.getProjectId()==null?null:releaseRow.getProjectId().getGuid(),
                releaseRow.getPathString(),
                releaseRow.getCreatedByUsername(),
                releaseRow.getDateCreated(),
                releaseRow.getLastModifiedByUsername(),
                releaseRow.getDateLastModified(),
                releaseRow.getDownloaded(),
                -1,
                null
        );
        return entity.closeAsVersion(entityVersion);
    }

    /**
     * Builds the link set for one release id. The self link targets ReleaseController's getRelease
     * method with the id as its argument. Delete and update share that href and differ only in the
     * HTTP method they name.
     */
    public static LinkMap getReleaseLinks(String id, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(ReleaseController.class, "getRelease", new Object[] { id }));
        // This step depends on addSelf having run first, because it reads the self href.
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");
        return result;
    }

}
