/*
 * Turns a TrackerDO into the read-only, JSON-serialisable tracker model and gives it its
 * hypermedia links. fromTrackerDO copies the data object's fields with no links and then calls
 * closeAsVersion. closeAsVersion rebuilds the entity at the requested resource version, attaching
 * the self, delete, update and clone links from getTrackerLinks when none were supplied. It then
 * adds an "icon" link built by makeIconLink. The static link helpers are public, so other code can
 * build the same link set or icon URL without creating an entity.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.TrackerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.server.services.tracker.TrackerDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

@ApiModel(value = "Tracker", description = "Model describes the Tracker details")
@JsonTypeName(value = "tracker")
@EntityVersion(1)
public class GetTrackerEntity extends AbstractEntity {
    /**
     * Filled from the JSON property "id" by the constructor, but getTrackerId writes it out as
     * "trackerId".
     */
    private final String trackerId;
    private final String title;
    private final String description;
    private final String icon;
    private final String trackerUnitId;
    /**
     * Read from TrackerDO.getAutosumForeignChildren and passed through unchanged.
     */
    private final boolean autosumForeignChildren;
    private final String projectId;
    private final String path;
    private final String parentFolderId;
    private final String createdBy;
    private final Date createdDate;
    private final String modifiedBy;
    private final Date modifiedDate;
    /**
     * The tracker's own version number, taken from TrackerDO.getVersion. It is not the resource
     * version that closeAsVersion receives. getTrackerLinks turns it into the weak entity tag of
     * the update link.
     */
    private final int version;

    /**
     * Jackson builds the entity through this constructor. A missing boolean or int property
     * arrives as false or 0, and a missing "_links" arrives as null.
     */
    @JsonCreator
    public GetTrackerEntity(
            @JsonProperty("id")
            String trackerId,
            @JsonProperty("title")
            String title,
            @JsonProperty("description")
            String description,
            @JsonProperty("icon")
            String icon,
            @JsonProperty("trackerUnitId")
            String trackerUnitId,
            @JsonProperty("autosumForeignChildren")
            boolean autosumForeignChildren,
            @JsonProperty("projectId")
            String projectId,
            @JsonProperty("path")
            String path,
            @JsonProperty("parentFolderId")
            String parentFolderId,
            @JsonProperty("createdBy")
            String createdBy,
            @JsonProperty("createdDate")
            Date createdDate,
            @JsonProperty("modifiedBy")
            String modifiedBy,
            @JsonProperty("modifiedDate")
            Date modifiedDate,
            @JsonProperty("version")
            int version,
            @JsonProperty("_links")
            LinkMap links) {

        // links may be null here; closeAsVersion treats a null or empty map as having no links and
        // builds them.
        super(links);
        this.trackerId = trackerId;
        this.title = title;
        this.description = description;
        this.icon = icon;
        this.trackerUnitId = trackerUnitId;
        this.autosumForeignChildren = autosumForeignChildren;
        this.projectId = projectId;
        this.path = path;
        this.parentFolderId = parentFolderId;
        this.createdBy = createdBy;
        this.createdDate = createdDate;
        this.modifiedBy = modifiedBy;
        this.modifiedDate = modifiedDate;
        this.version = version;
    }

    @ApiModelProperty(value = "id")
    @JsonProperty("trackerId")
    public String getTrackerId() {
        return trackerId;
    }

    @ApiModelProperty(value = "title")
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty(value = "description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty(value = "icon")
    @JsonProperty("icon")
    public String getIcon() {
        return icon;
    }

    @ApiModelProperty(value = "trackerUnitId")
    @JsonProperty("trackerUnitId")
    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    @ApiModelProperty(value = "autosumForeignChildren")
    @JsonProperty("autosumForeignChildren")
    public boolean getAutosumForeignChildren() {
        return autosumForeignChildren;
    }

    @ApiModelProperty(value = "projectId")
    @JsonProperty("projectId")
    public String getProjectId() {
        return projectId;
    }

    @ApiModelProperty(value = "path")
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    @ApiModelProperty(value = "parentFolderId")
    @JsonProperty("parentFolderId")
    public String getParentFolderId() {
        return parentFolderId;
    }

    @ApiModelProperty(value = "createdBy")
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    @ApiModelProperty(value = "createdDate")
    @JsonProperty("createdDate")
    public Date getCreatedDate() {
        return createdDate;
    }

    @ApiModelProperty(value = "modifiedBy")
    @JsonProperty("modifiedBy")
    public String getModifiedBy() {
        return modifiedBy;
    }

    @ApiModelProperty(value = "modifiedDate1")
    @JsonProperty("modifiedDate")
    public Date getModifiedDate() {
        return modifiedDate;
    }

    @ApiModelProperty(value = "version")
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    /**
     * Copies the current {@link GetTrackerEntity} at version {@code version}. Currently
     * there is only version 1, a new model should be created if version should be
     * incremented
     *
     * @param version the target version to be copied
     * @return a newly created {@link GetTrackerEntity}
     */
    public GetTrackerEntity closeAsVersion(int version) {
        // Resource version 1 is the only one this model can produce; every other value ends in the
        // IllegalArgumentException below.
        if (version == 1) {
            // The copy keeps every field, including the tracker's own version. It swaps in freshly
            // built links only when the current map is null or empty, so links supplied by a
            // caller survive.
            GetTrackerEntity result = new GetTrackerEntity(getTrackerId(),
                    getTitle(),
                    getDescription(),
                    getIcon(),
                    getTrackerUnitId(),
                    getAutosumForeignChildren(),
                    getProjectId(),
                    getPath(),
                    getParentFolderId(),
                    getCreatedBy(),
                    getCreatedDate(),
                    getModifiedBy(),
                    getModifiedDate(),
                    getVersion(),
                    links != null && ! links.isEmpty() ? links : getTrackerLinks(getTrackerId(), getVersion()));
            // A null server URL makes makeIconLink fall back to NetworkUtil.getAppServerRootUrl().
            // No link is added when "icon" is already present or the icon name is empty.
            addIconLink(result.getLinks(), null, getIcon());
            return result;
        }
        // Thrown with no message for any resource version other than 1.
        throw new IllegalArgumentException();
    }

    /**
     * Ids and the tracker unit and parent folder GUIDs are turned into strings, and the path is
     * turned into its path string. Links are left null so that closeAsVersion generates them from
     * the tracker id and version.
     */
    public static GetTrackerEntity fromTrackerDO(TrackerDO trackerDO, int resourceVersion) {
        return new GetTrackerEntity(trackerDO.getId().toString(),
                trackerDO.getTitle(),
                trackerDO.getDescription(),
                trackerDO.getIcon(),
                trackerDO.getTrackerUnitId().getGuid(),
                trackerDO.getAutosumForeignChildren(),
                trackerDO.getProjectId().toString(),
                trackerDO.getPath().getPathString(),
                trackerDO.getParentFolderId().getGuid(),
                trackerDO.getCreatedBy(),
                trackerDO.getCreatedDate(),
                trackerDO.getLastModifiedBy(),
                trackerDO.getLastModifiedDate(),
                trackerDO.getVersion(),
                null)
                .closeAsVersion(resourceVersion);
    }

    /**
     * Builds the four links of a tracker from TrackerController methods: self (getItem), delete
     * (DELETE), update (PATCH) and clone (POST), each keyed by the tracker id.
     */
    public static LinkMap getTrackerLinks(String trackerId, int version) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(TrackerController.class, "getItem", trackerId));
        result.add("delete", Link.toMethod(TrackerController.class, "deleteItem", trackerId).getHref(), "DELETE");
        // The update href carries the tracker version as a URL-encoded weak entity tag. For
        // version 3, the tag W/"3" becomes ?$If-Match=W%2F%223%22.
        result.add("update", Link.toMethod(TrackerController.class, "patchItem", trackerId).getHref() +
                "?$If-Match=" + URLEncoder.encode(new EntityTag(String.valueOf(version), true).toString()), "PATCH");
        result.add("clone", Link.toMethod(TrackerController.class, "cloneTracker", trackerId).getHref(), "POST");
        return result;
    }

    /**
     * Shortcut that stores the icon link under the name "icon".
     */
    public static void addIconLink(LinkMap links, String serverUrl, String icon) {
        addIconLink(links, "icon", serverUrl, icon);
    }

    /**
     * Adds a link named linkName pointing to the icon image, leaving the map untouched when that
     * name is already in use or makeIconLink returns null.
     */
    public static void addIconLink(LinkMap links, String linkName, String serverUrl, String icon) {
        // An existing entry wins, so calling this twice does not replace the first icon link.
        if (links.containsKey(linkName)) {
            return;
        }

        if (! links.containsKey(linkName)) {
            String link = makeIconLink(serverUrl, icon);
            if (link != null) {
                links.add(linkName, link);
            }
        }
    }

    public static String makeIconLink(String serverUrl, String icon) {
        if (! StringUtil.isEmpty(icon)) {
            // An empty or null serverUrl falls back to the application server root URL.
            String useServerUrl = (StringUtil.isEmpty(serverUrl))
                    ? NetworkUtil.getAppServerRootUrl() : serverUrl;
            return useServerUrl + "/sf-images/tracker/icons/" + icon;
        }
        return null;
    }
}
