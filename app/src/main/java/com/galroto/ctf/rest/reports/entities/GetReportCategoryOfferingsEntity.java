/*
 * JSON view of one report category together with the report types offered under it, plus links.
 * Any null property is left out of the JSON, and closeAsVersion returns a version-1 copy.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetReportCategoryOfferingsEntity extends AbstractEntity {

    /**
     * The three category fields hold the category's id, title and description under JSON keys that
     * start with "category".
     */
    private final String categoryId;

    private final String categoryTitle;
    
    private final String categoryDescription;
    
    /**
     * Held by reference: the getter and closeAsVersion pass this same list on, so changes to it
     * show in every copy.
     */
    private final List<GetReportTypeEntity> reportTypes;

    public GetReportCategoryOfferingsEntity(String categoryId, String categoryTitle, String categoryDescription, List<GetReportTypeEntity> reportTypes, LinkMap links) {
        super(links);
        this.categoryId = categoryId;
        this.categoryTitle = categoryTitle;
        this.categoryDescription = categoryDescription;
        this.reportTypes = reportTypes;
    }

    @ApiModelProperty
    @JsonProperty("categoryId")
    public String getCategoryId() {
        return this.categoryId;
    }

    @ApiModelProperty
    @JsonProperty("categoryTitle")
    public String getCategoryTitle() {
        return this.categoryTitle;
    }
    
    @ApiModelProperty
    @JsonProperty("categoryDescription")
    public String getCategoryDescription() {
        return this.categoryDescription;
    }

    @ApiModelProperty
    @JsonProperty("reportTypes")
    public List<GetReportTypeEntity> getReportTypes() {
        return this.reportTypes;
    }

    /**
     * Only version 1 is accepted; other values throw IllegalArgumentException. The copy gets null
     * links, so links set on this entity are not carried over.
     */
    public GetReportCategoryOfferingsEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetReportCategoryOfferingsEntity(getCategoryId(), getCategoryTitle(), getCategoryDescription(), getReportTypes(), null);
        } else {
            throw new IllegalArgumentException();
        }
    }

}
