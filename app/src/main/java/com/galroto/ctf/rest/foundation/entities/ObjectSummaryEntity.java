/*
 * A JSON summary of one object, with hypermedia links, used where related objects are listed. The
 * id is fixed at construction and every other field can be changed afterwards. The constructor
 * sets the core fields, and setters add the extra ids, path and flags. Each update method enriches
 * an existing summary from a relationship or dependency row. It fills mainly fields that are still
 * empty or unknown. It takes the row's target side when this summary's id equals the row's target
 * guid, and the origin side otherwise.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.relationship.GenericRelationshipRow;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModelProperty;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Object summary.
 */
public class ObjectSummaryEntity extends AbstractEntity {

    /**
     * The only field with no setter. Both update methods call equals on it, so it must be non-null
     * before either is called.
     */
    private final String id;
    private String title;
    private String createdBy;
    private String createdByFullName;
    private Date createdDate;
    private Date lastModifiedDate;
    /**
     * A negative value marks the version as unknown, and update(GenericRelationshipRow) then
     * replaces it from the row. Zero and positive values are kept.
     */
    private int version;
    private String description;
    private String status;
    private String statusClass;
    private String objectType;
    private String objectTypeSourceName; // tracker title, for example
    private String path;
    /**
     * Boxed so that the NON_NULL rule on its getter can leave it out of the JSON when it is null.
     */
    private Boolean canEdit;
    private String tfId;
    private String eventId;
    private String remoteId;
    /**
     * Has no setter, so callers add entries through the map returned by getCustomData.
     */
    private Map<String, String> customData;
    private String[] associatedEventIds;
    /**
     * The setters here store only Boolean.TRUE or null in deleted and phantom, never FALSE, so the
     * JSON either carries true or omits the property.
     */
    private Boolean deleted;
    private Boolean phantom;

    @JsonCreator
    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public ObjectSummaryEntity(@JsonProperty("id") String id,
                               @JsonProperty("title") String title,
                               @JsonProperty("createdBy") String createdBy,
                               @JsonProperty("createdByFullName") String createdByFullName,
                               @JsonProperty("createdDate") Date createdDate,
                               @JsonProperty("lastModifiedDate") Date lastModifiedDate,
                               @JsonProperty("version") int version,
                               @JsonProperty("description") String description,
                               @JsonProperty("status") String status,
                               @JsonProperty("statusClass") String statusClass,
                               @JsonProperty("objectType") String objectType,
                               @JsonProperty("objectTypeSourceName") String objectTypeSourceName,
                               @JsonProperty("canEdit") boolean canEdit,
                               @JsonProperty("_links") LinkMap links) {
        this.id = id;
        this.title = title;
        this.createdBy = createdBy;
        this.createdByFullName = createdByFullName;
        this.createdDate = createdDate;
        this.lastModifiedDate = lastModifiedDate;
        this.version = version;
        this.description = description;
        this.status = status;
        this.statusClass = statusClass;
        this.objectType = objectType;
        this.objectTypeSourceName = objectTypeSourceName;
        this.canEdit = canEdit;
        // Starts non-null, so the NON_NULL rule on getCustomData still writes an empty object.
        // LinkedHashMap keeps entries in insertion order, and the JSON follows that order.
        this.customData = new LinkedHashMap<String, String>();
        // Null leaves both flags out of the JSON until their setters are called with true.
        this.deleted = null;
        this.phantom = null;
    }

    @ApiModelProperty(value = "Target Id", required = true, name = "id")
    @JsonProperty("id")
    public String getId() {
        return id;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdByFullName")
    public String getCreatedByFullName() {
        return createdByFullName;
    }

    public void setCreatedByFullName(String createdByFullName) {
        this.createdByFullName = createdByFullName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("createdDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getCreatedDate() {
        return createdDate;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setCreatedDate(Date createdDate) {
        this.createdDate = createdDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("lastModifiedDate")
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setLastModifiedDate(Date lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("version")
    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = true)
    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("status")
    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("statusClass")
    public String getStatusClass() {
        return statusClass;
    }

    public void setStatusClass(String statusClass) {
        this.statusClass = statusClass;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("objectType")
    public String getObjectType() {
        return objectType;
    }

    public void setObjectType(String objectType) {
        this.objectType = objectType;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("objectTypeSourceName")
    public String getObjectTypeSourceName() {
        return objectTypeSourceName;
    }

    public void setObjectTypeSourceName(String objectTypeSourceName) {
        this.objectTypeSourceName = objectTypeSourceName;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("path")
    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    @ApiModelProperty(required = false, value = "When present, this flag shows whether the current user has " +
        "permission to edit this object")
    @JsonProperty("canEdit")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean getCanEdit() {
        return canEdit;
    }

    public void setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("teamForgeId")
    public String getTeamForgeId() {
        return tfId;
    }

    public void setTeamForgeId(String tfId) {
        this.tfId = tfId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("eventId")
    public String getEventId() {
        return eventId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("remoteId")
    public String getRemoteId() {
        return remoteId;
    }

    public void setRemoteId(String remoteId) {
        this.remoteId = remoteId;
    }

    @ApiModelProperty(value = "Map of type specific property names and values", required = false)
    @JsonProperty("customData")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, String> getCustomData() {
        // Returns the live map, not a copy, so entries put into it appear in this entity's JSON.
        return customData;
    }

    @ApiModelProperty(hidden = true)
    @JsonIgnore
    @SuppressFBWarnings("EI_EXPOSE_REP")
    public String[] getAssociatedEventIds() {
        return associatedEventIds;
    }

    @SuppressFBWarnings("EI_EXPOSE_REP2")
    public void setAssociatedEventIds(String[] associatedEventIds) {
        this.associatedEventIds = associatedEventIds;
    }

    @ApiModelProperty(required = false, value = "Relevant for WorkItemSummary objects only. Absence of this property" +
            " means it is not deleted.")
    @JsonProperty("deleted")
    // if value set to null then omit serialization of it
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        // False is stored as null rather than FALSE, so the property drops out of the JSON. For
        // example, setDeleted(true) followed by setDeleted(false) leaves deleted null and
        // isDeleted() returns null.
        this.deleted = deleted ? Boolean.TRUE : null;
    }

    @ApiModelProperty(required = false, value = "Relevant for events only. Absence of this property means that " +
            "this object is not phantom.")
    @JsonProperty("phantom")
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Boolean isPhantom() {
        return phantom;
    }

    public void setPhantom(boolean phantom) {
        // Same mapping as setDeleted: true becomes Boolean.TRUE and false becomes null.
        this.phantom = phantom ? Boolean.TRUE : null;
    }

    /**
     * Update this summary from given related RMI row representing a generic relationship.
     *
     * @param rmiRow the row
     */
    public void update(GenericRelationshipRow rmiRow) {
        // True when this summary is the row's target, otherwise it is taken to be the origin. The
        // choice decides which side every later assignment reads from.
        boolean isTarget = getId().equals(rmiRow.getTargetId().getGuid());
        // Only an empty title is filled, so a title set earlier survives repeated updates.
        if (StringUtil.isEmpty(title)) {
            title = isTarget ? rmiRow.getTargetTitle() : rmiRow.getOriginTitle();
        }
        // Example: version -1, isTarget false and an origin version of 3 in the row give version
        // 3. A version of 0 is left unchanged.
        if (version < 0) {
            version = isTarget ? rmiRow.getTargetVersion() : rmiRow.getOriginVersion();
        }
    }

    /**
     * Update this summary from given related RMI row representing an artifact dependency.
     *
     * @param rmiRow the row
     * @param useDetails whether to use data provided in summary row or just use the target/origin info
     */
    public void update(ArtifactDependencyRow rmiRow, boolean useDetails) {
        // Same side test as the relationship update: true means this summary is the dependency's
        // target.
        boolean isChild = getId().equals(rmiRow.getTargetId().getGuid());
        // With useDetails false, only status, statusClass and title are taken from the row.
        if (useDetails) {
            if (StringUtil.isEmpty(objectTypeSourceName)) {
                objectTypeSourceName = rmiRow.getTrackerTitle();
            }
            // The check stops a second update from adding another icon link when one already
            // exists.
            if (!getLinks().containsKey("icon")) {
                String icon = rmiRow.getTrackerIcon();
                if (!StringUtil.isEmpty(icon)) {
                    // Turns the row's bare icon name into a site path. For example, "bug.png"
                    // becomes "/sf-images/tracker/icons/bug.png". An empty icon adds no link at
                    // all.
                    icon = "/sf-images/tracker/icons/" + icon;
                    getLinks().add("icon", icon);
                }
            }
        }
        // Both values are replaced together when either one is empty, so they always come from the
        // same side of the row. For example, status "Open" with an empty statusClass gets both
        // values overwritten from the row.
        if (StringUtil.isEmpty(status) || StringUtil.isEmpty(statusClass)) {
            status = isChild ? rmiRow.getTargetStatus() : rmiRow.getOriginStatus();
            statusClass = isChild ? rmiRow.getTargetStatusClass() : rmiRow.getOriginStatusClass();
        }
        // Filled last and only when empty, just as in the relationship update.
        if (StringUtil.isEmpty(title)) {
            title = isChild ? rmiRow.getTargetTitle() : rmiRow.getOriginTitle();
        }
    }

} // class ObjectSummaryEntity
