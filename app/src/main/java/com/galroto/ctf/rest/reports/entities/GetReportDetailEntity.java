/*
 * Read-only JSON view of one report's summary details, created from a ReportDetail.
 * fromReportDetail copies the domain fields and shifts the created and modified dates into the
 * caller's time zone through convert. It then passes the result to closeAsVersion, which checks
 * the entity version and adds self and delete links built from the project id and surrogate id. On
 * this path modifiedById is always null.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.reports.controller.ProjectReportsController;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModelProperty;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

@JsonSerialize
@JsonInclude(
    value = JsonInclude.Include.NON_NULL
)
public class GetReportDetailEntity extends AbstractEntity {

    private final String id;
    private final int surrogateId;
    private final String title;
    private final String description;
    private final String type;
    private final String category;
    private final String createdBy;
    /**
     * When built through fromReportDetail, both dates have already been shifted by convert.
     */
    private final Date dateCreated;
    private final String modifiedById;
    private final Date dateModified;
    private final String accessLevel;


    public GetReportDetailEntity(@JsonProperty("id") String id, @JsonProperty("surrogateId") int surrogateId, @JsonProperty("title") String title, @JsonProperty("description") String description, @JsonProperty("type") String type, @JsonProperty("category") String category, @JsonProperty("createdBy") String createdBy, @JsonProperty("dateCreated") Date dateCreated, @JsonProperty("modifiedById") String modifiedById, @JsonProperty("dateModified") Date dateModified, @JsonProperty("accessLevel") String accessLevel, LinkMap links) {
        super(links);
        this.id = id;
        this.surrogateId = surrogateId;
        this.title = title;
        this.description = description;
        this.type = type;
        this.category = category;
        this.createdBy = createdBy;
        this.dateCreated = dateCreated;
        this.modifiedById = modifiedById;
        this.dateModified = dateModified;
        this.accessLevel = accessLevel;
    }

    @ApiModelProperty
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @ApiModelProperty
    @JsonProperty("surrogateId")
    public int getSurrogateId() {
        return this.surrogateId;
    }

    @ApiModelProperty
    @JsonProperty("title")
    public String getTitle() {
        return this.title;
    }

    @ApiModelProperty
    @JsonProperty("description")
    public String getDescription() {
        return this.description;
    }

    @ApiModelProperty
    @JsonProperty("type")
    public String getType() {
        return this.type;
    }

    @ApiModelProperty
    @JsonProperty("category")
    public String getCategory() {
        return this.category;
    }

    @ApiModelProperty
    @JsonProperty("createdBy")
    public String getCreatedBy() {
        return this.createdBy;
    }

    @ApiModelProperty
    @JsonProperty("dateCreated")
    public Date getDateCreated() {
        return this.dateCreated;
    }

    @ApiModelProperty
    @JsonProperty("modifiedById")
    public String getModifiedById() {
        return this.modifiedById;
    }

    @ApiModelProperty
    @JsonProperty("dateModified")
    public Date getDateModified() {
        return this.dateModified;
    }

    @ApiModelProperty
    @JsonProperty("accessLevel")
    public String getAccessLevel() {
        return this.accessLevel;
    }

    public static GetReportDetailEntity fromReportDetail(ReportDetail report, TimeZone timezone, String projectId, int entityVersion) {
        GetReportDetailEntity entity = new GetReportDetailEntity(report.getReportId(), report.getReportSurrogateId(), report.getReportTitle(), report.getReportDescription(),
                report.getReportType(), report.getReportCategory(), report.getReportCreatedBy(), convert(report.getReportCreatedDate(), timezone),
                null, convert(report.getReportLastModifiedDate(), timezone), report.getReportAccessLevel(), null);
        return entity.closeAsVersion(projectId, entityVersion);
    }

    /**
     * Accepts only version 1; any other value throws IllegalArgumentException. Existing links are
     * kept if non-empty, and null or empty links are replaced by getReportLinks. The replacement
     * always happens when this is called from fromReportDetail.
     */
    public GetReportDetailEntity closeAsVersion(String projectId, int version) {
        if (version == 1) {
            return new GetReportDetailEntity(this.getId(), this.getSurrogateId(), this.getTitle(), this.getDescription(), this.getType(), this.getCategory(),
                    this.getCreatedBy(), this.getDateCreated(), this.getModifiedById(), this.getDateModified(), this.getAccessLevel(),
                    this.links != null && !this.links.isEmpty() ? this.links : getReportLinks(projectId, this.getSurrogateId(), version));
        } else {
            throw new IllegalArgumentException();
        }
    }

    /**
     * Builds a self link to ProjectReportsController.getReport for the given project and surrogate
     * id. It then adds a "delete" link that reuses the same href with the DELETE method, so a
     * delete targets the same URL used to fetch the report.
     */
    public static LinkMap getReportLinks(String projectId, Integer surrogateId, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(ProjectReportsController.class, "getReport", projectId, surrogateId));
        // Must come after addSelf, because it reads the self href that was just added.
        result.add("delete", result.getSelf().getHref(), "DELETE");
        return result;
    }

    /**
     * Re-expresses a Date so that, read in the JVM's default time zone, it shows the wall-clock
     * time it had in timeZone. For example, 12:00 UTC with timeZone UTC+2 and a UTC default is
     * formatted as 14:00, then parsed back as 14:00 UTC, which moves the instant two hours
     * forward. A null input is returned as is.
     */
    private static Date convert(Date date, TimeZone timeZone) {
        if (date != null) {
            // Both formatters use the default locale pattern, so any detail that pattern does not
            // print is lost in the round trip.
            DateFormat format = new SimpleDateFormat();
            format.setTimeZone(timeZone);
            String modifiedDateString = format.format(date);

            format = new SimpleDateFormat();
            // The second formatter keeps the default time zone and parses strictly. If the text
            // does not parse, the original date is returned unshifted.
            format.setLenient(false);
            try {
                return format.parse(modifiedDateString);
            } catch (ParseException e) {
                return date;
            }
        } else {
            return date;
        }
    }
}
