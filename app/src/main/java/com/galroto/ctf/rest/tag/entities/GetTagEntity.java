/*
 * Read-side REST representation of a single tag. fromTagDomain copies every field of a Tag domain
 * object and attaches self, delete and update links. Jackson writes the JSON through the annotated
 * getters and can rebuild the object through the @JsonCreator constructor. The two-argument
 * fromTagDomain then passes the result through closeAsVersion, which copies it for representation
 * version 1 and throws IllegalArgumentException for any other version.
 */
package com.galroto.ctf.rest.tag.entities;

import com.galroto.ctf.common.server.tag.domain.Tag;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tag.controller.TagController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "GetTag", description = "Model for showing tag details")
@JsonTypeName("tag")
@EntityVersion(1)
@SuppressWarnings({"checkstyle:MissingJavadocMethod",
                   "common-java:DuplicatedBlocks",
                   "checkstyle:MagicNumber"})
public class GetTagEntity extends AbstractEntity{

    private String projectId;
    private String id;
    private String name;
    private String description;
    private Date dateCreated;
    private Date dateLastModified;
    private String createdById;
    private String lastModifiedById;
    private Date dateDeleted;
    // The tag's own version number, as read from the domain Tag; fromTagDomain also turns it into
    // the entity tag on the update link, and it is separate from the representation version
    // checked in closeAsVersion.
    private int version;

    @JsonCreator
    public GetTagEntity(@JsonProperty("projectId") String projectId,
            @JsonProperty("id") String id,
            @JsonProperty("name") String name,
            @JsonProperty("description") String description,
            @JsonProperty("dateCreated") Date dateCreated,
            @JsonProperty("dateLastModified") Date dateLastModified,
            @JsonProperty("createdById") String createdById,
            @JsonProperty("lastModifiedById") String lastModifiedById,
            @JsonProperty("dateDeleted") Date dateDeleted,
            @JsonProperty("version") int version,
            @JsonProperty("_links") LinkMap links) {
        // The links map is held by AbstractEntity and read back as this.links when closeAsVersion
        // makes its copy.
        super(links);

        this.projectId = projectId;
        this.id = id;
        this.name = name;
        this.description = description;
        this.dateCreated = dateCreated;
        this.dateLastModified = dateLastModified;
        this.createdById = createdById;
        this.lastModifiedById = lastModifiedById;
        this.dateDeleted = dateDeleted;
        this.version = version;
    }

    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return dateCreated;
    }

    @JsonProperty("dateLastModified")
    public Date getDateLastModified() {
        return dateLastModified;
    }

    @JsonProperty("createdById")
    public String getCreatedById() {
        return createdById;
    }

    @JsonProperty("lastModifiedById")
    public String getLastModifiedById() {
        return lastModifiedById;
    }

    // NON_NULL drops the dateDeleted key from the JSON when the tag has no deletion date, so tags
    // that are not deleted show no such field.
    @JsonProperty("dateDeleted")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Date getDateDeleted() {
        return dateDeleted;
    }

    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    @Override
    public GetTagEntity closeAsVersion(int version) {
        // Version 1 is the only shape this entity knows, so the copy passes every field unchanged
        // and reuses the same links object instead of building new links.
        if (version == 1) {
            return new GetTagEntity(getProjectId(),
                    getId(),
                    getName(),
                    getDescription(),
                    getDateCreated(),
                    getDateLastModified(),
                    getCreatedById(),
                    getLastModifiedById(),
                    getDateDeleted(),
                    getVersion(),
                    this.links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    // All three links share the href from TagController.itemLink; delete and update add the DELETE
    // and PATCH methods. The update link carries the tag version as a weak entity tag in a query
    // parameter: for version 3, EntityTag("3", true) prints W/"3", which URLEncoder turns into
    // W%2F%223%22, giving ...?$If-Match=W%2F%223%22.
    public static GetTagEntity fromTagDomain(Tag tag) {

        return new GetTagEntity(
                tag.getProjectId(),
                tag.getId(),
                tag.getName(),
                tag.getDescription(),
                tag.getDateCreated(),
                tag.getDateLastModified(),
                tag.getCreatedById(),
                tag.getLastModifiedById(),
                tag.getDateDeleted(),
                tag.getVersion(),
                new LinkMap().add("self", TagController.itemLink(tag.getId()).getHref())
                .add("delete", TagController.itemLink(tag.getId()).getHref(), "DELETE")
                .add("update",
                        TagController.itemLink(tag.getId()).getHref() + "?$If-Match=" +
                        URLEncoder.encode(new EntityTag(String.valueOf(tag.getVersion()), true).toString())
                        , "PATCH")
                );
    }

    // Builds the version-1 entity first and then narrows it, so any resourceVersion other than 1
    // throws IllegalArgumentException from closeAsVersion.
    public static GetTagEntity fromTagDomain(Tag tag, int resourceVersion) {
        return (fromTagDomain(tag)).closeAsVersion(resourceVersion);
    }
}
