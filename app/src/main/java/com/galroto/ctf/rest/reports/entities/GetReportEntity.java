/*
 * Full JSON view of one saved report: its fields, its decoded parameter values, an optional form
 * configuration taken from the report type's metadata, and the report's own version number.
 * fromReport builds it from a Report domain object with no links and passes it to closeAsVersion.
 * closeAsVersion checks the entity version and adds self and delete links for the given project.
 * Parameter values are stored as serialized bytes and rebuilt into objects by
 * parametersFromReport.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.Report;
import com.galroto.ctf.common.server.report.domain.ReportParameter;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.reports.controller.ProjectReportsController;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang.SerializationUtils;

@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetReportEntity extends AbstractEntity {

    private final String id;
    private final int surrogateId;
    private final FormConfig formConfig;
    private final String title;
    private final String description;
    private final String reportType;
    private final String reportCategory;
    private final String accessLevel;
    /**
     * Keyed by parameter name. The values are whatever objects the stored bytes decode to, so
     * their JSON form depends on how Jackson writes those types.
     */
    private final Map<String, Serializable> reportParameters;
    /**
     * This is the report's own version number, not the entity version that closeAsVersion handles.
     */
    private final int version;

    public GetReportEntity(@JsonProperty("id") String id,
                           @JsonProperty("surrogateId") int surrogateId,
                           @JsonProperty("title") String title,
                           @JsonProperty("description") String description,
                           @JsonProperty("reportType") String reportType,
                           @JsonProperty("reportCategory") String reportCategory,
                           @JsonProperty("accessLevel") String accessLevel,
                           @JsonProperty("reportParameters") Map<String, Serializable> reportParameters,
                           @JsonProperty("formConfig") FormConfig formConfig,
                           @JsonProperty("version") int version,
                           LinkMap links) {
        super(links);
        this.id = id;
        this.surrogateId = surrogateId;
        this.title = title;
        this.description = description;
        this.reportType = reportType;
        this.reportCategory = reportCategory;
        this.accessLevel = accessLevel;
        this.reportParameters = reportParameters;
        this.formConfig = formConfig;
        this.version = version;

    }

    @ApiModelProperty
    @JsonProperty("id")
    public String getId() {
        return this.id;
    }

    @ApiModelProperty
    @JsonProperty("surrogateId")
    public int getSurrogateId() {
        return surrogateId;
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
    @JsonProperty("reportType")
    public String getReportType() {
        return this.reportType;
    }

    @ApiModelProperty
    @JsonProperty("reportCategory")
    public String getReportCategory() {
        return this.reportCategory;
    }

    @ApiModelProperty
    @JsonProperty("accessLevel")
    public String getAccessLevel() {
        return this.accessLevel;
    }

    @ApiModelProperty
    @JsonProperty("reportParameters")
    public Map<String, Serializable> getReportParameters() {
        return this.reportParameters;
    }

    @ApiModelProperty
    @JsonProperty("formConfig")
    public FormConfig getFormConfig() {
        return this.formConfig;
    }

    @ApiModelProperty
    @JsonProperty("version")
    public int getVersion() {
        return this.version;
    }

    /**
     * The version parameter shadows the field: it selects the entity format, and only 1 is
     * accepted, while the copy keeps getVersion(). Non-empty existing links are kept; otherwise
     * self and delete links are built for projectId.
     */
    public GetReportEntity closeAsVersion(String projectId, int version) {
        if (version == 1) {
            return new GetReportEntity(this.getId(), this.getSurrogateId(), this.getTitle(), this.getDescription(), this.getReportType(),
                    this.getReportCategory(), this.getAccessLevel(), this.getReportParameters(), this.getFormConfig(), this.getVersion(),
                    this.links != null && !this.links.isEmpty() ? this.links : getReportLinks(projectId, this.getSurrogateId(), version));
        } else {
            throw new IllegalArgumentException();
        }
    }

    public static GetReportEntity fromReport(Report report, String projectId, int entityVersion) {
        // Links start as null, so closeAsVersion always builds them. formConfig is null when the
        // report has no type metadata, and NON_NULL then leaves it out of the JSON.
        GetReportEntity entity = new GetReportEntity(report.getId(),
                report.getSurrogateId(),
                report.getTitle(),
                report.getDescription(),
                report.getType(),
                report.getCategory(),
                report.getAccessLevel(),
                parametersFromReport(report),
                report.getReportTypeMetaData() == null ? null : GetReportTypeMetaDataEntity.getFormConfig(report.getReportTypeMetaData()),
                report.getVersion(),
                null);
        return entity.closeAsVersion(projectId, entityVersion);
    }

    /**
     * Builds the same link pair as GetReportDetailEntity: a self link to
     * ProjectReportsController.getReport and a DELETE link on the same href.
     */
    public static LinkMap getReportLinks(String projectId, Integer surrogateId, int resourceVersion) {
        LinkMap result = new LinkMap();
        result.addSelf(Link.toMethod(ProjectReportsController.class, "getReport", projectId, surrogateId));
        result.add("delete", result.getSelf().getHref(), "DELETE");
        return result;
    }

    /**
     * Deserializes each parameter's value bytes with commons-lang SerializationUtils and casts the
     * result to Serializable. Because HashMap put replaces existing keys, a later parameter with
     * the same name wins; for example, two "filter" entries leave only the second. No parameters
     * give an empty map, and a deserialization failure propagates to the caller as the library's
     * exception.
     */
    public static Map<String, Serializable> parametersFromReport(Report report) {
        Map<String, Serializable> parametersMap = new HashMap<>();
        for (ReportParameter parameter : report.getParameters()) {
            String key = parameter.getParameterName();
            Object value = SerializationUtils.deserialize(parameter.getParameterValue());
            parametersMap.put(key, (Serializable) value);
        }
        return parametersMap;
    }

}
