/*
 * Describes a request to sort, filter and page the report list. validate() checks each sort entry
 * through SortField and each filter key against a fixed list of filterable fields, and it requires
 * a non-null value for every key. isMatch then tests a ReportDetail against every filter entry by
 * exact, case-sensitive string equality, so a report must satisfy all filters at once. Offset and
 * count are only held here.
 */
package com.galroto.ctf.rest.reports.entities;

import com.galroto.ctf.common.server.report.domain.ReportDetail;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.rest.ParameterException;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Sort and Filter Entity
 *
 */
@ApiModel(value = "SortAndFilter", description="Model to sort and filter report list")
@EntityVersion(1)
@JsonSerialize
@JsonInclude(value = JsonInclude.Include.NON_NULL)
public class SortAndFilterEntity extends Entity {
	
    /**
     * Kept in request order; each entry checks its own column in SortField.validate.
     */
    private final List<SortField> sort;

    /**
     * Keys name the report attribute to filter on, and each FilterField carries the string that
     * attribute must equal.
     */
    private final Map<String, FilterField> filter;

    /**
     * Offset and count are boxed, so absent paging values stay null.
     */
    private final Integer offset;

    private final Integer count;

    /**
     * Filled once in the static block with the same five keys that isMatch compares; dateCreated
     * and dateModified can be sorted on but not filtered.
     */
    private static final List<String> FILTERABLE_FIELDS = new ArrayList<String>();
    

    static {
    	FILTERABLE_FIELDS.add("title");
    	FILTERABLE_FIELDS.add("type");
    	FILTERABLE_FIELDS.add("category");
    	FILTERABLE_FIELDS.add("createdBy");
    	FILTERABLE_FIELDS.add("accessLevel");
    }

    /**
	 *  Constructor
	 */
    public SortAndFilterEntity(
            @JsonProperty("sort")
            List<SortField> sort,
            @JsonProperty("filter")
            Map<String, FilterField> filter,
            @JsonProperty("offset")
            Integer offset,
            @JsonProperty("count")
            Integer count) {
        this.sort = sort;
        this.filter = filter;
        this.offset = offset;
        this.count = count;
    }
    
    @ApiModelProperty(required = false)
    @JsonProperty("sort")
	public List<SortField> getSort() {
		return sort;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("filter")
	public Map<String, FilterField> getFilter() {
		return filter;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("offset")
	public Integer getOffset() {
		return offset;
	}

    @ApiModelProperty(required = false)
    @JsonProperty("count")
	public Integer getCount() {
		return count;
	}
    
    /**
	 * Validates data 
	 */
    public void validate() {
        // A null or empty sort list is skipped; the first entry with an unsupported column throws.
        if (sort != null && !sort.isEmpty()) {
            for (SortField sortField : sort) {
                sortField.validate();
            }
        }
       
        // The filter keys are checked, and each FilterField must be present with a value. Offset
        // and count are not validated here at all.
        if (this.filter != null && !this.filter.isEmpty()) {
            for (String id : filter.keySet()) {
                if (!FILTERABLE_FIELDS.contains(id) || filter.get(id) == null || filter.get(id).getValue() == null) {
                    throw new ParameterException("filter: " + id);
                }
            }
        }
    }
    
    /**
	 * Returns true if report object "report" matches the filter criteria 
	 */
    public boolean isMatch(ReportDetail report) {
        boolean match = true;
              
        if (this.filter != null) {
            for (String id : filter.keySet()) {
                FilterField filterField = this.filter.get(id);
                String value = filterField.getValue();
                // Example: the filter accessLevel = "Public" matches a report whose access level
                // is "Public" but not one with "public"; the first mismatch ends the loop with
                // false.
                if ("title".equals(id) && !value.equals(report.getReportTitle())) {
                    match = false;
                    break;
                }
                if ("type".equals(id) && !value.equals(report.getReportType())) {
                    match = false;
                    break;
                }
                if ("category".equals(id) && !value.equals(report.getReportCategory())) {
                    match = false;
                    break;
                }
                if ("createdBy".equals(id) && !value.equals(report.getReportCreatedBy())) {
                    match = false;
                    break;
                }
                if ("accessLevel".equals(id) && !value.equals(report.getReportAccessLevel())) {
                    match = false;
                    break;
                }
            }
        }
         
        return match;
    }
   
    /**
     * Sample paging body; going by its caption, order true sorts category ascending, and order
     * false on dateCreated puts the newest reports first.
     */
    public static final String EXAMPLE = "Sample request body to get first 20 Public reports sorted by category and creation date, with most recently created reports first:\n\n" + "<pre>" + "{\n  \"filter\": {\n    \"accessLevel\": {\n      \"type\": \"string\",\n      \"value\": \"Public\"\n    }\n  },\n  \"sort\": [\n    {\n      \"column\": \"category\",\n      \"order\": true\n  },\n    {\n      \"column\": \"dateCreated\",\n      \"order\": false\n  }\n  ],\n  \"offset\": 0,\n  \"count\": 20\n}"
			+ "</pre>";


}
