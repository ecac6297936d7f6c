/*
 * Turns one workflow transition into a from/to pair for a status field and carries it as a JSON
 * entity. fromTransitionRow builds each side as a NamedValue. The name is the transition's raw
 * value id, and the value is looked up in a caller-supplied map from id to text. Both sides then
 * go to the Jackson creator constructor, with a self link from getLinks when requested.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.field.model.Transition;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.WorkflowController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.types.NamedValue;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(value = "Tracker", description = "Model describes the Tracker Workflow transitions")
@JsonTypeName("WorkflowTransition")
@EntityVersion(1)
public class GetTransitionMappingEntity extends AbstractEntity {

    private String fieldId;
    private NamedValue fromValue;
    private NamedValue toValue;

    @JsonCreator
    public GetTransitionMappingEntity(@JsonProperty("fieldId") String sFieldId,
            @JsonProperty("fromValue") NamedValue fromValue, @JsonProperty("toValue") NamedValue toValue,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        // Trims surrounding whitespace, so " fld1 " is stored as "fld1". A null id stays null
        // instead of failing on trim.
        this.fieldId = sFieldId != null ? sFieldId.trim() : sFieldId;
        this.fromValue = fromValue;
        this.toValue = toValue;

    }

    @ApiModelProperty(value = "Folder status field id", required = true)
    @JsonProperty("fieldId")
    public String getField() {
        return fieldId;
    }

    @ApiModelProperty(value = "'from' status field value id", required = true)
    @JsonProperty("fromValue")
    public NamedValue getFromValue() {
        return fromValue;
    }

    @ApiModelProperty(value = "'to' status field value id", required = true)
    @JsonProperty("toValue")
    public NamedValue getToValue() {
        return toValue;
    }

    /**
     * The map is keyed by value id. An id missing from it gives a null value through Map.get, so
     * the entity still builds with only the name set. When getLinks is false, the links argument
     * stays null.
     */
    public static GetTransitionMappingEntity fromTransitionRow(Transition transition, String trackerId, String fieldId,
            Map<String, String> fieldValues, boolean getLinks) {
        LinkMap transitionLinks = null;
        if (getLinks) {
            transitionLinks = getLinks(trackerId);
        }
        NamedValue fromNamedValue = new com.jalvinex.sf.server.types.NamedValue();
        fromNamedValue.setName(transition.getFromValue());
        // The literal id fldv-new is never looked up. It keeps its name, and its value is forced
        // to null.
        if (transition.getFromValue().equals("fldv-new")) {
            fromNamedValue.setValue(null);
        }
        else {
            fromNamedValue.setValue(fieldValues.get(transition.getFromValue()));
        }

        NamedValue toNamedValue = new com.jalvinex.sf.server.types.NamedValue();
        toNamedValue.setName(transition.getToValue());
        // In the same way, the literal id fldv-any on the target side keeps its name and gets a
        // null value instead of a map lookup.
        if (transition.getToValue().equals("fldv-any")) {
            toNamedValue.setValue(null);
        }
        else {
            toNamedValue.setValue(fieldValues.get(transition.getToValue()));
        }
        GetTransitionMappingEntity entity = new GetTransitionMappingEntity(fieldId, fromNamedValue, toNamedValue,
                transitionLinks);

        return entity;

    }

    /**
     * Returns a new map that holds only a self link to the WorkflowController resource, built with
     * trackerId.
     */
    public static LinkMap getLinks(String trackerId) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.to(WorkflowController.class, trackerId));
        return result;
    }
}
