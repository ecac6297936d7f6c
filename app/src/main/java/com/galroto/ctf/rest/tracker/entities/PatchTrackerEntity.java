/*
 * Holds a partial tracker update bound by Jackson, trimming the title on the way in. validate
 * rejects a title that was sent but is empty after trimming. updateChanges copies each differing
 * value onto a TrackerDO and reports whether anything changed. An empty icon string removes the
 * icon, while a null value for any field leaves that field alone.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.types.TrackerUnitKey;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchTracker", description = "Model to update a tracker")
@EntityVersion(1)
public class PatchTrackerEntity extends Entity {

    private final String title;
    private final String description;
    private final String icon;
    private final String trackerUnitId;
    private final Boolean autosumForeignChildren;

    @JsonCreator
    public PatchTrackerEntity(
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("icon") String icon,
            @JsonProperty("trackerUnitId") String trackerUnitId,
            @JsonProperty("autosumForeignChildren") Boolean autosumChildren) {

        // Trimming turns a title made only of whitespace into an empty string. validate then
        // rejects it, and updateChanges skips it as empty.
        this.title = (title != null) ? title.trim() : title;
        this.description = description;
        this.icon = icon;
        this.trackerUnitId = trackerUnitId;
        this.autosumForeignChildren = autosumChildren;

    }

    @ApiModelProperty(value = "Tracker title", required = true)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @ApiModelProperty("Tracker description")
    @JsonProperty("description")
    public String getDescription() {
        return description;
    }

    @ApiModelProperty("Tracker icon")
    @JsonProperty("icon")
    public String getIcon() {
        return icon;
    }

    @ApiModelProperty("Tracker unit id")
    @JsonProperty("trackerUnitId")
    public String getTrackerUnitId() {
        return trackerUnitId;
    }

    @ApiModelProperty("Autosum Foreign children")
    @JsonProperty("autosumForeignChildren")
    public Boolean isAutosumForeignChildren() {
        return autosumForeignChildren;
    }

    /**
     * Throws InvalidInputException listing the empty fields. Title is the only field checked, so
     * at most one name is reported.
     */
    public void validate() {
        List<String> missingFields = new ArrayList<>();

        // A null title means the field was omitted and is allowed. Only a title sent blank counts
        // as missing.
        if (title != null && title.length() == 0) {
            missingFields.add("title");
        }

        if (!missingFields.isEmpty()) {
            String[] paramArray = new String[missingFields.size()];
            paramArray = missingFields.toArray(paramArray);
            String params = String.join(", ", paramArray);
            throw new InvalidInputException(params, "Fields cannot be empty");
        }
    }

    /**
     * Applies the requested changes to the given TrackerDO
     *
     * @param trackerDO the tracker to update
     * @return true if there is at least one change, false if there are no
     * changes
     */
    public boolean updateChanges(TrackerDO trackerDO) {
        boolean updated = false;

        // The title is compared after trimming, so " Bugs " against a stored "Bugs" reports no
        // change.
        if (!StringUtil.isEmpty(getTitle()) && !getTitle().equals(trackerDO.getTitle())) {
            trackerDO.setTitle(getTitle());
            updated = true;
        }
        // Any non-null description is written when it differs, so an empty string clears it.
        if (getDescription() != null && !getDescription().equals(trackerDO.getDescription())) {
            trackerDO.setDescription(getDescription());
            updated = true;
        }

        //We have 3 scenario's for icon either user wants to update/delete/make no change
        // if string is passed empty, then delete the icon
        if (getIcon() != null && getIcon().length() == 0 && trackerDO.getIcon() != null) {
            trackerDO.setIcon(null);  //Delete the icon
            updated = true;
        }

        //if string is not empty and is not same as the previous icon, then we will update the icon
        if (!StringUtil.isEmpty(getIcon()) && !getIcon().equals(trackerDO.getIcon())) {
            trackerDO.setIcon(getIcon());
            updated = true;
        }
        // A supplied unit id is compared with the guid of the tracker's current unit key. This
        // step requires the tracker to already have a unit key.
        if (!StringUtil.isEmpty(getTrackerUnitId())
                && !trackerDO.getTrackerUnitId().getGuid().equals(getTrackerUnitId())) {
            trackerDO.setTrackerUnitId(new TrackerUnitKey(getTrackerUnitId()));
            updated = true;
        }

        // The request's Boolean is unboxed for comparison only when present, so an omitted flag
        // never changes the tracker.
        if (isAutosumForeignChildren() != null
                && trackerDO.getAutosumForeignChildren() != isAutosumForeignChildren().booleanValue()) {
            trackerDO.setAutosumForeignChildren(isAutosumForeignChildren());
            updated = true;
        }

        return updated;
    }

}
