/*
 * Describes one column's filter as read from JSON: the values to match, an optional separator for
 * range values, and a flag for hierarchical fields. The name and field metadata are ignored by
 * JSON mapping and must be set by server code after deserialization. isFlex depends on that
 * metadata, so it answers false until setFieldData has been called. getFilterValue and
 * getFilterValues present the match list as a single value or as an array, returning null when
 * there are no matches.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.rest.hypermedia.Entity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FieldDO;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(value = "FilterEntity",
  description = "Model to describe filter for a column")
@EntityVersion(1)
public class FilterArtifactsFilterEntity extends Entity
{
    /**
     * Used when the request gives no separator or an empty one, and by
     * FilterArtifactsRequestEntity when no filter exists under a name.
     */
    public static final String 	DEFAULT_RANGE_SEPARATOR = "-";
    public static final String   FILTER_NAME__TAG_IDS = "tagIds";
    
    private String name;
    private final List<String> 	matches;
    /**
     * Stays "-" when JSON omits rangeSeparator, because Jackson calls the setter only for
     * properties that are present.
     */
    private String rangeSeparator = DEFAULT_RANGE_SEPARATOR;
    /**
     * Defaults to false when JSON omits the property.
     */
    private boolean recursive = false;
    /**
     * Null until setFieldData is called; only isFlex reads it here.
     */
    private FieldDO fieldData = null;
    
    @JsonCreator
    public FilterArtifactsFilterEntity(@JsonProperty("matches") List<String> matches)
    {
        this.matches = matches;
    }
    
    @ApiModelProperty(value = "Filter criteria. Multiple values are AND-ed if the field is multiselect, otherwise they are OR-ed",  required = true)
    @JsonProperty("matches")
    public List<String> getMatches()
    {
        return this.matches;
    }
    
    @ApiModelProperty(value = "Separator for range criteria (date, priority, efforts, points)",  required = false)
    @JsonProperty("rangeSeparator")
    public String getRangeSeparator()
    {
        return this.rangeSeparator;
    }
    
    @ApiModelProperty(value = "Separator for range criteria (date, priority, efforts, points)",  required = false)
    @JsonProperty("rangeSeparator")
    public void setRangeSeparator(String sep)
    {
    	// Replaces a value that StringUtil.isEmpty reports as empty with the default, so an empty
    	// string sent in JSON does not become the separator.
    	if (StringUtil.isEmpty(sep))
    		sep = DEFAULT_RANGE_SEPARATOR;
    	
    	this.rangeSeparator = sep;
    }
    
    @ApiModelProperty(value = "How to process hierarchical fields (planning folder, team)",  required = false)
    @JsonProperty("recursive")
    public boolean isRecursive()
    {
        return this.recursive;
    }
    
    @ApiModelProperty(value = "How to process hierarchical fields (planning folder, team)",  required = false)
    @JsonProperty("recursive")
    public void setRecursive(boolean rec)
    {
       this.recursive = rec;
    }
    
    @JsonIgnore
    public String getFilterValue()
    {
    	List<String> matches = getMatches();
    	// Returns only the first match: for ["a","b"] it gives "a". A null or empty list gives
    	// null.
    	return (matches != null  && !matches.isEmpty()) ? matches.get(0) : null;
    }
    
    @JsonIgnore
    public String[] getFilterValues()
    {
    	List<String> matches = getMatches();
    	// Returns every match in list order. A null or empty list gives null rather than an empty
    	// array, so callers must check for null.
    	return (matches != null  && !matches.isEmpty()) ? matches.toArray(new String[0]) : null;
    }
    
    @JsonIgnore
    public void setName(String name)
    {
    	this.name = name;
    }
    
    @JsonIgnore
    public String getName()
    {
    	return this.name;
    }
    
    @JsonIgnore
    public void setFieldData(FieldDO fd)
    {
    	this.fieldData = fd;
    }
    
    @JsonIgnore
    public FieldDO getFieldData()
    {
    	return this.fieldData;
    }
    
    @JsonIgnore
    public boolean isFlex()
    {
    	// A filter counts as flex only when field data has been attached and its member name is
    	// not empty.
    	return (this.fieldData != null && !StringUtil.isEmpty(this.fieldData.getMemberName()));
    }
}
