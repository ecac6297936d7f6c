/*
 * Models one workflow transition of a tracker's status field: the from and to values, the roles
 * allowed to make it, and the fields it requires or hides. fromTransitionRow copies a
 * TransitionData row and, when asked, adds links from getLinks. The links point to
 * WorkflowController: self, update and create, plus getFrom and delete for the from/to pair.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.WorkflowController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel (value = "Tracker", description = "Model describes the Tracker workflow details")
@JsonTypeName(value = "WorkflowTransition")
@EntityVersion(1)
public class GetTrackerWorkflowEntity extends AbstractEntity {
    private String fieldId;
    private String fromValue;
    private String toValue;
    // Kept as the NamedValue array supplied by the transition row or by JSON, without checks.
    private NamedValue[] rolesOrWildcard;
    private String[] requiredFieldIds;
    private String[] hiddenFieldIds;

    // Jackson builds the entity through this constructor, and fromTransitionRow calls it directly.
    @JsonCreator
    public GetTrackerWorkflowEntity(
            @JsonProperty("fieldId")
            String sFieldId,
            @JsonProperty("fromValue")
            String fromValue,
            @JsonProperty("toValue")
            String toValue,
            @JsonProperty("rolesOrWildcard")
            NamedValue[] rolesOrWildcard,
            @JsonProperty("requiredFieldIds")
            String[] requiredFieldIds,
            @JsonProperty("hiddenFieldIds")
            String[] hiddenFieldIds,
            @JsonProperty("_links") LinkMap links

    ) {
        super(links);
        // Only the field id is trimmed; from and to values and the id arrays are stored as given.
        this.fieldId = sFieldId != null ? sFieldId.trim() : sFieldId;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.rolesOrWildcard = rolesOrWildcard;
        this.requiredFieldIds = requiredFieldIds;
        this.hiddenFieldIds = hiddenFieldIds;
    }

    @ApiModelProperty(value = "Tracker status field id", required = true)
    @JsonProperty("fieldId")
    public String getField() {
        return fieldId;
    }

    @ApiModelProperty(value = "'from' status field value id", required = true)
    @JsonProperty("fromValue")
    public String getFromValue() {
        return fromValue;
    }

    @ApiModelProperty(value = "'to' status field value id", required = true)
    @JsonProperty("toValue")
    public String getToValue() {
        return toValue;
    }

    @ApiModelProperty(value = "Roles ids for the workflow")
    @JsonProperty("rolesOrWildcard")
    public NamedValue[] getRolesOrWildcard() {
        return rolesOrWildcard;
    }

    @ApiModelProperty(value = "Ids of the required fields")
    @JsonProperty("requiredFieldIds")
    public String[] getRequiredFieldIds() {
        return requiredFieldIds;
    }

    @ApiModelProperty(value = "Ids of the hidden fields")
    @JsonProperty("hiddenFieldIds")
    public String[] getHiddenFieldIds() {
        return hiddenFieldIds;
    }

    // When getLinks is false, the links stay null and the entity is built without any.
    public static GetTrackerWorkflowEntity fromTransitionRow(TransitionData transitionRow, String trackerId,
            boolean getLinks) {

        LinkMap transitionLinks = null;

        if(getLinks) {
            transitionLinks = getLinks(trackerId, transitionRow.getFromValue(), transitionRow.getToValue());
        }

        return new GetTrackerWorkflowEntity(
                transitionRow.getFieldId(),
                transitionRow.getFromValue(),
                transitionRow.getToValue(),
                transitionRow.getRoles(),
                transitionRow.getRequiredFields(),
                transitionRow.getHiddenFields(),
                transitionLinks
        );
    }

    // Builds links for one transition. The self link targets WorkflowController for the tracker;
    // update (PATCH) and create (POST) reuse that href.
    public static LinkMap getLinks(String trackerId, String fromValue, String toValue) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.to(WorkflowController.class, trackerId));
        // Reads back the self link just added, so addSelf must come first.
        result.add("update", result.getSelf().getHref(), "PATCH");
        result.add("create", result.getSelf().getHref(), "POST");
        // getFrom and delete both address the transition by tracker id, from value and to value.
        result.add("getFrom", Link.toMethod(WorkflowController.class, "getTransitionWorkflowsWithFrom", trackerId, fromValue, toValue));
        result.add("delete", Link.toMethod(WorkflowController.class, "deleteItem", trackerId, fromValue, toValue));
        return result;
    }
}
