/*
 * Defines the request body for a partial package update. A field sent as null means "leave
 * unchanged". validate rejects an explicitly empty title, and update copies only the fields that
 * were sent and differ onto a PackageDO. update does not call validate itself.
 */
package com.galroto.ctf.rest.frs.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.frs.PackageDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;

@ApiModel(value = "PatchPackage", description = "Model to update a package")
@EntityVersion(1)
@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
public class PatchPackageEntity extends Entity {

    private final String title;

    private final String description;

    private final Boolean published;

    /**
     * Every field is optional, and a null is kept as null, marking that field as not sent.
     */
    public PatchPackageEntity(@JsonProperty("title") String title,
                              @JsonProperty("description") String description,
                              @JsonProperty("published") Boolean published) {

        this.title = title;
        this.description = description;
        this.published = published;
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

    @JsonProperty("published")
    @ApiModelProperty(required = false)
    public Boolean getPublished() {
        return published;
    }

    /**
     * Collects every invalid field name before failing, and the ParameterException message joins
     * them with ", ". A missing title passes; an empty one fails as "title".
     */
    public void validate() {
        List<String> missingParamList = new ArrayList<String>();

        if (getTitle() != null && StringUtil.isEmpty(getTitle())) {
            missingParamList.add("title");
        }

        if (!missingParamList.isEmpty()) {
            String[] paramArray = new String[missingParamList.size()];
            paramArray = missingParamList.toArray(paramArray);
            String message = String.join(", ", paramArray);
            throw new ParameterException(message);
        }
    }

    /**
     * Returns true only if at least one setter ran, so the caller can tell whether anything
     * changed. A title that is null or empty is skipped here.
     */
    public boolean update(PackageDO packageDO) {
        boolean result = false;
        if (!StringUtil.isEmpty(getTitle())) {
            if (!getTitle().equals(packageDO.getTitle())) {
                packageDO.setTitle(getTitle());
                result = true;
            }
        }
        // An empty description is not skipped the way an empty title is, so "" clears a non-empty
        // description.
        if(getDescription() != null) {
            if (!getDescription().equals(packageDO.getDescription())) {
                packageDO.setDescription(getDescription());
                result = true;
            }
        }
        if(published != null) {
            // published is unboxed for the comparison, and packageDO.getIsPublished() is compared
            // as a primitive boolean.
            if (published.booleanValue() != packageDO.getIsPublished()) {
                packageDO.setIsPublished(published);
                result = true;
            }
        }
        return result;
    }

}
