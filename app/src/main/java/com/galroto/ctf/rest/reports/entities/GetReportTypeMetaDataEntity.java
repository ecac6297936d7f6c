/*
 * Builds a read-only JSON view of a report type's metadata from a ReportTypeMetaData domain
 * object. fromReportTypeMetaData converts the nested type and category with their own factory
 * methods at the same entity version. It parses the stored form and chart configuration strings
 * with Jackson, then passes the new entity through closeAsVersion, which accepts only version 1.
 * Null fields are left out of the serialised output because of the NON_NULL inclusion rule.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.server.report.domain.ReportTypeMetaData;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Map;

/**
 * Entity Class to Model for report Type META Data  
 */
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class GetReportTypeMetaDataEntity extends AbstractEntity {
    private final int surrogateId;

    private final GetReportTypeEntity type;

    private final GetReportCategoryEntity category;

    /**
     * Parsed from the domain object's form configuration JSON string; stays null when that string
     * is null, and is then omitted from the output.
     */
    private final FormConfig formConfig;

    /**
     * Parsed from the chart configuration JSON into a generic map, so nested JSON objects and
     * arrays come out as Jackson's default untyped maps and lists.
     */
    private final Map<String, Serializable> chartConfig;

    /**
     * Boxed so a missing value stays null and is dropped from the JSON instead of being written as
     * 0.
     */
    private final Integer timeToLive;

    private final boolean deleted;

    /**
     *  Constructor for  GetReportTypeMetaDataEntity
     */
    public GetReportTypeMetaDataEntity(
            @JsonProperty("surrogateId")
            int surrogateId,
            @JsonProperty("type")
            GetReportTypeEntity type,
            @JsonProperty("category")
            GetReportCategoryEntity category,
            @JsonProperty("formConfig")
            FormConfig formConfig,
            @JsonProperty("chartConfig")
            Map<String, Serializable> chartConfig,
            @JsonProperty("timeToLive")
            Integer timeToLive,
            @JsonProperty("deleted")
            boolean deleted,
            LinkMap links) {
       super(links);
        this.surrogateId = surrogateId;
        this.type = type;
        this.category = category;
        this.formConfig = formConfig;
        this.chartConfig = chartConfig;
        this.timeToLive = timeToLive;
        this.deleted = deleted;
    }

    @ApiModelProperty
    @JsonProperty("surrogateId")
	public int getSurrogateId() {
		return surrogateId;
	}
    
    @ApiModelProperty
    @JsonProperty("type")
	public GetReportTypeEntity getType() {
		return type;
	}

    @ApiModelProperty
    @JsonProperty("category")
	public GetReportCategoryEntity getCategory() {
		return category;
	}
   
    @ApiModelProperty
    @JsonProperty("formConfig")
	public FormConfig getFormConfig() {
		return formConfig;
	}

    @ApiModelProperty
    @JsonProperty("chartConfig")
	public Map<String, Serializable> getChartConfig() {
		return chartConfig;
	}

    @ApiModelProperty
    @JsonProperty("timeToLive")
	public Integer getTimeToLive() {
		return timeToLive;
	}

    @ApiModelProperty
    @JsonProperty("deleted")
	public boolean isDeleted() {
		return deleted;
	}
    
    @Override
    public GetReportTypeMetaDataEntity closeAsVersion(int version) {
        GetReportTypeMetaDataEntity result;
        if (version == 1) {
            result = new GetReportTypeMetaDataEntity(this.getSurrogateId(), this.getType(), this.getCategory(),
            		this.getFormConfig(), this.getChartConfig(), this.getTimeToLive(), this.isDeleted(), null);
          
        } else {
            throw new IllegalArgumentException();
        }
        return result;
        
    }

	/**
	 *  Factory method to create entity object from  ReportTypeMetaData and render as per version specified 
	 */
	public static GetReportTypeMetaDataEntity fromReportTypeMetaData(ReportTypeMetaData reportTypeMetaData, int entityVersion) {
		
		// The entity is first built with null links and then handed to closeAsVersion, so an
		// entityVersion other than 1 fails there at the latest.
		GetReportTypeMetaDataEntity entity = new GetReportTypeMetaDataEntity(
				reportTypeMetaData.getSurrogateId(),
				GetReportTypeEntity.fromReportType(reportTypeMetaData.getReportType(),entityVersion),
			    GetReportCategoryEntity.fromReportCategory(reportTypeMetaData.getReportCategory(),entityVersion),
			    getFormConfig(reportTypeMetaData),
			    getChartConfig(reportTypeMetaData),
				reportTypeMetaData.getTimeToLive(),
				reportTypeMetaData.getIsDeleted(),
				null);
			
		return entity.closeAsVersion(entityVersion);
	}

	/**
	 * Returns null when the stored string is null; malformed JSON, or JSON that does not fit
	 * FormConfig, has its Jackson exception wrapped in SfSystemException.
	 */
	public static FormConfig getFormConfig(ReportTypeMetaData reportTypeMetadata) {
		FormConfig formConfig = null;
	    String formConfigString = reportTypeMetadata.getFormConfig();
		if (formConfigString != null) {    
            // A new ObjectMapper is created on each call, so no mapper state is kept between
            // conversions.
            ObjectMapper objectMapper = new ObjectMapper();
            try {
            	formConfig=objectMapper.readValue(formConfigString, FormConfig.class);
            } catch (Exception e) {
                throw new SfSystemException(e);
            }
        }
         return formConfig;
    }
	
	/**
	 * Same pattern as getFormConfig, but read into a raw Map; for example the string {"x":1} gives
	 * a map from "x" to the Integer 1, and a null string gives null.
	 */
	private static Map<String, Serializable> getChartConfig(ReportTypeMetaData reportTypeMetadata){
		Map<String, Serializable> chartConfig= null;
	    String chartConfigString = reportTypeMetadata.getChartConfig();
		if (chartConfigString != null) {    
            ObjectMapper objectMapper = new ObjectMapper();
            try {
            	chartConfig=objectMapper.readValue(chartConfigString, Map.class);
            } catch (Exception e) {
                throw new SfSystemException(e);
            }
        }
         return chartConfig;
    }

}
