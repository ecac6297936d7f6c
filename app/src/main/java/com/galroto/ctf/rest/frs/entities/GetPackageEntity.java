/*
 * Defines the read-side JSON view of a file-release package, built from either a PackageDO or a
 * PackageRow. Each factory fills the constructor from the source object, then passes the result
 * through closeAsVersion. closeAsVersion accepts only entity version 1 and returns a copy with the
 * self, delete and update links attached. The same constructor also serves Jackson when reading
 * this JSON back, links included. Instances are immutable once built, so links are added by
 * copying rather than by changing the object.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.rest.frs.controller.PackageController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.PackageDO;
import com.jalvinex.sf.server.services.frs.PackageRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

/**
 * Properties whose getter returns null are left out of the JSON, so missing ids, paths or a null
 * published flag do not appear at all. The int fields downloaded and version are always written.
 */
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class GetPackageEntity extends AbstractEntity {

    /**
     * Holds the plain guid string. It reaches JSON only through getJsonSafeId, because getId is
     * ignored by Jackson.
     */
    private final String id;

    private final String title;

    private final String description;

    /**
     * Holds the parent folder's guid, or null when the source had no parent folder; NON_NULL then
     * drops it from the output.
     */
    private final String parentFolderId;

    private final String projectId;

    /**
     * Comes from the DO's path object via getPathString, or straight from the row's path string;
     * it is null when the DO has no path.
     */
    private final String path;

    private final String createdBy;

    private final Date createdDate;

    private final String lastModifiedBy;

    private final Date lastModifiedDate;

    /**
     * Boxed so that "unknown" (null) can be held and omitted from JSON, unlike the primitive
     * downloaded and version.
     */
    private final Boolean published;

    private final int downloaded;

    private final int version;

    /**
     * Jackson's creator for reading this JSON, and the single constructor every factory and
     * closeAsVersion go through. The "_links" map is handed to AbstractEntity. All other arguments
     * are stored as given, with no checks, and the Date objects are kept by reference.
     */
    @JsonCreator
    public GetPackageEntity(@JsonProperty("id") String id,
                            @JsonProperty("title") String title,
                            @JsonProperty("description") String description,
                            @JsonProperty("parentFolderId") String parentFolderId,
                            @JsonProperty("projectId") String projectId,
                            @JsonProperty("path") String path,
                            @JsonProperty("createdBy") String createdBy,
                            @JsonProperty("createdDate") Date createdDate,
                            @JsonProperty("lastModifiedBy") String lastModifiedBy,
                            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                            @JsonProperty("published") Boolean published,
                            @JsonProperty("downloaded") int downloaded,
                            @JsonProperty("version") int version,
                            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.title = title;
        this.description = description;
        this.parentFolderId = parentFolderId;
        this.projectId = projectId;
        this.path = path;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
        this.published = published;
        this.downloaded = downloaded;
        this.version = version;
    }

    /**
     * The raw id is for Java callers, such as closeAsVersion building links. It is hidden from
     * Swagger and Jackson so the id is not serialized twice.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return id;
    }

    /**
     * Supplies the "id" JSON property. It returns null for a null id, which the NON_NULL rule then
     * drops, so the serializer never dereferences a missing id.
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
    @JsonProperty("published")
    public Boolean isPublished() {
        return published;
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
     * The only accepted value is 1; any other value throws IllegalArgumentException with no
     * message. For version 1 it returns a new entity carrying the same field values. The links are
     * reused when the inherited map is present and non-empty; otherwise they are built by
     * getPackageLinks from this entity's id. For example, a package with id "pkg1" and no links
     * comes back with a self link to getPackage("pkg1") plus delete and update links.
     */
    public GetPackageEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetPackageEntity(
                    this.getId(),
                    this.getTitle(),
                    this.getDescription(),
                    this.getParentFolderId(),
                    this.getProjectId(),
                    this.getPath(),
                    this.getCreatedBy(),
                    this.getCreatedDate(),
                    this.getLastModifiedBy(),
                    this.getLastModifiedDate(),
                    this.isPublished(),
                    this.getDownloaded(),
                    this.getVersion(),
                    links != null && !links.isEmpty() ? links : getPackageLinks(this.getId(), version)
            );
        }
        throw new IllegalArgumentException();
    }

    /**
     * Converts a service DO, passing null links so that closeAsVersion attaches the standard
     * links. The DO's id is dereferenced without a check, so it must be non-null. The parent
     * folder, project and path are each checked for null and mapped to null. Calling with any
     * version other than 1 throws from closeAsVersion after the first entity has been built.
     */
    public static GetPackageEntity fromPackageDO(PackageDO packageDO, int version) {
        GetPackageEntity getPackageEntity = new GetPackageEntity(packageDO.getId().getGuid(),
                                                                 packageDO.getTitle(),
                                                                 packageDO.getDescription(),
                                                                 packageDO.getParentFolderId() == null ? null : packageDO.getParentFolderId().getGuid(),
                                                                 packageDO.getProjectId() == null ? null : packageDO.getProjectId().getGuid(),
                                                                 packageDO.getPath() == null ? null : packageDO.getPath().getPathString(),
                                                                 packageDO.getCreatedBy(),
                                                                 packageDO.getCreatedDate(),
                                                                 packageDO.getLastModifiedBy(),
                                                                 packageDO.getLastModifiedDate(),
                                                                 packageDO.getIsPublished(),
                                                                 packageDO.getDownloaded(),
                                                                 packageDO.getVersion(),
                                                                 null
        );
        return getPackageEntity.closeAsVersion(version);
    }

    /**
     * Converts a list row in the same way as fromPackageDO. The row supplies usernames and dates
     * through its own getter names, and its path is already a string. The version field is set to
     * -1 here rather than read from the row.
     */
    public static GetPackageEntity fromPackageRow(PackageRow packageRow, int version) {
        GetPackageEntity getPackageEntity = new GetPackageEntity(packageRow.getId().getGuid(),
                packageRow.getTitle(),
                packageRow.getDescription(),
                packageRow.getParentFolderId() == null?null:packageRow.getParentFolderId().getGuid(),
                packageRow.getProjectId() == null?null:packageRow.getProjectId().getGuid(),
                packageRow.getPathString(),
                packageRow.getCreatedByUsername(),
                packageRow.getDateCreated(),
                packageRow.getLastModifiedByUsername(),
                packageRow.getDateLastModified(),
                packageRow.getIsPublished(),
                packageRow.getDownloaded(),
                -1,
                null
        );
        return getPackageEntity.closeAsVersion(version);
    }

    /**
     * Builds the link set for one package id. The self link is resolved from PackageController's
     * getPackage method with the id as its argument. Delete and update reuse that same href,
     * differing only in the HTTP method they name.
     */
    public static LinkMap getPackageLinks(String id, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(PackageController.class, "getPackage", new Object[] {id}));
        // This step must follow addSelf, because getSelf().getHref() reads the link added there.
        result.add("delete", result.getSelf().getHref(), "DELETE");
        result.add("update", result.getSelf().getHref(), "PATCH");
        return result;
    }

}
