/*
 * Defines the request body for a partial release update. Null fields mean "not sent". validate
 * checks the title, status and maturity values, and update copies only the fields that changed
 * onto a ReleaseDO, returning whether any did. update maps maturity "None" back to "", the reverse
 * of GetReleaseEntity's display mapping.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.frs.controller.FrsController;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.ReleaseDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchRelease", description = "Model to update a release")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PatchReleaseEntity extends Entity {

    private final String title;

    private final String description;

    private final String status;

    private final String maturity;

    /**
     * All four fields are optional, and each null is stored as null to mean "leave unchanged".
     */
    public PatchReleaseEntity(@JsonProperty("title") String title,
                               @JsonProperty("description") String description,
                               @JsonProperty("status") String status,
                               @JsonProperty("maturity") String maturity) {

        this.title = title;
        this.description = description;
        this.status = status;
        this.maturity = maturity;
    }

    @ApiModelProperty(required = false)
    @JsonProperty("title")
    public String getTitle() {
        return title;
    }

    @JsonProperty("description")
    @ApiModelProperty(required = false)
    public String getDescription() {
        return description;
    }

    @JsonProperty("status")
    @ApiModelProperty(required = false)
    public String getStatus() {
        return status;
    }

    @JsonProperty("maturity")
    @ApiModelProperty(required = false)
    public String getMaturity() {
        return maturity;
    }

    /**
     * Gathers every bad field before throwing a single ParameterException. For example, title ""
     * with status "closed" fails with the message "title, status".
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();

        if (getTitle() != null && StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }

        // A sent status must be exactly "pending" or "active", matched case-sensitively; an empty
        // string also fails here.
        if (getStatus() != null && (StringUtil.isEmpty(getStatus()) || (!getStatus().equals("pending") && !getStatus().equals("active")))) {
            missingParamList.add("status");
        }

        // A sent maturity must appear in FrsController.MATURITY_VALUES; null skips the check.
        if (getMaturity() != null && !FrsController.MATURITY_VALUES.contains(getMaturity())) {
            missingParamList.add("maturity");
        }

        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Returns true when any field was written. An empty title is ignored rather than applied,
     * while an empty description is applied.
     */
    public boolean update(ReleaseDO releaseDO) {
        boolean result = false;
        if (!StringUtil.isEmpty(getTitle())) {
            if (!getTitle().equals(releaseDO.getTitle())) {
                releaseDO.setTitle(getTitle());
                result = true;
            }
        }
        if(getDescription() != null) {
            if (!getDescription().equals(releaseDO.getDescription())) {
                releaseDO.setDescription(getDescription());
                result = true;
            }
        }
        if(getStatus() != null) {
            if(!getStatus().equals(releaseDO.getStatus())) {
                releaseDO.setStatus(getStatus());
                result = true;
            }
        }
        if(getMaturity() != null) {
            // "None" is stored as "". So sending "None" to a release whose maturity is already ""
            // changes nothing, and result stays false for this field.
            String newMaturity = getMaturity().equals("None")?"":getMaturity();
            if(!newMaturity.equals(releaseDO.getMaturity())) {
                releaseDO.setMaturity(newMaturity);
                result = true;
            }
        }
        return result;
    }

}
