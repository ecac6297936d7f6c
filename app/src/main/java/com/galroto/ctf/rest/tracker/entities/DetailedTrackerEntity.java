/*
 * Builds the REST read model of a tracker, either from a TrackerData record through
 * fromTrackerData or from JSON through the Jackson creator constructor, and exposes each field
 * through an annotated getter for serialization. fromTrackerData first builds an instance without
 * links, then closeAsVersion copies every field into a new instance whose link map comes from
 * getLinks. All links are built from the tracker id and point at TrackerController methods. The
 * version number is checked only in closeAsVersion, and getLinks embeds it in the update link.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.TrackerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

/**
 * Read model of a tracker with its hypermedia links. Instances are immutable; closeAsVersion
 * returns a new copy rather than changing this one.
 */
@ApiModel(value = "DetailedTracker",
        description = "Model describes the Tracker details")
@EntityVersion(1)
public class DetailedTrackerEntity extends AbstractEntity {
    /**
     * Holds the string form of the record's id when built by fromTrackerData; every link in
     * getLinks is addressed by this value.
     */
    private final String trackerId;
    private final String title;
    private final String description;
    private final String icon;
    private final String trackerUnitId;
    private final boolean autosumForeignChildren;
    /**
     * fromTrackerData calls toString on the project id, so a record without one fails with
     * NullPointerException before any instance exists.
     */
    private final String projectId;
    /**
     * fromTrackerData fills this from the record's folder path string.
     */
    private final String path;
    /**
     * Copied from the record as given, without the toString conversion applied to the tracker and
     * project ids.
     */
    private final String parentFolderId;
    private final String createdBy;
    /**
     * Set from the constructor's createdUserFullname parameter and written back under that same
     * JSON name by getCreatedUserFullname.
     */
    private final String createdByUserFullName;
    private final Date createdDate;
    private final String modifiedBy;
    /**
     * Set from the modifiedUserFullname parameter, mirroring the created-by pair.
     */
    private final String modifiedByUserFullName;
    private final Date modifiedDate;

    /**
     * Field-for-field constructor. closeAsVersion and fromTrackerData both call it positionally,
     * so parameter order must stay in step with both calls.
     */
    @JsonCreator
    public DetailedTrackerEntity(
            @JsonProperty("id") String trackerId,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("icon") String icon,
            @JsonProperty("trackerUnitId") String trackerUnitId,
            @JsonProperty("autosumForeignChildren") boolean autosumForeignChildren,
            @JsonProperty("projectId") String projectId,
            @JsonProperty("path") String path,
            @JsonProperty("parentFolderId") String parentFolderId,
            @JsonProperty("createdBy") String createdBy,
            @JsonProperty("createdUserFullname") String createdUserFullname,
            @JsonProperty("createdDate") Date createdDate,
            @JsonProperty("modifiedBy") String modifiedBy,
            @JsonProperty("modifiedUserFullname") String modifiedUserFullname,
            @JsonProperty("modifiedDate") Date modifiedDate,
            @JsonProperty("_links") LinkMap links) {

        // Links go to the superclass. fromTrackerData passes null here and adds the links
        // afterwards through closeAsVersion.
        super(links);

        // No argument is checked, so nulls from JSON or from the record are stored as given.
        this.trackerId = trackerId;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.trackerUnitId = trackerUnitId;
        // A primitive, so a JSON body without this property yields false under Jackson's default
        // handling.
        this.autosumForeignChildren = autosumForeignChildren;
        this.projectId = projectId;
        this.path = path;
        this.parentFolderId = parentFolderId;
        this.createdBy = createdBy;
        this.createdByUserFullName = createdUserFullname;
        this.createdDate = createdDate;
        this.modifiedBy = modifiedBy;
        this.modifiedByUserFullName = modifiedUserFullname;
        this.modifiedDate = modifiedDate;
    }

    /**
     * Written to JSON as trackerId, while the constructor reads the same value from the property
     * id.
     */
    @ApiModelProperty("id")
    @JsonProperty("trackerId")
    public String getTrackerId() {
        return this.trackerId;
    }

    @ApiModelProperty("title")
    @JsonProperty("title")
    public String getTitle() {
        return this.title;
    }

    @ApiModelProperty("description")
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @ApiModelProperty("icon")
    @JsonProperty("icon")
    public String getIcon() {
        return this.icon;
    }

    @ApiModelProperty("trackerUnitId")
    @JsonProperty("trackerUnitId")
    public String getTrackerUnitId() {
        return this.trackerUnitId;
    }

    @ApiModelProperty("autosumForeignChildren")
    @JsonProperty("autosumForeignChildren")
    public boolean getAutosumForeignChildren() {
        return this.autosumForeignChildren;
    }

    @ApiModelProperty("projectId")
    @JsonProperty("projectId")
    public String getProjectId() {
        return this.projectId;
    }

    @ApiModelProperty("path")
    @JsonProperty("path")
    public String getPath() {
        return this.path;
    }

    @ApiModelProperty("parentFolderId")
    @JsonProperty("parentFolderId")
    public String getParentFolderId() {
        return this.parentFolderId;
    }

    @ApiModelProperty("createdBy")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return this.createdBy;
    }

    @ApiModelProperty("createdUserFullname")
    @JsonProperty("createdUserFullname")
    public String getCreatedUserFullname() {
        return this.createdByUserFullName;
    }

    @ApiModelProperty("createdDate")
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return this.createdDate;
    }

    @ApiModelProperty("modifiedBy")
    @JsonProperty("modifiedBy")
    public String getModifiedBy() {
        return this.modifiedBy;
    }

    @ApiModelProperty("modifiedUserFullname")
    @JsonProperty("modifiedUserFullname")
    public String getModifiedUserFullname() {
        return this.modifiedByUserFullName;
    }

    @ApiModelProperty("modifiedDate1")
    @JsonProperty("modifiedDate")
    public Date getModifiedDate() {
        return this.modifiedDate;
    }

    /**
     * Returns a copy whose links are rebuilt for the given version. 1 is the only accepted
     * version; any other throws IllegalArgumentException. Links held by this instance are not
     * carried over.
     */
    public DetailedTrackerEntity closeAsVersion(int version) {
        // This branch must pass values in the constructor's parameter order; a swap between
        // same-typed Strings would compile and silently misplace data.
        if (version == 1) {
            // Each field is read back through its getter, and the link map is rebuilt from
            // scratch, so any links this instance held are dropped.
            return new DetailedTrackerEntity(getTrackerId(),
                    getTitle(), getDescription(), getIcon(),
                    getTrackerUnitId(), getAutosumForeignChildren(), getProjectId(), getPath(),
                    getParentFolderId(), getCreatedBy(), getCreatedUserFullname(), getCreatedDate(),
                    getModifiedBy(), getModifiedUserFullname(), getModifiedDate(),
                    getLinks(getTrackerId(), version));
        } else {
            // Carries no message; with fromTrackerData(tracker, 2) the caller sees this exception,
            // raised after the linkless instance was built.
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds the entity with no links, then closeAsVersion attaches them, so an unsupported
     * version fails here too. The tracker and project ids are turned into strings with toString.
     */
    public static DetailedTrackerEntity fromTrackerData(TrackerData tracker, int version) {
        // A null tracker or a null tracker id throws NullPointerException here, before
        // closeAsVersion runs.
        return (new DetailedTrackerEntity(tracker.getId().toString(),
                tracker.getTitle(), tracker.getDescription(), tracker.getIcon(),
                tracker.getTrackerUnitId(), tracker.isAutosumForeignChildren(), tracker.getProjectId().toString(),
                tracker.getFolderPathString(),
                tracker.getParentFolderId(), tracker.getCreatedByUsername(),
                tracker.getCreatedByFullName(), tracker.getDateCreated(),
                tracker.getLastModifiedByUsername(), tracker.getLastModifiedByFullName(),
                tracker.getDateLastModified(), null)).closeAsVersion(version);
    }

    /**
     * Builds the get, delete, update and clone links, all addressed by the tracker id.
     */
    public static LinkMap getLinks(String trackerId, int version) {
        // A new map on every call, so two entities never share one link map.
        LinkMap result = new LinkMap();
        // Link.toMethod resolves the href of TrackerController.getItem with the tracker id as its
        // argument; only the href string is kept, paired with the HTTP method name.
        result.add("get", Link.toMethod(TrackerController.class,
                "getItem", new Object[]{trackerId}).getHref(), "GET");
        // Same tracker-id resolution as get, pointing at deleteItem and paired with DELETE.
        result.add("delete", Link.toMethod(TrackerController.class,
                "deleteItem", new Object[]{trackerId}).getHref(), "DELETE");
        // The version travels as a weak entity tag in the $If-Match query parameter. For version 1
        // the tag is W/"1", which URL-encodes to W%2F%221%22.
        result.add("update",
                Link.toMethod(TrackerController.class, "patchItem", new Object[]{trackerId}).getHref()
                        + "?$If-Match="
                        + URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString()),
                "PATCH");
        // Unlike update, the clone link carries no version tag, so it does not depend on the
        // version argument.
        result.add("clone", Link.toMethod(TrackerController.class, "cloneTracker", new Object[]{trackerId}).getHref(),
                "POST");
        // Holds four entries keyed get, delete, update and clone.
        return result;
    }
}
