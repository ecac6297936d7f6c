/*
 * Read-only JSON view of one report type: id, surrogate id, title, image URL and description.
 * fromReportType copies these from a ReportType and passes the entity through closeAsVersion.
 * closeAsVersion accepts only entity version 1 and returns a copy without links.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportType;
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
public class GetReportTypeEntity extends AbstractEntity {
    private final String id;
    private final int surrogateId;
    private final String title;
    /**
     * Passed through as given; the URL is not checked or rewritten here.
     */
    private final String imageUrl;
    private final String description;


    @JsonCreator
    public GetReportTypeEntity(@JsonProperty("id") String id, @JsonProperty("surrogateId") int surrogateId, @JsonProperty("title") String title, @JsonProperty("imageUrl") String imageUrl, @JsonProperty("description") String description, LinkMap links) {

        super(links);
        this.id = id;
        this.surrogateId = surrogateId;
        this.title = title;
        this.imageUrl = imageUrl;
        this.description = description;
    }

    /**
     * Kept out of JSON and the API model, so the "id" key is written only by getJsonSafeId.
     */
    @ApiModelProperty(hidden = true)
    @JsonIgnore
    public String getId() {
        return this.id;
    }

    @ApiModelProperty(value = "TeamForge id", name = "id", required = true)
    @JsonProperty("id")
    public String getJsonSafeId() {
        // A null id returns null, so NON_NULL leaves the key out; otherwise the same text is
        // returned.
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
    @JsonProperty("imageUrl")
    public String getImageUrl() {
        return this.imageUrl;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }


    /**
     * Unlike the category entity, the copy always gets null links, so links passed to the
     * constructor do not survive. Any version other than 1 throws IllegalArgumentException.
     */
    public GetReportTypeEntity closeAsVersion(int version) {
        if (version == 1) {
            return new GetReportTypeEntity(this.id, this.getSurrogateId(), this.getTitle(), this.getImageUrl(), this.getDescription(), null);
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetReportTypeEntity fromReportType(ReportType reportType, int entityVersion) {
        // The ReportType getters supply the constructor arguments in parameter order, with
        // imageUrl between title and description.
        GetReportTypeEntity entity = new GetReportTypeEntity(reportType.getId(), reportType.getSurrogateId(), reportType.getTitle(), reportType.getImageUrl(), reportType.getDescription(), null);
        return entity.closeAsVersion(entityVersion);
    }
}
