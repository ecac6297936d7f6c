/*
 * Describes one workflow transition of a status field as a REST resource: the field id, the from
 * and to status value ids, the roles as NamedValue entries, the ids of required fields and a
 * display order. fromTransitionRow copies a TransitionData row into the constructor and, when
 * asked, attaches links from getLinks, which address the transition by folder id plus its from and
 * to values.
 */
package com.galroto.ctf.rest.docman.entities;

import com.galroto.ctf.dataobject.field.NamedValue;
import com.galroto.ctf.dataobject.field.TransitionData;
import com.galroto.ctf.rest.docman.controller.WorkflowController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "Folder", description = "Model describes the Folder workflow details")
@JsonTypeName("WorkflowTransition")
@EntityVersion(1)
public class GetFolderWorkflowEntity extends AbstractEntity {

    private String fieldId;
    private String fromValue;
    private String toValue;
    private NamedValue[] rolesOrWildcard;
    private String[] requiredFieldIds;
    private int displayOrder;

    /**
     * The field id is trimmed, so " f1 " is stored as "f1", and null stays null; the other values,
     * including both arrays, are stored as given without copying.
     */
    @JsonCreator
    public GetFolderWorkflowEntity(@JsonProperty("fieldId") String sFieldId,
            @JsonProperty("fromValue") String fromValue,
            @JsonProperty("toValue") String toValue,
            @JsonProperty("rolesOrWildcard") NamedValue[] rolesOrWildcard,
            @JsonProperty("requiredFieldIds") String[] requiredFieldIds,
            @JsonProperty("displayOrder") int displayOrder,
            @JsonProperty("_links") LinkMap links) {
        super(links);
        this.fieldId = sFieldId == null ? sFieldId : sFieldId.trim();
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.rolesOrWildcard = rolesOrWildcard;
        this.requiredFieldIds = requiredFieldIds;
        this.displayOrder = displayOrder;
    }

    /**
     * The getter is named getField but serializes as fieldId, the same name the constructor reads.
     */
    @ApiModelProperty(value = "Folder status field id", required = true)
    @JsonProperty("fieldId")
    public String getField() {
        return this.fieldId;
    }

    @ApiModelProperty(value = "'from' status field value id", required = true)
    @JsonProperty("fromValue")
    public String getFromValue() {
        return this.fromValue;
    }

    @ApiModelProperty(value = "'to' status field value id", required = true)
    @JsonProperty("toValue")
    public String getToValue() {
        return this.toValue;
    }

    @ApiModelProperty("Roles ids for the workflow")
    @JsonProperty("rolesOrWildcard")
    public NamedValue[] getRolesOrWildcard() {
        return this.rolesOrWildcard;
    }

    @ApiModelProperty("Ids of the required fields")
    @JsonProperty("requiredFieldIds")
    public String[] getRequiredFieldIds() {
        return this.requiredFieldIds;
    }

    @ApiModelProperty("Display Order")
    @JsonProperty("displayOrder")
    public int getDisplayOrder() {
        return this.displayOrder;
    }
    /**
     * Creates entity from a transition row.
     */
    public static GetFolderWorkflowEntity fromTransitionRow(TransitionData transitionRow, String trackerId,
            boolean getLinks) {
        // When getLinks is false the links stay null and that null goes to the base class;
        // otherwise the tracker id passed in serves as the folder id in every link.
        LinkMap transitionLinks = null;
        if (getLinks) {
            transitionLinks = getLinks(trackerId, transitionRow.getFromValue(),
                    transitionRow.getToValue());
        }
        return new GetFolderWorkflowEntity(transitionRow.getFieldId(), transitionRow.getFromValue(),
                transitionRow.getToValue(), transitionRow.getRoles(),
                transitionRow.getRequiredFields(), transitionRow.getDisplayOrder(), transitionLinks);
    }
    
    /**
     * The self link addresses the workflow controller for the folder, and update (PATCH) and
     * create (POST) reuse its href, so they must be added after addSelf. getFrom and delete point
     * at controller methods taking the folder id with the from and to values, so those two
     * identify this single transition.
     */
    public static LinkMap getLinks(String folderId, String fromValue, String toValue) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.to(WorkflowController.class, folderId));
        result.add("update", result.getSelf().getHref(), "PATCH");
        result.add("create", result.getSelf().getHref(), "POST");
        result.add("getFrom", Link.toMethod(WorkflowController.class, "getTransitionWorkflowsWithFrom" , folderId, fromValue, toValue));
        result.add("delete", Link.toMethod(WorkflowController.class, "deleteItem" , folderId, fromValue, toValue));
        return result;
    }
}
