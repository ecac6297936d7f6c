/*
 * Read-only JSON view of one report category: id, surrogate id, title and description, plus
 * optional links. fromReportCategory copies the domain fields with no links and passes the result
 * through closeAsVersion, which checks that the requested entity version is supported and returns
 * a fresh copy.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportCategory;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModelProperty;

@JsonSerialize
@JsonInclude(
    value = JsonInclude.Include.NON_NULL
)
public class GetReportCategoryEntity extends AbstractEntity {
    private final String id;
    /**
     * This is a primitive int, so NON_NULL inclusion never drops it from the JSON.
     */
    private final int surrogateId;
    private final String title;
    private final String description;


    @JsonCreator
    public GetReportCategoryEntity(@JsonProperty("id") String id, @JsonProperty("surrogateId") int surrogateId, @JsonProperty("title") String title, @JsonProperty("description") String description, LinkMap links) {

        super(links);
        this.id = id;
        this.surrogateId = surrogateId;
        this.title = title;
        this.description = description;
    }

    /**
     * Hidden from JSON and from the API model, so the "id" key comes only from getJsonSafeId.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id returns null, so NON_NULL inclusion leaves the key out. Otherwise toString on
        // a String returns the same text.
        if (this.id == null)
            return null;
        else
            return this.id.toString();
    }


    @ApiModelProperty
    @JsonProperty("surrogateId")
    public int getSurrogateId() {
        return this.surrogateId;
    }

    @ApiModelProperty(required = true)
    @JsonProperty("title")
    public String getTitle() {
        return this.title;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    /**
     * Version 1 is the only accepted value; any other, such as 2, throws IllegalArgumentException.
     * The copy keeps this entity's links.
     */
    public GetReportCategoryEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetReportCategoryEntity(this.id, this.getSurrogateId(), this.getTitle(), this.getDescription(), this.links);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetReportCategoryEntity fromReportCategory(ReportCategory reportCategory, int entityVersion) {
        // Links start as null, so the closed entity carries none.
        GetReportCategoryEntity entity = new GetReportCategoryEntity(reportCategory.getId(), reportCategory.getSurrogateId(), reportCategory.getTitle(), reportCategory.getDescription(), null);
        return entity.closeAsVersion(entityVersion);
    }

}
