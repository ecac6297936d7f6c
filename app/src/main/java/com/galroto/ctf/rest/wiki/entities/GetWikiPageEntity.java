/*
 * Read model of a wiki page as sent to REST clients, holding page metadata, version details and,
 * optionally, the page text. It is built either from a full page data object, for single-page
 * reads and updates, or from a list row, for page collections. Both factories end in
 * closeAsVersion, which fixes the output to resource version 1 and adds self, update and delete
 * links pointing at the single-page resource. Every field except text is final, and callers that
 * want the text set it afterwards.
 */
package com.galroto.ctf.rest.wiki.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.wiki.controller.WikiPageController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.wiki.WikiPageDO;
import com.jalvinex.sf.server.services.wiki.WikiPageRow;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

public class GetWikiPageEntity extends AbstractEntity {
    private final String id;
    private final String createdBy;
    private final Date createdDate;
    private final String lastModifiedBy;
    private final Date lastModifiedDate;
    private final String title;
    private final String name;
    private final String path;
    private final String projectId;
    private final String projectTitle;
    private final Date dateVersionCreated;
    private final String versionCreatedBy;
    private final String versionComment;
    private final int wikiPageVersion;
    /**
     * The only mutable field. It stays null unless a caller sets it, and a null value is left out
     * of the JSON output.
     */
    private String text;

    /**
     * Jackson uses this constructor when reading the entity back and takes the links from
     * "_links". The factories below pass null links so that closeAsVersion builds them.
     */
    @JsonCreator
    public GetWikiPageEntity(@JsonProperty("id") String id,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("lastModifiedBy") String lastModifiedBy,
            @JsonProperty("lastModifiedDate") Date lastModifiedDate,
            @JsonProperty("title") String title,
            @JsonProperty("name") String name,
            @JsonProperty("path") String path,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("projectTitle") String projectTitle,
            @JsonProperty("dateVersionCreated") Date dateVersionCreated,
            @JsonProperty("versionCreatedBy") String versionCreatedBy,
            @JsonProperty("versionComment") String versionComment,
            @JsonProperty("wikiPageVersion") int wikiPageVersion,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.id = id;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.lastModifiedBy = lastModifiedBy;
        this.lastModifiedDate = lastModifiedDate;
        this.title = title;
        this.name = name;
        this.path = path;
        this.projectId = projectId;
        this.projectTitle = projectTitle;
        this.dateVersionCreated = dateVersionCreated;
        this.versionCreatedBy = versionCreatedBy;
        this.versionComment = versionComment;
        this.wikiPageVersion = wikiPageVersion;
    }

    /**
     * Hidden from JSON. The id is written under "id" by getJsonSafeId instead, which returns null
     * rather than failing when there is no id.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        if (id == null) {
            return null;
        }
        return id.toString();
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

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    /**
     * Project id and title are optional. fromWikiPageDO never sets a title, and either factory
     * gives a null id when the source has no project.
     */
    @ApiModelProperty(required = false)
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("projectTitle")
    public String getProjectTitle() {
        return projectTitle;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("dateVersionCreated")
    public Date getDateVersionCreated() {
        return dateVersionCreated;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("versionCreatedBy")
    public String getVersionCreatedBy() {
        return versionCreatedBy;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("versionComment")
    public String getVersionComment() {
        return versionComment;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("wikiPageVersion")
    public int getWikiPageVersion() {
        return wikiPageVersion;
    }
    
    @ApiModelProperty(required = false)
    @JsonInclude(value = JsonInclude.Include.NON_NULL)
    @JsonProperty("text")
    public String getText() {
        return text;
    }
    
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Produces a copy shaped for the requested resource version. Only version 1 is accepted, and
     * any other value throws IllegalArgumentException, which the factories pass straight to their
     * callers. Existing non-empty links are kept, null or empty links are replaced by the standard
     * set built from the page id, and the text is copied across.
     */
    public GetWikiPageEntity closeAsVersion(int resourceVersion) {
        if (resourceVersion == 1) {
            GetWikiPageEntity result = new GetWikiPageEntity(this.getId(),
                    this.getCreatedBy(),
                    this.getCreatedDate(),
                    this.getLastModifiedBy(),
                    this.getLastModifiedDate(),
                    this.getTitle(),
                    this.getName(),
                    this.getPath(),
                    this.getProjectId(),
                    this.getProjectTitle(),
                    this.getDateVersionCreated(),
                    this.getVersionCreatedBy(),
                    this.getVersionComment(),
                    this.getWikiPageVersion(),
                    (this.links == null || this.links.isEmpty()) ? getLinks(this.getJsonSafeId(), resourceVersion) : this.links
            );
            result.setText(getText());
            return result;
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Maps a full page data object. The project title is left null, path and project id become
     * null when the object lacks them, and the version number comes from getWikiPageVersion.
     */
    public static GetWikiPageEntity fromWikiPageDO(WikiPageDO wikiPageDO, int resourceVersion) {
        GetWikiPageEntity getNewsEntity = new GetWikiPageEntity(
                wikiPageDO.getId().getGuid(),
                wikiPageDO.getCreatedBy(),
                wikiPageDO.getCreatedDate(),
                wikiPageDO.getLastModifiedBy(),
                wikiPageDO.getLastModifiedDate(),
                wikiPageDO.getTitle(),
                wikiPageDO.getName(),
                (wikiPageDO.getPath() == null) ? null : wikiPageDO.getPath().getPathString(),
                (wikiPageDO.getProjectId() == null) ? null : wikiPageDO.getProjectId().getGuid(),
                null,
                wikiPageDO.getDateVersionCreated(),
                wikiPageDO.getVersionCreatedBy(),
                wikiPageDO.getVersionComment(),
                wikiPageDO.getWikiPageVersion(),
                null
        );
        return getNewsEntity.closeAsVersion(resourceVersion);
    }

    /**
     * Maps a list row, which, unlike the page data object, carries the project title. The version
     * comes from the row's version number.
     */
    public static GetWikiPageEntity fromWikiPageRow(WikiPageRow wikiPageRow, int resourceVersion) {
        GetWikiPageEntity getNewsEntity = new GetWikiPageEntity(
                wikiPageRow.getId().getGuid(),
                wikiPageRow.getCreatedBy(),
                wikiPageRow.getDateCreated(),
                wikiPageRow.getLastModifiedBy(),
                wikiPageRow.getDateLastModified(),
                wikiPageRow.getTitle(),
                wikiPageRow.getName(),
                getItemPathString(wikiPageRow),
                (wikiPageRow.getProjectId() == null) ? null : wikiPageRow.getProjectId().getGuid(),
                wikiPageRow.getProjectTitle(),
                wikiPageRow.getDateVersionCreated(),
                wikiPageRow.getVersionCreatedBy(),
                wikiPageRow.getVersionComment(),
                wikiPageRow.getVersionNumber(),
                null
        );
        return getNewsEntity.closeAsVersion(resourceVersion);
    }

    /**
     * Gives a path only when the row is present, has non-empty project and folder path strings,
     * and has a path object. For example, a row with an empty folder path yields null even if its
     * path is set.
     */
    private static String getItemPathString(WikiPageRow wpr) {
        if (wpr == null || StringUtil.isEmpty(wpr.getProjectPathString()) || StringUtil.isEmpty(wpr.getFolderPathString()) || wpr.getPath() == null) {
            return null;
        }
        return wpr.getPath().getPathString();
    }

    /**
     * The update and delete links reuse the self URL and differ only by HTTP method, matching the
     * PATCH and DELETE handlers on the same resource. The resourceVersion argument does not change
     * the links.
     */
    public static LinkMap getLinks(String pageId, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.to(WikiPageController.class, pageId));
        result.add("update", result.getSelf().getHref(), "PATCH");
        result.add("delete", result.getSelf().getHref(), "DELETE");
        return result;
    }

}
